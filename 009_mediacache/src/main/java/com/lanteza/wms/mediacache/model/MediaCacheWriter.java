/*
 * Runs on a pool thread and saves one block that was read from the source into its item's store.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task for the writer pool: writes a block that was read from the source into the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.mediaCacheItem = mediaCacheItem;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		try
		{
			// An Exception is caught and logged with the media name; the block's fate is left to
			// saveBlock.
			mediaCacheItem.saveBlock(blockPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("MediaCacheWriter.run: " + mediaCacheItem.getMediaName(), e);
		}
	}
}
