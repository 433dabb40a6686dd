/*
 * The contract for one cached media item. It covers the block layout over the media length, which
 * blocks its store item already holds, blocks read from the source that are still waiting to be
 * written, and the reads served to cache readers. The writer task calls saveBlock and the
 * read-ahead task calls readAhead, and each task catches and logs any exception.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

/**
 * One cached media item: its blocks in a store item, its pending writes and read-aheads, and the
 * reads from its source.
 */
public interface IMediaCacheItem
{
	public String getMediaName();
	public WMSReadWriteLock getSyncLock();
	public IMediaCacheSource getMediaCacheSource();
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public void incPendingWriteCount();
	public void decPendingWriteCount();
	public long getPendingWriteCount();
	/**
	 * Pending writes are found and removed by block id, so their bytes can be read before they
	 * reach the store.
	 */
	public void addPendingWrites(MediaCacheBlockPtr blockPtr);
	public MediaCacheBlockPtr removePendingWrites(long blockId);
	public MediaCacheBlockPtr getPendingWrites(long blockId);

	public int lock();
	public int unlock();
	public int getLockCount();

	public MediaCacheItemInfo getInfo();
	public IMediaCacheStoreItem getStoreItem();
	public IMediaCacheStoreItem getStoreItem(boolean autoAttachToNewer);
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);
	public boolean validate();
	public boolean validate(Properties otherProps);

	public long blockSize();
	public boolean isBlockInCache(long blockId);
	/**
	 * A MediaCacheBlockPtr's first byte lies at blockId times blockSize in the media.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long len);
	public void preload();
	public long posToBlock(long pos);
	public boolean isReadAheadTrigger(long pos, int percent);
	public void tiggerReadAhead(long pos);
	public void readAhead();
	public void saveBlock(MediaCacheBlockPtr blockPtr);
	public File getMediaFile();
	public void close();
	public boolean exists();

	public long getMinTimeToLive();
	public void setMinTimeToLive(long minTimeToLive);
	public long getMaxTimeToLive();
	public void setMaxTimeToLive(long maxTimeToLive);

	/**
	 * One read hands back its bytes in a MediaCacheReadResult; the other copies them into the
	 * caller's buffer starting at bufferOffset.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);
	public long read(MediaCacheReadContext readContext, long offset, byte[] buffer, long bufferOffset, long len);

	public long getBlockSize();
	public long getBlockCount();
	public String getLocalPath();
	public void setLocalPath(String localPath);
	public boolean isLocal();
	public void setLocal(boolean isLocal);
	public long length();
	public void setLength(long length);
	public long lastModified();
	public void setLastModified(long lastModified);
}
