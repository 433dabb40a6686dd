/*
 * Multicast transport that starts a separate RTPMulticastListener thread for each bind() call and
 * keeps it in listeners keyed by the returned socket address. bind() uses host and port for mode
 * 1, or otherHost and otherPort for any other mode, configures the listener from this transport's
 * settings and starts it. unbind() and unbindAll() ask listeners to leave their groups and stop,
 * and the packet counters are read through the same map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a listener thread with the address it was bound under.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	/**
	 * A second bind() with an equal address replaces the entry, so only the newer listener is
	 * reached by unbind() and the counters.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	public RTPMulticastTransport()
	{
		super();
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler,
				String host, int port, String otherHost, int otherPort, int mode)
	{
		InetSocketAddress socketAddress = null;

		try
		{
			String _host = null;
			int _port = -1;
			// Mode 1 listens on host and port; other modes use the remote pair, so send-only mode
			// 2 targets otherHost and otherPort.
			if(mode == 1)
			{
				_host = host;
				_port = port;
				if(host == null)
					socketAddress = new InetSocketAddress(port);
				else
					socketAddress = new InetSocketAddress(host, port);
			}
			else
			{
				_host = otherHost;
				_port = otherPort;
				if(otherHost == null)
					socketAddress = new InetSocketAddress(otherPort);
				else
					socketAddress = new InetSocketAddress(otherHost, otherPort);
			}
			
			RTPMulticastListener rtpMulticastListener = new RTPMulticastListener();
			
			Executor executor = getExecutor();
			
			// These settings, all inherited from UDPTransportBase, must be applied before start(),
			// since the listener reads them in openSocket() on its own thread.
			rtpMulticastListener.setLoggingContextStr(loggingContextStr);
			rtpMulticastListener.bind(config, executor, handler, _host, _port, mode);
			listeners.put(socketAddress, new MulticastListener(socketAddress, rtpMulticastListener));
			
			rtpMulticastListener.setTimeToLive(timeToLive);
			rtpMulticastListener.setInterfaceAddress(multicastInterfaceAddress);
			// Daemon threads, so they do not keep the JVM alive.
			rtpMulticastListener.setDaemon(true);
			rtpMulticastListener.setPriority(Thread.MAX_PRIORITY);
			rtpMulticastListener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.substring("", 5 * 33), e);
		}
		
		// Returned even when setup threw, so a non-null result does not prove the listener
		// started.
		return socketAddress;
	}
	
	@Override
	public void unbindAll()
	{
		try
		{
			// unbind() on each listener only requests a stop; each thread exits later and closes
			// its own socket.
			Iterator<InetSocketAddress> inetAddressStringIterator = listeners.keySet().iterator();
			while(inetAddressStringIterator.hasNext())
			{
				InetSocketAddress inetSocketAddress = (InetSocketAddress)inetAddressStringIterator.next();
				MulticastListener multicastListener = listeners.get(inetSocketAddress);
				if(multicastListener != null)
				{
					multicastListener.listener.unbind();
				}
			}
			
			listeners.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.regionMatches(-36 - -15, ""), e);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress inetSocketAddress)
	{
		try
		{
			// Unknown addresses are ignored.
			MulticastListener multicastListener = listeners.remove(inetSocketAddress);
			if(multicastListener != null)
			{
				multicastListener.listener.unbind();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.substring("", -48 - 29), e);
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// Returns 0 for an address with no listener, so an unbound address looks the same as one
		// that received nothing.
		long receivedPacketCount = 0;
		
		MulticastListener multicastListener = listeners.get(socketAddress);
		if(multicastListener != null)
		{
			receivedPacketCount = multicastListener.listener.getReceivedPacketCount();
		}
		
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long sentPacketCount = 0;
		
		MulticastListener multicastListener = listeners.get(socketAddress);
		if(multicastListener != null)
		{
			sentPacketCount = multicastListener.listener.getSentPacketCount();
		}
		
		return sentPacketCount;
	}
}
