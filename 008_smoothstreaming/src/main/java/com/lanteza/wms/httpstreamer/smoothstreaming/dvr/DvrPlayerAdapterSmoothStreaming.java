/*
 * Builds DVR smooth-streaming client manifests and serves recorded chunks from DVR stream stores
 * as response fragments. The two playlist methods get manifest entries and shifted entries from
 * the base class, then assemble the manifest text from a header, audio and video blocks, a
 * per-chunk timeline and an optional PlayReady protection header. The fragment methods find a
 * stored chunk either by playlist index, through an MBR playlist alignment, or by time. They can
 * encrypt the chunk's packets with PlayReady, rewrite its atom tree (chunk index, timing,
 * read-ahead data) and return it as a PacketFragmentList. Manifest and chunk times are multiplied
 * by 10000 wherever they are written out, matching the 10,000,000-per-second timescale in the
 * manifest header.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each playlist and fragment is produced per call. getEntries, dvrEntriesToShiftedEntries,
 * calculateDuration, calcBitrate, getChunkHeader and getChunkEncryptionDelegate are inherited
 * helpers that supply entry lists, time shifting, durations, bitrates, chunk headers and
 * encryption lookup.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
    /**
     * Prefix passed as the first argument to every log format in this class.
     */
    private final static Object logTag = JSON.substring("", -67);

    /**
     * Protected, so subclasses can change it. Passed as the last argument to
     * PlayReadyUtils.encryptVideo for every video packet; the default is 5.
     */
    protected int dvrSmoothPlayReadyH264ClearSize = 5;  
    
    /**
     * Tolerance handed to getDvrChunkNearTime when a fragment is looked up by time, in the same
     * units as the requested start time.
     */
    private long nearTimeTolerance = 50;
    
    /**
     * Monitor held around encryptor creation and packet encryption. Each encrypting fragment
     * request assigns a fresh Object to it before synchronizing on it.
     */
    private Object encryptorLock = new Object();
    
    /**
     * Static, so shared by every instance. Each error path that checks it logs only while it is
     * below 8 and then increments it. It is never reset in this class, so at most eight of those
     * errors are ever logged.
     */
    private static int errorLogCount = 0;

    /**
     * Starts from the base class value, lets the streamer context property override it, then lets
     * the application instance's DVR property override that, so the DVR setting wins when both are
     * set. A null context keeps the base value.
     */
    @Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
    	boolean debug = super.isDebug(httpStreamerApplicationContext);
		if (httpStreamerApplicationContext != null)
		{
	    	// The current value is passed as the default, so an absent property keeps the earlier
	    	// decision.
	    	debug = httpStreamerApplicationContext.getProperties().getPropertyBoolean(JSON.substring("", 11), debug);

	    	if (httpStreamerApplicationContext.getAppInstance() != null)
	    		debug = httpStreamerApplicationContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(48, ""), debug);
		}

		return debug;
	}
	   
	// DVR playlist request
    
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		// Builds the manifest for a single store and returns it as bytes. Returns null when the
		// store is null, has no video, has no video entries, or shifting leaves nothing. Any
		// exception is logged and also gives null.
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerApplicationContext);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 4), logTag, playlistRequest, dvrStore.getContextStr()));
		
		// The context is created outside the try block, so a failure while reading its properties
		// is not caught here.
		DvrPlayerAdapterContextSmooth playerContext = createSmoothContext(httpStreamerApplicationContext);
		
    	try
    	{
			// offsetAdjust is the request start converted to the DVR timescale and is used only to
			// pick the codec entry. Without a request, or if conversion returns null, it stays 0
			// and the codec entry at time 0 is used.
			long offsetAdjust = 0;
			// A null request counts as a live request.
			boolean requestedLiveState = true;
	    	if (playlistRequest != null)
	    	{
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);	        		
				if (convertedPlaylistRequest != null)
					offsetAdjust = convertedPlaylistRequest.getPlaylistStart();

				requestedLiveState = playlistRequest.isLiveRequest();
	    	}
	    	
	    	boolean useLiveFormat = false;
	    	// The live header layout is chosen only when the request asks for live and the store
	    	// is still live; a finished recording always gets the non-live layout.
	    	if (requestedLiveState && dvrStore.isLive())
	    		useLiveFormat = true;
	    	
			// Written into the live header as minAvalChunks-1, so a minimum of 3 chunks appears as
			// 2.
			int minAvalChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();
			StringBuffer sb = new StringBuffer();
			// The opening line goes in first. If the store has no video, the method returns null
			// and this buffer is discarded.
			sb.append(Base64.regionMatches(1353, "")).append("\n");

			if (!dvrStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1403, ""), logTag, dvrStore));
				return null;
			}

			// Track type 9 selects video entries and 8 selects audio entries, the same values the
			// fragment methods send to encryptVideo and encryptAudio.
			List<DvrManifestEntry> fullVideoEntries = getEntries(9, dvrStore, playlistRequest, true);
			if (fullVideoEntries != null && !fullVideoEntries.isEmpty())
			{
				// If no codec entry exists at offsetAdjust, dvrCodecEntry stays null. The
				// adaptation-set builders below dereference it, so the request then ends in the
				// catch block and returns null.
				DvrManifestCodecEntry codecEntry = dvrStore.getManifest().getCodecEntryForTime(offsetAdjust);
				DvrManifestCodecEntry dvrCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;


				// Shifting maps manifest entries onto playlist times. The null alignment means
				// this single-store playlist is not aligned against other bitrates.
				List<DvrMbrShiftedEntry> videoEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, dvrStore, fullVideoEntries, playlistRequest, null);
				if (CollectionUtils.isEmpty(videoEntries))
				{
					// Extra diagnostics are logged only when that property is on; either way an
					// empty shift result gives no playlist.
					if (isMbrDebugOnEmptyShiftedEntries(httpStreamerApplicationContext))
						logDetailsWhenShiftingFails(dvrStore, fullVideoEntries, playlistRequest, null);
					
					return null;
				}
				
				long playlistDuration = calculateDuration(videoEntries);	
				long dvrWindowDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
				
				// Scales both values by 10000 into manifest ticks. For example, a 60-second
				// storage window becomes 60,000 in determineDvrWindowDuration and then 600,000,000
				// here.
				long duration = playlistDuration * 10000;
				long dvrWindow = dvrWindowDuration * 10000;

				long timeScale= 10000000;

				// The live header formats chunk count, track count, timescale and the two DVR flag
				// strings from the context. A second format adds the look-ahead count and the
				// window length in ticks.
				if (useLiveFormat)
				{
					// write header
					String dvrString = null, dvrSeekString = null;
					
					if (playerContext.dvrEnabled)
						dvrString = Base64.regionMatches(273, "");
					else
						dvrString = Base64.regionMatches(30, "");
					
					if (playerContext.dvrSeekEnabled)
						dvrSeekString = Base64.regionMatches(4, "");
					else
						dvrSeekString = JSON.substring("", 148);
					
					sb.append(String.format(JSON.substring("", 3), playerContext.chunkCount, playerContext.trackCount, timeScale, dvrString, dvrSeekString));
					sb.append(String.format(JSON.substring("", 3), minAvalChunks-1, dvrWindow));
				}
				else
				{					
					// write header
					String dvrString = null, dvrRewindStr = null;
					// The non-live header uses the pause and rewind flags instead. Its duration is
					// the playlist length only when dvrLiveEnabled is set, and 0 otherwise.
					if (playerContext.dvrPauseEnabled)
						dvrString = JSON.substring("", 20);
					else
						dvrString = Base64.regionMatches(767, "");
					
					if (playerContext.dvrRewindEnabled)
						dvrRewindStr = JSON.substring("", 407);
					else
						dvrRewindStr = JSON.substring("", 287);
					
					sb.append(String.format(JSON.substring("", -5), playerContext.chunkCount, playerContext.trackCount, timeScale, dvrString, dvrRewindStr));	
					sb.append(String.format(Base64.regionMatches(-28, ""), (playerContext.dvrLiveEnabled ? duration : 0)));
				}
				
				sb.append("\n");
				
				
				// Bitrate is measured from the unshifted entries. A result of 0 or less falls back
				// to 400000 for video; the audio fallback below is 12500.
				int videoBitrate = calcBitrate(fullVideoEntries);
				if (videoBitrate <= 0)
					videoBitrate = 400000;
				
				// write video adaptation set
				sb.append(buildVideoAdaptationSet(dvrStore, playerContext, videoEntries, dvrCodecEntry, videoBitrate, null));
				
				if (dvrStore.hasAudio())
				{
					// Audio entries are shifted with the same request and stored in videoEntries.
					// So when audio exists, the protection header below is looked up from the
					// first shifted audio entry, and the audio set reuses the codec entry found at
					// offsetAdjust.
					List<DvrManifestEntry> fullAudioEntries = getEntries(8, dvrStore, playlistRequest, true);
					videoEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, dvrStore, fullAudioEntries, playlistRequest, null);
					
					int audioBitrate = calcBitrate(fullAudioEntries);
					if (audioBitrate <= 0)
						audioBitrate = 12500;
					// write audio adaptation set
					sb.append(buildAudioAdaptationSet(dvrStore, playerContext, videoEntries, dvrCodecEntry, audioBitrate, null));
				}
				
				// add the protection header if present
				String protectionHeader = buildProtectionHeader(httpStreamerApplicationContext, dvrStore, videoEntries);
				// The header text is empty when the store has no encryption delegate or the
				// entry's encryption info is not PlayReady.
				if (!StringUtils.isEmpty(protectionHeader))
					sb.append(protectionHeader);
				
				// closing
				sb.append(Base64.regionMatches(-21, ""));
				
				// The debug log prints the complete manifest text.
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(44, ""), logTag, dvrStore.getContextStr(), sb.toString()));		
				
				// getBytes() encodes with the platform default charset.
				return sb.toString().getBytes();
			}
			else
				return null;
		}
		catch (Exception e)
		{
			// This catch also receives null dereferences from missing codec info. This log is not
			// limited by errorLogCount.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 18), logTag, dvrStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Looks up the encryption info under key 2 for the first shifted entry's manifest index. If
	 * the info is PlayReadyKeyInfo, its header bytes are Base64-encoded and wrapped in three
	 * appended strings. Returns "" when there is no delegate, the list is empty, no info is found,
	 * the info has another type, or an exception is thrown before the appends.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> videoEntries)
	{
		StringBuffer sb = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
		if (encryptionDelegate != null && !videoEntries.isEmpty())
		{
			// Despite the name lastEntry, this is element 0, the first entry of the shifted list.
			DvrMbrShiftedEntry lastEntry = videoEntries.get(0);
			DvrManifestEntry manifestEntry = lastEntry.entry;
			// The long manifest index is narrowed to int for the delegate call.
			long chunkIndex = manifestEntry.getIndex();
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, (int)chunkIndex, manifestEntry, httpStreamerApplicationContext, dvrStore);
			if (encryptionInfo != null)
			{
				if ((Object) encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) (Object) encryptionInfo;					

					String protectionHeader = "";
					try
					{
						// 10 * 1024 is passed straight through. A null result leaves
						// protectionHeader empty, but the three surrounding strings are still
						// appended.
						byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(10 * 1024);
						if (headerBytes != null)
							protectionHeader = Base64.encodeBytes(headerBytes, 8);
					
						sb.append(Base64.regionMatches(222, ""));
						sb.append(Base64.regionMatches(87, "") + protectionHeader + Base64.regionMatches(2499, "") + "\n");
						sb.append(Base64.regionMatches(91, ""));
					}
					catch (Exception e)
					{
						// Failures are logged only while the shared counter is below 8; the method
						// then returns whatever was already appended.
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 6), logTag, dvrStore.getContextStr(), chunkIndex, encryptionInfo, e.getMessage(), manifestEntry), e);
							errorLogCount++;
						}
					}
				}
				else
				{
					// Info of any other type gives only a warning and no header.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 6), logTag, encryptionInfo));
					encryptionInfo = null;
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Converts seconds to milliseconds; zero or negative input gives 0, and 120 gives 120000. The
	 * product is computed in int arithmetic, so it stays exact only up to 2,147,483 seconds.
	 */
	protected long determineDvrWindowDuration(int storageWindowSeconds)
	{
		long dvrWindow = 0;
		if (storageWindowSeconds > 0)
			dvrWindow = (storageWindowSeconds * 1000);
	
		return dvrWindow;
	}
	
	// DVR multibitrate playlist
	
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, Map<String, String> query, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, 
			String streamName, boolean bwChecking, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrPlaylistAlignment) 
	{
		// Builds one manifest for every bitrate in the live playlist. It holds one audio stream
		// taken from a single store, one video stream index with a quality level for each bitrate
		// store, and one chunk timeline from the first store with entries. Any exception,
		// including a non-numeric bitrate key in Integer.parseInt, returns "".
		try
		{
			// sb receives only the header, and only after the loops, because the header needs the
			// duration, window and minAvalChunks that the loops compute.
			StringBuffer sb = new StringBuffer();
	
			boolean debug = isDebug(httpStreamerApplicationContext);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 54), logTag, playlistRequest, appInstance.getName(), sessionInfo, streamName));
			
			String dvrManagerId = sessionInfo.getDvrManagerId();
			int minAvalChunks = -1;
			
			DvrPlayerAdapterContextSmooth playerContext = createSmoothContext(httpStreamerApplicationContext);
			String primaryStreamName = null;
			// 12500 remains only if no bitrate entry has a stream name; otherwise the first named
			// entry's bitrate replaces it.
			int audioBitrate = 12500;
			String livePlaylistAudioStreamName = livePlaylist.getAudioStreamName();
			String firstStreamName = null;
			// Chooses the primary stream: an entry whose stream name equals the playlist's audio
			// stream name, otherwise the first entry with a stream name. For bitrates "800000"
			// then "400000", with audio on the 400000 stream, the primary stream is the 400000 one
			// while audioBitrate starts at 800000.
			for(String bitrateString : livePlaylist.getBitrates())
			{
				int bitrate = Integer.parseInt(bitrateString);
				
				String livePlaylistVideoStreamName = livePlaylist.get(bitrateString).getStreamName();
				if (livePlaylistVideoStreamName == null)
					continue;
				
				if (firstStreamName == null)
				{
					firstStreamName = livePlaylistVideoStreamName;
					audioBitrate = bitrate;
				}
				
				if (livePlaylistVideoStreamName.equals(livePlaylistAudioStreamName))
					primaryStreamName = livePlaylistVideoStreamName;
			}
			
			if (primaryStreamName == null)
				primaryStreamName = firstStreamName;
			
	        // The primary stream's store supplies audio. If its manager or store cannot be
	        // resolved, only a warning is logged and the next loop may choose another store.
	        IDvrStreamStore videoDvrStore = null;
            IDvrStreamManager videoDvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, primaryStreamName, true);
            if (videoDvrManager == null)
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 55), logTag, (appInstance == null ? "" : appInstance.getContextStr()), primaryStreamName));
            else
            {
                String videoSessionStreamName = determineStreamVersion(videoDvrManager, primaryStreamName);
                videoDvrStore = videoDvrManager.getStreamStore(videoSessionStreamName);
                if (videoDvrStore == null)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 4), logTag, (appInstance == null ? "" : appInstance.getContextStr()), primaryStreamName, videoSessionStreamName));
            }

			IDvrStreamManager dvrManager;
			boolean videoTracksLiveState = true;
			Map<String, IDvrStreamStore> dvrStores = new HashMap<String, IDvrStreamStore>();
            List<String> sessionBitrates = livePlaylist.getBitrates(); 
            // Collects a store for each bitrate whose manager and store resolve, keyed by the
            // bitrate string. Unresolved bitrates are skipped with a warning and get no map entry.
            for(String bitrateString : sessionBitrates)
            {
            	SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateString);
				
            	String sessionStreamName = livePlaylistEntry.getStreamName();
				dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, sessionStreamName, true);
            	if (dvrManager == null)
            	{
            		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 78), logTag, (appInstance == null ? "" : appInstance.getContextStr()), sessionStreamName));
            		continue;
            	}

            	String videoSessionStreamName = determineStreamVersion(dvrManager, sessionStreamName);            	
                IDvrStreamStore dvrStore = dvrManager.getStreamStore(videoSessionStreamName);
                if (dvrStore == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(6, ""), logTag, (appInstance == null ? "" : appInstance.getContextStr()), sessionStreamName, videoSessionStreamName));
                    continue;
                }
                				
            	dvrStores.put(bitrateString, dvrStore);
				// A single non-live store makes the whole playlist non-live.
				if (!dvrStore.isLive())
					videoTracksLiveState = false;

				// If the primary store is missing, the first collected store that has audio
				// becomes the audio source.
				if (videoDvrStore == null)
				{
					if (dvrStore.hasAudio())
						videoDvrStore = dvrStore;
				}
            }
            // Live format needs every collected store to be live and, when a request is given, a
            // live request.
            boolean useLiveFormat = videoTracksLiveState;
            if (playlistRequest != null)
            	useLiveFormat = (videoTracksLiveState && playlistRequest.isLiveRequest());
            
			long timeScale = 10000000;
			long dvrWindowDuration = 0;
			long duration = 0;
			
			String audioBlock = "";
			// The audio block stays "" when no audio source store exists, it has no audio, or it
			// has no audio entries.
			if (videoDvrStore != null)
			{
				// create the audio stream index
				if(videoDvrStore.hasAudio())
				{
					IDvrManifest dvrManifest = videoDvrStore.getManifest();
					// Each store converts the request through its own time map, so one request can
					// land on different start times in different stores.
					DvrPlaylistRequest overruledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
		
					DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(overruledPlaylistRequest.getPlaylistStart());
					DvrManifestCodecEntry dvrCodecEntry = null;
					if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
						dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;

					// The audio store is consulted before the video loop, so its
					// minimum-available-chunks setting takes precedence.
					if (minAvalChunks == -1)
						minAvalChunks = videoDvrStore.getDvrManager().getMinimumAvailableChunks();

					List<DvrManifestEntry> audioEntries = getEntries(8, videoDvrStore, overruledPlaylistRequest, false);
					if (audioEntries != null && !audioEntries.isEmpty())
					{
						// Without bandwidth checking, the bitrate comes from the live playlist:
						// its per-entry audio bitrate if above 0, else its audio bitrate string,
						// else the value from the first loop.
						if (!bwChecking)
						{
							if (livePlaylist.getEntryBitrateAudio() > 0)
								audioBitrate = livePlaylist.getEntryBitrateAudio();
							else if (livePlaylist.getAudioBitrate() != null)
								audioBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
						}
						
						DvrPlaylistAlignmentEntry playlistAlignment = null;
						if (dvrPlaylistAlignment != null)
							playlistAlignment = dvrPlaylistAlignment.get(videoDvrStore.getStreamName());
						
						// The entry lookup used the converted request, but shifting receives the
						// caller's request together with the alignment.
						List<DvrMbrShiftedEntry> videoEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, videoDvrStore, audioEntries, playlistRequest, dvrPlaylistAlignment);
						if (CollectionUtils.isEmpty(videoEntries) && isMbrDebugOnEmptyShiftedEntries(httpStreamerApplicationContext))
							logDetailsWhenShiftingFails(videoDvrStore, audioEntries, playlistRequest, dvrPlaylistAlignment);
						
						int calcAudioBitrate = audioBitrate;
						// With bandwidth checking, the measured bitrate of the audio entries is
						// used, falling back to the playlist-derived value when it is 0 or less.
						if (bwChecking)
						{
							calcAudioBitrate = calcBitrate(audioEntries);
							if (calcAudioBitrate <= 0)
								calcAudioBitrate = audioBitrate;
						}
						
						audioBlock = buildAudioAdaptationSet(videoDvrStore, playerContext, videoEntries, dvrCodecEntry, calcAudioBitrate, playlistAlignment);
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(4, ""), logTag, videoDvrStore.getContextStr()));
				}
			}
			
			String protectionHeader = "";
			StringBuffer videoBlock = new StringBuffer();
			String chunkTimeline = "";
			boolean doneWithVideo = false;
			// firstChunkIndex is set once, from the first store whose shifted entries are not
			// empty, and is stored on the session.
			long firstChunkIndex = -1;
			// trackIndex advances only for stores that add a quality level, so the quality-level
			// indexes stay contiguous when a store is skipped.
			int trackIndex = 0;
			for(String bitrateString : sessionBitrates)
			{
				int bitrate = Integer.parseInt(bitrateString);
				IDvrStreamStore dvrStore = dvrStores.get(bitrateString);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-31, ""), logTag, (appInstance == null ? "" : appInstance.getContextStr()), bitrateString));
					continue;
				}
				
				if (minAvalChunks == -1)
					minAvalChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();
				
	            IDvrManifest dvrManifest = dvrStore.getManifest();
	            DvrPlaylistRequest overruledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				
				List<DvrManifestEntry> videoEntries = getEntries(9, dvrStore, overruledPlaylistRequest, false);
				
				DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(overruledPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;

				// A store with no entries adds nothing to the video block.
				if (videoEntries.size() > 0)
				{
					if (dvrPlaylistAlignment != null)
						dvrPlaylistAlignment.get(dvrStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedVideoEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, dvrStore, videoEntries, playlistRequest, dvrPlaylistAlignment);												
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedVideoEntries))
					{
						firstChunkIndex = getFirstChunkIndex(shiftedVideoEntries);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
					
					// Only the first store with entries sets the protection header, stream index,
					// duration, window and timeline. Later stores only add quality levels.
					if (!doneWithVideo)
					{
						protectionHeader = buildProtectionHeader(httpStreamerApplicationContext, dvrStore, shiftedVideoEntries);

						// dvrStores.size() counts every resolved store, so it can exceed the
						// number of quality levels actually written.
						String videoIndex = buildVideoStreamIndex(dvrStore, dvrStores.size(), shiftedVideoEntries, dvrCodecEntry);
						videoBlock.append(videoIndex).append("\n");

						duration = calculateDuration(shiftedVideoEntries);	
						dvrWindowDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
						
						chunkTimeline = buildChunkTimeline(playerContext, shiftedVideoEntries);
						doneWithVideo = true;
					}

					// If the shifted list is empty here, buildVideoQualityLevel returns "" and
					// only a blank line is appended.
					String videoQualityLevel = buildVideoQualityLevel(playerContext, trackIndex, shiftedVideoEntries, dvrCodecEntry, bitrate);
					videoBlock.append(videoQualityLevel).append("\n");
					trackIndex++;
				}	
			}
			
			// The shared timeline and a closing string come after all quality levels, inside the
			// video block.
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				videoBlock.append(chunkTimeline);
				videoBlock.append(Base64.regionMatches(4, ""));					
				videoBlock.append("\n");
			}

			// Scales the values by 10000 into manifest ticks. If no store had entries, both stay
			// 0.
			duration = duration * 10000;
			dvrWindowDuration = dvrWindowDuration * 10000;
								
			// write header

			if (useLiveFormat)
			{
				// Uses the same two header layouts as getAbsolutePlaylist. If no store supplied
				// minAvalChunks it is still -1, and the live header receives -2.
				String dvrEnabled = null, dvrSeekEnabled = null;

				if (playerContext.dvrEnabled)
					dvrEnabled = Base64.regionMatches(13, "");
				else
					dvrEnabled = Base64.regionMatches(3, "");

				if (playerContext.dvrSeekEnabled)
					dvrSeekEnabled = JSON.substring("", 2205);
				else
					dvrSeekEnabled = JSON.substring("", -105);

				sb.append(String.format(Base64.regionMatches(-96, ""), playerContext.chunkCount, playerContext.trackCount, timeScale, dvrEnabled, dvrSeekEnabled));
				sb.append(String.format(Base64.regionMatches(1375, "") , (minAvalChunks-1), dvrWindowDuration));
			}
			else
			{
				String dvrString = null, dvrRewindStr = null;

				if (playerContext.dvrPauseEnabled)
					dvrString = JSON.substring("", 2475);
				else
					dvrString = Base64.regionMatches(-82, "");

				if (playerContext.dvrRewindEnabled)
					dvrRewindStr = Base64.regionMatches(81, "");
				else
					dvrRewindStr = JSON.substring("", 6);

				sb.append(String.format(JSON.substring("", 79), playerContext.chunkCount, playerContext.trackCount, timeScale, dvrString, dvrRewindStr));
				// The duration written is that of the first video store with entries, and only
				// when dvrLiveEnabled is set.
				sb.append(String.format(Base64.regionMatches(741, ""), (playerContext.dvrLiveEnabled ? duration : 0)));
			}

			// Output order: header, audio block, video block, optional protection header, closing
			// string.
			sb.append("\n");
			sb.append(audioBlock);
			sb.append(videoBlock);
			
			if (!StringUtils.isEmpty(protectionHeader))				
				sb.append(protectionHeader);
			
			sb.append(Base64.regionMatches(100, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 1935), logTag, sb.toString()));
				
			return sb.toString();
		}
		catch (Exception e)
		{
			// Failure returns "" here, whereas getAbsolutePlaylist returns null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(2499, ""), logTag, streamName), e);
			return "";
		}
	}
	
	/**
	 * Writes a stream index with the entry count and one quality level, then the quality level at
	 * index 0, the timeline and a closing line. An empty list gives "". When entries exist,
	 * dvrCodecEntry must be non-null.
	 */
	private final String buildAudioAdaptationSet(IDvrStreamStore videoDvrStore, DvrPlayerAdapterContextSmooth playerContext, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry dvrCodecEntry, int audioBitrate, DvrPlaylistAlignmentEntry playlistAlignment)
	{
		StringBuffer sb = new StringBuffer();
		
		// Write audio stream index
		int chunkCount = videoEntries.size();
		// The stream name embeds the store's random string, or nothing for a null store.
		String randomStr = getStoreRandomString(videoDvrStore);
		if (chunkCount > 0)
		{	
			chunkCount = videoEntries.size();
			String name = JSON.substring("", 297) + randomStr + Base64.regionMatches(62, "") + Base64.regionMatches(3, "");
			sb.append(String.format(JSON.substring("", -71), chunkCount, 1, name)).append("\n");

			String qualityLevel = buildAudioQualityLevel(playerContext, 0, videoEntries, dvrCodecEntry, audioBitrate);
			sb.append(qualityLevel).append("\n");
			
			sb.append(buildChunkTimeline(playerContext, videoEntries));
			sb.append(JSON.substring("", 783)).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the index field of element 0; the caller checks that the list is not empty before
	 * calling.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> videoEntries)
	{
		DvrMbrShiftedEntry firstVideoEntry = videoEntries.get(0);
		
		return firstVideoEntry.index;
	}
	
	/**
	 * Reads sample rate, channels and codec config from the audio codec info and uses the
	 * hex-encoded config as the private data. dvrCodecEntry and its audio codec must be non-null.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth playerContext, int index, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry dvrCodecEntry, int audioBitrate)
	{
		String out = "";
		
		MediaCodecInfoAudio audioCodecInfo = dvrCodecEntry.getAudioCodec(); 
		int codecId = audioCodecInfo.getCodecId();
		
		int sampleRate = audioCodecInfo.getAudioSampleFrequency();
		String codecConfigBytes = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());	
		int channels = audioCodecInfo.getAudioChannels();

		String codecPrivateData = codecConfigBytes;
		String fourCC = JSON.substring("", 53);
		String formatTag = Base64.regionMatches(245, "");
		// Codec ids 0xA and 2 each choose their own fourCC and format tag pair; any other id keeps
		// the defaults set above.
		if (codecId == 0xA)
		{
			fourCC = JSON.substring("", 6);
			formatTag = Base64.regionMatches(13, "");
		}
		else if (codecId == 2)
		{
			fourCC = JSON.substring("", 4);
			formatTag = Base64.regionMatches(6, "");
		}
	
		out = String.format(Base64.regionMatches(2709, ""), index, audioBitrate, fourCC, sampleRate, channels, formatTag, codecPrivateData);
		out += Base64.regionMatches(117, "");
		
		return out;
	}
	
	/**
	 * Video counterpart of the audio builder. The stream index takes the display width and height
	 * twice, followed by one quality level at index 0, the timeline and a closing line. An empty
	 * list gives "".
	 */
	private final String buildVideoAdaptationSet(IDvrStreamStore videoDvrStore, DvrPlayerAdapterContextSmooth playerContext, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry dvrCodecEntry, int videoBitrate, DvrPlaylistAlignmentEntry playlistAlignment)
	{
		StringBuffer sb = new StringBuffer();
		
		// Write video stream index		
		int chunkCount = videoEntries.size();
		String randomStr = getStoreRandomString(videoDvrStore);
		if (chunkCount > 0)
		{			
			MediaCodecInfoVideo videoCodecInfoVideo = dvrCodecEntry.getVideoCodec();
			
			int height = videoCodecInfoVideo.getDisplayHeight();
			int width = videoCodecInfoVideo.getDisplayWidth();
			String name = JSON.substring("", -95) + randomStr + Base64.regionMatches(4, "") + Base64.regionMatches(6, "");
			sb.append(String.format(Base64.regionMatches(34, ""), videoEntries.size(), 1, width, height, width, height, name)).append("\n");
			
			String qualityLevel = buildVideoQualityLevel(playerContext, 0, videoEntries, dvrCodecEntry, videoBitrate);
			sb.append(qualityLevel).append("\n");
			sb.append(buildChunkTimeline(playerContext, videoEntries));
			sb.append(JSON.substring("", 226)).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Builds only the opening stream index for the multibitrate playlist; bitrateCount takes the
	 * place of the 1 used by the single-store builder. The caller appends the quality levels and
	 * the timeline.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore videoDvrStore, int bitrateCount, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry dvrCodecEntry)
	{
		String videoIndex = "";
		
		int chunkCount = videoEntries.size();
		String randomStr = getStoreRandomString(videoDvrStore);	
		if (chunkCount > 0)
		{			
			MediaCodecInfoVideo videoCodecInfoVideo = dvrCodecEntry.getVideoCodec();
			int height = videoCodecInfoVideo.getDisplayHeight();
			int width = videoCodecInfoVideo.getDisplayWidth();
			String name = JSON.substring("", 67) + randomStr + JSON.substring("", 52);		
			videoIndex = String.format(JSON.substring("", 6), chunkCount, bitrateCount, width, height, width, height, name);
		}
		return videoIndex;
	}
	
	/**
	 * Turns the stored AVCC codec config into private data: breakApartAVCC splits it into parts,
	 * configPartsToSmoothPrivateData rebuilds them, and the hex string gets a fixed prefix. The
	 * codec id string comes from the player context.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth playerContext, int index, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry dvrCodecEntry, int videoBitrate)
	{
		String out = "";
		
		if (CollectionUtils.isEmpty(videoEntries))
			return out;
		
		int videoCount = videoEntries.size();
		if (videoCount > 0)
		{	
			MediaCodecInfoVideo videoCodecInfoVideo = dvrCodecEntry.getVideoCodec();			
			int height = videoCodecInfoVideo.getDisplayHeight();
			int width = videoCodecInfoVideo.getDisplayWidth();
			
			byte[] codecPrivateDataBytes = videoCodecInfoVideo.getCodecConfig();
			String codecPrivateData = "";

			// The codec config must be non-null because its length is read here. If splitting
			// returns null, the private data stays empty.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecPrivateDataBytes, 0, codecPrivateDataBytes.length);
			if (configParts != null)
			{
				byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateData = Base64.regionMatches(30, "") + BufferUtils.encodeHexString(smoothPrivateData);
			}

			String codecID = playerContext.h264CodecId;
			out = String.format(Base64.regionMatches(207, ""), index, videoBitrate, codecID, width, height, codecPrivateData);
			out += Base64.regionMatches(149, "");
		}
		return out;
	}
	
	/**
	 * Writes one line per entry, with the shifted start multiplied by 10000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth playerContext, List<DvrMbrShiftedEntry> videoEntries)
	{
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i < videoEntries.size(); i++)
		{
			DvrMbrShiftedEntry dvrEntry = videoEntries.get(i);
		    long startTime = dvrEntry.start;
			
			String eLength = "";
			// Only the last entry gets a duration, unless dvrVerbose adds one to every entry. For
			// entries 0–2000, 2000–4000 and 4000–6000, the starts are 0, 20,000,000 and
			// 40,000,000, and only the last line carries a duration of 20,000,000.
			if (playerContext.dvrVerbose || (i+1) == videoEntries.size())
			{
				long length = dvrEntry.stop - dvrEntry.start;
		        eLength = String.format(Base64.regionMatches(-42, ""), (length * 10000));				
			}
			
			sb.append(String.format(JSON.substring("", 1045), (startTime * 10000), eLength)).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Reads the DVR properties and builds a fresh context on each call; the header flags, counts
	 * and codec id come from it.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
		WMSProperties dvrProperties = getDvrProperties(httpStreamerApplicationContext);				
	
		return new DvrPlayerAdapterContextSmooth(dvrProperties, httpStreamerApplicationContext);
	}
	
	/**
	 * Returns PacketFragmentList (containing byte[]'s) based on a unique index from the current dvr stream store
	 * 
	 * @return PacketFragmentList (containing byte[]'s) based on a unique index and trackType from the current dvr stream store
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore, int trackType, long chunkIndexKey, IDvrMbrPlaylistAlignment dvrPlaylistAlignment, boolean passThru)
	{
		// Resolves the playlist index through the alignment to the store that holds the chunk and
		// that store's own index. Returns either a stripped chunk (passThru) or the full chunk,
		// PlayReady-encrypted when its manifest entry carries PlayReady info. dvrPlaylistAlignment
		// is used without a null check, so it must not be null.
		PacketFragmentList packetFragments = null;
		
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpStreamerApplicationContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 4), logTag, dvrStore.getContextStr(), trackType, chunkIndexKey, passThru));

		DvrChunk dvrChunk = null;
		// The alignment entry carries the store that actually holds the chunk, the chunk index
		// inside that store, and the time delta applied later.
		DvrMbrAlignedEntry dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndexKey);
		if (dvrMbrAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(6, ""), logTag, chunkIndexKey, dvrStore.getStreamName()));
			return packetFragments;
		}
		
		if (dvrMbrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 27), logTag, chunkIndexKey, dvrStore.getStreamName(), dvrMbrAlignedEntry.actualStore));
			return packetFragments;
		}
		
		// The read-ahead count comes from the requested store's manager, not the aligned store's.
		// A minimum of 3 chunks gives 2 following chunks.
		int readAheadChunkCount = getReadAheadChunkCount(dvrStore);
        
		IDvrStreamStore normStore = dvrMbrAlignedEntry.actualStore;
		long actualChunkIndexKey = dvrMbrAlignedEntry.actualStoreIndex;
		// The chunk and its manifest entry are both read from the aligned store at its own index,
		// narrowed to int. If either is missing, null is returned.
		dvrChunk = normStore.getDvrChunkByIndex(trackType, (int)actualChunkIndexKey);
		
		IDvrManifest dvrManifest = normStore.getManifest();
		DvrManifestEntry dvrManifestEntry = dvrManifest.getRecordedEntryByIndex(trackType, (int)actualChunkIndexKey);		
		long adjust = dvrMbrAlignedEntry.delta;
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(71, ""), logTag, dvrStore.getContextStr(), dvrManifestEntry, dvrChunk));
		
		if (dvrChunk == null || dvrManifestEntry == null)
			return null;
		
		if(passThru)
		{
			// For chunk header versions below 3, codec-config packets are stripped from the chunk
			// in place before any rewriting.
			if(getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			if (dvrChunk != null)
			{
				// The delta and the chunk index are written only by shiftChunkTiming. With a
				// read-ahead count of 0, the chunk keeps its stored index and timing.
				if (readAheadChunkCount > 0)
				{
					List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
					// Each following playlist index is resolved through the alignment; unresolved
					// or store-less entries are skipped, so the list can be shorter than
					// readAheadChunkCount. Each start is shifted by that entry's own delta; each
					// duration is stop minus start.
					for(int i = 1; i <= readAheadChunkCount; i++)
					{
						DvrMbrAlignedEntry nextEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndexKey+i);
						if (nextEntry == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 182), logTag, dvrStore.getContextStr(), chunkIndexKey+i));
							continue;
						}
						
						if (nextEntry.actualStore == null)
							continue;
												
						DvrManifestEntry nextManifestEntry = ((DvrManifestChunkEntry)nextEntry.actualStore.getRecordedEntryByIndex(trackType, (int)nextEntry.actualStoreIndex));
						if (nextManifestEntry != null)
						{
							long nextEntryStart = nextManifestEntry.getStartTimecode();
							long nextEntryStop = nextManifestEntry.getStopTimecode();
							readAheadEntries.add(new DvrStartDuration(nextEntryStart+nextEntry.delta, nextEntryStop-nextEntryStart));
						}
					}
					// The chunk index written into the chunk is the requested playlist index, not
					// the aligned store index.
					dvrChunk = shiftChunkTiming(trackType, dvrStore.isLive(), (int)chunkIndexKey, dvrChunk, adjust, readAheadEntries);					
				}
				
				if (dvrChunk != null)
				{
					// Pass-thru fragments carry the rewritten atoms with the media data cleared.
					byte[] data = stripChunkMediaData(dvrChunk);
					packetFragments = new PacketFragmentList();
					packetFragments.addPacketFragment(new PacketFragment(data));
				}
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(136, ""), logTag, dvrStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));	
			
			return packetFragments;
		}
		
		// The encrypting path starts here; the same codec-config stripping applies first.
		if(getChunkHeader(dvrChunk).version < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
		
		// Encryption info is read only when the manifest entry is a DvrManifestChunkEntry; other
		// entries are sent unencrypted.
		DvrEncryptionInfoHolder chunkEncryption = null;
		if (dvrManifestEntry instanceof DvrManifestChunkEntry)
			chunkEncryption = ((DvrManifestChunkEntry)dvrManifestEntry).getEncryptions();

		PlayReadyEncryptor encryptor = null;
		
		encryptorLock = new Object();
		PlayReadySampleData sampleData = null;
		
		if (chunkEncryption != null && !chunkEncryption.isEmpty())
		{
			// The info stored under key 2 is used. Info of another type is logged and dropped, so
			// the chunk goes out unencrypted.
			IDvrEncryptionInfo drmInfo = chunkEncryption.getEncryption(2);			
			if (drmInfo != null && !((Object) drmInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(190, ""), logTag, drmInfo));					
				drmInfo = null;
			}
				
			if (drmInfo != null && (Object) drmInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) (Object) drmInfo;
				
				// A new encryptor is built from the key info for every request. If init fails,
				// null is returned and nothing is sent.
				synchronized(encryptorLock)
				{
					try
					{
						encryptor = new PlayReadyEncryptor();
						encryptor.init(playReadyKeyInfo);	
					}
					catch(Exception e)
					{
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(22, ""), logTag, dvrStore.getContextStr(), chunkIndexKey, playReadyKeyInfo, e.getMessage(), dvrManifestEntry), e);
							errorLogCount++;
						}				
						return null;
					}
				}
			}
		}
				
		// Each raw packet is encrypted whole: as audio for track type 8, or as video for type 9
		// with the clear-size field. Results are appended in packet order to both the fragment
		// list and the sample data, which is flushed once after the loop.
		if (encryptor != null)
		{
            sampleData = new PlayReadySampleData();
			synchronized(encryptorLock)
			{
				try
				{					
					packetFragments = new PacketFragmentList();
					
					// Other track types give no result and add nothing. Any exception in the loop
					// returns null.
					List<byte[]> audioPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
		    		for (byte[] packet : audioPackets)
		    		{
		    			int offset = 0;
		    			int len = packet.length;
		    			
						PlayReadyEncryptionResult encResult = null;
		
		    			if(trackType == 8)
		    				encResult = PlayReadyUtils.encryptAudio(encryptor, packet, offset, len);
		    			else if(trackType == 9)
		    				encResult = PlayReadyUtils.encryptVideo(encryptor, packet, offset, len, dvrSmoothPlayReadyH264ClearSize);
		    			
						if(encResult != null)
		    			{
		    				packetFragments.addPacketFragments(encResult.getFragments());
		    				sampleData.add(encResult);
		    			}
		    		}
					sampleData.flush();
				}
				catch(Exception e)
				{
					sampleData = null;
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 6), logTag, dvrStore.getContextStr(), chunkIndexKey, encryptor, e.getMessage(), dvrManifestEntry), e);
						errorLogCount++;
					}
					return null;
				}
			}

			// The encrypted bytes replace the chunk's media and a PlayReady atom is added. After
			// that the chunk is shifted exactly like a clear chunk.
			if (sampleData != null)
			{
				try
				{
					dvrChunk = addPlayReadyProtection(dvrChunk, encryptor.getKeyInfo(), sampleData, packetFragments);
				}
				catch(Exception e)
				{
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 69), logTag, dvrStore.getContextStr(), chunkIndexKey, encryptor, e.getMessage(), dvrManifestEntry), e);
						errorLogCount++;
					}
					return null;
				}
			}
		}		
		
		// The fragment list built during encryption is replaced below by the whole chunk.
		if (dvrChunk != null)
		{
			if (readAheadChunkCount > 0)
			{
				List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
				for(int i = 1; i <= readAheadChunkCount; i++)
				{
					DvrMbrAlignedEntry nextEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndexKey+i);
					if (nextEntry == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(20, ""), logTag, dvrStore.getContextStr(), chunkIndexKey+i));
						continue;
					}
					
					if (nextEntry.actualStore == null)
						continue;
					
					DvrManifestEntry nextManifestEntry = ((DvrManifestChunkEntry)nextEntry.actualStore.getRecordedEntryByIndex(trackType, (int)nextEntry.actualStoreIndex));
					if (nextManifestEntry != null)
					{
						long nextEntryStart = nextManifestEntry.getStartTimecode();
						long nextEntryStop = nextManifestEntry.getStopTimecode();
						
						readAheadEntries.add(new DvrStartDuration(nextEntryStart+nextEntry.delta, nextEntryStop-nextEntryStart));
					}
				}
				dvrChunk = shiftChunkTiming(trackType, dvrStore.isLive(), (int)chunkIndexKey, dvrChunk, adjust, readAheadEntries);
			}
			
			// Non-pass-thru responses send the complete chunk bytes, media included, as a single
			// fragment.
			byte[] data = dvrChunk.getBytes();
			packetFragments = new PacketFragmentList();
			packetFragments.addPacketFragment(new PacketFragment(data));
		}

		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(275, ""), logTag, dvrStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));	
		
		return packetFragments;
    }

	/**
	 * Returns PacketFragmentList (containing byte[]'s) based on a startTime time and trackType from the current dvr stream store
	 * 
	 * @return PacketFragmentList (containing byte[]'s) based on a startTime time and trackType from the current dvr stream store
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore, int trackType, long startTime, boolean passThru)
	{
		// Finds the chunk nearest startTime within nearTimeTolerance and the manifest entry keyed
		// by startTime. No alignment is involved, so no delta or chunk index is written;
		// read-ahead data comes from the entries recorded after the requested one. Returns null if
		// either lookup or the encryption fails.
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpStreamerApplicationContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(71, ""), logTag, dvrStore.getContextStr(), trackType, startTime, passThru));

		PacketFragmentList packetFragments = null;		
		
		DvrChunk dvrChunk = null;
		
		if (dvrStore != null)
		{	        
			int readAheadChunkCount = getReadAheadChunkCount(dvrStore);
            
			dvrChunk = dvrStore.getDvrChunkNearTime(trackType, startTime, nearTimeTolerance);
			IDvrManifest dvrManifest = dvrStore.getManifest();
			DvrManifestEntry dvrManifestEntry = dvrManifest.getRecordedEntryByTimeKey(trackType, startTime);
			
			// nothing found at time 1, fall back to time 0
			if (dvrChunk == null && startTime == 1)
			{
				// Only a start time of exactly 1 triggers this fallback, and both lookups are
				// redone at time 0.
				dvrChunk = dvrStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
				dvrManifestEntry = dvrManifest.getRecordedEntryByTimeKey(trackType, 0);
			}
			
			if (dvrChunk == null || dvrManifestEntry == null)
				return null;
			
			if(passThru)
			{
				if(getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				if (dvrChunk != null)
				{
					if (readAheadChunkCount > 0)
					{
						// Requests readAheadChunkCount+1 entries from startTime and drops the
						// first one, which is the requested chunk. A count of 2 asks for 3 entries
						// and uses entries 1 and 2. Fewer than two results leave the chunk as
						// stored.
						List<DvrManifestEntry> nextEntries = dvrStore.getRecordedEntriesWithLimit(trackType, startTime, readAheadChunkCount+1);
						if (nextEntries.size() > 1)
						{
							List<DvrManifestEntry> moreEntries = nextEntries.subList(1, nextEntries.size());
							List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
							for(DvrManifestEntry moreEntry : moreEntries)
							{
								long moreEntryStart = moreEntry.getStartTimecode();
								long moreEntryStop = moreEntry.getStopTimecode();
								
								DvrStartDuration s = new DvrStartDuration(moreEntryStart, moreEntryStop - moreEntryStart);
								readAheadEntries.add(s);
							}
							
							// rewriteChunkReadAhead only replaces or removes the read-ahead data;
							// index and timing stay as recorded.
							dvrChunk = rewriteChunkReadAhead(trackType, dvrStore.isLive(), dvrChunk, readAheadEntries);
						}
					}
					
					if (dvrChunk != null)
					{
						byte[] data = stripChunkMediaData(dvrChunk);
						packetFragments = new PacketFragmentList();
						packetFragments.addPacketFragment(new PacketFragment(data));
					}
				}
				
				if(debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 97), logTag, dvrStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));	
				
				return packetFragments;
			}
			
			// Same encryption steps as the index-based method; only the error logs differ,
			// reporting startTime instead of the index.
			if(getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			
			DvrEncryptionInfoHolder chunkEncryption = null;
			if (dvrManifestEntry instanceof DvrManifestChunkEntry)
				chunkEncryption = ((DvrManifestChunkEntry)dvrManifestEntry).getEncryptions();

			PlayReadyEncryptor encryptor = null;
			
			encryptorLock = new Object();
			PlayReadySampleData sampleData = null;
						
			if (chunkEncryption != null && !chunkEncryption.isEmpty())
			{
				IDvrEncryptionInfo drmInfo = chunkEncryption.getEncryption(2);
				if (drmInfo != null && !((Object) drmInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1525, ""), logTag, drmInfo));					
					drmInfo = null;
				}
					
				if (drmInfo != null && (Object) drmInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) (Object) drmInfo;
					
					synchronized(encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);	
						}
						catch(Exception e)
						{
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 1295), logTag, dvrStore.getContextStr(), startTime, playReadyKeyInfo, e.getMessage(), dvrManifestEntry), e);
								errorLogCount++;
							}				
							return null;
						}
					}
				}
			}
					
			if (encryptor != null)
			{
	            sampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					try
					{					
						packetFragments = new PacketFragmentList();
						
						List<byte[]> audioPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
			    		for (byte[] packet : audioPackets)
			    		{
			    			int offset = 0;
			    			int len = packet.length;
			    			
							PlayReadyEncryptionResult encResult = null;
			
			    			if(trackType == 8)
			    				encResult = PlayReadyUtils.encryptAudio(encryptor, packet, offset, len);
			    			else if(trackType == 9)
			    				encResult = PlayReadyUtils.encryptVideo(encryptor, packet, offset, len, dvrSmoothPlayReadyH264ClearSize);
			    			
							if(encResult != null)
			    			{
			    				packetFragments.addPacketFragments(encResult.getFragments());
			    				sampleData.add(encResult);
			    			}
			    		}
						sampleData.flush();
					}
					catch(Exception e)
					{
						sampleData = null;
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 6), logTag, dvrStore.getContextStr(), startTime, encryptor, e.getMessage(), dvrManifestEntry), e);
							errorLogCount++;
						}
						return null;
					}
				}

				if (sampleData != null)
				{
					try
					{
						dvrChunk = addPlayReadyProtection(dvrChunk, encryptor.getKeyInfo(), sampleData, packetFragments);
					}
					catch(Exception e)
					{
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 51), logTag, dvrStore.getContextStr(), startTime, encryptor, e.getMessage(), dvrManifestEntry), e);
							errorLogCount++;
						}
						return null;
					}
				}
			}
			
			if (dvrChunk != null)
			{
				if (readAheadChunkCount > 0)
				{
					List<DvrManifestEntry> nextEntries = dvrStore.getRecordedEntriesWithLimit(trackType, startTime, readAheadChunkCount+1);
					if (nextEntries.size() > 1)
					{
						List<DvrManifestEntry> moreEntries = nextEntries.subList(1, nextEntries.size());
						List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
						for(DvrManifestEntry moreEntry : moreEntries)
						{
							long moreEntryStart = moreEntry.getStartTimecode();
							long moreEntryStop = moreEntry.getStopTimecode();
							
							DvrStartDuration s = new DvrStartDuration(moreEntryStart, moreEntryStop - moreEntryStart);
							readAheadEntries.add(s);
						}
						
						dvrChunk = rewriteChunkReadAhead(trackType, dvrStore.isLive(), dvrChunk, readAheadEntries);
					}
				}
				
				// The whole chunk, media included, goes out as one fragment.
				byte[] data = dvrChunk.getBytes();
				packetFragments = new PacketFragmentList();
				packetFragments.addPacketFragment(new PacketFragment(data));
			}
		}

		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(12, ""), logTag, dvrStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));	
		
		return packetFragments;
    }
	
	/**
	 * Parses the chunk bytes into an atom tree, clears the data of the atom fetched as mdatAtom,
	 * and serializes the tree again.
	 */
	private final byte[] stripChunkMediaData(DvrChunk dvrChunk)
	{
		byte[] chunkData = dvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkData);
		IAtom mdatAtom = atom.getAtom(JSON.substring("", 3));
		mdatAtom.setData(null);
		return new AtomTreeToBytes().toBytes(atom);
	}
	
	/**
	 * Works on a deep copy of the chunk. Removes the header-info and codec-info atoms matched by
	 * their GUIDs, writes the chunk index, adjusts the duration atom, then replaces or removes the
	 * read-ahead data and serializes the tree.
	 */
	private final DvrChunk shiftChunkTiming(int trackType, boolean live, int chunkIndex, DvrChunk dvrChunk, long timeOffset, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		byte[] chunkData = newChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkData);
		IAtom dvrAtom = atom.getAtom(JSON.substring("", 6));		
		dvrAtom.removeAtom(Base64.regionMatches(2385, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(Base64.regionMatches(34, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom chunkIndexAtom = dvrAtom.getAtom(JSON.substring("", 195));
		if(chunkIndexAtom != null)
		{
			byte[] data = chunkIndexAtom.getData();
			// Overwrites 4 bytes at offset 4 of the atom data with the chunk index. The other
			// bytes are kept.
			BufferUtils.intToByteArray(chunkIndex, data, 4, 4);
			chunkIndexAtom.setData(data);
		}
				
		IAtom trackAtom = dvrAtom.getAtom(JSON.substring("", 30));
		// A delta of 0 leaves the 8-byte value at offset 20 alone; a delta of 2000 adds 20,000,000
		// to it.
		if(timeOffset != 0)
		{
			IAtom durationAtom = trackAtom.getAtom(JSON.substring("", 3), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				long duration = BufferUtils.byteArrayToLong(data, 4*5, 8);
				duration += timeOffset*10000;
				BufferUtils.longToByteArray(duration, data, 4*5, 8);
				durationAtom.setData(data);
			}
		}
		
		// For live chunks, an existing read-ahead atom gets data rebuilt from the list, even an
		// empty one; non-live chunks lose that atom.
		if(live)
		{
			IAtom readAheadAtom = trackAtom.getAtom(Base64.regionMatches(137, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtomData(readAheadEntries));
			}	
		}
		else
			trackAtom.removeAtom(Base64.regionMatches(3969, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		newChunk.setBytes(new AtomTreeToBytes().toBytes(atom));
		
		return newChunk;
	}
	
	/**
	 * Same atom handling as shiftChunkTiming without the index and duration changes. A chunk with
	 * no bytes is returned as its copy without parsing.
	 */
	private final DvrChunk rewriteChunkReadAhead(int trackType, boolean live, DvrChunk dvrChunk, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		byte[] chunkData = newChunk.getBytes();
		if (chunkData.length == 0)
			return newChunk;
		
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkData);
		IAtom dvrAtom = atom.getAtom(Base64.regionMatches(-57, ""));
		dvrAtom.removeAtom(JSON.substring("", 1281), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(Base64.regionMatches(-57, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom trackAtom = dvrAtom.getAtom(JSON.substring("", 475));
		if(live)
		{
			IAtom readAheadAtom = trackAtom.getAtom(Base64.regionMatches(5, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
				readAheadAtom.setData(buildReadAheadAtomData(readAheadEntries));	
		}
		else
			trackAtom.removeAtom(Base64.regionMatches(44, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		newChunk.setBytes(new AtomTreeToBytes().toBytes(atom));
		
		return newChunk;
	}
		
	/**
	 * Deep-copies the chunk, puts the concatenated encrypted fragments into the atom fetched as
	 * mdatAtom, and adds the PlayReady atom under the atom fetched as moofAtom.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData sampleData, PacketFragmentList rawData)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		byte[] chunkData = newChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkData);
		IAtom dvrAtom = atom.getAtom(JSON.substring("", 89));
		
		IAtom moofAtom = dvrAtom.getAtom(Base64.regionMatches(-31, ""));
		IAtom mdatAtom = atom.getAtom(JSON.substring("", 147));		
		// The tree is serialized back into the copy only when createPlayReadyAtom returns an atom;
		// otherwise the copy keeps its copied bytes unchanged.
		mdatAtom.setData(rawData.toByteArray());
		
		IAtom playReadyMetadataAtom = createPlayReadyAtom(sampleData);
		if(playReadyMetadataAtom != null)
		{
			moofAtom.addAtom(playReadyMetadataAtom);
			newChunk.setBytes(new AtomTreeToBytes().toBytes(atom));
		}
		
		return newChunk;
	}
	
	/**
	 * Sizes the buffer at 16 bytes per entry plus 29. It fills the start and duration arrays, each
	 * scaled by 10000, and lets MP4FragmentWriter write the atom. Two entries give a 61-byte
	 * buffer and 53 returned bytes; an empty list gives 21.
	 */
	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> readAheadEntries)
	{
		int i = 0;
		int readAheadCount = readAheadEntries.size();
		byte[] emptyData = new byte[(readAheadCount*16) + 29];
		MP4FragmentWriterContext mp4TrackContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia smoothStreamingFragmentMedia = new MP4FragmentWriterMedia();		
		smoothStreamingFragmentMedia.readAheadStartTimes = new long[readAheadCount];
		smoothStreamingFragmentMedia.readAheadDurations = new long[readAheadCount];		
		for(DvrStartDuration e : readAheadEntries)
		{
			smoothStreamingFragmentMedia.readAheadStartTimes[i] = e.startTime*10000;
			smoothStreamingFragmentMedia.readAheadDurations[i] = e.duration*10000;
			i++;
		}
		MP4FragmentWriter.writeAtomUUIDReadAhead(emptyData, 0, mp4TrackContext, smoothStreamingFragmentMedia);
		
		byte[] data = new byte[emptyData.length-8]; // strip off size and atom type id	
		System.arraycopy(emptyData, 8, data, 0, data.length);
		
		return data;		
	}
	
	/**
	 * Sizes the buffer exactly with getPlayReadySize, writes the atom at offset 0, and parses the
	 * whole buffer back into one atom for insertion into the tree.
	 */
	private final IAtom createPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{			
		int size = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		
		byte[] emptyData = new byte[size];
		MP4FragmentWriterContext mp4TrackContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia smoothStreamingFragmentMedia = new MP4FragmentWriterMedia();
		smoothStreamingFragmentMedia.playReadySampleData = playReadySampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(emptyData, 0, mp4TrackContext, smoothStreamingFragmentMedia);
		
		return new AtomBytesToTree().bytesToAtom(emptyData);		
	}
	
	/**
	 * One less than the manager's minimum available chunks. A minimum of 1 or less gives 0 or
	 * less, which turns read-ahead off in both fragment methods.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore dvrStore)
	{
		int minimumAvailableChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();
    	return minimumAvailableChunks - 1;		
	}
	
	/**
	 * A null store gives "". Any other store is cast to DvrStreamStoreBase, so a different
	 * IDvrStreamStore implementation throws ClassCastException.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStore)
	{
		String randomStr = "";
		if (dvrStore != null)
			randomStr = ((DvrStreamStoreBase)dvrStore).getSmoothRandomString();

		return randomStr;
	}
	
	/**
	 * Holds a start and a duration in manifest time units; they are scaled by 10000 only in
	 * buildReadAheadAtomData. As a non-static inner class, it is always created from an adapter
	 * instance.
	 */
	public class DvrStartDuration
	{
		private long startTime = 0;
		private long duration = 0;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(JSON.substring("", 6), startTime, duration);
		}
	}

	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore videoDvrStore, int trackType, long timeKey, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Maps a time in the given store to a playlist index. The alignment resolves the time to
		// the store and chunk index that actually hold it, and getPlaylistIndexByStoreIndex maps
		// that pair back. Returns -1 for a null store, no aligned entry, or an entry without a
		// store. trackType appears only in the debug log.
		if (videoDvrStore == null)
			return -1;

		boolean debug = isDebug(httpStreamerApplicationContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-36, ""), logTag, videoDvrStore.getContextStr(), trackType, timeKey));

		long playlistIndex = -1;
		
		IDvrStreamStore dvrStore = null;
		long dvrChunkIndex = -1;		
			
		DvrMbrAlignedEntry entry = playlistAlignment.getAlignedEntryByTime(videoDvrStore, timeKey);
		
		// Logged at warn level even though it is guarded by the debug flag.
		if (debug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 85), logTag, entry));

		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", -20), logTag, timeKey, videoDvrStore.getStreamName()));
			return -1;
		}
		
		if (entry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 6), logTag, timeKey, videoDvrStore.getStreamName(), entry));
			return -1;
		}
		
		dvrChunkIndex = entry.actualStoreIndex;
		dvrStore = entry.actualStore;
		
		// The result can be -1 if the alignment has no playlist position for that store index.
		playlistIndex = playlistAlignment.getPlaylistIndexByStoreIndex(dvrStore, dvrChunkIndex);
		return playlistIndex;
	}
}
