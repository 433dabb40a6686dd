/*
 * Runs an item's read-ahead on a pool thread.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task for the read-ahead pool: reads the item's next pending read-ahead or preload block.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void run()
	{
		try
		{
			// An Exception is caught and logged with the media name, so it never escapes to the
			// pool thread; an Error is not caught.
			mediaCacheItem.readAhead();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("MediaCacheReadAhead.run: " + mediaCacheItem.getMediaName(), e);
		}
	}
}
