/*
 * Holds one bitrate's mapping between playlist positions and its DVR store. Each AlignerItem marks
 * where a run of playlist indexes starts, the store index it maps to, and the delta between
 * playlist and store time. Three sorted maps index these items by playlist index, by playlist
 * start time and by store index, and the lookups take the nearest item at or below the query and
 * extrapolate from it. Items added through addGaps carry an alternate entry and are treated by the
 * has queries as alternatives, not store entries. The next-index, next-time and last-span markers
 * let a later pass continue where the previous alignment stopped.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{

	/**
	 * One alignment point; altEntry is null for spans taken from the store itself.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;

		}

		public String toString()
		{
			// Alternate items are formatted with their alternate entry in place of a store index.
			if (altEntry == null)
				return String.format(Base64.regionMatches(-2 - -8, ""), playlistIndex, storeIndex, dvrStart, delta);
			return String.format(Base64.regionMatches(45 - -1, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}

	private String streamName;
	private IDvrStreamStore store = null;
	private long bitRate;
	/**
	 * Keyed by each item's first playlist index; the other two maps point back into this one by
	 * playlist index.
	 */
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByDvrTime = new TreeMap<Long, Long>();
	/**
	 * Keyed by absolute store index and filled only by addSpan, so alternate items cannot be found
	 * by store index.
	 */
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment alignment = null;
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;

	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	private DvrChunkSpan lastSpan;
	private boolean endedOnGap = false; 

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Returns a new list in ascending playlist-index order, built while holding the entry's lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(itemsByPlaylistIndex.values());
		return list;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return this.store;
	}

	public void setLastAlignmentTime(long time)
	{
		this.lastAlignmentTime = time;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		playlistIndexByDvrTime.put(dvrStart, playlistIndex);
		// Math.abs folds a negative store index onto its positive key.
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Add an alternative version of the stream assocated with this store
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		// Unlike addSpan, this leaves the store-index map untouched.
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		playlistIndexByDvrTime.put(dvrStart, playlistIndex);
	}

	/**
	 * Removes the item from various tables
	 */
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;

		itemsByPlaylistIndex.remove(playlistIndex);
		playlistIndexByDvrTime.remove(dvrStart);

		// Only non-negative store indexes are removed from the store-index map.
		if (storeIndex >= 0)
			playlistIndexByStoreIndex.remove(storeIndex);
	}

	/**
	 * remove all entries from the aligner playlist while there are more at the end and they are alternate entries
	 * and update the markers for continuing from this index
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		// Pops alternate items from the end until a store item or an empty map is reached. Each
		// pop moves the next markers back to that item, so they end at the first alternate of the
		// trailing run, where the next pass resumes.
		while (!itemsByPlaylistIndex.isEmpty())
		{
			Long pi = itemsByPlaylistIndex.lastKey();
			AlignerItem item = itemsByPlaylistIndex.get(pi);
			if (item == null || item.altEntry == null)
				break;
			nextPlaylistDvrTime = item.dvrStart;
			nextPlaylistIndex = item.playlistIndex;
			removeItem(item);
		}
	}

	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		// Checks the nearest item at or before the index, so any index inside a store span counts,
		// while one inside an alternate run does not.
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if(item!=null)
		{
			hasEntry = item.altEntry == null;
		}
		return hasEntry;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasAlternative = false;
		// Exact match only, unlike hasEntry: only an index where an alternate item starts returns
		// true.
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
			hasAlternative = item.altEntry != null;
		return hasAlternative;
	}

	public boolean hasEntryByTime(long dvrTimecode)
	{
		boolean hasEntry = false;
		
		// Finds the item whose playlist start time is the latest at or before the timecode; a
		// timecode before every item returns false.
		Long previousTc = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTimecode);
		if (previousTc == null)
			return hasEntry;

		Long playlistIndex = playlistIndexByDvrTime.get(previousTc);
		if (playlistIndex == null)
			return hasEntry;
		
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
			hasEntry = (item.altEntry == null);
		
		return hasEntry;
	}

	public boolean hasAlternativeByTime(long dvrTimecode)
	{
		boolean hasAlternative = false;

		Long previousTc = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTimecode);
		if (previousTc == null)
			return hasAlternative;

		Long playlistIndex = playlistIndexByDvrTime.get(previousTc);
		if (playlistIndex == null)
			return hasAlternative;

		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
			hasAlternative = item.altEntry != null;

		return hasAlternative;
	}

	public long getStoreIndex(long playlistIndex)
	{
		Long previousIndex = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
		if (previousIndex == null)
			return playlistIndex; // not really valid

		AlignerItem item = itemsByPlaylistIndex.get(previousIndex);
		// Extrapolates from the nearest item: an item at playlist 0 mapped to store 5 gives delta
		// -5, so playlist 3 maps to store 8.
		long delta = previousIndex - item.storeIndex;
		return (playlistIndex - delta);
	}

	/**
	 * Get the playlist index corresponding to the given store index
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		// Inverse of getStoreIndex: with store 5 mapped to playlist 0, store 8 gives playlist 3,
		// and a store index below every key returns -1.
		Long previousIndex = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if (previousIndex == null)
			return -1L; // not really valid

		Long psi = playlistIndexByStoreIndex.get(previousIndex);
		if (psi == null)
			return -1;

		long offset = (storeIndex - previousIndex);
		long playlistIndex = psi + offset;
		return playlistIndex;
	}

	/**
	 * Adjusts the given timecode by the delta of the closest preceding alignment item
	 */
	public long getStoreAdjustedTime(long dvrTimecode)
	{

		Long previousTc = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTimecode);
		if (previousTc == null)
			return dvrTimecode;

		Long playlistIndex = playlistIndexByDvrTime.get(previousTc);
		if (playlistIndex == null)
			return dvrTimecode;

		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		// Converts playlist time back to store time: with delta -20000, playlist time 3000 gives
		// store time 23000.
		return dvrTimecode - item.delta;

	}

	public long getStoreDelta(long playlistIndex)
	{
		// Returns the delta of the nearest item at or before the index, or 0 if the index precedes
		// every item.
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (item == null)
			return 0;

		return item.delta;
	}

	/**
	 * Returns the dvr time of the given store index minus the last alignment time
	 */
	public long getDeltaSinceLastAlignment(int idx)
	{
		// Becomes positive once the store's dvr time at idx passes the stop timecode recorded by
		// markLastAlignment or setLastAlignmentTime.
		return store.getManifest().getDvrTime(idx) - lastAlignmentTime;
	}

	public void markLastAlignment(long nextPlaylistIndex, long nextDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextDvrTime;
		
		// The last recorded entry's stop timecode and index become the reference for
		// getDeltaSinceLastAlignment; with no recorded entry, both keep their earlier values.
		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			this.lastAlignmentTime = lastEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		
		// A null span keeps the previously stored one.
		if (lastSpan != null)
		{
			this.lastSpan = lastSpan;
		}
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	public long getLastPlaylistIndex()
	{
		// Returns -1 when no items exist.
		if (itemsByPlaylistIndex.isEmpty())
		{
			return -1;
		}
		else
		{
			return itemsByPlaylistIndex.lastKey();
		}
	}

	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.alignment.getTimeScale();
	}

	public String toString()
	{
		// A header with the bitrate and stream name, followed by one formatted line per item in
		// playlist-index order.
		String s = Base64.regionMatches(-44 - 58, "") + this.bitRate + Base64.regionMatches(58 + 99, "") + this.streamName + JSON.substring("", 43 - -35);
		if (itemsByPlaylistIndex == null || itemsByPlaylistIndex.isEmpty())
			return s;

		for (Long key : itemsByPlaylistIndex.keySet())
		{
			s += String.format(JSON.substring("", 49 - -15), key, itemsByPlaylistIndex.get(key));
		}
		return s;
	}	
}
