/*
 * Each counter is an AtomicLong, so any thread can add to it without a lock. The getters read each
 * counter on its own, so a set of readings taken together is not a consistent snapshot. Totals
 * only grow, since the class never resets or subtracts, and adding a negative byte count would
 * lower a total.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of the cache's reads, kept for the whole cache and for each source: where reads were
 * served from (pending writes, the store, straight from the source) and how much was read from the
 * cache and from the source. Registered as an MBean, which exposes the getters.
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();

	/** Bytes served from blocks still waiting to be written to the store */
	public void incHitPendingWrites(long bytes)
	{
		hitPendingWrites.addAndGet(bytes);
	}

	/** Bytes served from the store */
	public void incHitStore(long bytes)
	{
		hitStore.addAndGet(bytes);
	}

	/** Bytes not in the cache, read from the source and then written to the store */
	public void incMissNotInCache(long bytes)
	{
		missNotInCache.addAndGet(bytes);
	}

	/** Bytes read straight from the source because the pending write limit was reached */
	public void incMissWriteFull(long bytes)
	{
		missWriteFull.addAndGet(bytes);
	}

	/** Bytes read straight from the source because no store had room for the item */
	public void incMissStoreFull(long bytes)
	{
		missStoreFull.addAndGet(bytes);
	}

	/**
	 * Adds to the running total of bytes read through the cache.
	 */
	public void incReadCache(long bytes)
	{
		readCache.addAndGet(bytes);
	}

	/**
	 * Adds to the running total of bytes read from the source.
	 */
	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public long getReadSource()
	{
		return readSource.get();
	}
}
