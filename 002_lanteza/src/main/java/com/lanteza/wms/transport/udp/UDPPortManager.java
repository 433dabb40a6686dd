/*
 * Every method that reads or changes the three sets holds lock, and getLock exposes it so outside
 * code can join the same critical section. usedPorts holds both ports of each reserved pair.
 * autoAssignedPorts holds only the subset reserved by the no-argument acquire. usedSocketAddresses
 * holds the string keys of bound addresses. Pairs reserved by either acquire return to the pool
 * only through releaseUDPPortPair.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's RTP/RTCP UDP port pairs (an even RTP port and the odd RTCP port
 * above it) from the configured starting port upwards, and keeps the socket addresses the
 * UDP transports have bound so that no two transports bind the same one.
 */
public class UDPPortManager
{
	private static final int MAXPORT = 65535;

	private Object lock = new Object();
	private int startingPort = 6970;
	/**
	 * -1 means the cursor is not yet set; the no-argument acquire moves it up to startingPort on
	 * first use.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<String> usedSocketAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public void setStartingPort(int startingPort)
	{
		synchronized(lock)
		{
			// An odd starting port is rounded down, e.g. 6971 becomes 6970, so auto-assigned pairs
			// always begin on an even port.
			this.startingPort = expandToPortPair(startingPort)[0];
			this.nextPort = this.startingPort;
		}
	}

	/**
	 * The port pair a port belongs to: the even RTP port and the odd RTCP port above it.
	 */
	public int[] expandToPortPair(int port)
	{
		// For non-negative ports port % 2 is 0 or 1, so 5004 and 5005 both give the pair
		// 5004/5005.
		int rtpPort = port - (port % 2);
		return new int[]{rtpPort, rtpPort + 1};
	}

	/**
	 * Reserves the port pair of the requested port.
	 *
	 * @return the pair's RTP port, or -1 if the pair is in use
	 */
	public int acquireUDPPortPair(int requestedPort)
	{
		int[] pair = expandToPortPair(requestedPort);
		synchronized(lock)
		{
			// If either half is taken, the request is refused. Unlike the no-argument variant,
			// this does not probe the OS and does not mark the pair auto-assigned.
			if (usedPorts.contains(pair[0]) || usedPorts.contains(pair[1]))
				return -1;
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
		}
		return pair[0];
	}

	/**
	 * Reserves the next free port pair at or above the starting port (continuing after the
	 * pair handed out last, wrapping around), skipping pairs that another program has bound.
	 *
	 * @return the pair's RTP port, or -1 if no pair is free
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			if (nextPort < startingPort)
				nextPort = startingPort;

			// Number of pairs from startingPort to 65535: for 6970 that is (65536 - 6970) / 2 =
			// 29283, so one call tries each pair at most once.
			int pairCount = (MAXPORT + 1 - startingPort) / 2;
			for(int i = 0; i < pairCount; i++)
			{
				int port = nextPort;
				// The cursor advances before the checks, so the next call starts past this pair
				// even when it is skipped. It wraps when the next RTCP port would pass 65535: port
				// 65534 moves the cursor to 65536, which wraps to startingPort.
				nextPort += 2;
				if (nextPort + 1 > MAXPORT)
					nextPort = startingPort;

				if (usedPorts.contains(port) || usedPorts.contains(port + 1))
					continue;
				// Opening a real socket on each port detects ports bound outside this manager. The
				// probe runs while lock is held.
				if (!isPortFree(port) || !isPortFree(port + 1))
					continue;

				usedPorts.add(port);
				usedPorts.add(port + 1);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		// Releasing either port of a pair frees both ports and clears their auto-assigned mark.
		// Removing entries that are absent has no effect.
		int[] pair = expandToPortPair(port);
		synchronized(lock)
		{
			for(int pairPort : pair)
			{
				usedPorts.remove(pairPort);
				autoAssignedPorts.remove(pairPort);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	/**
	 * Marks a socket address as bound.
	 *
	 * @return false if it is bound already
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Set.add returns false for a key already present, which is how a second bind of the
			// same address is refused.
			return usedSocketAddresses.add(socketAddressKey(socketAddress));
		}
	}

	/**
	 * Marks a socket address as free again.
	 *
	 * @return false if it was not bound
	 */
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.remove(socketAddressKey(socketAddress));
		}
	}

	private final String socketAddressKey(SocketAddress socketAddress)
	{
		// InetSocketAddresses are keyed through NetworkUtils. Other types fall back to toString,
		// and null becomes the key "null".
		if (socketAddress instanceof InetSocketAddress)
			return NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)socketAddress);
		return String.valueOf(socketAddress);
	}

	private final boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// Binds on the wildcard address; any failure to bind counts as busy.
			socket = new DatagramSocket(port);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			// Closed at once so the probe never keeps the port.
			if (socket != null)
				socket.close();
		}
	}
}
