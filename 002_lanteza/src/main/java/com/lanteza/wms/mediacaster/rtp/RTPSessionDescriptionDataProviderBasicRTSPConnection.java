/*
 * Opens outbound TCP sessions through one lazily built MINA SocketConnector. Its config carries
 * the address-reuse and keep-alive options set in the constructor, and these are copied into the
 * connector config on first use. Callers fetch the shared object from getInstance and call connect
 * with their own IoHandlerAdapter, which then receives that session's events.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object lock = new Object();
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    private HostPortConfig hostPortConfig = new HostPortConfig();
    
	/**
	 * Creation is guarded by lock, so concurrent first callers get the same object; the
	 * constructor is public, though, so separately built instances with their own connector can
	 * still exist.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }    
    
	// Creates the shared connector and its config on first use
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			// This copy happens only once, so changes made to hostPortConfig after the first
			// connect are not picked up.
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	
	public IoSession connect(IoHandlerAdapter handler, String ipAddress,int port,int connectTimeout,String localAddress)
	{
		IoSession session = null;
		try
		{		
			SocketConnector connector=getConnector();
			// The timeout is written into the one shared config, so each call overwrites the value
			// that every later connect sees.
			connectorConfig.setConnectTimeout(connectTimeout);
			ConnectFuture connFuture = null;
			if (localAddress != null)
				connFuture = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			else
				connFuture = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
			// Blocks the calling thread until the attempt completes or fails.
			connFuture.join();
			session = connFuture.getSession();
		}
		catch(RuntimeIOException re)
		{
			// The failure is logged with the target address and port, and the method then returns
			// null, so callers must check the result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.substring("", 95 - 54)+ipAddress+""+port+JSON.substring("", 35 - 27),re);
		}
		return session;
	}
}
