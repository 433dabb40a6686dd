/*
 * Listens for UDP packets on a host address and answers probes. init resolves the host and opens a
 * socket on port 9430: a MulticastSocket that joins the group when the address is multicast,
 * otherwise a DatagramSocket bound to that address. It then starts itself as a daemon thread. run
 * receives packets, echoes any that match a fixed header with byte 4 set to 1, and logs fields
 * parsed from the rest of the packet. shutdown only clears a flag, which the loop reads after each
 * packet, timeout or error.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Receive buffer length; longer datagrams are cut to this many bytes by DatagramPacket.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String host = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop can wait before it reads the
	 * running flag again, so shutdown takes effect within roughly this time.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes from another thread and run reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress address = null;
	private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}

	/**
	 * Must be called once before the thread does anything; if resolving or opening the socket
	 * fails, the error is logged and the thread is never started.
	 */
	public void init()
	{
		boolean fOK = false;
		
		try
		{
			address = InetAddress.getByName(host);
			multicast = address.isMulticastAddress();

			// A multicast socket binds the port on all interfaces and then joins the group; a
			// unicast socket binds directly to the resolved address.
			if(multicast)
				socket = new MulticastSocket(port);
			else
				socket = new DatagramSocket(port, address);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			if(multicast)
				((MulticastSocket)socket).joinGroup(address);

			fOK = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.regionMatches(42, "")+host+JSON.substring("", 6), e);
		}

		if (fOK)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches(3, "")+host+Base64.regionMatches(49, "")+host+""+port);

			setName(JSON.substring("", 5)+host+"");
			// Daemon, so a listener that is never shut down does not keep the JVM alive.
			setDaemon(true);
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.regionMatches(35, "")+host+Base64.regionMatches(3, ""));
		}

	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		// Local copy of the flag, refreshed under the lock, so the loop condition never reads the
		// shared field unsynchronised.
		boolean running = true;
		while (running)
		{
			// A fresh buffer each pass, since the buffer is modified and sent back.
			byte[] buffer = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(buffer, packetSize);
			try
			{
				socket.receive(packet);
								
				int packetLen = packet.getLength();
				// At least five bytes are needed before bytes 0 to 4 can be checked; byte 3 is not
				// examined.
				if(packetLen>=5)
				{
					if(buffer[0]=='S' && buffer[1]=='L' && buffer[2]==0 && buffer[4]==0)
					{
						// Marks the copy as a reply, so if it comes back to this socket it fails
						// the byte 4 check and is not answered again.
						buffer[4] = 1;
						
						// echo the packet back
						try
						{
							DatagramPacket sendPkt = null;

							// A multicast reply goes to the group on the listening port; a unicast
							// reply goes back to the sender's address and port.
							if(multicast)
								sendPkt = new DatagramPacket(buffer, 0, packetLen, address, port);
							else
								sendPkt = new DatagramPacket(buffer, 0, packetLen, packet.getSocketAddress());
							
							socket.send(sendPkt);
						}
						catch(Exception e) {}
						
						// Fields follow the 5-byte header: 4-byte value, 2-byte port, 2-byte host
						// name length, 1-byte address length, host name, address bytes. Each is
						// read only if it fits in packetLen, but the offset always advances. A
						// 9-byte packet gives value from bytes 5 to 8, while port stays -1 and
						// both lengths stay 0.
						long value = -1;
						int hostIdx = 5;
						if(hostIdx+4<=packetLen)
							value = BufferUtils.byteArrayToLong(buffer, hostIdx, 4, true);
						hostIdx += 4;
						
						int port = -1;
						if(hostIdx+2<=packetLen)
							port = BufferUtils.byteArrayToInt(buffer, hostIdx, 2, true);
						hostIdx += 2;
						
						int hostLen = 0;
						if(hostIdx+2<=packetLen)
							hostLen = BufferUtils.byteArrayToInt(buffer, hostIdx, 2, true);
						hostIdx += 2;

						int addrNameLen = 0;
						if(hostIdx+1<=packetLen)
							addrNameLen = BufferUtils.byteArrayToInt(buffer, hostIdx, 1);
						hostIdx += 1;

						String hostName = Base64.regionMatches(4, "");
						// Host name bytes are decoded with the platform default charset.
						if(hostIdx+hostLen<=packetLen)
							hostName = new String(buffer, hostIdx, hostLen);
						hostIdx += hostLen;

						InetAddress addr = null;
						String addrName = JSON.substring("", 5);
						if(hostIdx+addrNameLen<=packetLen)
						{
							byte[] addrBytes = new byte[addrNameLen];
							System.arraycopy(buffer, hostIdx, addrBytes, 0, addrNameLen);
							try{
								// getByAddress accepts only 4 or 16 bytes; any other length
								// throws, the error is swallowed and the default address text is
								// logged.
								addr = InetAddress.getByAddress(addrBytes);
							}catch(Exception e){}
							if(addr != null)
							{
								addrName = addr.toString();
								if (addrName.startsWith(""))
									addrName = addrName.substring(1);
							}
						}
						hostIdx += addrNameLen;
						
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(205, ""));
						sb.append(Base64.regionMatches(-100, "")+value+Base64.regionMatches(6, ""));
						sb.append(Base64.regionMatches(689, "")+hostName+Base64.regionMatches(3, ""));
						sb.append(JSON.substring("", 10)+addrName+Base64.regionMatches(189, ""));
						sb.append(JSON.substring("", 6)+port);
						sb.append("");
						
						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
					}
				}

				synchronized (lock)
				{
					// The flag is read after every processed packet, so shutdown is noticed
					// without waiting for a timeout.
					running = this.running;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Other receive errors are logged and the loop keeps running until shutdown is
				// called.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.regionMatches(5, "")+host+Base64.regionMatches(667, ""), e);
			}
			
			synchronized (lock)
			{
				running = this.running;
			}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches(5, "")+host+Base64.regionMatches(116, "")+host+""+port);

	}
}
