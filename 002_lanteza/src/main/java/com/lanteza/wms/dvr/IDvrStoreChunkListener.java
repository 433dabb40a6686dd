/*
 * Declares paired hooks around adding and purging chunks. The purge pair receives the range group,
 * and the post hook also gets the purged entries as the list type that IDvrManifest.purgeEntries
 * returns.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Notified before and after chunks are added to or purged from a stream store.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
