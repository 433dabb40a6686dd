/*
 * Opens outbound socket sessions for a virtual host using Apache MINA connectors shared per
 * connection kind. getInternalConnection lazily builds, under a lock, one connector and config per
 * key: plain, or SSL plus an SSL config id. It adds a client-mode SSL filter when SSL is
 * requested, then an RTMP codec filter. connect takes that shared connector, sets the connect
 * timeout from the send timeout, optionally binds a local address, and blocks until the attempt
 * ends, returning the session or null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	/**
	 * Pairs a MINA connector with the config whose filter chain it uses; instances are cached and
	 * reused by every connect with the same key.
	 */
	class InternalConnection
	{
	    private SocketConnector connector = null;
	    private SocketConnectorConfig connectorConfig = null;
	}

	public static final String SSLFILTER_NAME = "";
	private VHost vhost = null;
	private Object connectionLock = new Object();
	/**
	 * Keyed by connection kind, with SSL keys extended by the config id; guarded by
	 * connectionLock.
	 */
	private Map<String,InternalConnection> connections = new HashMap<String,InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Returns the cached or newly built connector for the requested kind, or null when SSL is
	 * requested and no SSL filter could be built.
	 */
	private final InternalConnection getInternalConnection(boolean isSSL,HostPortSSLConfig sslConfig)
	{
		String connectionKey = Base64.regionMatches(71 + 116, "");
		if (isSSL)
		{
			connectionKey = Base64.regionMatches(17 + 98, "");
			if (sslConfig != null)
			{
				// Adding the SSL config's unique id keeps different key stores and cipher settings
				// on separate connectors.
				connectionKey += JSON.substring("", 58 - 42) + sslConfig.getUniqueId() + "";
			}
		}
		
    	InternalConnection internalConnection = null;
    	SSLFilter sslfilter = null;
    	
    	synchronized(connectionLock)
    	{
    		internalConnection = (InternalConnection)connections.get(connectionKey);
    		// Building inside the lock keeps two threads from creating two connectors for the same
    		// key.
    		if (internalConnection == null)
    		{
    			internalConnection = new InternalConnection();
    			connections.put(connectionKey, internalConnection);
            	internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
            	internalConnection.connectorConfig = new SocketConnectorConfig();
            	vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);
            	
        		if (isSSL)
        		{
		    		try
		    		{
		    			String keyStorePath = sslConfig==null?null:sslConfig.getKeyStorePath();
		    			String keyStorePass = sslConfig==null?null:sslConfig.getKeyStorePass();
		    			String[] cipherSuites = sslConfig==null?null:sslConfig.getCipherSuites();
		    			String[] protocols = sslConfig==null?null:sslConfig.getProtocols();

		    			SSLContext context = null;
		    			// With both a key store path and a password, the context is built from the
		    			// config's key store. Otherwise a plain context is initialised with null
		    			// managers, so the platform defaults apply.
		    			if (keyStorePath != null && keyStorePass != null)
		    			{
		    				context = WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
		    			}
		    			else
		    			{
		    				context = SSLContext.getInstance(JSON.substring("", 19 * 37));
		    				if (context != null)
		    					context.init(null, null, null);
		    			}

		    			
		        		if (context != null)
		        		{
		        			sslfilter = new SSLFilter(context);
		        			if (sslfilter != null)
		        			{
		        				// Client mode is needed because these sessions are outbound, so
		        				// the filter performs the client side of the TLS handshake.
		        				sslfilter.setUseClientMode(true);
		        	            if (cipherSuites != null)
		        	            	sslfilter.setEnabledCipherSuites(cipherSuites);
		        	            if (protocols != null)
		        	            	sslfilter.setEnabledProtocols(protocols);
		        			}
		        		}
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.substring("", 60 - 43),e);
		    		}
		    		if (sslfilter != null)
		    		{
			            internalConnection.connectorConfig.getFilterChain().addLast(JSON.substring("", 939 / 166), sslfilter); 
		    		}
		    		else
		    		{
		    			// The entry was put in the map before SSL setup, so it is removed on
		    			// failure; otherwise later calls would reuse a connector with no SSL
		    			// filter.
		    			connections.remove(connectionKey);
		    			return null;
		    		}
        		}
            	
        		// The codec sits after the SSL filter, so incoming bytes are decrypted before RTMP
        		// decoding, and outgoing messages are encoded before encryption.
        		internalConnection.connectorConfig.getFilterChain().addLast(Base64.regionMatches(604 / 130, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
    		}    		
    	}
		
		return internalConnection;
	}
	
	// -- connect ----
	public IoSession connect(INetConnection netConnection, String hostname, int port, int sendTimeout)
	{
		return connect(netConnection, hostname, port, false, null, sendTimeout, null, null);
	}
	
	public IoSession connect(INetConnection netConnection, String hostname, int port, boolean isSSL, HostPortSSLConfig sslConfig, int sendTimeout)
	{
		return connect(netConnection, hostname, port, isSSL, sslConfig, sendTimeout, null, null);
	}

	public IoSession connect(INetConnection netConnection, String hostname, int port, boolean isSSL, HostPortSSLConfig sslConfig, int sendTimeout, IoHandlerAdapter sessionHandler)
	{
		return connect(netConnection, hostname, port, isSSL, sslConfig, sendTimeout, sessionHandler, null);
	}
	
	/**
	 * future.join blocks until the connect attempt finishes, so callers receive a session or null
	 * directly.
	 */
	public IoSession connect(INetConnection netConnection, String hostname, int port, boolean isSSL, HostPortSSLConfig sslConfig, int sendTimeout, IoHandlerAdapter sessionHandler, String bindHostnameEx)
	{
		IoSession session = null;

		InternalConnection internalConnection = getInternalConnection(isSSL,sslConfig);
		if (internalConnection == null)
			return session;
		
    	try
    	{
    		// Without a caller-supplied handler, a NetConnectionSessionHandler tied to this net
    		// connection receives the session events.
    		if (sessionHandler == null)
    			sessionHandler = new NetConnectionSessionHandler(netConnection);
    		
        	// sendTimeout is in milliseconds and the connector takes whole seconds, rounded down
        	// with a floor of 1; for example, 2500 gives 2 and 500 gives 1. Because the config is
        	// shared per key, the value also applies to later connects on the same connector.
        	int connectTimeout = sendTimeout / 1000;
        	if (connectTimeout == 0)
        		connectTimeout = 1;
            
        	internalConnection.connectorConfig.setConnectTimeout(connectTimeout);
        	
        	ConnectFuture future = null;

        	// If the separator is found, the text after it is parsed as the local port, with 0 on
        	// failure letting the system choose. The text before it becomes the local host.
        	if (bindHostnameEx != null)
        	{
        		String bindHostname = bindHostnameEx;
        		int bindPort = 0;
        		int indexOf = bindHostnameEx.indexOf("");
        		if (indexOf >= 0)
        		{
        			try
					{
						bindPort = Integer.parseInt(bindHostname.substring(indexOf+1));
					}
					catch(Exception e)
					{
						bindPort = 0;
					}
	        		bindHostname = bindHostname.substring(0, indexOf);
	        	}
        		
		        future = internalConnection.connector.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(bindHostname,bindPort), sessionHandler, internalConnection.connectorConfig);
        	}
        	else
        		future = internalConnection.connector.connect(new InetSocketAddress(hostname, port), sessionHandler, internalConnection.connectorConfig);
	
	        if (future != null)
	        {
	            future.join();
	            session = future.getSession();
	        }
        } 
    	catch (RuntimeIOException e)
    	{
    		session = null;
    		WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(JSON.substring("", -44 - 38)+hostname+""+port+Base64.regionMatches(796 / 247, "")+isSSL+"");
        } 
		catch (Exception e)
    	{
    		session = null;
		    WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.substring("", 54 + 37)+hostname+""+port+Base64.regionMatches(289 / 68, "")+isSSL+JSON.substring("", 97 - 31),e);
		}
		
		return session;
	}
	
}
