/*
 * Serves a media cache item's bytes from an HTTP server. init builds a URL from the media name and
 * the source's properties, optionally URL- or base64-decoding it and optionally moving a bucket
 * name between host and path. It then splits the URL into host, port and path, and fetches or
 * creates a SourceInfo shared per host through the MediaCacheSourceBasic. Finally it issues a HEAD
 * request to learn status, length and last-modified time. Each read borrows a pooled byte reader
 * from that SourceInfo, requests a byte range of the path, and either copies the bytes into the
 * caller's buffer or hands over the reader's own buffer.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";		
    
	// Per-source state shared by items of the same host: settings and a pool of HTTP readers
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init() runs; the pool accessors, acquireReader and releaseReader all
		 * dereference it, so init must come first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		
		protected String host = null;
		/**
		 * Defaults only; the constructor overwrites both the destination and the proxy address.
		 */
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;

		protected boolean requestFullURL = false;
		
		protected String name = null;

		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		/**
		 * The item that created this SourceInfo; its source supplies the debug flag, and it is
		 * handed to the reader factory.
		 */
		protected IMediaCacheItem mediaCacheItem = null;
		/**
		 * Collects the source properties merged in by addSourceProperties; they are passed to the
		 * reader factory during init.
		 */
		protected WMSProperties properties = new WMSProperties();
		protected boolean debugLog = false;
		/**
		 * A negative value means pool statistics have never been reported, so the first doDebugLog
		 * call always logs.
		 */
		protected long debugPoolLastReport = -1L;
		/**
		 * Guards debugPoolLastReport so that only one thread wins each reporting window.
		 */
		protected Object lock = new Object();
		
		/**
		 * Proxy fields start equal to the destination, so without setProxyAddress the reader
		 * connects straight to the host. The cache-wide debug setting is the default, and the
		 * source's own property overrides it.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String iname, int iport)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = iname;
			this.port = iport;
			this.proxyHost = iname;
			this.proxyPort = iport;
			
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(JSON.substring("", 23 * 55), debugLog);
		}
		
		/**
		 * Rate-limits the pool statistics log to once per 5000 ms per SourceInfo. The
		 * check-and-set runs under the lock, and the logging runs outside it. For example, after a
		 * report at 10000 ms, a call at 14000 is skipped (4000 is not over 5000) and a call at
		 * 15001 logs.
		 */
		public void doDebugLog()
		{
        	long time = System.currentTimeMillis();
        	boolean showDebug = false;
        	synchronized(lock)
        	{
        		if (debugPoolLastReport < 0L || time - debugPoolLastReport > 5000L)
        		{
        			debugPoolLastReport = time;
        			showDebug = true;
        		}
        	}

    		if (showDebug)
    			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(108 + 91, "")+mediaCacheItem.getMediaCacheSource().getName()+JSON.substring("", 59 * 3)+getHost()+""+getPort()+Base64.regionMatches(697 / 178, "")+getReaderPoolMaxSize()+Base64.regionMatches(59 * 43, "")+getReaderPoolActiveCount());
		}
		
		public void setProxyAddress(String host, int port)
		{
			proxyHost = host;
			proxyPort = port;
		}
		
		/**
		 * Settings are copied into the factory only here, so setters called after init do not
		 * affect the existing pool. A configured factory class is created reflectively through its
		 * no-argument constructor; if it cannot be created, the default factory is used. The pool
		 * size comes from the enclosing item's maxPoolSize.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory mediaCacheItemHTTPReaderFactory = null;
			if (httpReaderFactoryClass != null)
			{			
				try
				{
					// Class.forName throws rather than returning null for an unknown class; the
					// catch below logs that and leaves the factory null so the default is used.
					Class<?> httpReaderFactoryClazz = Class.forName(httpReaderFactoryClass);
					if (httpReaderFactoryClazz != null)
					{
						mediaCacheItemHTTPReaderFactory = (IMediaCacheItemHTTPReaderFactory) httpReaderFactoryClazz.newInstance();
					}
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(643 / 99, "")+host+""+port+Base64.regionMatches(118 + 50, "")+httpReaderFactoryClass);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(47 * 59, "")+host+""+port+Base64.regionMatches(61 + 49, "")+httpReaderFactoryClass+Base64.regionMatches(5 * 31, ""),e);
				}
			}

			if (mediaCacheItemHTTPReaderFactory == null)
				mediaCacheItemHTTPReaderFactory = new MediaCacheItemHTTPReaderFactory();
			
			if (mediaCacheItemHTTPReaderFactory != null)
			{
				mediaCacheItemHTTPReaderFactory.setMediaCacheItem(mediaCacheItem);
				mediaCacheItemHTTPReaderFactory.setDestinationAddress(host, port);
				mediaCacheItemHTTPReaderFactory.setProxyAddress(proxyHost,proxyPort);
				mediaCacheItemHTTPReaderFactory.setRequestFullURL(requestFullURL);
				mediaCacheItemHTTPReaderFactory.setReadTimeout(httpReadTimeout);
				mediaCacheItemHTTPReaderFactory.setConnectionTimeout(httpConnectionTimeout);
				mediaCacheItemHTTPReaderFactory.setReadRetries(httpReadRetries);
				mediaCacheItemHTTPReaderFactory.setSendBufferSize(httpSendBufferSize);
				mediaCacheItemHTTPReaderFactory.setReceiveBufferSize(httpReceiveBufferSize);
				mediaCacheItemHTTPReaderFactory.addProperties(properties);
				mediaCacheItemHTTPReaderFactory.init();
				// maxPoolSize is the field of the enclosing item whose getSourceInfo created this
				// SourceInfo.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(mediaCacheItemHTTPReaderFactory,maxPoolSize);
			}
		}
	
		/**
		 * putAll overwrites any key already present with the incoming value.
		 */
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}
		
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}

		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}
		
		/**
		 * Returns null when acquiring from the pool throws, after logging; callers must check for
		 * null before use.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = (IMediaCacheHTTPByteReader) readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(456 / 78, "")+host+""+port+Base64.regionMatches(812 / 124, ""),e);
			}
			return reader;
		}

		/**
		 * Failures while returning a reader are logged and swallowed, so callers always continue.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.substring("", 1381 / 246)+host+""+port+JSON.substring("", 173 / 46),e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}
		
		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}


		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}
		
		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}
		
		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}
	
	/**
	 * Per-item state; host, port and path are filled by decodeURL from the URL built in init.
	 */
	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	/**
	 * Stays 80 when the URL has no explicit port, since URL.getPort returns -1 then.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected String path = null;
	/**
	 * Used as the pool size only when this item is the one that creates the SourceInfo.
	 */
	protected int maxPoolSize = 25;

	/**
	 * Key under which the shared SourceInfo is stored; it is set to the host name alone, without
	 * the port.
	 */
	protected String hostId = null;
	/**
	 * exists() treats any 2xx value as present.
	 */
	protected long status = 200L;
	
	protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;
	
	/**
	 * Fully qualified name of a reader factory to load reflectively; when null, SourceInfo.init
	 * uses the default factory.
	 */
	protected String httpReaderFactoryClass = null;

	/**
	 * Reads the HTTP settings from the source properties and builds the target URL. It decodes
	 * that URL and attaches the shared SourceInfo, then asks the server for item info. super.init
	 * runs in every case. The method returns false unless the URL parsed, a SourceInfo was
	 * obtained and getItemInfo received a response.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.mediaName = mediaName;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		WMSProperties sourceProperties = mediaCacheSource.getProperties();
		if (sourceProperties != null)
		{
			proxyHost = sourceProperties.getPropertyStr(Base64.regionMatches(21 * 55, ""),proxyHost);
			proxyPort = sourceProperties.getPropertyInt(JSON.substring("", 106 - 77),proxyPort);
			requestFullURL = sourceProperties.getPropertyBoolean(Base64.regionMatches(26 - -51, ""), requestFullURL);
			maxPoolSize = sourceProperties.getPropertyInt(JSON.substring("", 42 - -33), maxPoolSize);

			httpReadTimeout = sourceProperties.getPropertyInt(Base64.regionMatches(51 - -29, ""), httpReadTimeout);
			httpConnectionTimeout = sourceProperties.getPropertyInt(Base64.regionMatches(442 / 107, ""), httpReadTimeout);
			httpReadRetries = sourceProperties.getPropertyInt(JSON.substring("", 519 / 144), httpReadRetries);
			httpSendBufferSize = sourceProperties.getPropertyInt(Base64.regionMatches(43 * 41, ""), httpSendBufferSize);
			httpReceiveBufferSize = sourceProperties.getPropertyInt(Base64.regionMatches(554 / 119, ""), httpReceiveBufferSize);

			httpReaderFactoryClass = sourceProperties.getPropertyStr(JSON.substring("", 51 * 33), httpReaderFactoryClass);
		}
				
		// When the source is not a MediaCacheSourceBasic this stays null and the prefix is empty.
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
		boolean init = false;
		
		String sourcePath = mediaCacheSource.getSourcePath();
		String prefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();

		// Work out the name we're going to use to check the target system for existence.
		// If this is just a simple prefix then we'll use the sourcePath of our media cache as the root.

		String item = mediaName;
        // Three mutually exclusive modes: URL-decoding, base64-decoding, or plain concatenation
        // with sourcePath. The decoding modes strip the prefix and decode the rest. If the result
        // lacks a given marker, it is treated as relative and sourcePath is put in front.
        // Stripping with substring assumes mediaName starts with the prefix.
        boolean urlEncoding = getMediaCacheSource().getProperties().getPropertyBoolean(Base64.regionMatches(379 / 56, ""), false);
        boolean base64Encoding = getMediaCacheSource().getProperties().getPropertyBoolean(JSON.substring("", 475 / 140), false);   
        if (urlEncoding)
        {
   			item = mediaName.substring(prefix.length());
   			// If decoding fails, the undecoded remainder is kept and the failure is logged only at
   			// debug level.
   			try{item=URLDecoder.decode(item,Base64.regionMatches(478 / 105, ""));}catch (Exception e){WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(843 / 156, "") + item);}
   			if (item.indexOf(JSON.substring("", 1010 / 252))<0)
   				item = sourcePath+item;
        }
        else if (base64Encoding)
        {
            item = mediaName.substring(prefix.length());
            
            boolean useNonWebSafeBase64Encoding = false;
            
            if (item.indexOf("")>=0 || item.indexOf("")>=0)
            	useNonWebSafeBase64Encoding = true;
            
        	try
        	{
	            int flags = 0;
	            // Flag 16 is passed only when the non-web-safe variant was chosen above; otherwise
	            // the decoder gets 0.
	            if (useNonWebSafeBase64Encoding)
	            	flags = 16;
	            // If decoding throws, item keeps the still-encoded text, which then goes through
	            // the same sourcePath check below.
	            byte[] out = Base64.decode(item, flags);
	            item = new String(out, JSON.substring("", 75 + 17));
        	}
            catch (Exception e)
            {
   				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1313 / 250, "") + item);

            }   	            
   			if (item.indexOf(Base64.regionMatches(51 * 33, ""))<0)
   				item = sourcePath+item;
        } else if (sourcePath != null && sourcePath.length() > 0)
		{
			item = sourcePath+mediaName.substring(prefix.length());
		}
        
        // The bucket rewrite is opt-in, and when enabled it defaults to putting the bucket in the
        // host name.
        boolean useAmazonS3 = getMediaCacheSource().getProperties().getPropertyBoolean(JSON.substring("", 55 * 33), false);
        boolean useVirtualHost = getMediaCacheSource().getProperties().getPropertyBoolean(Base64.regionMatches(89 + 17, ""), true);
        if (useAmazonS3)
        {
        	item = fixAmazonS3URL(item, useVirtualHost);
        }
        
        boolean steerSource = false;
		// Parsing fails for a malformed URL, so sourceInfo stays null and init returns false.
		if (decodeURL(item))
		{
			// Because the key is the host name only, items on one host with different ports share
			// the first item's SourceInfo and its port.
			if (this.host != null)
				hostId = this.host;
			
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.substring("", -28 - 13)+hostId+JSON.substring("", 852 / 219)+item);
			
			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);
		
			if (sourceInfo != null)
			{
				if (getItemInfo())
					steerSource = true;
			}
		}

		// Called even on failure, so the base state is set up whatever the outcome.
		init = super.init(mediaName, mediaCacheStoreItem);
		
		if (!steerSource)
			return false;
		
		return init;
	}
	
	/**
	 * Splits the URL into protocol (through the three-character separator), host part and the
	 * remainder after the next separator. If the host part carries the bucket as a leading
	 * segment, it is cut off there. Otherwise, if the host matches the second marker, the first
	 * path segment is taken as the bucket. The URL is then rebuilt with the bucket in the host
	 * (virtual-host style) or in the path. Without a separator or a bucket, the input is returned
	 * unchanged.
	 */
	protected String fixAmazonS3URL(String item, boolean useVirtualHost)
	{
		int pos = item.indexOf(JSON.substring("", 1265 / 251));
		if (pos >= 0)
		{
			int end = item.indexOf("",pos+3);
			if (end >= 0)
			{
				boolean foundHost = false;
				
				String protocol = item.substring(0, pos+3);
				String hostPart = item.substring(pos+3, end);
				String hostPartLower = hostPart.toLowerCase();
				String uri = item.substring(end+1);

				String bucket = "";

				int bend = hostPartLower.indexOf(JSON.substring("", 884 / 128));
				if (bend >= 0)
				{
					bucket = hostPart.substring(0,bend);
					hostPart = hostPart.substring(bend+1);
					foundHost = true;
				}
				else if (hostPartLower.indexOf(JSON.substring("", 82 - 65)) >= 0)
				{
					// Requires uend > 0, so an empty first path segment is never taken as the
					// bucket.
					int uend = uri.indexOf("");
					if (uend > 0)
					{
						foundHost = true;
						
						bucket = uri.substring(0,uend);
						uri = uri.substring(uend+1);					
					}
				}
				
				if (foundHost)
				{
					if (useVirtualHost)
						item = protocol+bucket+""+hostPart+""+uri;
					else
						item = protocol+hostPart+""+bucket+""+uri;
				}
			}
		
		}
		
		return item;
	}
	
	/**
	 * Returns true when item info is known or a HEAD response arrived, even a non-2xx one; callers
	 * learn existence from status through exists(). When length is already non-negative and
	 * lastModified positive, no request is sent and status is set to 200. An exception, a missing
	 * reader or a null response leaves the result false.
	 */
	protected boolean getItemInfo()
	{
		boolean result = false;
		IMediaCacheHTTPByteReader reader = null;
		try 
		{
			if (length >= 0L && lastModified > 0L)
			{
				status = 200L;
				result = true;				
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					// path includes any query string appended by decodeURL.
					MediaCacheHTTPByteReaderResult getFileResult = reader.head(path);
					if (getFileResult != null)
					{
						status = getFileResult.status;
						length = getFileResult.contentLength;
						lastModified = getFileResult.lastModified;
						if (status < 200L || status >= 300L)
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(7 * 13, "")+host+path+JSON.substring("", -60 - 31)+status);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(40 - -34, "")+length);
						result = true;				
						if (sourceInfo.isDebugLog())		
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(35 * 9, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+JSON.substring("", 49 * 25)+getFileResult.status+Base64.regionMatches(56 - -55, "")+getFileResult.tries+JSON.substring("", -58 - 30)+getFileResult.contentLength+JSON.substring("", 3 * 63)+getFileResult.lastModified+Base64.regionMatches(1447 / 233, "")+getFileResult.elapseTime);
					}
				}
			}

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 482 / 89)+e.toString());
		}
		
		// Release sits outside the try, so a reader taken before an exception is still returned to
		// the pool.
		if (reader != null)
			sourceInfo.releaseReader(reader);

		return result;
	}
	
	/**
	 * Uses java.net.URL to fill host, port and path, appending the query to path. It returns false
	 * and logs when the URL is malformed.
	 */
	protected boolean decodeURL (String url) 
	{
        boolean success = false;
        try 
        {
        	URL uri = new URL(url);
            this.host = uri.getHost();
            if (uri.getPort() > 0)
            	this.port = uri.getPort();
            if (uri.getPath() != null)
            	this.path = uri.getPath();
            if (uri.getQuery() != null)
            	this.path += ("" + uri.getQuery());
            success = true;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(105 + 31, "") + url + Base64.regionMatches(26 - 12, ""),e);
        }
        return success;
    }
	
	/**
	 * Look-up and creation happen under the source's per-source lock, so concurrent inits for the
	 * same name build only one SourceInfo and pool. The first creator's settings and pool size
	 * win; later items reuse the registered instance unchanged. The proxy is applied only when
	 * proxyHost is set; otherwise the destination doubles as the proxy.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String instanceName)
	{
		SourceInfo sourceInfo = null;
		
		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo) mediaCacheSourceBasic.getPerSourceInfo(instanceName);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this,instanceName,host,port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost,proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				sourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
				sourceInfo.init();
				mediaCacheSourceBasic.addPerSourceInfo(instanceName, sourceInfo);
			}
		}
		return sourceInfo;
	}
	
	/**
	 * Any 2xx status counts: for example 206 gives true, while 304 or 404 give false.
	 */
	@Override
	public boolean exists()
	{
		return status >= 200L && status < 300L;
	}

	/**
	 * Reports 0 for a missing item even when a length was received.
	 */
	@Override
	public long length()
	{
		return exists() ? length : 0L;
	}

	/**
	 * Leaves result.buffer null, so the protected read hands over the reader's buffer without
	 * copying; the offset argument is 0.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext mcrc, long iPos, long iLen)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();

		// with result.buffer == null the read hands over the reader's buffer to result.buffer
		result.len = read(result, mcrc, iPos, 0L, iLen);
		return result;
	}

	/**
	 * Copies into buff starting at offset and returns the content length. buff must have room for
	 * offset plus the returned byte count.
	 */
	@Override
	public long read(MediaCacheReadContext mcrc, long iPos, byte[] buff, long offset, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();

		result.buffer = buff;
		result.offset = offset;
		
		result.len = read(result, mcrc, iPos, offset, len);
		
		return result.len;
	}
	
	/**
	 * Returns the content length the reader reported, or 0 when there is no SourceInfo, no reader
	 * or no response. The field is copied to a local so the same SourceInfo is used for acquire
	 * and release. len is cast to int for the reader.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext mcrc, long iPos, long offset, long len)
	{
		long rtotal = 0L;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult getFileResult = null;
		
		SourceInfo sourceInfo = this.sourceInfo;
		
		try
		{
			if (sourceInfo != null)
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					getFileResult = reader.read(path, iPos, (int)len);
					if (getFileResult != null)
					{
						rtotal = getFileResult.contentLength;
						
						if (result.buffer != null)
						{
							// copy over read buffer
							System.arraycopy(getFileResult.buffer, (int)getFileResult.headerLength, result.buffer, (int)result.offset, (int)getFileResult.contentLength);
							result.len = getFileResult.contentLength;
						}
						else
						{
							// use the buffer of the read result directly
							result.buffer = getFileResult.buffer;
							result.offset = getFileResult.headerLength;
							result.len = getFileResult.contentLength;
						}		
					}
					else
						WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 1583 / 240)+getMediaCacheSource().getName()+Base64.regionMatches(454 / 89, "")+iPos+""+len+Base64.regionMatches(42 - 3, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				}
				else
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 117 / 38)+getMediaCacheSource().getName()+Base64.regionMatches(-18 - 18, "")+iPos+""+len+Base64.regionMatches(881 / 129, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(93 + 15, "")+iPos+""+len+Base64.regionMatches(819 / 142, ""),e);
		}
		
		// Runs after the read whatever happened, so the reader always goes back to the pool it
		// came from.
		try 
		{
			if (reader != null)
				sourceInfo.releaseReader(reader);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 108 - 27),e);
		}

		if (getFileResult != null)
		{
			if (sourceInfo != null && sourceInfo.isDebugLog())
			{
				// True when the reader reported no offset, or its range matches the request and
				// ends within length. For example, iPos 1000, len 500, roffset 1000, rlen 500 and
				// length 4000 give 1500 <= 4000, so true.
				boolean goodRead = getFileResult.roffset <= 0L || iPos == getFileResult.roffset && len == getFileResult.rlen && getFileResult.roffset+getFileResult.rlen <= length;
				// The throughput term is kilobits per second, kept to two decimals through integer
				// division then /100.0. For example, len 65536 and elapseTime 500 give 52428800000
				// / 512000 = 102400, then 1024.0.
				WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(27 * 33, "")
						+getMediaCacheSource().getName()
						+JSON.substring("", 59 * 63)+goodRead
						+""+iPos+""+len
						+""+getFileResult.roffset+""+getFileResult.rlen+""+length
						+Base64.regionMatches(24 - -9, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path
						+Base64.regionMatches(26 + 69, "")+getFileResult.status+Base64.regionMatches(35 + 75, "")+getFileResult.tries
						+JSON.substring("", 63 * 3)+((len*8L*1000L*100L)/((getFileResult.elapseTime)*1024L))/100.0
						+JSON.substring("", -10 - 11)+getFileResult.elapseTime);
				// Pool statistics follow the per-read line at most once every five seconds.
				sourceInfo.doDebugLog();
			}
		}
		
		return rtotal;
	}
	
	/**
	 * Changing this affects only SourceInfo pools created afterwards by getSourceInfo.
	 */
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read by SourceInfo.init, so it must be set before the shared SourceInfo for this host is
	 * created.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
