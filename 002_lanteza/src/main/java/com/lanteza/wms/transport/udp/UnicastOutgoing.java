/*
 * Opens outgoing unicast UDP sessions on a fixed-size pool of Mina DatagramConnectors that is
 * filled on demand, using the same fill-then-least-used choice as the incoming side. connect
 * configures a manual thread model, the vhost executor filter and a session recycler. It then
 * starts a connect with an RTPUDPHandler given no message handler and returns a connection holding
 * the ConnectFuture. disconnect frees the connector slot under connectionLock, then marks the
 * connection closed under its own lock and closes the session. init must be called first.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	// a connector is filled up to this many connections before the next one is used
	public static int MINCONNECTIONS = 20;

	/**
	 * count is the number of recorded connections on this connector, raised in connect and lowered
	 * in disconnect.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;

	private List<UnicastOutgoingConnection> outgoingConnections = new ArrayList<UnicastOutgoingConnection>();
	private Object connectionLock = new Object();
	
	private Executor executor = null;
	private long connectionCount = 0l;

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();		
	}
	
	/**
	 * Empty slot first (creating its connector), then the first connector below MINCONNECTIONS,
	 * else the least used; with counts [20, 25, 21] and MINCONNECTIONS 20 it picks index 0. Must
	 * run under connectionLock.
	 */
	private final int selectConnectorIndex()
	{
		int index = 0;
		int minUsage = Integer.MAX_VALUE;
		for (int i = 0; i < connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				index = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectorHolders[i].count < minUsage)
			{
				minUsage = connectorHolders[i].count;
				index = i;
			}
		}

		return index;
	}
	
	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String ipAddress, int port)
	{
		UnicastOutgoingConnection connection = null;
		
		try
		{
			synchronized(connectionLock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				InetSocketAddress address = null;
				// A null ipAddress targets the wildcard address on the given port.
				if (ipAddress == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(ipAddress, port);

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(com.lanteza.util.JSON.substring("", 433/64), new ExecutorFilter(new ExecutorExecutor(executor)));
				config.setSessionRecycler(new ExpiringSessionRecycler(0));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				// Datagram options are applied only when a config is given and the session config
				// is the datagram kind.
				if (datagramConfig!=null && sessionConfig instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}
				
				// No message handler is given, since connect takes none from the caller.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, address, null);
				
				// Returns a future, so the session may not exist yet; the connection is recorded
				// and counted before the connect completes.
				ConnectFuture connectFuture = connectorHolder.connector.connect(address, handlerAdapter, config);

				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				outgoingConnections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches(2 - -47, ""), e);
		}
		
		return connection;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession ioSession = null;
		UnicastOutgoingConnection connectionImpl =  null;

		try
		{
			synchronized(connectionLock)
			{
				// Only connections from this instance that are still listed are handled, so a
				// repeated disconnect leaves the counts alone.
				if ((connection instanceof UnicastOutgoingConnection) && outgoingConnections.contains(connection))
				{
					connectionImpl = (UnicastOutgoingConnection)connection;
					int connectorIndex = connectionImpl.connectorIndex;					
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					ioSession = connectionImpl.connectFuture.getSession();
					outgoingConnections.remove(connectionImpl);
				}
			}
			
			// Closing happens outside connectionLock, so a slow close does not hold up connect or
			// disconnect on other connections.
			if (connectionImpl != null)
			{
				// Done outside connectionLock
				synchronized(connectionImpl)
				{
					connectionImpl.isOpen = false;
					
					// Closes the session only when the future gave one; isOpen is cleared either
					// way.
					if (ioSession != null)
					{
						ioSession.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(com.lanteza.util.JSON.substring("", 10 - -38), e);
		}
	}

	/**
	 * Read under the lock because reads of a non-volatile long are not guaranteed atomic in Java.
	 */
	@Override
	public long getConnectionCount()
	{
		synchronized(connectionLock)
		{
			return connectionCount;
		}
	}	
}
