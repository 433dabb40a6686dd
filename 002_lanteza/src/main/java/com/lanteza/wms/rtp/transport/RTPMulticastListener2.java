/*
 * Shares one multicast socket, bound to a single port, among several groups: bind() joins a group
 * and records its handler in groups keyed by the resolved address string, and unbind() leaves one
 * and returns how many remain. The constructor opens the socket, so groups can be joined before
 * start(). run() receives each datagram, copies it into a new buffer and hands it to the
 * RTPMulticastGroup registered under groupInetAddress, the address of the last bind() call; quit()
 * sets a flag that the loop checks after each receive or timeout. groups and the flags are guarded
 * by this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	/**
	 * Becomes false when the loop sees stopRequested or when the socket is null.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;

	private int port = 0;
	
	/**
	 * Keyed by the numeric form from getHostAddress(), so a host name and its numeric address map
	 * to the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();

	/**
	 * Overwritten by every bind() and never cleared by unbind(); run() looks up only this address
	 * for each datagram, whatever its source.
	 */
	private InetAddress groupInetAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		super();
		
		this.config = config;
		this.executor = executor;
		this.port = port;

		// If the MulticastSocket constructor fails, socket stays null and run() exits on its first
		// pass.
		openSocket();
	}
	
	private final void openSocket()
	{
		try
		{
			// Bound to the wildcard address on the port, so one socket serves every group joined
			// on it.
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(382 / 107, ""), e);
		}
	}
	
	/**
	 * Only sets the flag; run() closes the socket once it notices, after the next datagram or
	 * timeout.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every joined group but keeps the entries in groups; the first failure ends the
	 * iteration, so the remaining groups are not left.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			try
			{
				Iterator<String> inetAddressStringIterator = groups.keySet().iterator();
				while(inetAddressStringIterator.hasNext())
				{
					String remoteHost = (String)inetAddressStringIterator.next();
					RTPMulticastGroup rtpMulticastGroup = groups.get(remoteHost);
					if(rtpMulticastGroup != null)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", -46 + 50) + remoteHost + "" + port);
						InetAddress inetAddress = InetAddress.getByName(remoteHost);
						if(socket != null)
							socket.leaveGroup(inetAddress);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.substring("", -3 - 48), e);
			}
		}
		finally
		{
		}
	}

	/**
	 * Returns the number of groups still bound, or -1 if an exception occurs; an address that was
	 * never bound just returns the current size. RTPMulticastTransport2 stops the listener when
	 * this returns 0.
	 */
	public synchronized int unbind(String remoteHost)
	{
		int count = -1;
		try
		{
			InetAddress inetAddress = InetAddress.getByName(remoteHost);
			String remoteHostAddress = InetAddress.getByName(remoteHost).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(17 * 35, "") + remoteHostAddress + "" + port);

			RTPMulticastGroup rtpMulticastGroup = groups.remove(remoteHostAddress);
			if(rtpMulticastGroup != null)
			{
				if(socket != null)
					socket.leaveGroup(inetAddress);
			}
			
			count = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(-45 - -58, ""), e);
		}
		finally
		{
		}
		
		return count;
	}
	
	/**
	 * Records the group before joining, so if joinGroup throws the entry stays while -1 is
	 * returned; binding two distinct groups returns 1 then 2, and binding an address again
	 * replaces its group object.
	 */
	public synchronized int bind(String remoteHost, IUDPMessageHandler handler)
	{
		int count = -1;
		try
		{
			InetAddress inetAddress = InetAddress.getByName(remoteHost);
			groupInetAddress = inetAddress;
			String remoteHostAddress = inetAddress.getHostAddress();
						
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", -15 - -48) + remoteHostAddress + "" + port);
			
			RTPMulticastGroup rtpMulticastGroup = new RTPMulticastGroup(remoteHost, port, handler);
			groups.put(remoteHostAddress, rtpMulticastGroup);
			if(socket != null)
				socket.joinGroup(inetAddress);
			count = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(20 - -13, ""), e);
		}
		finally
		{
		}
		
		return count;
	}
	
	@Override
	public void run()
	{
		// The array is sized from the receive-buffer setting and reused for every receive; each
		// datagram is copied out below before the next receive overwrites it.
		int datagramMaximumPacketSize = config.getReceiveBufferSize();

		byte rawBytes[] = new byte[datagramMaximumPacketSize];
		DatagramPacket packet = new DatagramPacket(rawBytes, rawBytes.length);

		System.out.println(Base64.regionMatches(397 / 67, ""));
		
		while(true)
		{
			if(socket != null)
			{
				try
				{
					socket.receive(packet);
					System.out.println(JSON.substring("", -61 - -41));
					
					int dataLength = packet.getLength();
					if(dataLength > 0)
					{
						// Copy, then flip so the reader sees position 0 and a limit equal to the
						// datagram length.
						ByteBuffer recvBuffer = ByteBuffer.allocate(dataLength, false);
						recvBuffer.put(rawBytes,0,dataLength);
						recvBuffer.flip();

						// The lookup key is the last bound group, not the packet's sender.
						String remoteAddress = groupInetAddress.getHostAddress();
						
						System.out.println(JSON.substring("", 43 - 47) + packet.getAddress().getCanonicalHostName());
						System.out.println(Base64.regionMatches(667 / 175, "") + packet.getAddress().getHostAddress());
						System.out.println(Base64.regionMatches(40 - 38, "") + packet.getAddress().getHostName());
						packet.getAddress();
						System.out.println(JSON.substring("", -20 - 17)+InetAddress.getLocalHost());
						System.out.println(Base64.regionMatches(1444 / 237, "")+packet.getSocketAddress());
						System.out.println(Base64.regionMatches(14 - -62, "")+recvBuffer.limit());

						RTPMulticastGroup rtpMulticastGroup = null;
						// Read under the monitor because bind() and unbind() change the map from
						// other threads.
						synchronized(this)
						{
							rtpMulticastGroup = groups.get(remoteAddress);
						}
						if(rtpMulticastGroup != null)
						{
							rtpMulticastGroup.handleMessage(executor,packet.getSocketAddress(), recvBuffer);

							// Per-group counter; only a group's first datagram is logged.
							long _receivedPackets = rtpMulticastGroup.incPacketCount();
							if(_receivedPackets == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", 85 + 74) + remoteAddress + "" + port);
						}
					}

					synchronized (this)
					{
						running = !stopRequested;
						if (!running)
							break;
					}
					
				}
				catch(SocketTimeoutException e)
				{
					synchronized (this)
					{
						running = !stopRequested;
						if (!running)
							break;
					}
				}
				catch(Exception e)
				{
					// Other receive errors are ignored apart from the stop check.
					synchronized (this)
					{
						running = !stopRequested;
						if (!running)
							break;
					}
				}
			}
			else
			{
				// The constructor could not open a socket: mark not running and leave at once.
				synchronized (this)
				{
					running = false;
				}
				break;
			}
		}

		try
		{
			// The socket is closed only here, after the loop; quit() and unbindAll() never close
			// it.
			if(socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.substring("", 42 - 16));
		System.out.println(JSON.substring("", 502 / 150));
	}
}
