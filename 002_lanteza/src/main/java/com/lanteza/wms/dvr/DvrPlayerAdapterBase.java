/*
 * Shared DVR playlist logic for player adapters. It picks which versioned stream store to serve,
 * clamps requested start times to the DVR storage window, checks whether a manifest holds enough
 * entries for a playlist, fetches live or recorded manifest entries, and estimates bitrate from
 * chunk sizes. Its main job is turning manifest entries into shifted entries: with a multi-bitrate
 * alignment, the aligner items for the stream set each entry's store, playlist index and start
 * time, and without one each entry keeps its own timecodes. Debug flags start from field defaults,
 * which HTTP context properties and then application DVR properties can override.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for player adapters; subclasses inherit the store selection, entry retrieval,
 * shifting and diagnostic logging defined here.
 */
abstract public class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	private static final Object logPrefix = JSON.substring("", 53 * 63);

	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";

	/**
	 * Default used by isDebug when no context is given or no property overrides it; the other
	 * three flags play the same role for their matching methods.
	 */
	protected boolean debug = false;

	protected boolean debugDvrShifted = false;

	protected boolean debugOnEmptyDvrShifted = false;

	protected boolean debugDvrDetailsOnRecordDNE = false;

	/**
	 * Resolves the flag in layers: the field default, then the HTTP streamer property (using the
	 * field as fallback), then the application instance DVR property (using the result so far as
	 * fallback). A null context returns the field unchanged.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean dbg = debug;

		if (httpCtx != null)
		{
			dbg = httpCtx.getProperties().getPropertyBoolean(JSON.substring("", 15 * 55), dbg);

			if (httpCtx.getAppInstance() != null)
				dbg = httpCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(-3 - -4, ""), dbg);
		}

		return dbg;
	}

	/**
	 * Same layering as isDebug, starting from debugDvrShifted; it controls logging while entries
	 * are shifted.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean dbg = debugDvrShifted;

		if (httpCtx != null)
		{
			dbg = httpCtx.getProperties().getPropertyBoolean(Base64.regionMatches(39 - 44, ""), dbg);

			if (httpCtx.getAppInstance() != null)
				dbg = httpCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(43 * 13, ""), dbg);
		}

		return dbg;
	}

	/**
	 * Same layering as isDebug, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean dbg = debugOnEmptyDvrShifted;

		if (httpCtx != null)
		{
			dbg = httpCtx.getProperties().getPropertyBoolean(Base64.regionMatches(35 - -60, ""), dbg);

			if (httpCtx.getAppInstance() != null)
				dbg = httpCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(765 / 123, ""), dbg);
		}

		return dbg;
	}

	/**
	 * Same layering as isDebug, starting from debugDvrDetailsOnRecordDNE; when true, a missing
	 * alternate record also dumps alignment details.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean dbg = debugDvrDetailsOnRecordDNE;

		if (httpCtx != null)
		{
			dbg = httpCtx.getProperties().getPropertyBoolean(Base64.regionMatches(223 / 39, ""), dbg);

			if (httpCtx.getAppInstance() != null)
				dbg = httpCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(-37 - -39, ""), dbg);
		}

		return dbg;
	}

	/**
	 * Resolves the stream name to serve through a fallback chain. The named store is looked up
	 * only when the name parses to a version above -1. If that gives nothing, the default
	 * streaming store is used, then the highest versioned store. Returns null when the manager is
	 * null or no store is found.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
	{
		String actualStreamName = null;
		IDvrStreamStore streamStore = null;

		if (streamManager != null)
		{
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				streamStore = streamManager.getStreamStore(streamName);
			if (streamStore == null)
				streamStore = streamManager.getDefaultStreamingStore();
			if (streamStore == null)
				streamStore = streamManager.getHighestVersionedStore();

			if (streamStore != null)
				actualStreamName = streamStore.getStreamName();
		}

		return actualStreamName;
	}

	/**
	 * Uses track type 9 unless the store is audio-only (no video but audio), in which case it uses
	 * 8. A store with neither keeps 9.
	 */
	protected long determineDvrStartTime(long requestedTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestedTime;

		int trackType = 9;

		if (!streamStore.hasVideo() && streamStore.hasAudio())
			trackType = 8;

		return determineDvrStartTime(trackType, requestedTime, streamStore);
	}

	/**
	 * Unlike the start-time methods, the end time is not clamped to the storage window; it is just
	 * snapped to the closest entry start for the chosen track.
	 */
	protected long determineDvrEndTime(long requestedTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestedTime;

		int trackType = 9;

		if (!streamStore.hasVideo() && streamStore.hasAudio())
			trackType = 8;

		return streamStore.getClosestStartTime(trackType, requestedTime);
	}

	/**
	 * Clamps the request to the oldest time still in the storage window, then snaps it to the
	 * closest entry start. Example: purge time 600000 ms and a 300 s window give a valid start of
	 * 300000, so a request for 100000 becomes 300000.
	 */
	protected long determineDvrStartTime(int trackType, long requestedTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return requestedTime;

		int dvrWindow = streamStore.getDvrStorageWindowSeconds();
		if (dvrWindow > 0 && streamStore.getPurgeController() != null)		// a repeater store has no purge controller
		{
			// The 1000L literal makes the multiplication long, so large windows cannot overflow
			// int.
			long validStartTimeMs = streamStore.getPurgeController().getCurrentTime() - dvrWindow * 1000L;		// both in milliseconds
			// When the window is longer than the elapsed time the subtraction is negative; zero is
			// the floor.
			if (validStartTimeMs < 0)
				validStartTimeMs = 0;
			if (requestedTime < validStartTimeMs)
				requestedTime = validStartTimeMs;
		}

		return streamStore.getClosestStartTime(trackType, requestedTime);
	}

	/**
	 * Ready only when the store is loaded and has both a DVR manager and a manifest. A null
	 * request becomes a default request, and the request is converted to the manifest's DVR time
	 * scale before counting. Live requests count live entries from the start; others count
	 * recorded entries between start and end. One entry is enough.
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore != null && dvrStreamStore.isLoaded())
		{
			if (dvrStreamStore.getDvrManager() == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 624 / 149), logPrefix, dvrStreamStore));

				return false;
			}

			IDvrManifest manifest = dvrStreamStore.getManifest();

			if (manifest == null)
				return false;

			// The original request, not the converted one, is checked for isLiveRequest below, so
			// it must not be null.
			if (dvrPlaylistRequest == null)
				dvrPlaylistRequest = new DvrPlaylistRequest();

			DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
			if (convertedRequest == null)
				convertedRequest = new DvrPlaylistRequest();

			long liveStartDvrTs = convertedRequest.getPlaylistStart();
			long endDvrTs = convertedRequest.getPlaylistEnd();

			// Here a store with neither track falls back to 8, while the start and end time
			// methods fall back to 9.
			int trackType = 8;
			if (dvrStreamStore.hasVideo())
				trackType = 9;

			int entries;
			if (dvrPlaylistRequest.isLiveRequest())
				entries = manifest.getNumberLiveEntries(trackType, liveStartDvrTs);
			else
				entries = manifest.getNumberRecordedEntries(trackType, liveStartDvrTs, endDvrTs);

			return entries > 0;
		}

		return false;
	}

	/**
	 * All stores must be ready; a null or empty list is never ready, and the first store that is
	 * not ready ends the check.
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStoreList, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(streamStoreList))
			return false;

		for (IDvrStreamStore store : streamStoreList)
		{
			if (!isPlaylistReady(store, dvrPlaylistRequest))
				return false;
		}

		return true;
	}

	/**
	 * Span from the first entry's start to the last entry's stop. Lists with fewer than two
	 * entries give 0. Example: first start 1000, last stop 7000 give 6000.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long duration = 0;

		if (entries != null)
		{
			int count = entries.size();

			if (count > 1)
				duration = entries.get(count - 1).stop - entries.get(0).start;
		}

		return duration;
	}

	/**
	 * Estimates from at most five recorded entries from streamTime onward. streamStore and its
	 * manifest are dereferenced without null checks.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore streamStore, int trackType, long streamTime)
	{
		int entryCount = 5;

		IDvrManifest manifest = streamStore.getManifest();

		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(trackType, streamTime, entryCount);

		return calcBitrate(entries);
	}

	/**
	 * Only chunk entries contribute size and duration; other entry types are skipped. Zero total
	 * duration returns 0, which also guards the division. Example: 500000 bytes over a duration of
	 * 4000 gives 500000*8*1000/4000 = 1000000.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		
		if (entries == null || entries.isEmpty())
			return bitrate;

		long bytes = 0;
		long duration = 0;
		
		for (DvrManifestEntry entry : entries)
		{
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry e = (DvrManifestChunkEntry)entry;

				bytes += e.getDvrArtifact().size;
				duration += e.getDuration();
			}
		}
		
		if (duration > 0)
			bitrate = (int)((bytes * 8 * 1000) / duration);
		
		return bitrate;
	}
	
	/**
	 * Picks the video track (9) when present, otherwise audio (8); a store with neither track
	 * returns null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean expandStartRequest)
	{
		if (dvrStreamStore == null)
			return null;

		if (dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, dvrPlaylistRequest, expandStartRequest);
		else if (dvrStreamStore.hasAudio())
			return getEntries(8, dvrStreamStore, dvrPlaylistRequest, expandStartRequest);

		return null;
	}

	/**
	 * A null request returns every live entry from time 0. An entry list counts as live only when
	 * both the request and the store are live. With expandStartRequest the manifest widens the
	 * start, and for recorded ranges with an explicit end it also widens the end. Recorded ranges
	 * without an end run from the start onward.
	 */
	protected List<DvrManifestEntry> getEntries(int trackType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean expandStartRequest)
	{
		if (dvrStreamStore == null)
			return null;

		IDvrManifest manifest = dvrStreamStore.getManifest();

		if (dvrPlaylistRequest == null)
			return manifest.getLiveEntries(trackType, 0l);

		boolean isLive = dvrPlaylistRequest.isLiveRequest() && dvrStreamStore.isLive();

		// Start and end must be in the manifest's DVR time scale before they are passed to the
		// manifest queries.
		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrPlaylistRequest);

		long startDvrTs = convertedRequest.getPlaylistStart();
		if (expandStartRequest)
			startDvrTs = manifest.expandStartTime(trackType, startDvrTs);

		if (isLive)
			return manifest.getLiveEntries(trackType, startDvrTs);
		else if (convertedRequest.hasSpecifiedEnd())
		{
			long endDvrTs = convertedRequest.getPlaylistEnd();

			if (expandStartRequest)
				endDvrTs = manifest.expandEndTime(trackType, endDvrTs);

			return manifest.getRecordedEntries(trackType, startDvrTs, endDvrTs);
		}
		else
			return manifest.getRecordedEntries(trackType, startDvrTs);
	}

	/**
	 * Never returns null: an empty WMSProperties stands in when the context, its application
	 * instance, or the instance's DVR properties are missing. Otherwise the instance's own object
	 * is returned, not a copy.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties dvrProperties = new WMSProperties();

		if (httpCtx == null)
			return dvrProperties;

		IApplicationInstance appInstance = httpCtx.getAppInstance();

		if (appInstance == null)
			return dvrProperties;

		WMSProperties props = appInstance.getDvrProperties();
		if (props == null)
			return dvrProperties;

		dvrProperties = props;

		return dvrProperties;
	}

	/**
	 * The delegate type comes from a DVR property, with a fixed default when that is empty. The
	 * factory builds the delegate, and the delegate parses the query parameters. If the factory
	 * returns null, a default DvrPlaylistRequest is returned.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParameters)
	{
		new DvrBasePlaylistRequestDelegate();

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		WMSProperties dvrProperties = getDvrProperties(httpCtx);

		String dvrPlaylistRequestDelegateType = dvrProperties.getPropertyStr(JSON.substring("", 96 - 74), "");
		if (StringUtils.isEmpty(dvrPlaylistRequestDelegateType))
			dvrPlaylistRequestDelegateType = Base64.regionMatches(82 + 115, "");

		DvrBasePlaylistRequestDelegate testDVRPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequestDelegateType);
		if (testDVRPlaylistRequestDelegate != null)
			dvrPlaylistRequest = testDVRPlaylistRequestDelegate.getDvrPlaylistRequest(httpCtx, dvrStreamStore, queryParameters);

		return dvrPlaylistRequest;
	}

	/**
	 * Same flow as the single-store version, but the delegate receives the whole store list.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryParameters)
	{
		new DvrBasePlaylistRequestDelegate();

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		WMSProperties dvrProperties = getDvrProperties(httpCtx);

		String dvrPlaylistRequestDelegateType = dvrProperties.getPropertyStr(Base64.regionMatches(-52 + 84, ""), "");
		if (StringUtils.isEmpty(dvrPlaylistRequestDelegateType))
			dvrPlaylistRequestDelegateType = Base64.regionMatches(8 - 20, "");

		DvrBasePlaylistRequestDelegate testDVRPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequestDelegateType);
		if (testDVRPlaylistRequestDelegate != null)
			dvrPlaylistRequest = testDVRPlaylistRequestDelegate.getDvrPlaylistRequest(httpCtx, dvrStreamStoreList, queryParameters);

		return dvrPlaylistRequest;
	}

	/**
	 * Walks store to manager to encryption delegate; returns null as soon as any link is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		IDvrStreamManager dvrStreamManager;
		DvrBaseEncryptionInfoDelegate dvrEIDelegate;

		if (dvrStreamStore != null && (dvrStreamManager = dvrStreamStore.getDvrManager()) != null && (dvrEIDelegate = dvrStreamManager.getEncryptionDelegate()) != null)
			return dvrEIDelegate;

		return null;
	}

	/**
	 * Resolves both debug flags from the context and always logs through the server logger rather
	 * than the console.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpStreamerHttpContext, IDvrStreamStore streamStore, List<DvrManifestEntry> wideRangeEntryList, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		return dvrEntriesToShiftedEntries(isMbrShiftDebug(httpStreamerHttpContext), isDebugDetailsOnRecordDNE(httpStreamerHttpContext), false, streamStore, wideRangeEntryList, request, dvrMbrAlignment);
	}

	/**
	 * Requires a non-null entry list. The first entry's track type is used for all lookups, and
	 * the first and last entry indexes bound which store records may be emitted. With an
	 * alignment, the work goes to the aligner-item overload and an empty list is returned if the
	 * stream has no alignment entry. Without one, each non-null entry that passes both window
	 * checks is copied with its own index, start and stop.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDvrDetailsOnRecordDNE, boolean useConsole, IDvrStreamStore streamStore, List<DvrManifestEntry> wideRangeEntryList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		List<DvrMbrShiftedEntry> returnList = new ArrayList<DvrMbrShiftedEntry>();

		String storeStr = streamStore == null ? Base64.regionMatches(15 * 61, "") : streamStore.getContextStr();

		int size = wideRangeEntryList.size();
		if (size > 0)
		{
			DvrManifestEntry item = wideRangeEntryList.get(0);

			int trackType = item.type;

			int manfirstindex = item.getIndex(); // this is to filter out records that may fall outside of the manifest range
			int manlastindex = wideRangeEntryList.get(size - 1).getIndex(); // this is to filter out records that may fall outside of the manifest range

			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long startTs = 0;

			if (playlistRequest != null)
			{
				timeScale = playlistRequest.getTimeScale();
				startTs = playlistRequest.getPlaylistStart();
			}

			if (dvrMbrAlignment != null)
			{
				// The highwater is recalculated before the stream's alignment entry and its items
				// are read.
				dvrMbrAlignment.recalculateHighwater();

				DvrPlaylistAlignmentEntry alignmentEntry = dvrMbrAlignment.get(streamStore.getStreamName());

				if (alignmentEntry == null)
					return returnList;

				List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = alignmentEntry.getStoreItems();

				// Context string used only to tag debug log lines for this store and alignment.
				String contextStrPrefix = storeStr + storeStr + "" + dvrMbrAlignment.getDebugId();

				return dvrEntriesToShiftedEntries(debug, debugDvrDetailsOnRecordDNE, useConsole, streamStore, playlistRequest, contextStrPrefix, trackType, manfirstindex, manlastindex, timeScale, startTs, alignerItems);
			}
			else
			{
				for (int i = 0; i < size; i++)
				{
					DvrManifestEntry manifestEntry = wideRangeEntryList.get(i);
					
					if (manifestEntry != null)
					{
						long start = manifestEntry.getStartTimecode();
						
						if (isEntryWithinWindow(timeScale, startTs, manifestEntry) && isWithinTimeWindow(timeScale, startTs, start))
						{
							long stop = manifestEntry.getStopTimecode();
							long idx = manifestEntry.getIndex();
	
							returnList.add(new DvrMbrShiftedEntry(streamStore, manifestEntry, idx, start, stop));
						}
					}
				}
			}
		}

		return returnList;
	}

	/**
	 * Walks the aligner items in order from the first one relevant to the manifest range. An item
	 * with an alternate entry emits that entry from the alternate store at the item's dvrStart and
	 * playlistIndex. Any other item emits its own store's records starting at storeIndex, adding
	 * delta to each start and playlistIndex minus storeIndex to each index. The last item runs to
	 * manlastindex; earlier items cover only the gap up to the next item's playlistIndex.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDvrDetailsOnRecordDNE, boolean useConsole, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, String contextStrPrefix, int trackType, int manfirstindex, int manlastindex, IDvrConstants.DvrTimeScale timeScale, long startTs, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems)
	{
		List<DvrMbrShiftedEntry> shiftedEntryList = new ArrayList<DvrMbrShiftedEntry>();

		if (debug)
		{
			String contextStr = Base64.regionMatches(9 - -59, "") + contextStrPrefix + "";

			logMessage(useConsole, String.format(JSON.substring("", -44 - -48), contextStr, startTs, timeScale, playlistRequest));
			logMessage(useConsole, String.format(JSON.substring("", 58 + 26), contextStr, manfirstindex, manlastindex));

			logAlignerItems(useConsole, contextStr, alignerItems);
		}

		int size = alignerItems.size();

		if (size > 0)
		{
			DvrPlaylistAlignmentEntry.AlignerItem item = alignerItems.get(0);
			int firstAlignerIndex = 0;
			// Scans backward for the last item whose non-negative storeIndex is below
			// manfirstindex, so the walk starts with the item that covers that index. Example:
			// store indexes 10, 20, 30 and manfirstindex 25 give position 1. Item 0 is never
			// tested and stays the default.
			if (manfirstindex > item.storeIndex)
			{
				// if our request manifest index is higher than the alignment list first index, let's figure out which alignerindex to start from
				for (int i = size - 1; i > 0; i--)
				{
					DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems.get(i);
					if (alignerItem.storeIndex >= 0 && alignerItem.storeIndex < manfirstindex)
					{
						firstAlignerIndex = i;
						break;
					}
				}
			}
			else
				firstAlignerIndex = 0;

			if (debug)
				logMessage(useConsole, String.format(Base64.regionMatches(58 + 77, ""), contextStrPrefix, firstAlignerIndex, size));

			boolean breakOutOfLoop = false;

			for (int alignerIndex = firstAlignerIndex; alignerIndex < size && !breakOutOfLoop; alignerIndex++)
			{
				item = alignerItems.get(alignerIndex);

				// Alternate item: the window checks use the alternate entry, but the emitted start
				// comes from the aligner item.
				if (item.altEntry != null)
				{
					DvrMbrAlternateEntry altEntry = item.altEntry;
					long start = item.dvrStart;

					if (isEntryWithinWindow(timeScale, startTs, altEntry.entry) && isWithinTimeWindow(timeScale, startTs, start))
					{
						// The record is fetched again from the alternate store by index. Its
						// duration sets stop, and the item's playlistIndex becomes the shifted
						// index.
						DvrManifestEntry manifestEntry = altEntry.store.getRecordedEntryByIndex(trackType, altEntry.entry.getIndex());
						if (manifestEntry != null)
						{
							long stop = start + manifestEntry.getDuration();
							long index = item.playlistIndex;

							DvrMbrShiftedEntry subEntry = new DvrMbrShiftedEntry(altEntry.store, manifestEntry, index, start, stop);

							if (debug)
								logShiftedEntry(useConsole, contextStrPrefix + JSON.substring("", -26 - -34), subEntry);

							shiftedEntryList.add(subEntry);
						}
						else
						{
							// A missing alternate record is logged even when debug is off; the
							// detailed dump also needs debugDvrDetailsOnRecordDNE.
							logMessage(useConsole, String.format(Base64.regionMatches(89 + 58, ""), contextStrPrefix, trackType, altEntry));

							if (debugDvrDetailsOnRecordDNE)
							{
								logMessage(useConsole, String.format(Base64.regionMatches(23 * 5, ""), contextStrPrefix, playlistRequest));
								logAlignmentDetails(useConsole, alignerItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				}
				else
				{
					if (alignerIndex == size - 1)
					{
						// this is the last item, (e.g., [x x x x Ax Ax Ax Ax..] where the last item is Ax)
						long delta = item.delta; // accurate "delta" for (this) last item
						long diff = item.playlistIndex - item.storeIndex; // accurate "diff" for (this) last item
						
						// Starts at the higher of the item's store index and the manifest's first
						// index. Example: storeIndex 40, manfirstindex 35 and manlastindex 50
						// visit 40 through 50. With playlistIndex 100, diff is 60, so store record
						// 42 becomes index 102; missing records are skipped.
						for (int idx = (int)Math.max(item.storeIndex, manfirstindex); idx <= manlastindex; idx++)
						{
							DvrManifestEntry manifestEntry = streamStore.getRecordedEntryByIndex(trackType, idx);
							if (manifestEntry != null)
							{
								long offset = manifestEntry.dvrStart;
								offset += delta;
								
								long start = offset;
								
								if (isEntryWithinWindow(timeScale, startTs, manifestEntry) && isWithinTimeWindow(timeScale, startTs, start))
								{
									long stop = start + manifestEntry.getDuration();
									
									long index = manifestEntry.getIndex();
									index += diff;
									
									DvrMbrShiftedEntry subEntry = new DvrMbrShiftedEntry(streamStore, manifestEntry, index, start, stop);
									if (debug)
										logShiftedEntry(useConsole, contextStrPrefix + JSON.substring("", 278 / 46), subEntry);
									
									shiftedEntryList.add(subEntry);
								}
							}
						}
					}
					else
					{
						long written = alignerItems.get(alignerIndex + 1).playlistIndex - item.playlistIndex; // number of items written out

						long delta = item.delta;
						long diff = item.playlistIndex - item.storeIndex;
						
						// Example: playlistIndex 10 here and 15 on the next item give five
						// records, store indexes storeIndex to storeIndex+4.
						for (int idx = 0; idx < written; idx++)
						{
							// Each index has its own try block, so an exception skips only that
							// record and is logged only in debug mode.
							try
							{
								long index = (item.storeIndex + idx);
								
								// Records before the manifest range are skipped, but the count
								// still advances.
								if (index < manfirstindex)
									continue;

								if (index > manlastindex)
								{
									// Going past the manifest's last index also ends the outer
									// aligner loop through breakOutOfLoop.
									breakOutOfLoop = true;
									break;
								}
								
								DvrManifestEntry manifestEntry = streamStore.getRecordedEntryByIndex(trackType, (int)index);
								
								// Unlike the alternate case, a missing record here is skipped
								// without logging.
								if (manifestEntry == null)
									continue;
								
								long offset = manifestEntry.dvrStart;
								offset += delta;
								
								long start = offset;
								
								if (isEntryWithinWindow(timeScale, startTs, manifestEntry) && isWithinTimeWindow(timeScale, startTs, start))
								{
									long stop = start + manifestEntry.getDuration();
									
									index = manifestEntry.getIndex();
									index += diff;
									
									DvrMbrShiftedEntry subEntry = new DvrMbrShiftedEntry(streamStore, manifestEntry, index, start, stop);
									
									if (debug)
										logShiftedEntry(useConsole, contextStrPrefix + Base64.regionMatches(72 + 115, ""), subEntry);
									
									shiftedEntryList.add(subEntry);
								}
							}
							catch (Exception ex)
							{
								if (debug)
									logMessage(useConsole, String.format(JSON.substring("", -62 - -29), contextStrPrefix, ex.toString(), DebugUtils.stackTraceToString(ex)));
							}
						}
					}
				}
			}
		}

		if (debug)
		{
			logShiftedEntries(useConsole, contextStrPrefix, shiftedEntryList);
		}

		return shiftedEntryList;
	}

	/**
	 * Null or empty messages are dropped; others go to standard output when useConsole is set,
	 * otherwise to the logger at info level.
	 */
	private static void logMessage(boolean useConsole, String message)
	{
		if (StringUtils.isEmpty(message))
			return;

		if (useConsole)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

	/**
	 * Logs the store's index details and every input record, then runs the conversion again with
	 * both debug flags forced on so each step is logged. The returned list is discarded.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore streamStore, List<DvrManifestEntry> wideRangeEntryList, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		// lets trigger some verbose logging...
		boolean useConsole = false;

		logStoreDetails(useConsole, streamStore);
		logStoreRecords(useConsole, wideRangeEntryList);
		dvrEntriesToShiftedEntries(true, true, useConsole, streamStore, wideRangeEntryList, request, dvrMbrAlignment);
	}

	/**
	 * Logs the audio (8) and video (9) records at the failing index, the store's index details,
	 * and every aligner item. Any exception is printed rather than thrown.
	 */
	private static void logAlignmentDetails(boolean useConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> allalt, IDvrStreamStore ds, int idx)
	{
		try
		{
			WMSLoggerFactory.getLogger(logClass);
			DvrManifestEntry manifestEntryA = ds.getRecordedEntryByIndex(8, idx);
			DvrManifestEntry manifestEntryV = ds.getRecordedEntryByIndex(9, idx);

			logMessage(useConsole, Base64.regionMatches(93 + 112, ""));
			logMessage(useConsole, String.format(JSON.substring("", -8 - 55), idx, manifestEntryA));
			logMessage(useConsole, String.format(Base64.regionMatches(-22 - -3, ""), idx, manifestEntryV));
			logStoreDetails(useConsole, ds);
			logAlignerItems(useConsole, "", allalt);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Logs index details for each track type the store has; ds must be non-null.
	 */
	public static void logStoreDetails(boolean useConsole, IDvrStreamStore ds)
	{
		if (ds.hasAudio())
			logStoreIndexDetails(useConsole, ds, 8);
		if (ds.hasVideo())
			logStoreIndexDetails(useConsole, ds, 9);
	}

	/**
	 * Logs each record's manifest representation; an exception, including a null list, is printed
	 * and stops the loop.
	 */
	public static void logStoreRecords(boolean useConsole, List<DvrManifestEntry> entries)
	{
		try
		{
			for (DvrManifestEntry entry : entries)
			{
				logMessage(useConsole, entry.getManifestRepresentation());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Logs first and last indexes, then their start times in timecode, packet and UTC terms, then
	 * scans all recorded entries for index gaps. A missing first or last entry throws, which is
	 * caught and printed.
	 */
	private static void logStoreIndexDetails(boolean useConsole, IDvrStreamStore ds, int trackType)
	{
		WMSLoggerFactory.getLogger(logClass);

		try
		{
			DvrManifestEntry firstItem = ds.getManifest().getFirstEntry(trackType);
			DvrManifestEntry lastItem = ds.getManifest().getLastRecordedEntry(trackType);
			String streamName = ds.getStreamName();
			int first = (int)firstItem.getIndex();
			int last = (int)lastItem.getIndex();

			logMessage(useConsole, String.format(Base64.regionMatches(8 + 17, ""), streamName, trackType, first, last));
			logMessage(useConsole, String.format(JSON.substring("", 1490 / 227), streamName, trackType, firstItem.getStartTimecode(), lastItem.getStartTimecode()));
			logMessage(useConsole, String.format(Base64.regionMatches(1043 / 247, ""), streamName, trackType, firstItem.getPacketStartTime(), lastItem.getPacketStartTime()));
			logMessage(useConsole, String.format(Base64.regionMatches(175 / 42, ""), streamName, trackType, firstItem.getUtcStartTime(), lastItem.getUtcStartTime()));

			boolean perfectContinuousSequence = true;
			List<DvrManifestEntry> items = ds.getManifest().getRecordedEntries(trackType);
			// -1 means no previous index yet, so the first entry is never reported as a gap.
			int last2 = -1;

			for (DvrManifestEntry item : items)
			{
				int index = (int)item.getIndex();

				// Example: indexes 5 then 7 log a gap from 5 to 7 and clear the continuous flag.
				if (last2 != -1 && last2 + 1 != index)
				{
					perfectContinuousSequence = false;
					logMessage(useConsole, String.format(JSON.substring("", 29 * 51), streamName, trackType, last2, index));
				}

				// track last index items
				last2 = index;
			}

			if (perfectContinuousSequence)
				logMessage(useConsole, String.format(JSON.substring("", 275 / 69), streamName));

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * An empty or null list logs one line; otherwise one line per shifted entry.
	 */
	private static void logShiftedEntries(boolean useConsole, String contextStrPrefix, List<DvrMbrShiftedEntry> shiftedEntryList)
	{
		if (CollectionUtils.isEmpty(shiftedEntryList))
			logMessage(useConsole, JSON.substring("", 59 * 27) + contextStrPrefix + Base64.regionMatches(74 - 5, ""));
		else
		{
			for (DvrMbrShiftedEntry subEntry : shiftedEntryList)
			{
				logMessage(useConsole, Base64.regionMatches(416 / 103, "") + contextStrPrefix + JSON.substring("", 27 * 31) + subEntry);
			}
		}
	}

	private static void logShiftedEntry(boolean useConsole, String contextStrPrefix, DvrMbrShiftedEntry subEntry)
	{
		logMessage(useConsole, JSON.substring("", 14 + 86) + contextStrPrefix + Base64.regionMatches(112 + 71, "") + subEntry);
	}

	/**
	 * Prefixes each item with its zero-based position in the list.
	 */
	private static void logAlignerItems(boolean useConsole, String contextStrPrefix, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems)
	{
		WMSLoggerFactory.getLogger(logClass);

		long i = 0;

		for (DvrPlaylistAlignmentEntry.AlignerItem item : alignerItems)
		{
			logMessage(useConsole, contextStrPrefix + Base64.regionMatches(223 / 36, "") + i + Base64.regionMatches(33 - -49, "") + item);
			i++;
		}
	}

	/**
	 * Only the DVR time scale is checked here; other scales always pass. A candidate may be up to
	 * 100 before the request. Example: request 5000 keeps 4900 (5000 is not below 5000) and
	 * rejects 4899.
	 */
	private static boolean isWithinTimeWindow(IDvrConstants.DvrTimeScale ts, long requestedTs, long candidateTs)
	{
		if (ts == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			if (candidateTs + 100 < requestedTs)
				return false;
		}

		return true;
	}

	/**
	 * A null entry fails. Packet time allows 100 before the request and UTC time allows 1000. DVR
	 * time always passes here because isWithinTimeWindow checks it against the shifted start
	 * instead.
	 */
	private static boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale ts, long requestedTs, DvrManifestEntry entry)
	{
		if (entry == null)
			return false;

		if (ts == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (entry.packetTime + 100 < requestedTs)
				return false;
		}
		else if (ts == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (entry.utcTime + 1000 < requestedTs)
				return false;
		}

		return true;
	}

	/**
	 * Looks up the session's alignment id in the singleton alignment manager; returns null when
	 * the session or its DVR info is missing, or when the manager has nothing for that id.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;

		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;

		String playlistAlignmentInstanceId = dvrSessionInfo.getPlaylistAlignmentId();

		DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentInstanceId);

		return dvrMbrPlaylistAlignment;
	}

	/**
	 * Orders packets by ascending absolute timecode. Comparing the sign of the long difference
	 * avoids the truncation an int cast of the difference could cause. As an inner class it needs
	 * an adapter instance to create.
	 */
	final public class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long offset = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (offset < 0)
				return -1;
			if (offset > 0)
				return 1;
			return 0;
		}
	}

	/**
	 * Parses the chunk bytes into an atom tree, finds a top-level atom, then the child whose UUID
	 * matches the DVR header GUID bytes, and parses that into header data. Empty bytes or a
	 * missing atom give null; the chunk and its byte array must be non-null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] bytes = chunk.getBytes();
		if (bytes.length == 0)
			return null;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom oHeader = atomBytesToTree.bytesToAtoms(bytes);
		IAtom oAtom = oHeader.getAtom(Base64.regionMatches(17 + 120, ""));
		if (oAtom == null)
			return null;

		IAtom udta = oAtom.getAtom(JSON.substring("", 60 + 65), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (udta == null)
			return null;

		return AtomDetailParser.parseUUIDDvrHeader(udta);
	}

}
