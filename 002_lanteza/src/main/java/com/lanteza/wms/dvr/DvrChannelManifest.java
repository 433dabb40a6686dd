package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest>	logClass			= DvrChannelManifest.class;
	protected static final boolean					debugManifest		= false;

	private int										retainCount			= 10;
	private int										playlistOffset		= 2;
	protected long									dvrTime				= 0;
	protected int									type;
	protected boolean								supportsPlaylistShorter	= false;
	private long									floorTime			= 0;
	private int										firstIndex			= 0;
	protected String								contextStr			= "";

	private final TreeMap<Long, DvrManifestEntry>	timeMap				= new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry>	indexMap			= new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistOffset)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.playlistOffset = playlistOffset;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

	public void setContextStr(String cStr)
	{
		contextStr = cStr;
	}

	public void addToManifest(DvrManifestEntry entry)
	{
		long time = entry.getStartTimecode();

		putEntry(entry.getIndex(), time, entry);
	}

	private final void putEntry(Integer index, Long time, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(index, entry);
			timeMap.put(time, entry);
			dvrTime = entry.getStopTimecode();							// store stop time, not start time
		}
	}

	/**
	 * Remove old entries from the manifest. The first index above minWindowIndex becomes the new first index, and entries from the
	 * first available index up to that first index minus the retention count (or minWindowIndex, whichever is lower) are removed.
	 * 
	 * @param minWindowIndex
	 * @return the removed entries
	 */
	public synchronized List<DvrManifestEntry> purge(int minWindowIndex)
	{
		List<DvrManifestEntry> eList = new ArrayList<DvrManifestEntry>();
		new DvrManifestEntryRange(type);

		try
		{
			int firstAvailableIndex = indexMap.firstKey();
			Integer tmp;

			if ((tmp = TreeMapUtils.ceilingKey(indexMap, minWindowIndex + 1)) != null)	// first index after minWindowIndex
				firstIndex = tmp;
			else
				return eList;

			DvrManifestEntry fEntry = indexMap.get(firstIndex);
			if (fEntry == null)
				return eList;

			floorTime = fEntry.dvrStart;
			int purgeIndex = Math.min(firstIndex - retainCount, minWindowIndex);
			if (purgeIndex < firstAvailableIndex || purgeIndex < 0)
				return eList;													// nothing to purge yet

			eList = remove(new DvrManifestEntryRange(type, firstAvailableIndex, purgeIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 18 - -38), JSON.substring("", 23 * 19), contextStr, type, minWindowIndex, e.getMessage()), e);
		}
		return eList;
	}

	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) 
	{
		List<DvrManifestEntry> tmpList = new ArrayList<DvrManifestEntry>();

		try
		{
			if (range == null || range.isEmpty())											// removing from map, must have valid range criteria
				return tmpList;
				
			synchronized (this)
			{
				SortedMap<Integer, DvrManifestEntry> rangeIMap = getIndexRangeMap(range.getStartIndex(), range.getEndIndex());
				for (DvrManifestEntry entry : rangeIMap.values())
				{
					tmpList.add(entry);
					removeEntry(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 55 * 51), JSON.substring("", 121 - 69), contextStr, e.getMessage()), e);
		}

		return tmpList;
	}

	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;

			synchronized (this)
			{
				int index = entry.getIndex();
				long time = entry.getStartTimecode();
				indexMap.remove(index);
				timeMap.remove(time);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-5 - 33, ""), Base64.regionMatches(38 - -59, ""), contextStr, entry, e.getMessage()), e);
		}
	}


	@Override
	public boolean isEmpty()
	{
		return timeMap.isEmpty();
	}

	/**
	 * @return Returns the dvrtime, the stop time of the last entry added to the manifest.
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}

	@Override
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	@Override
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;

		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> tmpL = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tmpL.addAll(getRecordedIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 566 / 161), Base64.regionMatches(42 - -1, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return tmpL;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> tmpL = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tmpL.addAll(getIndexRangeMap(startIndex, endIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -37 + 116), JSON.substring("", 21 * 15), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return tmpL;
	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

/********************* RECORDING TIME MAP METHODS **********************/

	/**
	 * exact-only lookup by start time
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long time)
	{
		synchronized (this)
		{
			return timeMap.get(time);
		}
	}

	private final DvrManifestEntry findEntryByTime(long time)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				entry = timeMap.get(time);
				if (entry == null)
				{
					// no exact match: fall back to the entry with the closest earlier start time
					time = timeMap.headMap(time).lastKey();
					entry = timeMap.get(time);
				}
			}
			catch (Exception p)
			{
			}
		}
		return entry;
	}

	/**
	 * Return the recorded segment entry with the given index, or null if there is none.
	 * 
	 * @param mediaIndex
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int mediaIndex)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				entry = indexMap.get(mediaIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 1 + 81), Base64.regionMatches(55 * 23, ""), contextStr, type, mediaIndex, e.getMessage()), e);
			}
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		SortedMap<Long, DvrManifestEntry> findRanges;

		synchronized (this)
		{
			try
			{
				findRanges = getEntriesBeforeTime(time, inclusive);
				if (!findRanges.isEmpty())																	// last (closest) entry before time
					entry = findRanges.get(findRanges.lastKey());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -31 - 42), JSON.substring("", 52 + 74), contextStr, type, time, e.getMessage()), e);
			}
		}
		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> matchList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				matchList.addAll(getRecordedTimeMapTail(startTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -25 - -36), Base64.regionMatches(49 * 63, ""), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return matchList;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		ArrayList<DvrManifestEntry> tmpL = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tmpL.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(13 - -52, ""), JSON.substring("", 913 / 132), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return tmpL;
	}

	/**
	 * @param startTime
	 * @param inclusiveStart
	 * @param endTime
	 * @param inclusiveEnd
	 * @return Recording time submap between startTime and endTime. An empty map is returned when startTime is after endTime. Start time is included
	 *         in the submap if inclusiveStart is true, and end time is included when inclusiveEnd is true.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		DvrManifestEntry ep;

		synchronized (this)
		{
			try
			{
				if (startTime <= endTime)
				{
					subMap.putAll(timeMap.subMap(startTime, endTime));						// end time is exclusive here; added below if requested

					if (!inclusiveStart && subMap.containsKey(startTime))
						subMap.remove(startTime);
					if (inclusiveEnd && (ep = timeMap.get(endTime)) != null)
						subMap.put(endTime, ep);

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 860 / 156), Base64.regionMatches(691 / 126, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return subMap;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxEntries)
	{
		List<DvrManifestEntry> tmpL = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tail = getRecordedEntries(startTime);
				tmpL = tail.subList(0, Math.min(tail.size(), maxEntries));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 96 + 33), JSON.substring("", 48 - 17), contextStr, type, startTime, maxEntries, e.getMessage()), e);
			}
		}
		return tmpL;
	}

	@Override
	public long getRecordedDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry(), lastEntry = getLastRecordedEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(29 + 59, ""), JSON.substring("", 32 - -11), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	@Override
	public long getLiveDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry(), lastEntry = getLastLiveEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(1099 / 240, ""), Base64.regionMatches(59 * 61, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	/**
	 * Return the start time in the time map closest to the given time; the given time itself if the map is empty.
	 * 
	 * @param time
	 */
	@Override
	public long getClosestStartTime(long time)
	{
		long closestUp, closestDn;

		synchronized (this)
		{
			try
			{
				if (timeMap.isEmpty())
					return time;

				closestUp = timeMap.lastKey();													// default when no start time at or after time
				closestDn = timeMap.firstKey();													// default when no start time before time

				try
				{
					closestUp = timeMap.tailMap(time).firstKey();								// first start time at or after time
				}
				catch (Exception p)
				{
				}

				try
				{
					closestDn = timeMap.headMap(time).lastKey();								// last start time before time
				}
				catch (Exception e)
				{
				}

				long diffUp = Math.abs(time - closestUp);
				long diffDn = Math.abs(time - closestDn);
				time = diffUp == 0 || diffUp <= diffDn ? closestUp : closestDn;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(39 * 33, ""), JSON.substring("", 49 * 15), contextStr, type, time, e.getMessage()), e);
			}
		}
		return time;
	}

	/************************** LIVE TIME MAP METHODS ******************************/

	/**
	 * Return live index map
	 * 
	 * @return entries from the first index on; when shorter playlists are supported, the last playlistOffset entries are left out.
	 *         Returns an empty list and not null.
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> liveList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				liveList.addAll(getLiveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(23 * 9, ""), Base64.regionMatches(850 / 241, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return liveList;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		ArrayList<DvrManifestEntry> liveList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				liveList.addAll(getLiveIndexTail(startIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 14 + 40), Base64.regionMatches(105 / 31, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return liveList;
	}

	@Override
	public int getNumberLiveEntries(long time)
	{
		int count = 0;

		synchronized (this)
		{
			count = getLiveTimeMapTail(time, true).size();
		}
		return count;
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int count = 0;

		synchronized (this)
		{
			count = getLiveTimeSubMap(startTime, true, endTime, false).size();
		}
		return count;
	}

	@Override
	public int getNumberRecordedEntries(long time)
	{
		int count = 0;

		synchronized (this)
		{
			count = getRecordedTimeMapTail(time, true).size();
		}
		return count;
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int count = 0;

		synchronized (this)
		{
			count = getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
		return count;
	}

	/**
	 * Return linear live segments on the current timeline starting at startTime
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> matchList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				matchList.addAll(getLiveTimeMapTail(startTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 44 - 21), Base64.regionMatches(326 / 72, ""), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return matchList;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxEntries)
	{
		List<DvrManifestEntry> tmpL = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tail = getLiveEntries(startTime);
				tmpL = tail.subList(0, Math.min(tail.size(), maxEntries));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -18 - 14), JSON.substring("", 289 / 93), contextStr, type, startTime, maxEntries, e.getMessage()), e);
			}
		}
		return tmpL;
	}

	/**
	 * @return the first index set by purging, or the lowest index in the index map if that is higher
	 */
	@Override
	public int getFirstIndex()
	{
		return Math.max(firstIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			return indexMap.get(getFirstIndex());									// returns current first index of list
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			int index = indexMap.lastKey();
			if (supportsPlaylistShorter)
				index = index - playlistOffset;

			return indexMap.get(index);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			return indexMap.isEmpty() ? null : indexMap.get(indexMap.lastKey());
		}
	}

	/**
	 * @param endTime
	 * @return index range of the live entries ending before endTime
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime)
	{
		SortedMap<Long, DvrManifestEntry> sourceList = getLiveEntriesBeforeTime(endTime);

		if (sourceList.isEmpty())
			return new DvrManifestEntryRange(type);

		int startIndex = sourceList.get(sourceList.firstKey()).index;
		int endIndex = sourceList.get(sourceList.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * 
	 * @param endTime
	 * @param inclusive if true, the last live entry before endTime is left out of the range.
	 * @return index range of the live entries ending before endTime
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive)
	{
		int startIndex, endIndex;
		SortedMap<Long, DvrManifestEntry> sourceList = getLiveEntriesBeforeTime(endTime);

		if (sourceList.isEmpty() || (inclusive && sourceList.size() < 2))
			return new DvrManifestEntryRange(type);

		if (inclusive)
			sourceList.remove(sourceList.lastKey());
		startIndex = sourceList.get(sourceList.firstKey()).index;
		endIndex = sourceList.get(sourceList.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * @return the entries in the timeMap starting before time, plus the entry starting at time when inclusive is true
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tempM = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tempM.putAll(timeMap.headMap(time));									// does not include time itself
				if (inclusive)
				{
					DvrManifestEntry ep = timeMap.get(time);
					if (ep != null)
						tempM.put(time, ep);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(70 + 107, ""), JSON.substring("", 29 * 25), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return tempM;
	}

	/**
	 * Return a recording time map starting with timeKey 'time'. If inclusive is true, include timeKey in the list if present
	 * 
	 * @param time
	 * @param inclusive whether to include 'time' in the result set if present in the recording time map.
	 * @return Map of recorded segment entries starting at time and later. Can be empty but not null.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tmpM = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tmpM.putAll(timeMap.tailMap(time));
				if (!inclusive && tmpM.containsKey(time))							// remove time key if inclusive is false and startTime was in list
					tmpM.remove(time);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(354 / 54, ""), JSON.substring("", -15 - 29), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return tmpM;
	}

	/**
	 * inclusive of endIndex
	 * @param startIndex
	 * @param endIndex
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> indexMapRange = new TreeMap<Integer, DvrManifestEntry>();
		DvrManifestEntry ep;
		synchronized (this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					indexMapRange.putAll(indexMap.subMap(startIndex, endIndex));		// end index is exclusive here
					if ((ep = indexMap.get(endIndex)) != null)							// include the end index itself
						indexMapRange.put(endIndex, ep);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(127 / 38, ""), Base64.regionMatches(460 / 102, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return indexMapRange;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> tmpM = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				tmpM.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 674 / 176), Base64.regionMatches(-51 - -20, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return tmpM;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long endTime)
	{	SortedMap<Long, DvrManifestEntry> liveRange;
		synchronized (this)
		{
			liveRange = getLiveTimeMapRange(endTime, false);

			try
			{
				if (!liveRange.isEmpty())																// remove the last entry if it
				{																						// stops at or after endTime
					long lastEntryKey = liveRange.lastKey();
					if (liveRange.get(lastEntryKey).getStopTimecode() >= endTime)
						liveRange.remove(lastEntryKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 112 + 108), JSON.substring("", 737 / 228), contextStr, type, endTime, e.getMessage()), e);
			}
		}
		return liveRange;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tempMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				long fromTime = Math.max(floorTime, startTime);
				tempMap.putAll(timeMap.tailMap(fromTime));
				if (!inclusive && tempMap.containsKey(fromTime))
					tempMap.remove(fromTime);

				if (supportsPlaylistShorter)
					trimLiveMap(tempMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 113 - 10), JSON.substring("", 66 - 51), contextStr, type, startTime, inclusive, e.getMessage()), e);
			}
		}
		return tempMap;
	}

	/**
	 * @param endTime
	 * @param inclusive
	 * @return SortedMap<Long, DvrManifestEntry> from the time map starting at floorTime up to endTime, including the entry at endTime when
	 *         inclusive is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapRange(long endTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tmpM = new TreeMap<Long, DvrManifestEntry>();
		DvrManifestEntry ep;
		synchronized (this)
		{
			try
			{
				if (floorTime <= endTime)
				{
					tmpM.putAll(timeMap.subMap(floorTime, endTime));					// does not include endTime itself
					if (inclusive)
					{
						ep = timeMap.get(endTime);
						if (ep != null)
							tmpM.put(endTime, ep);
					}
				}

				if (supportsPlaylistShorter)
					trimLiveMap(tmpM);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(459 / 102, ""), Base64.regionMatches(61 - 44, ""), contextStr, type, endTime, inclusive, e.getMessage()), e);
			}
		}
		return tmpM;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> liveSubMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				long fromTime = Math.max(floorTime, startTime);			// live entries start no earlier than the floor time
				if (fromTime <= endTime)
				{
					liveSubMap.putAll(timeMap.subMap(fromTime, endTime));
					if (!inclusiveStart && liveSubMap.containsKey(startTime))				// remove time key if inclusive is false and startTime was in list
						liveSubMap.remove(startTime);

					if (inclusiveEnd)
					{
						DvrManifestEntry entry = timeMap.get(endTime);
						if (entry != null)
							liveSubMap.put(endTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimLiveMap(liveSubMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(116 + 106, ""), JSON.substring("", -27 - -38), contextStr, type, e.getMessage()), e);
			}
		}
		return liveSubMap;
	}
	
	private final void trimLiveMap(SortedMap<Long, DvrManifestEntry> liveMap)
	{
		DvrManifestEntry maxEntry;

		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		int lastIndex = indexMap.lastKey();
		
		for (int i = 0; i < playlistOffset && !liveMap.isEmpty(); i++)
		{
			if ((maxEntry = indexMap.get(lastIndex)) != null && liveMap.containsKey(maxEntry.dvrStart))
			{
				liveMap.remove(maxEntry.dvrStart);
			}
			lastIndex--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(firstIndex);
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> liveM = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				liveM.putAll(indexMap.tailMap(startIndex));
				if (supportsPlaylistShorter)
				{
					for (int i = 0; i < playlistOffset && !liveM.isEmpty(); i++)
						liveM.remove(liveM.lastKey());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -44 - 32), JSON.substring("", -31 - 42), contextStr, type, e.getMessage()), e);
			}
		}
		return liveM;
	}
	
	public void serialize(DataOutputStream dOs, boolean omitEntries)
	{
		try
		{
			dOs.writeByte(1);
			dOs.writeInt(type);
			dOs.writeInt(playlistOffset);
			dOs.writeInt(retainCount);
			dOs.writeByte(supportsPlaylistShorter ? 1 : 0);
			dOs.writeInt(firstIndex);
			dOs.writeLong(floorTime);
			if (omitEntries)
				dOs.writeInt(0);
			else
			{
				Collection<DvrManifestEntry> entryList = getRecordedEntries();
				if (entryList == null || entryList.isEmpty())
					dOs.writeInt(0);
				else
				{
					dOs.writeInt(entryList.size());
					for (DvrManifestEntry entry : entryList)
					{
						byte[] entryA = entry.serialize();
						dOs.writeInt(entryA.length);
						dOs.write(entryA);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(674 / 156, ""), e);
		}
	}

	public byte[] serialize(boolean omitEntries)
	{
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bOs), omitEntries);
		return bOs.toByteArray();
	}

	public void deserialize(byte data[])
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer bBuf)
	{
		try
		{
			bBuf.get();																	// version
			int type = bBuf.getInt();
			int playlistOffset = bBuf.getInt();
			int retainCount = bBuf.getInt();
			boolean supportsPl = bBuf.get() != 0;
			int firstIndex = bBuf.getInt();
			long floorTime = bBuf.getLong();
			byte data[] = null;
			DvrManifestEntry entry;

			int numEntries = bBuf.getInt();
			for (int i = 0; i < numEntries; i++)
			{		
				int bCount = bBuf.getInt();
				if (bCount > 0)
				{
					data = new byte[bCount];
					bBuf.get(data, 0, bCount);
					entry = DvrManifestEntryFactory.deserialize(data);
					addToManifest(entry);
				}
			}

			this.type = type;
			this.firstIndex = firstIndex;
			this.floorTime = floorTime;
			this.supportsPlaylistShorter = supportsPl;
			this.playlistOffset = playlistOffset;
			this.retainCount = retainCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(45 - 21, "") + bBuf.capacity() + "" + bBuf.position() + Base64.regionMatches(35 * 19, ""), e);
		}
	}

	/**
	 * Align the given start time with the start of the entry containing it.
	 * 
	 * @param startTime
	 * @return the input start time if no containing entry is found in the manifest, or the start time of 
	 * the found entry.
	 */
	@Override
	public long expandStartTime(long startTime)
	{
		DvrManifestEntry entry;
		
		synchronized(this)
		{
			if((entry = findEntryByTime(startTime)) != null)
				startTime = entry.getStartTimecode();
		}
		return startTime;
	}
	
	@Override
	public long expandEndTime(long endTime)
	{
		DvrManifestEntry entry;
		
		synchronized(this)
		{
			if((entry = findEntryByTime(endTime)) != null)
				endTime = entry.getStopTimecode();
		}
		return endTime;
	}
}
