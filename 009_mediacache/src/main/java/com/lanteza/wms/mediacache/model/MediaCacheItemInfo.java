/*
 * A mutable bean with no locking of its own, holding values that are copied out of an item so the
 * collector can judge the item without touching the item again.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A snapshot of a cache item's state, taken under its lock, for the garbage collection of the cache.
 */
public class MediaCacheItemInfo
{
	private boolean active = false;
	private boolean inStore = false;
	/**
	 * Stays -1 until it is set, for example when the item's length is not yet known.
	 */
	private long length = -1;
	/**
	 * Stays -1 until a release time is set.
	 */
	private long lastRelease = -1;
	private int readerSize = 0;
	/**
	 * Whether blocks are still waiting for the store, and whether read-aheads are pending; both
	 * are plain counts copied from the item.
	 */
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * Time-to-live bounds copied from the item; what they mean is left to the code that reads this
	 * info.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
