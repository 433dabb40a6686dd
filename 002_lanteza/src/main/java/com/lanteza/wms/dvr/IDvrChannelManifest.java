/*
 * Declares a per-channel view of manifest entries, reached by media index or by time. The entries
 * are split into a recorded view and a live view, each with counts and a duration. Callers use the
 * range and closest-time helpers to turn a time into entry boundaries.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The entries of one channel (track type) of a DVR manifest, by index and by start time.
 */
public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public int getFirstIndex();
	public Map<Integer, DvrManifestEntry> getIndexMap();

	/**
	 * Recorded lookups come in five forms: the whole list, from a start time, within a time span,
	 * between two indexes, or capped at maxEntries from a start time.
	 */
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxEntries);
	public DvrManifestEntry getRecordedEntryByTimeKey(long time);
	public DvrManifestEntry getRecordedEntryByIndex(int mediaIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public long getRecordedDuration();
	public int getNumberRecordedEntries(long time);
	public int getNumberRecordedEntries(long startTime, long endTime);

	/**
	 * Live lookups mirror the recorded ones, except getLiveTailEntries, which starts from an index
	 * rather than a time.
	 */
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxEntries);
	public long getLiveDuration();
	public int getNumberLiveEntries(long time);
	public int getNumberLiveEntries(long startTime, long endTime);

	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive);

	/**
	 * These three take a time and return a time on the same long scale as the entry start times.
	 */
	public long getClosestStartTime(long time);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
