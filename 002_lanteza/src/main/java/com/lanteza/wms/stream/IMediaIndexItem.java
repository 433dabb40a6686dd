/*
 * Describes one cached file index: a checksum tying it to its source file, how far it reaches,
 * whether it reached the end, and a last-access time.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * An index of a media file kept in {@link MediaIndexCacheSingleton}.
 */
public interface IMediaIndexItem
{
	/**
	 * Sets the checksum from the media file the index is built from (see {@link MediaIndexCacheSingleton#toChecksum(IRandomAccessReader)}).
	 */
	public void setChecksum(IRandomAccessReader file);

	public String getChecksum();

	/**
	 * How far into the media file the index reaches.
	 */
	public long getExtent();

	/**
	 * True when the index reaches the end of the media file.
	 */
	public boolean isHitEnd();

	public long getLastAccessed();

	public void setLastAccessed(long lastAccessed);

	/**
	 * Redeclared so the copy is public and typed as IMediaIndexItem rather than Object.
	 */
	public IMediaIndexItem clone();
}
