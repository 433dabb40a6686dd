/*
 * Multicast transport that shares one RTPMulticastListener2 thread among all groups bound on the
 * same port, keeping the listeners in a map keyed by port. bind() looks up or creates the port's
 * listener under the map's lock, joins the group on it and starts the thread only if this call
 * created it. unbind() leaves one group and stops and removes the listener when no group remains,
 * while unbindAll() takes every listener out of the map, leaves their groups and stops them. Only
 * host and port are used; otherHost, otherPort and mode are ignored.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	/**
	 * Keyed by port alone, so groups on one port share a socket whatever their address.
	 */
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler,
				String host, int port, String otherHost, int otherPort, int mode)
	{
		InetSocketAddress socketAddress = null;

		try
		{
			Executor executor = getExecutor();
			
			// A null host yields the wildcard address, and its numeric form is what gets joined
			// below.
			if(host == null)
				socketAddress = new InetSocketAddress(port);
			else
				socketAddress = new InetSocketAddress(host, port);
			InetAddress inetAddress = socketAddress.getAddress();
			String remoteHostAddress = inetAddress.getHostAddress();
						
			// one listener per port, shared by all groups bound on that port
			Integer _port = new Integer(port);
			
			MulticastListener multicastListener = null;
			boolean startListener = false;

			synchronized(listeners)
			{
				// Lookup and insert happen under one lock, so two concurrent binds on a port
				// create a single listener.
				multicastListener = listeners.get(_port);
				if(multicastListener == null)
				{
					multicastListener = new MulticastListener(socketAddress, new RTPMulticastListener2(config, port, executor));
					listeners.put(_port, multicastListener);
					startListener = true;
				}
			}
			
			// The group is joined before start(), so the thread's first receive already finds a
			// registered handler; the returned count is not checked.
			multicastListener.listener.bind(remoteHostAddress, handler);
			
			// Only the creating call starts the thread; starting an already started Thread would
			// throw IllegalThreadStateException.
			if(startListener)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.regionMatches(110 - 32, ""), e);
		}
		
		return socketAddress;
	}
	
	@Override
	public void unbindAll()
	{
		try
		{
			// Snapshot and clear under the lock, then stop the listeners outside it so leaving
			// groups does not hold the map lock.
			List<MulticastListener> multicastListeners = new ArrayList<MulticastListener>();
			synchronized(listeners)
			{
				multicastListeners.addAll(listeners.values());
				listeners.clear();
			}
			
			Iterator<MulticastListener> iterator = multicastListeners.iterator();
			while(iterator.hasNext())
			{
				MulticastListener multicastListener = (MulticastListener)iterator.next();
				multicastListener.listener.unbindAll();
				// quit() only flags the thread; it closes its socket after its next receive or
				// timeout.
				multicastListener.listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.substring("", -37 - -43), e);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress inetSocketAddress)
	{
		try
		{
			int _port = inetSocketAddress.getPort();
			Integer port = new Integer(_port);
			
			synchronized(listeners)
			{
				MulticastListener multicastListener = listeners.get(port);
				if(multicastListener != null)
				{
					// unbind() returns -1 on failure, which keeps the listener; only an exact 0
					// stops it, so with two groups on a port the first unbind returns 1 and the
					// second returns 0 and removes the listener.
					int count = multicastListener.listener.unbind(inetSocketAddress.getAddress().getHostAddress());
					if(count == 0)
					{
						multicastListener.listener.quit();
						listeners.remove(port);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.substring("", 42 - -54), e);
		}
	}
}
