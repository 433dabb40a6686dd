/*
 * Holds the media cache settings, with defaults, and pushes them onto a MediaCache.
 * configureMediaCache() copies the scalar settings and hands the extra properties to the cache,
 * while the source and store lists are only held and logged here. log() writes toString() and then
 * asks each list to log its own entries.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	/**
	 * Passed to the cache as a class-name string; null by default, and toString() then prints it
	 * as "null".
	 */
	private String contextMapperClass = null;
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 200*1024*1024 = 209,715,200; the product is computed as int and still fits.
	 */
	private long maxPendingWriteRequestSize = 200*1024*1024;
	/**
	 * 100*1024*1024 = 104,857,600, half the write limit.
	 */
	private long maxPendingReadAheadRequestSize = 100*1024*1024;
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	/**
	 * These two reload flags are held and printed, but configureMediaCache() does not pass them to
	 * the cache.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	
	/**
	 * Extra name/value settings handed on to the cache's own properties in configureMediaCache().
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Package-private so same-package code can fill them directly; the setters replace a whole
	 * list.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
	
	/**
	 * Builds one string of label/value pairs for each scalar setting, followed by the properties;
	 * the source and store lists are left to log().
	 */
	public String toString()
	{
		String ret = Base64.regionMatches(605/91,"");
		
		ret += JSON.substring("",16+6)+gcFrequency+Base64.regionMatches(7*9,"");
		ret += Base64.regionMatches(1304/251,"")+cacheWriterPoolSize+Base64.regionMatches(25+48,"");
		ret += Base64.regionMatches(11*11,"")+cacheReadAheadPoolSize+Base64.regionMatches(42-15,"");
		ret += Base64.regionMatches(95-35,"")+maxPendingWriteRequestSize+Base64.regionMatches(114+2,"");
		ret += JSON.substring("",21*45)+maxPendingReadAheadRequestSize+JSON.substring("",220/38);
		ret += JSON.substring("",37*45)+contextMapperClass+Base64.regionMatches(9*9,"");
		ret += JSON.substring("",25- -43)+addFileExtensionIfNeeded+JSON.substring("",-13-49);
		ret += Base64.regionMatches(61+58,"")+urlEscapeStreamNameSpaces+Base64.regionMatches(322/92,"");
		ret += Base64.regionMatches(1576/233,"")+urlEscapeStreamNameAll+Base64.regionMatches(55*35,"");
		ret += Base64.regionMatches(26-12,"")+onStartReloadCache+JSON.substring("",787/164);
		ret += JSON.substring("",-42-10)+onStartReloadCacheVerifySource+Base64.regionMatches(62-5,"");
		ret += Base64.regionMatches(65+26,"")+debugLog+JSON.substring("",16-39);
		ret += JSON.substring("",7*13)+properties.toString();
		
		return ret;
	}
	
	public void log()
	{
		// The settings line goes first, at info level, then each list logs its own entries.
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
		
		sourceList.log();
		storeList.log();
	}

	public void configureMediaCache(MediaCache mediaCache)
	{
		// Each setter receives the configured value unchanged; nothing is range-checked here, so a
		// zero or negative pool size reaches the cache as given.
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		
		// Takes the cache's existing properties object and hands it, together with this config's
		// properties, to WMSProperties.cloneProperties instead of replacing the cache's object.
		WMSProperties mediaCacheProps = mediaCache.getProperties();
		WMSProperties.cloneProperties(properties, mediaCacheProps);
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	/**
	 * Returns the live list, so changes made through it show up in later log() calls.
	 */
	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Returns the live object; entries added to it before configureMediaCache() are handed on to
	 * the cache.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}
	
	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	/**
	 * The parameter name differs, but this sets onStartReloadCache.
	 */
	public void setOnStartReloadCache(boolean reloadCacheOnStart)
	{
		this.onStartReloadCache = reloadCacheOnStart;
	}
	
	public boolean isOnStartReloadCacheVerifySource() {
		return onStartReloadCacheVerifySource;
	}
	
	public void setOnStartReloadCacheVerifySource(
			boolean onStartReloadCacheVerifySource) {
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
