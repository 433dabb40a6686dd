/*
 * The three files behind one stored item, its properties and a block mask that updateBlockMask
 * changes as data is written.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

/**
 * One item in a cache store: the media file, its properties file and its block mask file.
 */
public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();
	public long length();
	public void setLength(long len);
	public String getMediaPath();
	public String getPropertiesPath();
	public String getBlockPath();
	public Properties getProperties();
	public void setProperties(Properties props);
	public byte[] getBlockMask();
	public void setBlockMask(byte[] block);
	public void updateBlockMask(byte[] rawdata, long offset, long len);
	public void initMedia(long flen);
}
