/*
 * Holds one host's connection settings and passes them to every new HTTP byte reader through
 * get(). The setters fill the fields. init copies the destination into the proxy fields when no
 * proxy was set. get() configures a fresh reader, initializes it and returns it, or returns null
 * if any step throws.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * The default maker of HTTP readers for a source host: each reader gets the host, the proxy, the
 * timeouts, retries, socket buffer sizes and the source's properties set here.
 */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	/**
	 * Used only to name the source in get()'s error log; it may stay null.
	 */
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	/**
	 * Passed to each reader as its maximum retry count.
	 */
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	/**
	 * Collects the properties from every addProperties call; a later call overwrites keys that are
	 * already present.
	 */
	protected WMSProperties properties = new WMSProperties();

	@Override
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	@Override
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	/**
	 * Without a proxy the readers connect to the destination itself
	 */
	@Override
	public void init()
	{
		// This reads host, port and proxyHost, so it must follow setDestinationAddress and
		// setProxyAddress; readers built before it keep the proxy fields as they were then.
		if (proxyHost == null)
		{
			proxyHost = host;
			proxyPort = port;
		}
	}

	@Override
	public IMediaCacheHTTPByteReader get()
	{
		// Every call builds a new reader; nothing is pooled or shared here.
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		try
		{
			reader.setDestinationAddress(host, port);
			reader.setProxyAddress(proxyHost, proxyPort);
			reader.setRequestFullURL(requestFullURL);
			reader.setReadTimeout(readTimeout);
			reader.setConnectionTimeout(connectionTimeout);
			reader.setMaxRetries(readRetries);
			reader.setSendBufferSize(sendBufferSize);
			reader.setReceiveBufferSize(receiveBufferSize);
			reader.addProperties(properties);
			// The reader is initialized only after all of its settings are applied.
			reader.init();
		}
		catch(Exception e)
		{
			String sourceName = mediaCacheItem == null ? null : mediaCacheItem.getMediaCacheSource().getName();
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPReaderFactory.class).error("MediaCacheItemHTTPReaderFactory.get[" + sourceName + "]: " + host + ":" + port, e);
			// Any failure is logged with the source name and the host, and the caller gets null
			// instead of an exception.
			reader = null;
		}
		return reader;
	}
}
