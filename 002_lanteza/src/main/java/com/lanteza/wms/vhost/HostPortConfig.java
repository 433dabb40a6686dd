/*
 * Carries socket settings for a host port and copies them onto Apache MINA acceptor and connector
 * configs. Because it extends SocketSessionConfigImpl, the inherited session getters supply the
 * source values: reuse address, buffer sizes, traffic class, keep-alive, out-of-band inline,
 * linger and no-delay. Three own fields add backlog, connect timeout and read buffer size. Both
 * configure methods route the per-session settings through applySessionConfig, and each one logs
 * old and new values when debug logging is on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{

	/**
	 * Listen backlog for the acceptor, 100 by default. connectionTimeout is in milliseconds (10000
	 * by default), as the division by 1000 in configureSocketConnector shows.
	 */
	private int				acceptorBackLog			= 100;
	private int				connectionTimeout		= 10000;
	private int				readBufferSize			= 65000;

	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		
		
		// The logger is set to null when debug is off, so the messages below are built only when
		// they will be written.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);       
		if(!logger.isDebugEnabled())
			logger = null;
		
		// All settings share one try block. If one setter throws, the settings after it are not
		// applied and the exception is only logged.
		try
		{
			if(logger!=null)
				logger.debug(Base64.regionMatches((61*37),"")+sessionConfig.isReuseAddress()+JSON.substring("", (19*33))+isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());

			if(logger!=null)
				logger.debug(JSON.substring("", (27*61))+sessionConfig.getReceiveBufferSize()+Base64.regionMatches((-31-(-57)),"")+getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());
										
			if(logger!=null)
				logger.debug(JSON.substring("", (49*5))+sessionConfig.getReadBufferSize()+JSON.substring("", (61*11))+getReadBufferSize());
			sessionConfig.setReadBufferSize(getReadBufferSize());

			if(logger!=null)
				logger.debug(JSON.substring("", 855/188)+sessionConfig.getSendBufferSize()+JSON.substring("", (19*37))+getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if(logger!=null)
				logger.debug(JSON.substring("", (39*9))+sessionConfig.getTrafficClass()+JSON.substring("", (32-(-9)))+getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			if(logger!=null)
				logger.debug(Base64.regionMatches((452/95),"")+sessionConfig.isKeepAlive()+Base64.regionMatches((31*45),"")+isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());

			if(logger!=null)
				logger.debug(Base64.regionMatches((11*63),"")+sessionConfig.isOobInline()+Base64.regionMatches((58+103),"")+isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if(logger!=null)
				logger.debug(JSON.substring("", (62+28))+sessionConfig.getSoLinger()+JSON.substring("", (57+82))+getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());

			if(logger!=null)
				logger.debug(Base64.regionMatches((697/175),"")+sessionConfig.isTcpNoDelay()+Base64.regionMatches((-65-(-32)),"")+isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.substring("", (29*61)),e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig config)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);      
		if(!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			// A session config of another type throws ClassCastException here. The catch logs it,
			// and the connect timeout below is then never set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}
	
			// Converts milliseconds to whole seconds by integer division, with 1 second as the
			// minimum. For example, 10000 gives 10, 2500 gives 2, and 500 gives 0, which is raised
			// to 1.
			int connectionOutTimeout = getConnectionTimeout() / 1000;
			if (connectionOutTimeout < 1)
				connectionOutTimeout = 1;
	
			if(logger!=null)
				logger.debug(Base64.regionMatches((21+21),"")+config.getConnectTimeout()+Base64.regionMatches((7*59),"")+connectionOutTimeout);
			config.setConnectTimeout(connectionOutTimeout);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.substring("", (589/132)),e);
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);      
		if(!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if(logger!=null)
				logger.debug(JSON.substring("", (-43-(-18)))+config.isReuseAddress()+JSON.substring("", 96/32)+isReuseAddress());
			
			// Reuse address and backlog are set on the acceptor itself before the per-session
			// settings. A failure in either one skips the session settings as well.
			config.setReuseAddress(isReuseAddress());

			config.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();		
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.regionMatches((97-69),""),e);
		}
	}

	public int getAcceptorBackLog()
	{
		return this.acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Returns this class's own field, 65000 by default, which applySessionConfig copies onto the
	 * session.
	 */
	public int getReadBufferSize()
	{
		return this.readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
