/*
 * Keeps the position and item shared by all readers, leaving open, close and read to subclasses.
 */
package com.lanteza.wms.mediacache.model;

/**
 * What all cache readers share: the item read, the read position and an object the item keeps per reader.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	/**
	 * Only records the position, with no range check against the item's length.
	 */
	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
