/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector owned by one
 * virtual host. The connector and its config are created on first use: they are sized by the
 * host's media caster processor count, run on the host's thread pool executor and are configured
 * from its media caster host-port settings. connect blocks until the attempt completes and returns
 * the session, or null when MINA reports a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * connectorConfig is assigned only here, together with the connector, so connect calls this
	 * first to have both ready.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
		
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter netTransportMediaCaster, String host, int port, int readTimeout)
	{
		return connect(netTransportMediaCaster, host, port, readTimeout, null);
	}
	
	/**
	 * localHost may carry a local port after a separator. An unparsable port falls back to 0,
	 * which lets the operating system pick one, and only the text before the separator is kept as
	 * the host.
	 */
	public IoSession connect(IoHandlerAdapter netTransportMediaCaster, String host, int port, int readTimeout, String localHost)
	{
		SocketConnector connector = getConnector();
		
		ConnectFuture future = null;
		IoSession session = null;
		try
		{
			if (localHost != null)
			{
				int localPort = 0;
				int colonOffset = localHost.indexOf("");
				if (colonOffset >= 0)
				{
					try
					{
						localPort = Integer.parseInt(localHost.substring(colonOffset+1));
					}
					catch (Exception e)
					{
						localPort = 0;
					}
					localHost = localHost.substring(0, colonOffset);
				}
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort), netTransportMediaCaster, connectorConfig);
			}
			else
			{
				future = connector.connect(new InetSocketAddress(host, port), netTransportMediaCaster, connectorConfig);
			}
			
			// join waits until the attempt finishes. getSession raises RuntimeIOException when the
			// attempt failed, which the catch logs before returning null.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.substring("", 74 - 5)+host+""+port+Base64.regionMatches(90 + 102, ""), e);
		}
		
		return session;
	}

}
