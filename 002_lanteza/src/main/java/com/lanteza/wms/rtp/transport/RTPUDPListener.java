/*
 * Runs one DatagramSocket on its own thread. run opens the socket, falling back to the wildcard
 * address on the same port, tells the message handler about an RTPUDPTransportSession, then loops:
 * each datagram goes to the UDPRunner with its sender address. write only queues data from any
 * thread; the loop sends the queue after every receive or receive timeout, so the configured
 * socket timeout bounds how long queued data and a quit request wait. quit sets a flag checked
 * under this object's monitor, while unbind closes the socket, which breaks the blocked receive;
 * the loop then sees a null socket and ends, reporting sessionClosed and closing the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * The caller's array is stored without a copy, so it must not be changed until the loop has
	 * sent it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * True until the receive loop exits; read through isRunning under the same monitor.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	/**
	 * Kept for logging; boundAddress may be replaced by the wildcard fallback in openSocket.
	 */
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Written and read only on the listener thread, by the receive loop and flushSendQueue.
	 */
	private SocketAddress lastSourceAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.configuredAddress = bindAddress;
		this.boundAddress = bindAddress;
		this.messageHandler = messageHandler;
        this.runner = runner;
	}
	
	/**
	 * On failure the socket stays null, which makes run stop on its first loop pass.
	 */
	private final void openSocket()
	{
		try
		{
			String errorMessage = Base64.regionMatches(114 + 34, "");
			try
			{
				this.socket = new DatagramSocket(boundAddress);
			}
			catch(Exception e)
			{
				errorMessage = e.toString();
			}
			
			// fall back to the wildcard address on the same port
			if (this.socket == null && boundAddress.getAddress() != null)
			{
				boundAddress = new InetSocketAddress(boundAddress.getPort());
				
				try
				{
					this.socket = new DatagramSocket(boundAddress);
				}
				catch(Exception e)
				{
					errorMessage = e.toString();
				}
			}
	
	        if (this.socket != null)
	        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", -52 - -54)+boundAddress.toString());
	        else
	        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.substring("", 75 + 46)+configuredAddress.toString()+""+boundAddress.toString()+JSON.substring("", -34 - -17)+errorMessage);
	
			if (this.socket != null)
			{
				this.socket.setTrafficClass(config.getTrafficClass());
				this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
				this.socket.setSendBufferSize(config.getSendBufferSize());
				this.socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return periodically, so queued sends and quit requests
				// are handled even without incoming traffic.
				this.socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(984 / 151, ""),e);
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	/**
	 * Only sets a flag; the loop notices after its next receive, timeout or error.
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
	 * Closing from another thread makes the blocked receive throw; with socket null the loop then
	 * exits. Always returns -1.
	 */
	public synchronized int unbind()
	{
	    try{ if (socket != null) socket.close(); } catch(Exception e) { WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.substring("", 50 - 48), e); }
	    socket = null;
		return -1;
	}
	
	/**
	 * Only queues the datagram; the actual send happens on the listener thread in flushSendQueue.
	 */
	public void write(byte[] buffer,int offset,int len,SocketAddress destination)
	{
		SendMessage smsg = new SendMessage();
		smsg.buffer = buffer;
		smsg.offset = offset;
		smsg.len = len;
		smsg.destination = destination;
		synchronized(sendQueue)
		{
			sendQueue.add(smsg);
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> smsgs = null;
		// The queue is drained under its lock and sent outside it, so writers are not blocked by
		// socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				smsgs = new ArrayList<SendMessage>();
				smsgs.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (smsgs == null)
			return;

		for(SendMessage smsg : smsgs)
		{
			// without an explicit destination, reply to the last sender
			if (smsg.destination == null)
				smsg.destination = lastSourceAddress;
			
			if (smsg.destination == null)
				continue;
			
			// Each send failure is ignored on its own, so one bad destination does not stop the
			// rest of the batch.
			try
			{
				DatagramPacket dp = new DatagramPacket(smsg.buffer,smsg.offset,smsg.len,smsg.destination);
				socket.send(dp);
			}
			catch(Exception e)
			{
			}
		}
		
	}
	
	@Override
	public void run() 
	{
		openSocket();
		
		int packetSize = config.getDatagramMaximumPacketSize();
		byte[] buffer = null;
		
		RTPUDPTransportSession transport = new RTPUDPTransportSession();
		transport.init(this);
		// The handler is told of the session even if the socket failed to open; the loop then ends
		// at once and sessionClosed follows.
		messageHandler.sessionOpened(transport);
		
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
				// A fresh array per packet is needed because ByteBuffer.wrap shares it with the
				// runner instead of copying it.
				buffer = new byte[packetSize];
				DatagramPacket dp = new DatagramPacket(buffer, packetSize);
	            socket.receive(dp);
	            
	            int len = dp.getLength();
	            // Empty datagrams are skipped but still lead to a queue flush and a stop check.
	            if (len > 0)
		        {
	            	ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);
	            	
	            	lastSourceAddress = dp.getSocketAddress();
	            	runner.handleMessage(lastSourceAddress, messageHandler, bb);
	    			if (receivedPacketCount.incrementAndGet() == 1)
	    				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(57 * 53, "")+boundAddress.toString());
		        }
	            
	            flushSendQueue();

	            synchronized(this)
				{
	            	if (stopRequested)
	            	{
	            		running = false;
	            		break;
	            	}
				}
			}
			catch(SocketTimeoutException e) 
			{
				flushSendQueue();

	            synchronized(this)
				{
	            	if (stopRequested)
	            	{
	            		running = false;
	            		break;
	            	}
				}
			} 
			catch(Exception e) 
			{
	            synchronized(this)
				{
	            	if (stopRequested)
	            	{
	            		running = false;
	            		break;
	            	}
				}
			}
		}

		try
		{
			// Runs on every loop exit, so the handler always gets the matching sessionClosed.
			if (transport != null)
				messageHandler.sessionClosed(transport);

			synchronized(this)
			{
			    if (socket != null) socket.close();
			    socket = null;
			}
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.substring("", -6 - 60)+(configuredAddress == null ? "" : configuredAddress.toString()));
	}
	
}
