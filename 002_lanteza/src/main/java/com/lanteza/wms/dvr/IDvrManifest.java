/*
 * Declares the manifest of a DVR stream store. It covers loading and merging, adding and purging
 * entries, byte serialization, per-type channels and the time map. Its typed queries take the
 * channel type as their first argument. In the code shown, the purge controller asks
 * getEntriesToPurge for a range group, and DvrTimeScaleUtils reads getTimeMap to convert playlist
 * requests.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream store: one channel of entries for each track type (audio 8, video 9, data 18), the
 * onMetadata entries (0), the time map (998) and the codec entries (999).
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean persist);
	public void addToManifest(List<DvrManifestEntry> entries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * DvrPurgeControllerBase.purge calls this with a cut-off in DVR milliseconds; a null or empty
	 * group there means nothing to purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);

	public byte[] serialize(boolean omitEntries);
	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	/**
	 * These mirror the IDvrChannelManifest lookups, with the channel type added as the first
	 * argument.
	 */
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxEntries);
	public int getNumberLiveEntries(int type, long time);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
}
