/*
 * A positioned reader over one cache item, with an opaque object that the item can attach to it.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A reader of one cache item with its own file position.
 */
public interface IMediaCacheReader
{
	public void open();
	public void close();
	public long length();
	public long lastModified();
	public int read(byte[] buf, int offset, int len);
	public void seek(long pos);
	public long getFilePointer();
	public IMediaCacheItem getMediaCacheItem();
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public Object getOpaqueObject();
	public void setOpaqueObject(Object opaqueObject);
}
