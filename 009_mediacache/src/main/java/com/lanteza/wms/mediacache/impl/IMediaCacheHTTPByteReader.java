/*
 * The factory applies every setter first, then calls init. After that, head and read fetch from
 * the server and close ends the reader.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * Reads byte ranges of media from an HTTP (or S3-style) server over a kept-alive connection.
 */
public interface IMediaCacheHTTPByteReader
{
	public void init();
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String proxyHost, int proxyPort);
	public void setRequestFullURL(boolean requestFullURL);
	public void setMaxRetries(int maxRetries);
	public void setReadTimeout(int readTimeout);
	public void setConnectionTimeout(int connectionTimeout);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
	public MediaCacheHTTPByteReaderResult head(String reqPath);
	/**
	 * Asks for len bytes from roffset; the result records which range the server actually
	 * returned.
	 */
	public MediaCacheHTTPByteReaderResult read(String reqPath, long roffset, int len);
	public void close();
}
