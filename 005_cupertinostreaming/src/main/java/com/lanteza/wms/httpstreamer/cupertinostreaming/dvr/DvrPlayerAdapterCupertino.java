/*
 * Serves recorded DVR content to Cupertino-style HTTP streaming clients in two ways: it builds a
 * text media playlist from DVR manifest entries, and it turns one DVR chunk's audio, video and
 * data into a packetized chunk object. Playlist requests first convert their times to the DVR time
 * scale, select manifest entries, shift them through the multi-bitrate alignment, then write
 * header lines, one segment line per entry (with key lines when encryption applies) and, for
 * non-live requests, an end line. Chunk conversion merges parsed audio and video packets in time
 * order, regroups audio and feeds everything to a packetizer, optionally behind an encryptor. Both
 * paths take their settings from the HTTP context, the stream store and a fresh adapter context
 * built per call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends the base DVR player adapter with playlist and chunk output for Cupertino streaming;
 * every public method catches its own exceptions, logs them and returns null rather than throwing.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Static prefix passed as the first format argument of every log message in this class.
	 */
	private static final Object logPrefix = JSON.substring("", -2 - 11);
 
	/**
	 * Per-instance lock that serializes creation and initialization of chunk encryptors in
	 * convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Shared across all instances; caps encryptor-failure error logs at eight so a steadily
	 * failing key setup does not flood the log, while the chunk is still refused each time.
	 */
	private static int encryptorErrorCount = 0;

	/**
	 * Debug starts from the base setting, then an HTTP streamer property may override it, then an
	 * application DVR property may override that; the last one present wins, and a missing
	 * property keeps the previous value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean isDebug = super.isDebug(httpContext);
		if (httpContext != null)
		{
			WMSProperties httpProps = httpContext.getProperties();
			isDebug = httpProps.getPropertyBoolean(JSON.substring("", -2 - -53), isDebug);

			IApplicationInstance appInstance = httpContext.getAppInstance();
			if (appInstance != null)
			{
				WMSProperties props = appInstance.getDvrProperties();
				isDebug = props.getPropertyBoolean(JSON.substring("", 9 - 1), isDebug);
			}
		}

		return isDebug;
	}
	
	/**
	 * Playlist entry point for a single stream: logs and returns null when there is no store or
	 * request, selects entries for the time-converted request, and hands them with the original,
	 * unconverted request to the list-based overload.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean isMediaRequest, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(29 * 39, ""), logPrefix, streamStore));
			return null;
		}
		
		if (isDebug(httpContext)  )
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 13 - 49), logPrefix, streamStore.getContextStr(), playlistRequest));

		if (playlistRequest == null)
			return null;
		
		// Entry selection works in the DVR time scale, so the request is converted with the
		// manifest's time map first; the later playlist steps still receive the original request.
		DvrPlaylistRequest convertedPacketRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			List<DvrManifestEntry> entries = getEntries(streamStore, convertedPacketRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpContext, streamStore, isMediaRequest, entries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(17 * 59, ""), logPrefix, streamStore.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Multi-bitrate variant: media requests are limited to a fixed number of entries, other
	 * requests take every matching entry, and both paths share the list-based overload for
	 * rendering.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean isMediaRequest, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore != null && isDebug(httpContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(436 / 69, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
		
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(17 * 13, ""), logPrefix, streamStore));
			return null;
		}
		DvrPlaylistRequest convertedPacketRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			if (isMediaRequest)
			{
				// Caps a media playlist at eight entries, so a media request lists at most eight
				// segments.
				int maxCount = 8;

				List<DvrManifestEntry> entries = getEntries(maxCount, streamStore, convertedPacketRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(httpContext, streamStore, isMediaRequest, entries, playlistRequest, mbrPlaylistAlignment);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(streamStore, convertedPacketRequest, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(httpContext, streamStore, isMediaRequest, entries, playlistRequest, mbrPlaylistAlignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(57 - -41, ""), logPrefix, streamStore.getContextStr()), e);
		}

		return null;
	}
 
	/**
	 * Renders the playlist text: decides live versus non-live, shifts entries for alignment,
	 * writes header lines, the segment lines and an end line when not live, and returns the text
	 * as bytes. Returns null when there are no entries, no request, shifting yields nothing, or
	 * any step throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean isMediaRequest, List<DvrManifestEntry> dvrManifestEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(11 * 17, ""), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;
						
			boolean isLiveRequest = false;
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (playlistRequest != null)
			{
				isLiveRequest = playlistRequest.isLiveRequest();
				
				// live only if the stream is live
				if (streamStore != null)
				{
					// A request counts as live only when the request asks for live and the stream
					// itself is still live; a finished recording always gets a closed playlist.
					isLiveRequest = isLiveRequest && streamStore.isLive();
					
					if (mbrPlaylistAlignment != null)
						playlistAlignmentEntry = mbrPlaylistAlignment.get(streamStore.getStreamName());
				}
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(httpContext);
			// The adapter context can force the live or non-live form regardless of the request;
			// forced live is checked first, so it wins when both flags are set.
			if (dvrAdapterContext.forceLivePlaylist)
				isLiveRequest = true;
			else if (dvrAdapterContext.forceNonLivePlaylist)
				isLiveRequest = false;
			
			// Shifted entries carry the aligned index and start/stop values used for the sequence
			// number, target duration and segment lines; an empty result falls through to the
			// optional diagnostic logging below.
			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(httpContext, streamStore, dvrManifestEntries, playlistRequest, mbrPlaylistAlignment);
			if (!CollectionUtils.isEmpty(entries))
			{
				String DVRPlaylistType = null;
				int mediaSequence = 0;
			
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				if (firstEntry != null)
					mediaSequence = (int)firstEntry.index;
				
				int duration = getMaxSegmentDuration(entries);
				
				// These casts require the HTTP context to be the Cupertino streamer context; any
				// other context type throws and ends in the catch block's null return.
				final int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				final boolean packetizeAllStreamsAsTs = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
				final boolean isEnabledExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isEnableExtXAllowCache();
				final boolean isEnableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isEnableExtXIndependentSegments();
				
				DVRPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getDVRPlaylistType();

				StringBuffer sb = new StringBuffer();

				sb.append(Base64.regionMatches(12 + 7, ""));
				// The version line is written only for a positive version; zero or less omits it.
				if (extXVersion > 0)
					sb.append(Base64.regionMatches(59 * 33, "").replace("", extXVersion + "") + "\n");
				
				if (isEnabledExtXAllowCache)
					sb.append(Base64.regionMatches(39 * 11, "") + (dvrAdapterContext.allowCaching ? Base64.regionMatches(30 + 34, "") : JSON.substring("", 4 + 28)) + "\n");
				if (DVRPlaylistType != null)
					sb.append(JSON.substring("", 25 + 35) + DVRPlaylistType + "\n");
				if (isEnableExtXIndependentSegments)
					sb.append(JSON.substring("", 63 + 59));
				
				sb.append(Base64.regionMatches(17 + 68, "") + duration + "\n");
				sb.append(Base64.regionMatches(1012 / 200, "") + mediaSequence + "\n");
				
				// The end line goes either here, before the segments, or after them, depending on
				// the context flag; the check after the segments uses the negated flag, so at most
				// one end line is written and only for non-live playlists.
				if (dvrAdapterContext.putEndTagBeforeChunks && !isLiveRequest)
					sb.append(JSON.substring("", 83 + 69));

				String mediaSegmentFileExtension = JSON.substring("", 1045 / 176);
				
				// media requests that are not packetized as TS get their own segment extension, chosen by audio codec
				boolean isPureMBRMediaStream = false;
				// Only media requests that are not packetized entirely as TS take the separate
				// segment extension; all other requests use the default extension above.
				if (isMediaRequest)
				{
					if (!packetizeAllStreamsAsTs)
						isPureMBRMediaStream = true;
				}
				
				if (isPureMBRMediaStream)
				{
					String mbrSegmentFileExtension = Base64.regionMatches(-59 - -36, "");
					if (streamStore != null)
					{
						IDvrManifest manifest = streamStore.getManifest();
						if (manifest != null)
						{
							// The audio codec in effect at the playlist start picks the extension;
							// codec id 2 (MP3, as extractAudioInfoFromPacket decodes it) selects
							// the alternative, and every other codec keeps the default one.
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							{
								MediaCodecInfoAudio audioCodec = ((DvrManifestCodecEntry)codecEntry).getAudioCodec();
								if (audioCodec.getCodecId() == 2)
									mbrSegmentFileExtension = Base64.regionMatches(-27 - -31, "");
							}
						}
					}
					
					sb.append(buildMediaSegments(mbrSegmentFileExtension, httpContext, streamStore, entries, playlistAlignmentEntry));
				} 
				else
					sb.append(buildMediaSegments(mediaSegmentFileExtension, httpContext, streamStore, entries, playlistAlignmentEntry));
				
				if (!dvrAdapterContext.putEndTagBeforeChunks && !isLiveRequest)
					sb.append(JSON.substring("", -41 - -12));

				// Debug logging prints the complete playlist text, with a placeholder label when
				// there is no stream store.
				if (isDebug(httpContext))
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(9 * 41, ""), logPrefix,  (streamStore == null) ? JSON.substring("", 45 * 55) : streamStore.getContextStr(), sb.toString()));

				return sb.toString().getBytes();
			}
			else
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(streamStore, dvrManifestEntries, playlistRequest, mbrPlaylistAlignment);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 59 - 38), logPrefix, (streamStore == null) ? Base64.regionMatches(14 - 7, "") : streamStore.getContextStr()), e);
		}

		return null;
	}
	/**
	 * Returns the longest entry duration in whole seconds, rounded up; an empty or null list
	 * yields 2. Example: a longest entry of 5400 ms gives round(5.4 + 0.5) = 6, while exactly 6000
	 * ms gives round(6.5) = 7, one more than the exact length.
	 */
	private final int getMaxSegmentDuration(List<DvrMbrShiftedEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 2;
		
		long maxDuration = 0;
		for(DvrMbrShiftedEntry entry:entries)
		{
			long duration = entry.stop - entry.start;
			if (duration > maxDuration)
				maxDuration = duration;
		}
		
		return (int)Math.round((double)maxDuration/1000 + 0.5);
	}
	
	/**
	 * Writes one segment block per shifted entry: an optional alignment marker line, a key line
	 * when the encryption key changes, a duration line and the segment path. Null entries and
	 * entries without a manifest entry are skipped.
	 */
	private final String buildMediaSegments(String mediaSegmentFileExtension, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer sb = new StringBuffer();
		
		if (dvrEntries == null)
			return "";
		
		// Holds the last key line written, so a key line is written only when it differs from the
		// previous segment's key; consecutive segments sharing a key get one line.
		String lastKeyTag = "";
		boolean isFloatingDurations = true;
		if (httpContext != null)
			isFloatingDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
		boolean isRelativePlaylistEntries = true;
		if (httpContext != null)
			isRelativePlaylistEntries = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isRelativePlaylistItems();

		int dvrEntrySize = dvrEntries.size();
		String mediaName = getMediaName(dvrStreamStore);

		int instanceId = 0;
		
        DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStreamStore);

		long mediaTimeSec = dvrEntries.get(instanceId).start;
		
		List<DvrManifestEntry> playlistAlignmentEntries = null;
		try
		{
			// Alignment markers come from manifest channel 999's recorded entries. Any failure to
			// read them, including a missing channel, leaves an empty list and therefore no
			// markers.
			playlistAlignmentEntries = dvrStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(instanceId);
		}
		catch(Exception e)
		{
			playlistAlignmentEntries = new ArrayList<DvrManifestEntry>();
		}
		
		if (!playlistAlignmentEntries.isEmpty())
			playlistAlignmentEntries.remove(0);
		
		if (dvrEntrySize > 0)
		{
			for (int index = instanceId; index < dvrEntrySize; index++)
			{
				DvrMbrShiftedEntry mbrEntry = dvrEntries.get(index);
				if (mbrEntry==null || mbrEntry.entry == null)
					continue;
				
				DvrManifestEntry entry = mbrEntry.entry;
				
				long entryDuration = mbrEntry.stop - mbrEntry.start;

				boolean dropClosestEntry = false;
				// Alignment entries are consumed in order: a segment whose start timecode lies
				// within 250 of the head entry's start gets a marker line, and that head entry is
				// removed. Example: head at 60000, segment at 60120, difference 120 < 250, so a
				// marker is written.
				if (!playlistAlignmentEntries.isEmpty())
				{
					DvrManifestEntry freeEntry = playlistAlignmentEntries.get(0);
					long diff = Math.abs(mbrEntry.entry.getStartTimecode() - freeEntry.getStartTimecode());

					if (diff < 250L)
					{
						dropClosestEntry = true;
						playlistAlignmentEntries.remove(0);
					}
				}

				if (dropClosestEntry)
					sb.append(JSON.substring("", 29 * 51));
				
				CupertinoEncInfo encInfo = null;
				
				long entryChunkIndex = entry.getIndex();				
                if (encDelegate != null)
                {
                    if (entry instanceof DvrManifestChunkEntry)
                    {
                        // Encryption info is requested only for chunk-type manifest entries, and
                        // the chunk index is narrowed to int; info of a non-Cupertino type is
                        // logged and ignored, leaving the segment without a key line.
                        IDvrEncryptionInfo encryptionInfo = encDelegate.getEncryptionInfo(1, (int)entryChunkIndex, entry, httpContext, dvrStreamStore);
                        if (encryptionInfo != null)
                        {    
                            if (encryptionInfo instanceof CupertinoEncInfo)
                                encInfo = (CupertinoEncInfo)encryptionInfo; 
                            else
                                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-53 - -7, ""), logPrefix, encryptionInfo));                            
                        }
                    }
                }
    			
                if (encInfo != null && encInfo.isValid())
                {
                	String newKeyTag = buildKeyTag(encInfo);
                	if (newKeyTag != null)
                	{
	        			if (!newKeyTag.equals(lastKeyTag))
	        			{
	        				sb.append(newKeyTag);
	        				lastKeyTag = newKeyTag;
	        			}
                	}
                }

				String durationStr = "";
				// Floating durations print milliseconds divided by 1000, for example 5005 ms as
				// 5.005; otherwise the packetizer utility converts the value to its whole-second
				// form.
				if (isFloatingDurations)
					durationStr = (double)entryDuration/1000 + "";
				else
					durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryDuration) + "";
				
				sb.append(Base64.regionMatches(-44 - -9, "") + durationStr + "" + "\n");
				
				// The segment file name fills a template with the media name, the shifted entry's
				// index (not the manifest index) and the extension chosen by the caller.
				String mediaSegmentFileName = JSON.substring("", 5 * 33).replace("", mediaName).replace(Base64.regionMatches(1175 / 225, ""), "" + mbrEntry.index).replace(Base64.regionMatches(13 * 39, ""), mediaSegmentFileExtension); 
				
				// The relative-playlist setting chooses between two path templates, and the file
				// name is substituted into the chosen one.
				String chunkPath = (isRelativePlaylistEntries ? Base64.regionMatches(818 / 133, "") : Base64.regionMatches(63 * 5, "")); 
				chunkPath = chunkPath.replace(JSON.substring("", 1254 / 194), mediaSegmentFileName);
				sb.append(chunkPath + "\n");				
			}
		}

		return sb.toString();
	}
	
	/**
	 * Builds the key line or lines for one segment, or returns null when the method is not
	 * reported in the playlist or a required URL or header is missing. When both report styles
	 * apply, the second one replaces the key line built by the first.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String keyTag = null;
		
		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = encInfo.getEncUrl();
				// Without a key URL no key line is built, so the segment is listed without one.
				if (encUrl == null)
					return keyTag;

				String params = "";

				byte[] encIVBytes = encInfo.getEncIVBytes();
				// Each optional attribute (IV as hex, key format, key format version) is appended
				// only when present, in that fixed order.
				if (encIVBytes != null)
					params += JSON.substring("", 3 * 19) + BufferUtils.encodeHexString(encIVBytes);
				
				if (encInfo.getEncKeyFormat() != null)
					params += Base64.regionMatches(743 / 202, "") + encInfo.getEncKeyFormat() + "";
				
				if (encInfo.getEncKeyFormatVersion() != null)
					params += JSON.substring("", 72 + 100) + encInfo.getEncKeyFormatVersion() + "";
				
				keyTag = JSON.substring("", 750 / 119).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + params + "\n";
				
				String uriParam = "";
				if(encUrl.indexOf("") >= 0){
					uriParam="";
				}
				keyTag = keyTag.replace(Base64.regionMatches(124 + 7, ""), encUrl + uriParam + JSON.substring("", 47 * 39) + "" + JSON.substring("", 32 + 108));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String params = "";
					
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						params += JSON.substring("", 194 / 32) + BufferUtils.encodeHexString(encIVBytes) + "\n";
					
					// For the header-based style, an IV line, when present, is written before the
					// line that carries the header string.
					keyTag = params + Base64.regionMatches(-61 - 61, "").replace("", encPlayReadyHeader) + "\n";
				}
			}
		}                                    

		return keyTag;
	}
	
	/**
	 * The media name comes from the store's Cupertino media name; a default name is used only when
	 * there is no store. A store that is not a DvrStreamStoreBase makes the cast throw.
	 */
	private final String getMediaName(IDvrStreamStore streamStore)
	{
		String mediaName = JSON.substring("", 55 - -36);
		if (streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getCupertinoMediaName();

		return mediaName;
	} 
	
	/**
	 * The four resolvers return the store's PID when a store is given and fixed defaults (video
	 * 256, audio 257, data 258, ECM 512) only for a null store; each casts the store to
	 * DvrStreamStoreBase.
	 */
	private final int resolveVideoPid(IDvrStreamStore streamStore)
	{
		int vpid = 256;
		if (streamStore != null)
		{
			DvrStreamStoreBase store = (DvrStreamStoreBase)streamStore;
			vpid = store.getVideoPID();
		}

		return vpid;
	} 
	
	private final int resolveAudioPid(IDvrStreamStore streamStore)
	{
		int apid = 257;
		if (streamStore != null)
		{
			DvrStreamStoreBase store = (DvrStreamStoreBase)streamStore;
			apid = store.getAudioPID();
		}

		return apid;
	} 
	
	private final int resolveDataPid(IDvrStreamStore streamStore)
	{
		int dpid = 258;
		if (streamStore != null)
		{
			DvrStreamStoreBase store = (DvrStreamStoreBase)streamStore;
			dpid = store.getDataPID();
		}

		return dpid;
	} 
	
	private final int resolveEcmPid(IDvrStreamStore streamStore)
	{
		int epid = 512;
		if (streamStore != null)
		{
			DvrStreamStoreBase store = (DvrStreamStoreBase)streamStore;
			epid = store.getECMPID();
		}

		return epid;
	} 
	
	/**
	 * Builds a packetized chunk from one video chunk and/or one audio chunk starting at
	 * seekTimecode: it sets up PIDs and an optional encryptor, merges the packets in time order,
	 * smooths audio timestamps, groups audio and returns the filled
	 * LiveStreamPacketizerCupertinoChunk. Returns null when there is no store or media, when
	 * encryptor setup fails, or on any exception.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int streamMode, long streamTime, DvrManifestEntry dvrVideoManifestEntry, DvrChunk dvrVideoChunk, DvrManifestEntry dvrAudioManifestEntry, DvrChunk dvrAudioChunk, DvrManifestEntry dvrDataManifestEntry, DvrChunk dvrDataChunk, long seekTimecode)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(47 * 35, ""), logPrefix));
				return null;
			}
			
			boolean isDebug = isDebug(httpContext);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 11 * 33), logPrefix, dvrStreamStore.getContextStr(), streamMode, dvrVideoManifestEntry, dvrAudioManifestEntry, seekTimecode));

			// A media side counts only when both its manifest entry and its chunk are present;
			// with neither side there is nothing to packetize.
			boolean hasVideo = dvrVideoManifestEntry != null && dvrVideoChunk != null;
			boolean hasAudio = dvrAudioManifestEntry != null && dvrAudioChunk != null;

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 40 + 98), logPrefix, dvrStreamStore.getContextStr(), dvrAudioManifestEntry, dvrVideoManifestEntry));
				return null;				
			}

			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(httpContext);
			
			// Number of audio packets merged into one packetizer holder, from a stream store
			// property with default 3.
			int audioPacketsPerPacket = dvrStreamStore.getProperties().getPropertyInt(JSON.substring("", 63 * 37), 3);
			
			long dvrChunkStart = 0;
			long dvrChunkEnd = 0;
			int dvrIndex = 0;
			
			// Chunk start, end and index come from the video entry when video exists, otherwise
			// from the audio entry, so mixed chunks follow the video timeline.
			if (hasVideo)
			{
				if (dvrVideoManifestEntry != null)
				{
					dvrChunkStart = dvrVideoManifestEntry.getStartTimecode();
					dvrChunkEnd = dvrVideoManifestEntry.getStopTimecode();
					dvrIndex = dvrVideoManifestEntry.getIndex();
				}
			}
			else if (dvrAudioManifestEntry != null)
			{
				dvrChunkStart = dvrAudioManifestEntry.getStartTimecode();
				dvrChunkEnd = dvrAudioManifestEntry.getStopTimecode();
				dvrIndex = dvrAudioManifestEntry.getIndex();
			}
			
			// The output chunk begins at the entry start plus the seek offset. Example: start
			// 120000 and seek 2000 give 122000, and with an entry stop of 126000 the duration set
			// below is 4000.
			long absolutePacketStart = dvrChunkStart + seekTimecode;
			
			MediaCodecInfoAudio codecInfoAudio = null;
			MediaCodecInfoVideo codecInfoVideo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;
			
			if (hasAudio)
			{
				// Codec ids default to 10 for audio (AAC, as extractAudioInfoFromPacket decodes
				// it) and 7 for video when the chunk carries no codec info; sample rate and frame
				// size stay -1 until known.
				audioCodecId = 10;
				codecInfoAudio = dvrAudioChunk.getMediaInfoAudio();
				if (codecInfoAudio != null)
				{
					audioCodecId = codecInfoAudio.getCodecId();
					audioSampleRate = codecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				videoCodecId = 7;
				codecInfoVideo = dvrVideoChunk.getMediaInfoVideo();
				if (codecInfoVideo != null)
					videoCodecId = codecInfoVideo.getCodecId();
			}
			
			long absoluteTimecode90 = absolutePacketStart * 90;
			
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			packetizer.setVideoPID(resolveVideoPid(dvrStreamStore));
			packetizer.setAudioPID(resolveAudioPid(dvrStreamStore));
			packetizer.setDataPID(resolveDataPid(dvrStreamStore));
			packetizer.setECMPID(resolveEcmPid(dvrStreamStore));
			packetizer.setCupertinoAlwaysSendZeroPacketLen(httpContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.substring("", 25 * 61),packetizer.getCupertinoAlwaysSendZeroPacketLen()));
			
			CupertinoEncInfo encInfo = null;
			
			DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStreamStore);
            if (encDelegate != null)
            {
            	IDvrEncryptionInfo encryptionInfo = null;
            	// Encryption info follows the same precedence as the chunk timeline: the video
            	// entry first, then the audio entry, each only when it is a chunk-type manifest
            	// entry.
            	if (hasVideo && dvrVideoManifestEntry instanceof DvrManifestChunkEntry)
                    encryptionInfo = encDelegate.getEncryptionInfo(1, (int)dvrIndex, dvrVideoManifestEntry, httpContext, dvrStreamStore);
            	else if (hasAudio && dvrAudioManifestEntry instanceof DvrManifestChunkEntry)
                    encryptionInfo = encDelegate.getEncryptionInfo(1, (int)dvrIndex, dvrAudioManifestEntry, httpContext, dvrStreamStore);
                
            	if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
            	{
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-8 - -55, ""), logPrefix, encryptionInfo));                            
                    encryptionInfo = null;

            	}
            	
                if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
                {
                	encInfo = (CupertinoEncInfo)encryptionInfo;
                	// A valid info gets an encryptor created and initialized under encryptorLock;
                	// if that throws, the whole chunk is refused with null instead of being sent
                	// unencrypted. Invalid info clears encInfo, and the chunk is then built
                	// without encryption.
                	if (encInfo.isValid())
	                    synchronized(encryptorLock)
	                    {
	                    	
	                    	encInfo.setEncMethodIfNotSet();
	                        try
	                        {
	                        	ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, httpContext.getAppInstance().getContextStr()+""+dvrStreamStore.getStreamName()+""+dvrIndex);
	                        	encryptor.init(encInfo, streamTime);
	                        	packetizer.setEncryptor(encryptor);
	                        }
	                        catch (Exception e)
	                        {
	                            if (encryptorErrorCount < 8)
	                            {
	                                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-52 - 3, ""), logPrefix,dvrStreamStore.getContextStr(), dvrIndex, encInfo, e.getMessage(), dvrVideoManifestEntry, dvrAudioManifestEntry), e);
	                                encryptorErrorCount++;
	                            }
	                            return null;
	                        }
	                    }
	                else
	                	encInfo = null;
                }
            }
            
			LiveStreamPacketizerCupertinoChunk dvrPacketizerChunk = new LiveStreamPacketizerCupertinoChunk(dvrIndex);
			dvrPacketizerChunk.setStartTimecode(absolutePacketStart);
			dvrPacketizerChunk.setCacheable(false);	
			dvrPacketizerChunk.setStreamMode(streamMode);
			dvrPacketizerChunk.setDuration(dvrChunkEnd-absolutePacketStart);
			
			// The encryption details are copied onto the chunk alongside the encryptor, so the
			// chunk carries the same URL, method, IV and key format values that the key lines are
			// built from.
			if (encInfo != null)
			{
				dvrPacketizerChunk.setEncUrl(encInfo.getEncUrl());
				dvrPacketizerChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				dvrPacketizerChunk.setEncMethod(encInfo.getEncMethod());
				dvrPacketizerChunk.setEncIVBytes(encInfo.getEncIVBytes());
				dvrPacketizerChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				dvrPacketizerChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				dvrPacketizerChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
			
			if (hasAudio)
				dvrPacketizerChunk.setCodecInfoAudio(codecInfoAudio);
			if (hasVideo)
				dvrPacketizerChunk.setCodecInfoVideo(codecInfoVideo);
			
			// The packetizer must be initialized with the chunk and codec details before any
			// holders are added in the loop below.
			packetizer.init(dvrPacketizerChunk, dvrPlayerAdapterContext, streamMode, videoCodecId, codecInfoVideo, audioCodecId, codecInfoAudio, absolutePacketStart);
			
			DvrChunkToAMFPacketParser packetParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoPackets = null;
			List<AMFPacket> audioPackets = null;
			
			long skew = 0;
			
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrVideoChunk, seekTimecode);
			
			if (hasAudio)
			{
				// The audio header's 90 kHz start is compared with its millisecond start times 90
				// to get a skew that is added to every audio timestamp. Example: 90045 against
				// 1000 ms gives a skew of 45 ticks; anything beyond 180 ticks (2 ms) is treated as
				// bogus and reset to 0.
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrAudioChunk, seekTimecode);
				UUIDDvrHeaderData headerData = packetParser.extractHeaderInfo(dvrAudioChunk);
				if (headerData != null)
				{
					skew = headerData.packetStart90 - headerData.packetStart * 90;
					if (Math.abs(skew) > 90 * 2)
						skew = 0;
				}

			}
			
			if (hasAudio && audioPackets != null)
			{
				// When the codec info lacked sample rate or samples per frame, they are decoded
				// from the first audio packet; this must happen before the removal below, which
				// may drop that same packet.
				if (audioSampleRate == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio codecInfoAudioTemp = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
					if (codecInfoAudioTemp != null)
					{
						audioSampleRate = codecInfoAudioTemp.getAudioSampleFrequency();
						audioSamplesPerFrame = codecInfoAudioTemp.getAudioSamplesPerFrame();
					}
				}
			}
				
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec id 2 the first parsed audio packet is not forwarded to the packetizer.
				if (audioCodecId == 2)
					audioPackets.remove(0);
	
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);
			
			// Audio and video are merged into one list ordered by the base class's packet-time
			// comparator, so holders reach the packetizer interleaved by time.
			Collections.sort(packets, new DvrPlayerAdapterBase.PacketTimeComparator());
			
			Iterator<AMFPacket> iter = packets.iterator();
			CupertinoPacketHolder audioPacketHolder = null;
			
			int audioPacketCount = 0;
			int audioSampleRateLast = -1;
			long absoluteTimecodeAudioLastExpected = 0;
			
			while(iter.hasNext())
			{
				AMFPacket packet = iter.next();
				int packetType = packet.getType();
				
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				// Audio timestamp handling runs only when the sample rate and frame size are
				// known; otherwise audio packets fall through without being added, since only
				// packet type 9 is handled below.
				if (packetType == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)
				{
					long timecodeMillis = packetHolder.getTimecode();
					long packetTimecode90 = timecodeMillis * 90 + skew;
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// keep audio timecodes on the sample grid while they stay within a millisecond of it
						if (audioSampleRateLast != -1 && audioSampleRateLast == audioSampleRate)
						{
							absoluteTimecodeAudioLastExpected += audioSamplesPerFrame;
								
							long expectedMillisecondTimecode = Math.round(absoluteTimecodeAudioLastExpected*1000.0 / audioSampleRateLast);
							
							if ((int)Math.abs(expectedMillisecondTimecode - timecodeMillis) <= 1)
							{
								packetTimecode90 = Math.round(absoluteTimecodeAudioLastExpected*90000 / (double)audioSampleRateLast);
							}
							else
							{
								absoluteTimecodeAudioLastExpected = Math.round((timecodeMillis * 90 + skew)*audioSampleRateLast / 90000d);
								packetTimecode90 = timecodeMillis * 90 + skew;
							}
						}
						else
						{
							audioSampleRateLast = audioSampleRate;
							absoluteTimecodeAudioLastExpected = Math.round((timecodeMillis * 90 + skew)*audioSampleRateLast / 90000d);
						}
					}
						
					packetHolder.setTimecode90(packetTimecode90);
					if (audioPacketHolder == null)
					{
						audioPacketHolder = new CupertinoPacketHolder();
						audioPacketHolder.setType(8);
						audioPacketHolder.setCodecInfo(codecInfoAudio);
						audioPacketHolder.setTimecode(timecodeMillis);
						audioPacketHolder.setTimecode90(packetTimecode90);
							
					}
					audioPacketHolder.addHolder(packetHolder);
					// Audio holders are grouped in sets of audioPacketsPerPacket and sent when a
					// set is full; after the loop any partial set is sent too. Example: 7 audio
					// packets with a set size of 3 give sets of 3, 3 and 1, an audio count of 3.
					if (audioPacketHolder.getHolders().size() == audioPacketsPerPacket)
					{
						packetizer.addToChunk(audioPacketHolder, streamMode);
						audioPacketCount++;
						audioPacketHolder = null;
					}
				}
				else if (packetType == 9)
				{
					packetHolder.setCodecInfo(codecInfoVideo);
					packetizer.addToChunk(packetHolder, streamMode);
				}
			}
			
			if (audioPacketHolder != null)
			{
				packetizer.addToChunk(audioPacketHolder, streamMode);
				audioPacketCount++;
			}
			
			dvrPacketizerChunk.setAudioCount(audioPacketCount);
			// Called after all holders are added, apparently to flush the packetizer's pending
			// holder into the chunk before the counts below are read and the chunk is returned.
			packetizer.replaceHolder(null, true);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 89 + 102), logPrefix, (dvrStreamStore == null) ? Base64.regionMatches(24 - 8, "") : dvrStreamStore.getContextStr(), dvrPacketizerChunk.getAudioCount(), dvrPacketizerChunk.getVideoCount(), dvrPacketizerChunk.getBlockCount(), dvrPacketizerChunk.getDataSize()));
			
			return dvrPacketizerChunk;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -20 - -44), logPrefix, (dvrStreamStore == null) ? JSON.substring("", 90 - 11) : dvrStreamStore.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Derives audio codec info from one FLV audio packet: for codec 10 it decodes the AAC config
	 * that follows the two header bytes, for codec 2 it decodes the four MP3 header bytes after
	 * the first byte. Returns null for other codecs, packets that are too short, or undecodable
	 * data.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio outCodecInfoAudio = null;
		
		if (audioCodecId == 10)
		{
			AACFrame configFrame = null;
			
			if (audioPacket.getSize() >= 4)
				configFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			
			if (configFrame != null)
			{
				// The stored codec config is every byte after the two-byte audio tag header, so a
				// 6-byte packet yields a 4-byte config.
				byte[] codecConfig = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, codecConfig, 0, codecConfig.length);
				
				outCodecInfoAudio = new MediaCodecInfoAudio();
				outCodecInfoAudio.setCodecId(10);
				outCodecInfoAudio.setAudioObjectType(configFrame.getProfileObjectType());
				outCodecInfoAudio.setAudioSamplesPerFrame(configFrame.getSampleCount());
				outCodecInfoAudio.setAudioChannels(configFrame.getChannels());
				outCodecInfoAudio.setAudioSampleFrequency(configFrame.getSampleRate());
				outCodecInfoAudio.setCodecConfig(codecConfig);
			}
		}
		else if (audioCodecId == 2)
		{
			if (audioPacket.getSize() >= 5)
			{
				byte[] headerBytes = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				
				System.arraycopy(audioPacket.getData(), 1, headerBytes, 0, headerBytes.length);
				
				int headerInt = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
				
				// A zero sync result means no MP3 frame header was found, and the method returns
				// null.
				if (headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
					
					// Channel mode 3 (single channel in the MP3 header) gives one channel; every
					// other mode gives two.
					int numChannels = 2;
					switch (headerData.h_mode) {
						case 0:
							numChannels = 2;
							break;
						case 1:
							numChannels = 2;
							break;
						case 2:
							numChannels = 2;
							break;
						case 3:
							numChannels = 1;
							break;
					}
					
					outCodecInfoAudio = new MediaCodecInfoAudio();
					outCodecInfoAudio.setCodecId(2);
					outCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					outCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					outCodecInfoAudio.setAudioChannels(numChannels);
					outCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		
		return outCodecInfoAudio;
	}
	
	/**
	 * Wraps a packet for the packetizer with its absolute millisecond time and the same time in 90
	 * kHz ticks (1000 ms becomes 90000), its codec id from the FLV header byte, and config and
	 * key-frame flags; only video packets get the key flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		long timecode90 = timecode * 90;
		
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder avPacketHolder = new CupertinoPacketHolder(packet, packetType, codecId, isCodecConfig, timecode, timecode90);
		if (packetType == 9)
			avPacketHolder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return avPacketHolder;
	}
	
	/**
	 * Builds a new context from the current DVR properties on every call, so property changes take
	 * effect on the next request and no context state is carried between calls.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextCupertino(props, httpContext);
	}

}
