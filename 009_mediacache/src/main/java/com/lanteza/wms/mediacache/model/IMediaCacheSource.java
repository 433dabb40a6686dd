/*
 * A cache source's settings, plus the calls that create a new cache item or rebuild one from a
 * stored item.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A source of media for the cache (file, HTTP, S3-style): its settings and the cache items it makes.
 */
public interface IMediaCacheSource
{
	public String getName();
	public MediaCache getMediaCache();
	public void setMediaCache(MediaCache mediaCache);
	public MediaCachePerformanceCounter getPerformanceCount();
	public WMSProperties getProperties();
	public String getSourcePath();
	public String getReaderClass();
	public int getDefaultBlockSize();
	public boolean isReadAhead();
	public int getReadAheadThreshold();
	public IMediaCacheItem newCacheItem(String mediaName);
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem item, long itemLength, long itemLastModified);
	/**
	 * MediaCacheSources asks each source in turn, and the first one that returns true gets the
	 * media name.
	 */
	public boolean canHandle(String mediaName);
}
