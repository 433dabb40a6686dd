/*
 * Lets several UDPTransportShared instances bind the same local socket address by keeping one real
 * transport per address and passing each received datagram to every handler registered on it. bind
 * finds or creates a SharedPort, keyed by the address's unique string. A new SharedPort gets a
 * multicast or Mina unicast transport with the SharedPort as its message handler. The caller's
 * handler is then registered and told its session opened. unbind removes that handler, and the
 * real transport is unbound only once no handlers remain. init must run before isPortAutoAssigned,
 * since it supplies the port manager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Acts both as the message handler of the real transport and as the session object given to
	 * each handler's sessionOpened and sessionClosed; write and the session callbacks have empty
	 * bodies.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array that handleMessage reads without locking; it is rebuilt under
		 * handlersLock after every add or remove, so the receive path never iterates the HashMap
		 * while it changes.
		 */
		private AtomicReference<SharedHandler[]> handlersSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object(); 

		public void sessionOpened(IUDPTransportSession session)
		{}

		public void sessionClosed(IUDPTransportSession session)
		{}

		@Override
		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			// The snapshot is read once, so an add or remove during the loop does not change this
			// delivery; a handler removed mid-loop can still receive this message.
			SharedHandler[] handlersSnapshotLocal = handlersSnapshot.get();
			if (handlersSnapshotLocal != null)
			{
				for(int i=0;i<handlersSnapshotLocal.length;i++)
				{
					handlersSnapshotLocal[i].runner.handleMessage(remoteAddress, handlersSnapshotLocal[i].messageHandler, message);
				}
			}
		}
		
		/**
		 * Must be called while holding handlersLock; toArray builds a fresh array, so snapshots
		 * already handed to readers are never altered.
		 */
		private final void updateHandlersSnapshot()
		{
			SharedHandler[] shadersTemp = handlersByTransport.values().toArray(new SharedHandler[0]);
			handlersSnapshot.set(shadersTemp);
		}

		public void addHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized (handlersLock)
			{
				// Keyed by the shared transport, so adding the same transport twice replaces its
				// earlier handler and executor instead of adding a second entry.
				handlersByTransport.put(sharedTransport, new SharedHandler(sharedTransport, messageHandler, executor));
				updateHandlersSnapshot();
			}
		}

		public boolean isEmpty()
		{
			synchronized (handlersLock)
			{
				return handlersByTransport.isEmpty();
			} 
		}

		/**
		 * Returns null when the transport had no handler here; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared sharedTransport)
		{
			SharedHandler handler = null;
			synchronized (handlersLock)
			{
				handler = handlersByTransport.remove(sharedTransport);
				updateHandlersSnapshot();
			}
			return handler;
		}

		public void write(byte[] data, int offset, int length, SocketAddress hostAddress)
		{}
	}
	
	/**
	 * Pairs a handler with its own UDPRunner set to the caller's executor; handleMessage delivers
	 * through this runner.
	 */
	class SharedHandler
	{
		UDPTransportShared sharedTransport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.sharedTransport = sharedTransport; 
			this.messageHandler = messageHandler;
			runner.setExecutor(executor);
		}
	}
	
	private UDPPortManager portManager = null;
	/**
	 * Guarded by portLock; each key is the unique string for one bound address.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object portLock = new Object();

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a new UDPTransportShared wired to this manager; nothing is bound until
	 * bind is called.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared sharedTransport = new UDPTransportShared();
		sharedTransport.init(this, isMulticast);
		return sharedTransport;
	}
	
	public void bind(UDPTransportShared sharedTransport, InetSocketAddress sockAddr, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort sharedPort = null;
		String portKey = NetworkUtils.socketAddressToUniqueStr(sockAddr);
		synchronized(portLock)
		{
			sharedPort = sharedPorts.get(portKey);
			// Only the first binder of an address creates the real transport, and its multicast
			// flag picks the transport type; later binders only add handlers.
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if (sharedTransport.isMulticast())
					{
						sharedPort.transport = new RTPMulticastTransport();				
					}
					else
					{
						sharedPort.transport = new RTPUDPTransportMina();
					}
					sharedPort.transport.copyContext(sharedTransport);
					// The SharedPort is passed as the message handler, so every datagram on this
					// address reaches SharedPort.handleMessage.
					sharedPort.transport.bind(datagramConfig, sharedPort, sockAddr.getHostName(), sockAddr.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches(309/60, "")+sharedTransport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.regionMatches(88-78, "")+sockAddr.toString()+" ", e);
				}
				sharedPorts.put(portKey, sharedPort);
			}
			sharedPort.addHandler(sharedTransport, messageHandler, executor);
		}
		
		// Called outside portLock, so the handler's callback does not run while the port map is
		// locked.
		messageHandler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.substring("", -20 - -53)+sharedTransport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.regionMatches(88-38, "")+sockAddr.toString());
	}
	
	public void unbind(UDPTransportShared sharedTransport, InetSocketAddress sockAddr)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		String portKey = NetworkUtils.socketAddressToUniqueStr(sockAddr);
		synchronized(portLock)
		{
			sharedPort = sharedPorts.get(portKey);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(sharedTransport);

				// The real transport closes only when the last handler leaves; with two transports
				// on one address, the first unbind keeps the port and the second removes and
				// unbinds it.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(portKey);
					try
					{
						sharedPort.transport.unbind(sockAddr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.substring("", 41*21)+sharedTransport.getLoggingContextStr()+""+(sharedPort!=null)+JSON.substring("", 1000/187)+sockAddr.toString()+" ", e);
					}
				}
			}
		}
			
		// sessionClosed is called only when a handler was actually removed, and outside portLock.
		if (sharedHandler != null)
			sharedHandler.messageHandler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.substring("", -16 - -14)+sharedTransport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.regionMatches(17*13, "")+sockAddr.toString());
	}
}
