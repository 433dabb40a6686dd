/*
 * Carries the reader that a read is being done for, so the item can see it.
 */
package com.lanteza.wms.mediacache.model;

/**
 * What an item's read needs to know about the request: the reader it is done for.
 */
public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
