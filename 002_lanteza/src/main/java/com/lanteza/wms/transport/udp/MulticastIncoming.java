/*
 * Tracks incoming multicast receivers. Each bind creates a MulticastListener thread for one group
 * address and port, wraps it in a MulticastIncomingConnection and counts it. Unbind removes the
 * connection and tells its listener to leave the group so its thread winds down. One lock guards
 * both the list and the counter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost  vhost = null;
	private int bindIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	/**
	 * maxConnectors is not used here; each listener receives on its own thread and is given the
	 * vhost transport executor.
	 */
	public void init(int maxConnectors, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			// The listener is registered before it starts, so getConnectionCount already includes
			// it while it is still opening its socket.
			synchronized (lock)
			{
				// create the listener for the multicast group
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, messageHandler, bindAddress, bindPort);
				
				connection = new MulticastIncomingConnection(this, listener);
				this.connections.add(connection);
				this.connectionCount++;

				// start the thread
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.substring("", 38 + 105), e);
		}
		
		return connection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection mc = null;
		try
		{
			synchronized (lock)
			{
				// Connections from another transport, or ones already unbound, are ignored, so a
				// second unbind does not lower the counter twice.
				if (connection instanceof MulticastIncomingConnection && this.connections.contains(connection))
				{
					mc = (MulticastIncomingConnection) connection;					
					this.connectionCount--;
					this.connections.remove(mc);
				}
			}

			// Listener shutdown runs outside the transport lock, under the connection's own
			// monitor, so leaving a group does not hold up other binds.
			if (mc != null)
			{
				synchronized (mc)
				{
					mc.isOpen = false;
					mc.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.substring("", -6 - -46), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return this.connectionCount;
		}
	}
}
