/*
 * Aligns several DVR recordings of one stream at different bitrates, so that a playlist position
 * (an index or a time) can be resolved to a recorded entry in some store. The constructor maps
 * bitrates to stores, registers itself as a recording listener on each store and reads settings
 * from the application's DVR properties. Subclasses supply recalculateAlignment, which fills
 * streamMap and sortedMap through add. Lookups first check whether the alignment is stale and may
 * trigger a recalculation. Then they try the requested store, and otherwise fall back to lower
 * bitrates (nearest first) and then higher ones. The two maps are guarded by this object's
 * monitor; the checks copy them to arrays under the lock and evaluate outside it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Gap thresholds for packet time and UTC time; getMinimumGapSize picks one by timeScale, and
	 * the constructor may override both from properties.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
		
	/**
	 * Holds the same entries twice: keyed by stream name for direct lookup, and by bitrate in
	 * ascending order for the before/after searches.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * Starts at 9 and becomes 8 when any store lacks video; it is passed as the channel selector
	 * to every manifest lookup.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	protected String id;
	protected String debugId;
	
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * The bitrates and stores lists are read in parallel, so stores must have at least as many
	 * elements as bitrates; a repeated bitrate keeps only the last store given for it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitrate : bitrates)
			orderedStores.put(bitrate, stores.get(i++));
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			// The first store that reports an application instance supplies the properties; later
			// stores are not consulted.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		// copy the DVR properties of the application instance
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			properties.putAll(appProps);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.substring("", 1094 / 198), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.regionMatches(61 * 31, ""), minimumUtcTimeGapSize);
		
		// doDebug is still false here because it is read on the next line, so the resolution-debug
		// default is false rather than the configured debug value.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.regionMatches(117 + 15, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.regionMatches(5 + 44, ""), doDebug);
		boolean useUtcTime = properties.getPropertyBoolean(Base64.regionMatches(103 + 11, ""), false);
		
		// A true UTC property forces UTC time; otherwise DvrMbrUtils chooses the time scale from
		// the stores.
		if (useUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);		
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Returns entries with lower bitrates than the store's own, in ascending order. If the store's
	 * stream name is absent from sortedMap, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry alignmentEntry : sortedMap.values())
		{
			if (alignmentEntry.getStreamName().equals(store.getStreamName()))
				break;
			entries.add(alignmentEntry);
		}
		return entries;
	}
	
	/**
	 * Returns entries with higher bitrates than the store's own, in ascending order. It is empty
	 * when the store's stream name is absent or is the highest bitrate.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundThisStore = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignmentEntry : sortedMap.values())
		{
			if (alignmentEntry.getStreamName().equals(store.getStreamName()))
			{
				foundThisStore = true;
				continue;
			}
			if (foundThisStore)
				entries.add(alignmentEntry);
		}
		return entries;
	}
		
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-54 - -36, ""), store.getStreamName(), storeIndex));
				for (DvrPlaylistAlignmentEntry alignedStream : sortedMap.values())
				{
					logStoreManifest(alignedStream.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(-40 - -35, "")+alignedStream);
				}
			}
		}
		// Requires an alignment entry for this store's stream name to exist already.
		return get(store.getStreamName()).getPlaylistIndex(storeIndex);
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		IDvrStreamStore correctStore = null;
		long correctEntryIndex = playlistIndex;
		long delta = 0;
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", -22 - -14), debugId, store.getStreamName(), playlistIndex));
				for (DvrPlaylistAlignmentEntry alignedStream : sortedMap.values())
				{
					logStoreManifest(alignedStream.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(65 + 117, "")+alignedStream);
				}
			}
		}
			
		// May run a partial recalculation before lookup, so the entry fetched next reflects the
		// new alignment.
		checkEntryCoverage(playlistIndex);
		boolean hasApproximateEntry = false;
		DvrPlaylistAlignmentEntry approximateEntry = get(store.getStreamName());
		if (approximateEntry != null)
		{
			hasApproximateEntry = approximateEntry.hasAlternative(playlistIndex);
			if (!hasApproximateEntry)
			{
				correctEntryIndex = approximateEntry.getStoreIndex(playlistIndex);
				delta = approximateEntry.getStoreDelta(playlistIndex);
				correctStore = store;

				// The mapped index is confirmed against the store's manifest. A missing entry
				// forces a recalculation and a switch to the alternative search, with the result
				// reset to no store.
				if (correctEntryIndex >= 0 && correctStore.getRecordedEntryByIndex(alignmentType, (int)correctEntryIndex) == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 96 + 2), playlistIndex, store.getStreamName(), correctEntryIndex));
					
					hasApproximateEntry = true;
					recalculateAlignment(false);
					correctStore = null;
					correctEntryIndex = -1;
					delta = 0;
				}
			}
			
			if (hasApproximateEntry)
			{
				IDvrStreamStore storeCorrection = null;
				DvrPlaylistAlignmentEntry alignedStream = findEntryForIndex(store, playlistIndex);
				if (alignedStream != null)
				{
					storeCorrection = alignedStream.getStore();
					correctEntryIndex = alignedStream.getStoreIndex(playlistIndex);
					delta = alignedStream.getStoreDelta(playlistIndex);
									
					DvrManifestEntry correctEntry = storeCorrection.getRecordedEntryByIndex(alignmentType, (int)correctEntryIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 9 * 21), playlistIndex, storeCorrection, correctEntryIndex, delta, correctEntry));
					if (correctEntry != null)
						correctStore = storeCorrection;
					else
					{
						correctStore = null;
						correctEntryIndex = -1;
						delta = 0;
					}
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(661 / 104, ""), store, playlistIndex));	
			}
		}			
		
		DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, playlistIndex, correctStore, correctEntryIndex, delta);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(29 * 25, ""), store.getStreamName(), playlistIndex, entry));
		
		return entry;
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long playlistTime)
	{
		IDvrStreamStore correctStore = null;
		int correctEntryIndex = -1;
		long correctEntryAdjustedTime = playlistTime;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1246 / 238, ""), store.getStreamName(), playlistTime));
				for (DvrPlaylistAlignmentEntry alignedStream : sortedMap.values())
				{
					logStoreManifest(alignedStream.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 12 - -55)+alignedStream);
				}
			}
		}

		// Rebuilds or recalculates first, as needed, so the adjusted-time mapping below uses
		// current offsets.
		recalculateHighwater();
		boolean hasApproximateEntry = false;
		DvrPlaylistAlignmentEntry approximateEntry = get(store.getStreamName());
		if (approximateEntry != null)
		{
			hasApproximateEntry = approximateEntry.hasAlternativeByTime(playlistTime);
			if (!hasApproximateEntry)
			{
				// get store time adjusted to alignment offset, adjusts for alignment offset from playlist
				correctEntryAdjustedTime = approximateEntry.getStoreAdjustedTime(playlistTime);
				DvrManifestEntry correctEntry = store.getRecordedEntryByTime(alignmentType, correctEntryAdjustedTime);
				// An exact time lookup may miss between entries, so the closest start time is
				// tried before giving up on the own store.
				if (correctEntry == null)
				{
					long closestStartTime = store.getClosestStartTime(alignmentType, correctEntryAdjustedTime);
					correctEntry = store.getRecordedEntryByTime(alignmentType, closestStartTime);
				}
									
				if (correctEntry != null)
				{
					correctEntryIndex = correctEntry.getIndex();
					correctStore = store;
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", -14 - -55), playlistTime, store.getStreamName(), correctEntryAdjustedTime));
					hasApproximateEntry = true;
					recalculateAlignment(false);
					correctStore = null;
				}			
			}
			
			if (hasApproximateEntry)
			{
				DvrPlaylistAlignmentEntry alignedStream = findEntryForTime(store, playlistTime);
				if (alignedStream != null)
				{
					// get store adjusted to alignment offset, adjusts for alignment offset from playlist
					correctEntryAdjustedTime = alignedStream.getStoreAdjustedTime(playlistTime);
					correctStore = alignedStream.getStore();				
					DvrManifestEntry correctEntry = correctStore.getRecordedEntryByTime(alignmentType, correctEntryAdjustedTime);
					if (correctEntry == null)
					{
						correctStore = null;
						correctEntryIndex = -1;
					}
					else
						correctEntryIndex = correctEntry.getIndex();
				
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-29 - 55, ""), playlistTime, correctStore, correctEntryAdjustedTime, correctEntry));
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 54 + 92), store, playlistTime));				
			}
		}

		DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, playlistTime, correctStore, correctEntryIndex, playlistTime-correctEntryAdjustedTime);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(47 * 35, ""), store.getStreamName(), playlistTime, entry));
		
		return entry;
	}	

	/**
	 * Reads channel 9 regardless of alignmentType, and assumes both the first and the last
	 * recorded entries are non-null.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifestChannel.getFirstEntry();
			DvrManifestEntry lastEntry = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(54 + 10, ""),store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}
	
	/**
	 * Only when two or more streams are aligned: if any stream's last playlist index is below the
	 * requested one and it lacks that index, a partial recalculation runs, with gaps not aligned.
	 */
	private final void checkEntryCoverage(long playlistIndex)
	{
		boolean hasUnalignedEntry = false;
		boolean alignGaps = false;
		DvrPlaylistAlignmentEntry[] alignedStreamEntries = null;
		synchronized(this)
		{
			alignedStreamEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if (alignedStreamEntries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry alignedStream : alignedStreamEntries)
			{
				if (playlistIndex > alignedStream.getLastPlaylistIndex() && !alignedStream.hasEntry(playlistIndex))
				{
					hasUnalignedEntry = true;
					break;
				}
			}
		}
		
		if (hasUnalignedEntry)
			recalculateAlignment(alignGaps);
	}
	
	@Override
	public void recalculateHighwater()
	{
		// A full rebuild takes precedence; needsRecalculated is consulted only when no rebuild is
		// required.
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}
	
	public abstract void recalculateAlignment(boolean alignGaps);
	
	/**
	 * Returns true in two cases. First, a stream ended on a gap and, by that point in the
	 * ascending scan, some stream's drift since the last alignment exceeded 500 in magnitude.
	 * Second, any two streams' drifts differ by more than 100; for example, drifts of 40 and 180
	 * differ by 140. Both flags accumulate across iterations rather than resetting per stream.
	 */
	public boolean needsRecalculated()
	{
		boolean foundOneWithGapBeforeHighwater = false;
		boolean highestHasSignificantGapAfterHighwater = false;
		DvrPlaylistAlignmentEntry[] alignedStreamEntries = null;
		synchronized(this)
		{
			alignedStreamEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (alignedStreamEntries.length <= 1)
				return false;
		}
		
		for (int ii=0; ii<alignedStreamEntries.length; ii++)
		{
			DvrPlaylistAlignmentEntry alignedStream = alignedStreamEntries[ii];
			if (alignedStream.endedOnGap())
				foundOneWithGapBeforeHighwater = true;
			long delta = alignedStream.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(delta) > 500)
				highestHasSignificantGapAfterHighwater = true;
			
			if (foundOneWithGapBeforeHighwater && highestHasSignificantGapAfterHighwater)	
				return true;
				
			for (int jj=ii+1; jj<alignedStreamEntries.length; jj++)
			{		
				DvrPlaylistAlignmentEntry otherAlignedStream = alignedStreamEntries[jj];
				long otherdelta = otherAlignedStream.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(delta - otherdelta) > 100)
				    return true;											
			}
		}
		
		return false;
	}
	
	/**
	 * With no entries it answers false. With one entry, it answers true only when that entry has
	 * no store items. Otherwise it is true as soon as any stream's last aligned store index no
	 * longer has a recorded manifest entry.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] alignedStreamEntries = null;
		synchronized(this)
		{
			alignedStreamEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (alignedStreamEntries.length < 1)
				return false;
			
			if (alignedStreamEntries.length == 1)
			{
				if (alignedStreamEntries[0].getStoreItems().isEmpty())
					return true;
				return false;
			}
		}
		
		for (int ii=0; ii<alignedStreamEntries.length; ii++)
		{
			DvrPlaylistAlignmentEntry alignedStream = alignedStreamEntries[ii];
			long correctedIndex = alignedStream.getLastAlignmentStoreIndex();
			
			try
			{
				DvrManifestEntry correctManifestEntry = alignedStream.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)correctedIndex);
				if (correctManifestEntry == null)
					return true;
			}
			catch(Exception e)
			{
			}
		}
		
		return false;
	}

	private final DvrPlaylistAlignmentEntry findEntryForIndex(IDvrStreamStore store, long correctEntryIndex)
	{
		DvrPlaylistAlignmentEntry alignedStream = null;
		List<DvrPlaylistAlignmentEntry> entriesBefore = getAlignmentsBefore(store);
		if (!entriesBefore.isEmpty())
		{
			// Reversing makes the nearest lower bitrate first, so the closest lower quality wins
			// before higher bitrates are tried.
			Collections.reverse(entriesBefore);
			alignedStream = findEntryByIndex(correctEntryIndex, entriesBefore);
		}
		
		if (alignedStream == null)
		{
			List<DvrPlaylistAlignmentEntry> entriesAfter = getAlignmentsAfter(store);
			if (!entriesAfter.isEmpty())
				alignedStream = findEntryByIndex(correctEntryIndex, entriesAfter);
		}
		return alignedStream;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryForTime(IDvrStreamStore store, long correctEntryTime)
	{
		DvrPlaylistAlignmentEntry alignedStream = null;
		List<DvrPlaylistAlignmentEntry> entriesBefore = getAlignmentsBefore(store);
		if (!entriesBefore.isEmpty())
		{
			Collections.reverse(entriesBefore);
			alignedStream = findEntryByTime(correctEntryTime, entriesBefore);
		}
		
		if (alignedStream == null)
		{
			List<DvrPlaylistAlignmentEntry> entriesAfter = getAlignmentsAfter(store);
			if (!entriesAfter.isEmpty())
				alignedStream = findEntryByTime(correctEntryTime, entriesAfter);
		}
		return alignedStream;
	}
	
	/**
	 * Returns the first entry in list order that covers the time, or null; the caller's ordering
	 * decides priority.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry alignedStream : entries)
		{
			if (alignedStream.hasEntryByTime(time))
			{
				entry = alignedStream;
				break;
			}
		}
		return entry;
	}
	
	/**
	 * Returns the first entry in list order that holds the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry alignedStream : entries)
		{
			if (alignedStream.hasEntry(index))
			{
				entry = alignedStream;
				break;
			}
		}
		return entry;
	}

	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public String getDebugId()
	{
		return debugId;
	}
	
	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates()
	{
		// Returns the live key view of orderedStores, not a copy, unlike the lower and higher
		// variants.
		return orderedStores.keySet();
	}
	
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitrate)
	{
		Set<Long> lowerBitRates = orderedStores.headMap(bitrate).keySet();
		TreeSet<Long> tsLowerBitRates = new TreeSet<Long>();
		tsLowerBitRates.addAll(lowerBitRates);
		return tsLowerBitRates;
	}
	
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitrate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards; passing 1000 from 500,
		// 1000 and 2000 yields 2000.
		Set<Long> lowerBitRates = orderedStores.tailMap(bitrate).keySet();
		TreeSet<Long> tsHigherBitRates = new TreeSet<Long>();
		tsHigherBitRates.addAll(lowerBitRates);
		tsHigherBitRates.remove(bitrate);
		return tsHigherBitRates;
	}
	
	@Override
	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		return sortedMap.get(bitrate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	@Override
	public int getMinimumGapSize()
	{
		// With default settings this gives 750 under UTC time and 100 under packet time.
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	// IDvrRecordingListener
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{	
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{	
	}

	/**
	 * This is the only listener callback that acts; the others are empty, and a time reset may
	 * lead to a rebuild or a recalculation.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord rec)
	{
		recalculateHighwater();
	}
}
