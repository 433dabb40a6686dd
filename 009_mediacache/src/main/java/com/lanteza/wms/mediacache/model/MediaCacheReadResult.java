/*
 * A plain holder with public fields that the item fills in.
 */
package com.lanteza.wms.mediacache.model;

/**
 * The bytes an item's read returned: len bytes in buffer from offset on.
 */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
