/*
 * Binds incoming unicast UDP listeners on Mina DatagramAcceptors, spread over a fixed-size pool of
 * acceptors that are created on demand. bind picks an acceptor and sets a manual thread model
 * whose executor filter feeds the vhost's transport pool. It binds an RTPUDPHandler wrapping the
 * caller's handler and retries on the wildcard address if a specific address fails. Each
 * connection keeps its acceptor index so unbind can lower that acceptor's count. init must run
 * first, as it sizes the pool and fetches the executor; connectionLock guards the pool, list and
 * counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	// a connector is filled up to this many connections before the next one is used
	public static int MINCONNECTIONS = 20;

	/**
	 * count is the number of recorded connections on this acceptor, raised in bind and lowered in
	 * unbind.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;

	private List<UnicastIncomingConnection> incomingConnections = new ArrayList<UnicastIncomingConnection>();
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
	 * Uses the first empty slot, creating its acceptor, or else the first acceptor below
	 * MINCONNECTIONS; if all are full, the least used one, the earliest on a tie. With
	 * MINCONNECTIONS 20, counts [20, 20, empty] give index 2, and [25, 21, 22] give index 1. Must
	 * run under connectionLock. If the pool size is 0 it returns 0, the array access throws, and
	 * bind returns null.
	 */
	private final int selectConnectorIndex()
	{
		int index = 0;
		int minUsage = Integer.MAX_VALUE;
		for (int i = 0; i < connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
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
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String ipAddress, int port)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(connectionLock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				InetSocketAddress address = null;
				// A null ipAddress binds the wildcard address on the given port.
				if (ipAddress == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(ipAddress, port);
				
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// With MANUAL threading, the ExecutorFilter is what moves session events onto the
				// vhost transport executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.regionMatches(60+8, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				// Datagram options are applied only when a config is given and the session config
				// is the datagram kind.
				if (datagramConfig!=null && sessionConfig instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}

				// Bind
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, address, null);
				
				boolean isBound = false;
				String exceptionStr = Base64.regionMatches(11*17, "");
				try
				{
					connectorHolder.acceptor.bind(address, handlerAdapter, config);
					isBound = true;
				}
				catch (Exception e)
				{
					exceptionStr = e.toString();
				}

				// Retries only when the failed bind used a specific address; a failed wildcard
				// bind is not retried. The handler is rebuilt so its address matches the one
				// actually bound.
				if (!isBound && address.getAddress() != null)
				{
					address = new InetSocketAddress(address.getPort());
					// Rebind with wildcard
					handlerAdapter = new RTPUDPHandler(messageHandler, address, null);
					
					try
					{
						connectorHolder.acceptor.bind(address, handlerAdapter, config);
						isBound = true;
					}
					catch (Exception e)
					{
						exceptionStr = e.toString();
					}
				}		

				if (isBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(com.lanteza.util.JSON.substring("", 703/161)+address.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(com.lanteza.util.JSON.substring("", 37*19)+address.toString()+com.lanteza.util.JSON.substring("", 25-2)+exceptionStr);
				}
				
				// The connection is recorded and counted whether or not either bind succeeded, so
				// it holds its acceptor slot until unbind is called.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				incomingConnections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(com.lanteza.util.JSON.substring("", 49-11), e);
		}
		
		return connection;
	}

	/**
	 * Ignores connections that are not from this instance or were already removed, so a second
	 * unbind does not lower the counts twice. The socket is released outside connectionLock, under
	 * the connection's own lock.
	 */
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection connectionImpl =  null;
		try 
		{
			synchronized(connectionLock)
			{
				if ((connection instanceof UnicastIncomingConnection) && incomingConnections.contains(connection))
				{
					connectionImpl = (UnicastIncomingConnection)connection;
					int connectorIndex = connectionImpl.connectorIndex;					
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					incomingConnections.remove(connectionImpl);
				}
			}
			
			if (connectionImpl != null)
			{
				// Done outside connectionLock
				synchronized(connectionImpl)
				{
					connectionImpl.handlerAdapter.unbind();
					connectionImpl.acceptor.unbind(connectionImpl.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches(48 - -1, ""), e);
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
