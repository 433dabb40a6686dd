/*
 * Receives datagrams from one multicast group on its own thread. bind only records the config,
 * handler, address and port; run opens and joins the socket, then loops passing each packet to the
 * handler until unbind has been called. The listener's monitor guards the running and unbound
 * flags, which the receiving thread and the caller of unbind share.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}
		
	/**
	 * Leaves the group and sets unbound even if leaving fails. The receive loop sees the flag only
	 * after its next packet, timeout or error, and then closes the socket.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.regionMatches(47 * 55, ""), e);
		}
		finally
		{
			unbound = true;		
		}
	}
	
	/**
	 * Must be called before start, because run reads config and address without checking them.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String bindAddress, int bindPort)
	{
		try
		{
			this.config = config;
			this.handler = messageHandler;
			this.address = bindAddress;
			this.port = bindPort;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.substring("", 38 - -24), e);
		}
	}
	
	/**
	 * If neither bind attempt succeeds, socket stays null and the first setter throws. The error
	 * is logged, and run then stops at once with running false.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(31 - 23, "") + address + "" + port);

			InetAddress address = InetAddress.getByName(this.address);

			socket = null;
			
			// try and bind to the actual IP address
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(address, port));
				}
				catch (Exception ex)
				{
				}
			}
			
			// then bind to the port on all interfaces
			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception ex)
				{
				}
			}

			// A multicast timeout of zero makes receive block with no limit, so an unbound
			// listener would then stop only after another packet arrives.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			// If joining fails after the socket was created, the socket stays set and the receive
			// loop still runs.
			socket.joinGroup(address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.regionMatches(34 + 73, ""), e);
		}
	}

	@Override
	public void run()
	{
		openSocket();
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		
		byte[] readBuffer;
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;				
			}

			try
			{
				// A fresh array is allocated for each packet because the buffer given to the
				// handler wraps it without copying. Reusing one array would let the next receive
				// overwrite data the handler may still hold.
				readBuffer = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(readBuffer, maxPacketSize);
				// receive runs outside the monitor, so the synchronized unbind never waits for a
				// packet to arrive.
				socket.receive(packet);
				
				int packetSize = packet.getLength();
				// Empty datagrams are dropped without reaching the handler.
				if (packetSize > 0)
				{
					ByteBuffer mByteBuff = ByteBuffer.wrap(readBuffer, 0, packetSize);
					handler.handleMessage(packet.getSocketAddress(), mByteBuff);
					// Only the first packet is logged; the counter keeps growing but is not read
					// anywhere else in this class.
					if (this.packetCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", -20 - -53) + address + "" + port);						
					}
				}

				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception nre)
			{				
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}				
			}			
		}
		
		try
		{
			if (socket != null)				
				socket.close();
		}
		catch (Exception e)
		{
			// ignore
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.regionMatches(127 + 77, ""));
	}
}
