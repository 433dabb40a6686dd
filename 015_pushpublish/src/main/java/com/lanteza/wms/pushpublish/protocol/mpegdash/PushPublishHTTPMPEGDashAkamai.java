/*
 * Pushes a live MPEG-DASH stream to a remote HTTP ingest point and keeps a DASH manifest there up
 * to date. createOutputItem picks the init segments and the newest packetizer chunks not yet sent.
 * sendOutput posts each chunk and records it through createPlaylistEntry in the per-type playlist
 * lists guarded by playlistMap. It then builds a manifest with createGroupPlaylist, posts it, and
 * drops (and optionally deletes remotely) entries that slid out of the playlist window.
 * createGroupPlaylist can also merge several builders of this class into one manifest, with one
 * adaptation set per group for video and one for audio, while request counters feed the message
 * statistics.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Plays two roles: the adaptive-group role (group ids and group manifest building) and the
 * output-builder role (choosing and sending chunks). Each instance logs under one source and
 * destination stream pair.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";
	
	/**
	 * Chunk type codes: VIDEO and AUDIO tag output chunks, and NONE means getLastChunkId has not
	 * yet settled on a track.
	 */
	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;
	
	public static final String TYPEPLACEHOLDER = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";

	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	
	public static final String MEDIACHUNKFILENAMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAME = "";
	
	/**
	 * Expected chunk duration in milliseconds. createOutputItem logs a warning when the packetizer
	 * target differs, and chunkDurationMillis starts at this value.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	public static final String DATEFORMAT = "";
	/**
	 * Fallback bandwidths written into the manifest when the packetizer reports a bitrate of zero
	 * or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Formats manifest timestamps in GMT with the US locale, so the output does not depend on the
	 * server's own time zone or locale.
	 */
	protected FastDateFormat	fastDateFormat	= FastDateFormat.getInstance(JSON.substring("", 738 / 128), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Not reassigned anywhere in this class, so the duration the manifest takes from it is always
	 * the 6000 ms starting value.
	 */
	private int chunkDurationMillis = AKAMAIMPEGDASHCHUNKDURATION;
	
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput issues an HTTP DELETE for each entry it prunes from the playlist
	 * lists; set through setDeleteSentChunks.
	 */
	private boolean deleteSentChunks = false;
	
	/**
	 * Each Attempted counter is raised before the result is checked, and its Sent or Succeeded
	 * partner only on a 2xx status. Their differences give getMessagesFailedCount.
	 */
	private int chunksAttempted = 0;
	private int chunksSent = 0;
	private int deletesAttempted = 0;
	private int deletesSucceeded = 0;
	private int playlistsAttempted = 0;
	private int playlistsSent = 0;
	/**
	 * Sum of the fragment counts of posted chunks plus the character lengths of posted manifests.
	 */
	private long fragmentsSent = 0;
	
	/**
	 * Track that getLastChunkId last read its id from; it keeps reading that track until the track
	 * reports no chunk.
	 */
	private int lastChunkType = NONE;

	/**
	 * Serializes the manifest build in sendOutput with the playlist count change in
	 * resetNewPacketizer.
	 */
	private Object groupLock = new Object();
	
	/**
	 * When null, chunk names and representation ids are derived from the playlist bitrate in kbps.
	 */
	private String representationId = null;
	
	/**
	 * Rolling playlist lists and init entries per track, created lazily by createPlaylistEntry and
	 * read by EntryInfo and createGroupPlaylist, all under playlistMap. playlistPacketizer is the
	 * packetizer of the latest sendOutput call.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	
	/**
	 * Cleared by any failed chunk post and after a failed manifest post or delete; set by a
	 * successful chunk post. sendOutput skips the manifest while it is false, and isConnected
	 * reports it.
	 */
	private boolean connected = false;
	/**
	 * Counts failed requests plus successful ones that needed writer retries.
	 */
	private long retryCount = 0;
	
	/**
	 * init(), called after the constructor, is passed the IApplicationInstance that this builder belongs to
	 * as well as the config for the destination. Application properties may override the ingress and
	 * playback domains and the redundancy manifest support.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String dstName, IMediaStream stream, HashMap<String, String> config, HashMap<String, String> properties, boolean useWorkerThread)
	{
		// These three names are assigned before super.init runs, so they are already set during
		// base initialization. playlistCrossName joins the application context string with the
		// destination name.
		this.playlistCrossName = Base64.regionMatches(78 + 71, "")+appInstance.getContextStr()+""+dstName;
		this.playlistName = JSON.substring("", 29 * 57);
		this.akamaiProtocolName = Base64.regionMatches(26 + 89, "");
		
		super.init(appInstance, dstName, stream, config, properties, useWorkerThread);

		WMSProperties wmsProperties = appInstance.getProperties();
		// Two property keys can set the ingress domain suffix. The second read uses the first
		// result as its default, so it wins when both are present, and the configured value
		// survives when neither is.
		httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.substring("", -66 - -2), httpIngressDomainSuffix);
		httpIngressDomainSuffix = wmsProperties.getPropertyStr(Base64.regionMatches(-2 + 61, ""), httpIngressDomainSuffix);
		
		httpIngressDomainOverride = wmsProperties.getPropertyStr(Base64.regionMatches(-36 - -51, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = wmsProperties.getPropertyStr(JSON.substring("", 1024 / 233), httpPlaybackDomainOverride);
		
		// Falls back to the value left by the base initialization when the property is absent.
		supportRedundancyManifests = wmsProperties.getPropertyBoolean(JSON.substring("", 3 * 9), supportRedundancyManifests);
	}
	
	/**
	 * groupPlaylistNeedsUpdating is passed the last build time of a playlist as well as the lists to inspect for changes.
	 * groupIdLists and groupPlaylistLists are lists of sublists. Each sublist represents a logical grouping of bitrates.
	 * Returns true if any builder in groupPlaylistLists was updated after lastBuildTime.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastBuildTime, List<List<IPushPublishHTTPAdaptiveGroup>> groupIdLists, List<List<IPushPublishHTTPAdaptiveGroup>> groupPlaylistLists)
	{
		// Stays false for an empty outer list, or when no builder's playlistMap.lastUpdate is
		// newer than lastBuildTime.
		Boolean result = false;
		if(groupPlaylistLists.size() <= 0)
			return false;
		
		for(List<IPushPublishHTTPAdaptiveGroup> aGroupPlaylistList : groupPlaylistLists)
		{
			if(aGroupPlaylistList.size() <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup builder : aGroupPlaylistList)
			{
				// Every group member is cast to this class, so a group may hold only instances of
				// it.
				PushPublishHTTPMPEGDashAkamai dashBuilder = (PushPublishHTTPMPEGDashAkamai)builder;
				// lastUpdate is written by createPlaylistEntry under the same lock. Example:
				// lastBuildTime 1000 and a builder with lastUpdate 1500 give true.
				synchronized(dashBuilder.playlistMap)
				{				
					if (dashBuilder.playlistMap.lastUpdate > lastBuildTime)
					{
						result = true;
						// The break only leaves the inner loop; the outer loop keeps going, but
						// result stays true.
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Snapshot of one builder's playlist window, taken under its playlistMap lock: the first entry
	 * not flagged for deletion and the last entry, with their indexes, for video and audio. For a
	 * track that is not ready, the fields stay null and 0.
	 */
	class EntryInfo
	{
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		
		LiveStreamPacketizerMPEGDash packetizer = null;

		public EntryInfo(PushPublishHTTPMPEGDashAkamai playlistBuilder)
		{
			synchronized(playlistBuilder.playlistMap)
			{
				// The packetizer read here is the one saved by the most recent sendOutput call.
				packetizer = playlistBuilder.playlistPacketizer;
				// make sure we're ready to send the playlist
				boolean hasVideo = 
					(playlistBuilder.playlistVideo != null && 
					!playlistBuilder.playlistVideo.entries.isEmpty() && 
					playlistBuilder.initVideo != null && 
					packetizer.getCodecInfoVideo() != null);
				boolean hasAudio = 
						(playlistBuilder.playlistAudio != null && 
						!playlistBuilder.playlistAudio.entries.isEmpty() && 
						playlistBuilder.initAudio != null && 
						packetizer.getCodecInfoAudio() != null);
						
				if (!(hasVideo || hasAudio))
					return;	// nothing to add for this representation in the group playlist
								
				if (hasVideo)
				{
					List entries = playlistBuilder.playlistVideo.entries;			
					// Skips leading entries already flagged for deletion, which sendOutput removes
					// only after the manifest is posted. Example: flags true, true, false, false
					// give first index 2 and last index 3.
					while (firstChunkIndexVideo <= entries.size()-1 && ((PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo)).delete)
					{		
						firstChunkIndexVideo++;
					}
					lastChunkIndexVideo = entries.size()-1;
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexVideo);				
				}
				
				if (hasAudio)
				{
					List entries = playlistBuilder.playlistAudio.entries;
					while (firstChunkIndexAudio <= entries.size()-1 && ((PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio)).delete)
					{
						firstChunkIndexAudio++;		
					}
					lastChunkIndexAudio = entries.size()-1;
					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexAudio);				
				}
			}
		}
	}

	/**
	 * Create the playlist for the builders in groupPlaylistLists.
	 * groupIdLists and groupPlaylistLists are lists of sublists. Each sublist represents a logical grouping of bitrates;
	 * each sublist with video or audio becomes an adaptation set.
	 */
	@Override
	public String createGroupPlaylist(String groupName, List<List<IPushPublishHTTPAdaptiveGroup>> groupIdLists, List<List<IPushPublishHTTPAdaptiveGroup>> groupPlaylistLists)
	{ 	
		// Built up in order and returned even when an exception stops the build part way, so
		// callers can get a partial or empty string.
		StringBuffer dashEntries = new StringBuffer();
		
		try {
			if (groupPlaylistLists.size() > 0)
			{
				// Timing and top-level attributes come only from the first builder of the first
				// group.
				List<IPushPublishHTTPAdaptiveGroup> aGroupPlaylistList = groupPlaylistLists.get(0);
				
				if (aGroupPlaylistList.size() > 0)
				{	
					PushPublishHTTPMPEGDashAkamai firstBuilder = (PushPublishHTTPMPEGDashAkamai)aGroupPlaylistList.get(0);
					
					EntryInfo firstInfo = new EntryInfo(firstBuilder);
					// Video entries take precedence; audio timing is used only when the first
					// builder has no ready video.
					PushPublishHTTPMPEGDashPlaylistEntry firstPlaylistEntry = (firstInfo.firstEntryVideo != null) ? firstInfo.firstEntryVideo : firstInfo.firstEntryAudio;
					PushPublishHTTPMPEGDashPlaylistEntry lastPlaylistEntry = (firstInfo.lastEntryVideo != null) ? firstInfo.lastEntryVideo : firstInfo.lastEntryAudio;	
					
					if(	firstPlaylistEntry == null || firstPlaylistEntry.chunk == null ||
						lastPlaylistEntry == null || lastPlaylistEntry.chunk == null )
					{
						// Nothing is ready for the first builder yet, so an empty string is
						// returned.
						return dashEntries.toString();
					}
					
					MPEGDashDashChunk firstChunk = (MPEGDashDashChunk)firstPlaylistEntry.chunk;
					MPEGDashDashChunk lastChunk = (MPEGDashDashChunk)lastPlaylistEntry.chunk;
					
					// Chunk timecodes and durations are in timescale units and are converted to
					// milliseconds. Example: timescale 90000 with first timecode 540000 and
					// duration 540000 gives start 6000 and duration 6000; a last chunk at 1080000
					// with the same duration gives last start 12000.
					long unscaledStartTimeMillis = firstChunk.getTimecode() * 1000L / firstChunk.getTimescale();
					long unscaledDurationMillis = firstChunk.getDuration() * 1000L / firstChunk.getTimescale();
					long unscaledLastStartTimeMillis = lastChunk.getTimecode() * 1000L / lastChunk.getTimescale();
					long unscaledLastDurationMillis = lastChunk.getDuration() * 1000L / lastChunk.getTimescale();

					// Span from the start of the first chunk to the end of the last; with the
					// numbers above, 12000 + 6000 - 6000 = 12000 ms.
					long unscaledMediaDurationMillis = unscaledLastStartTimeMillis + unscaledLastDurationMillis - unscaledStartTimeMillis;
					
					// segment addressing mode; only the timeline form (0) is produced
					int segmentFormat = 0;
					
					long availabilityStartTimeOffsetMillis;
					long availabilityStartTimeMillis;
					// Availability start is the first chunk's creation time pulled back by its
					// duration; the strict mode also subtracts the media start time. With
					// segmentFormat 0 the offset is 0 in both branches. Example: creation 100000,
					// duration 6000 and start 6000 give 88000 strict and 94000 otherwise.
					if (firstInfo.packetizer.isStrictSpecComplianceForAST())
					{
						if (segmentFormat == 0)
							availabilityStartTimeOffsetMillis = 0;
						else
							availabilityStartTimeOffsetMillis = unscaledStartTimeMillis;
						availabilityStartTimeMillis = firstChunk.getCreationDate().getTime()-unscaledDurationMillis-unscaledStartTimeMillis;
					}
					else
					{
						availabilityStartTimeOffsetMillis = 0;
						availabilityStartTimeMillis = firstChunk.getCreationDate().getTime()-unscaledDurationMillis;
					}
					
					Date availabilityStartTime = new Date(availabilityStartTimeMillis);
					
					int minimumUpdatePeriod = firstInfo.packetizer.getChunkDurationTarget();
					
					// Time left until one target duration plus one second after the last chunk was
					// created. Example: a chunk created 2000 ms ago with a 6000 ms target gives
					// 6000 + 1000 - 2000 = 5000 ms.
					long minimumUpdatePeriodOverride = lastChunk.getCreationDate().getTime()
							+ minimumUpdatePeriod + 1000
							- new Date().getTime();
					
					if(minimumUpdatePeriodOverride <= 0)
						minimumUpdatePeriodOverride = 1000; // fall back to one second
					
					// A packetizer value other than -1 replaces the computed period outright,
					// including the one-second fallback.
					long _minimumUpdatePeriod = firstInfo.packetizer.getMinimumUpdatePeriod();
					if(_minimumUpdatePeriod != -1)
						minimumUpdatePeriodOverride = _minimumUpdatePeriod;
					
					boolean mpdPublishTimeEnabled = firstInfo.packetizer.getMpdPublishTime();
					boolean hbbtvLiveProfileEnabled = firstInfo.packetizer.isHbbtvLiveProfileEnabled();
					String additioanlLiveProfiles = firstInfo.packetizer.getAdditionalLiveProfiles();
					// Time-shift buffer of one and a half target durations, with integer division:
					// 6000 ms gives 9000 ms.
					int timeShiftBufferDepthMillis2 = minimumUpdatePeriod * 3 / 2;
					
					dashEntries.append(JSON.substring("", 5 * 51));
					dashEntries.append(JSON.substring("", 1495 / 253));
					dashEntries.append(JSON.substring("", -40 - -28));
					dashEntries.append(JSON.substring("", 204 / 33));
					
					// Stream-level protection namespaces are written only for valid encryption
					// info; a DRM entry with a null namespace is skipped.
					CencInfo cencInfo = firstInfo.packetizer.getEncInfo();
					if (cencInfo != null && cencInfo.isValid())
					{
						dashEntries.append(JSON.substring("", -37 - 16));			
						Map DRMs = cencInfo.getDRMs();
						if (DRMs != null)
						{
							for(ICencDRMInfo drm : (Collection<ICencDRMInfo>)DRMs.values()) 
							{
								String nameSpace = drm.getNameSpaces();
								if (nameSpace != null)
									dashEntries.append(Base64.regionMatches(12 - 22, "vwxyz") + nameSpace + "\n");
							}
						}
					}

					dashEntries.append(JSON.substring("", 21 - 23));
					
					String profileTag;
					// segmentFormat is always 0 here, so the choice falls to the HbbTV flag or the
					// default tag.
					if(segmentFormat == 2)
						profileTag = Base64.regionMatches(-34 - -21, "");
					else if (hbbtvLiveProfileEnabled)
						profileTag = Base64.regionMatches(62 - -18, "");
					else
						profileTag = JSON.substring("", 411 / 73);
						
					String LiveProfilesTag = profileTag;
					// Each extra profile from the packetizer's list is trimmed and appended to the
					// chosen profile tag.
					if (!StringUtils.isEmpty(additioanlLiveProfiles))
					{
						String[] splitAdditionalLiveProfiles = additioanlLiveProfiles.split("");
						for (String Profile : splitAdditionalLiveProfiles)
							LiveProfilesTag += "" + Profile.trim();
					}
					
					dashEntries.append(JSON.substring("", 19 * 51)+LiveProfilesTag+""+"\n");
					dashEntries.append(Base64.regionMatches(51 - 24, ""));
					dashEntries.append(Base64.regionMatches(15 * 47, "")+MPEGDashUtils.millisToDurationStr(minimumUpdatePeriodOverride)+Base64.regionMatches(-34 - 20, "")+"\n");
					// The publish time is the current time and is written only when the packetizer
					// enables it.
					if(mpdPublishTimeEnabled)
					{
						String publishTime = fastDateFormat.format(new Date());
						dashEntries.append(JSON.substring("", 56 + 93)+publishTime+""+JSON.substring("", 10 + 87)+"\n");						
					}
					dashEntries.append(Base64.regionMatches(30 - -56, "")+fastDateFormat.format(availabilityStartTime)+""+JSON.substring("", 41 * 3)+"\n");
					dashEntries.append(Base64.regionMatches(40 - 62, "")+MPEGDashUtils.millisToDurationStr(unscaledMediaDurationMillis)+""+"\n");
					
					dashEntries.append(JSON.substring("", -40 - -48)+MPEGDashUtils.millisToDurationStr(timeShiftBufferDepthMillis2)+Base64.regionMatches(593 / 88, "")+"\n");	
					dashEntries.append(JSON.substring("", 26 + 85)+MPEGDashUtils.millisToDurationStr(chunkDurationMillis)+JSON.substring("", 77 + 82)+"\n");	

					// A null group name, as sendOutput passes, makes the first builder's
					// destination stream name title the manifest.
					String dstStreamName = (groupName == null)?firstBuilder.getDstStreamName():groupName;
					dashEntries.append(JSON.substring("", 11 * 29));
					dashEntries.append(JSON.substring("", 57 * 33)+dstStreamName+JSON.substring("", 35 * 33)+"\n");
					dashEntries.append(JSON.substring("", 45 + 112));
					
					String playbackURL = firstBuilder.getAkamaiPlaybackURL();
					// The base URL is the playback URL up to and including the first character of
					// the stream name marker. If the marker is absent, indexOf gives -1 and the
					// base is empty.
					String baseURL = playbackURL.substring(0, playbackURL.indexOf("" + firstBuilder.getDstStreamName() + "") + 1);
					dashEntries.append(Base64.regionMatches(61 * 45, "")+baseURL+JSON.substring("", 986 / 238)+"\n");
					// The period start is the availability start offset computed above, written as
					// a duration.
					dashEntries.append(JSON.substring("", 172 / 48)+0+Base64.regionMatches(31 - -52, "")+MPEGDashUtils.millisToDurationStr(availabilityStartTimeOffsetMillis)+JSON.substring("", 190 / 53)+"\n");
					
					// adaptation set ids are shared by the video and the audio sets
					int adaptationSetIndex = -1;
						
					// First pass: one video adaptation set for each group with at least one
					// builder whose video is ready. Audio sets follow in a second pass, so all
					// video sets come before any audio set, and one index runs across both passes.
					for (List<IPushPublishHTTPAdaptiveGroup> aRenditionGroupPlaylistList : groupPlaylistLists)
					{	
						Boolean videoHeaderAdded = false;
						for(IPushPublishHTTPAdaptiveGroup fBuilder : aRenditionGroupPlaylistList)
						{
							PushPublishHTTPMPEGDashAkamai filePusher = (PushPublishHTTPMPEGDashAkamai)fBuilder;
							synchronized(filePusher.playlistMap)
							{
								MediaCodecInfoVideo codecInfoVideo = filePusher.playlistPacketizer.getCodecInfoVideo();
								boolean hasNewVideo = 
										(filePusher.playlistVideo != null && !filePusher.playlistVideo.entries.isEmpty() && 
										(filePusher.initVideo != null) && (codecInfoVideo != null));
								// Stops at the first builder with ready video; the flag only
								// decides whether this group gets a set.
								videoHeaderAdded |= hasNewVideo;
								if(videoHeaderAdded)
									break;
							}
						}
						
						if (!videoHeaderAdded)
							continue;
						
						String mimeType = Base64.regionMatches(23 * 11, "");
						
						adaptationSetIndex++;
						dashEntries.append(Base64.regionMatches(55 - 19, "")+adaptationSetIndex+Base64.regionMatches(-43 - -37, "")+mimeType
							+JSON.substring("", 570 / 95)+"\n");
						
						// calculate max width and max height
						int maxWidth = 0;
						int maxHeight = 0;
						// Running maximums and change flags over the group's builders. A flag
						// turns on only when a later builder differs from a non-zero earlier
						// value.
						double frameRate = 0.0;
						boolean widthChanged = false;
						boolean heightChanged = false;
						boolean frameRateChanges = false;
						
						// write out the entries for each bitrate
						int builderIndex = -1;
						
						// Bitrate and codec keys already written in this set, so duplicate
						// renditions in one group yield a single representation.
						List<String> videoHeaderAddedList = new ArrayList<String>();
						for(IPushPublishHTTPAdaptiveGroup fBuilder : aRenditionGroupPlaylistList)
						{
							PushPublishHTTPMPEGDashAkamai filePusher = (PushPublishHTTPMPEGDashAkamai)fBuilder;
							
							// EntryInfo takes this builder's playlistMap lock itself before the
							// block below takes it again.
							EntryInfo fileInfo = new EntryInfo(filePusher);
							
							builderIndex++;
							synchronized(filePusher.playlistMap)
							{
								LiveStreamPacketizerMPEGDash fpacketizer = fileInfo.packetizer;
								MediaCodecInfoVideo codecInfoVideo = fpacketizer.getCodecInfoVideo();
								
								// Protection elements are written once per adaptation set, from
								// its first builder. The two DRM branches differ in whether
								// sub-elements from getMPEGDashCPSubElements are enclosed.
								if(builderIndex == 0)
								{
									// Set additional encrypted content settings
									CencInfo fileCencInfo = fpacketizer.getEncInfo();
									if (fileCencInfo != null && fileCencInfo.isValid())
									{
										dashEntries.append(Base64.regionMatches(1078 / 185, "")
											+fileCencInfo.getAlgorithmString()
											+JSON.substring("", 51 * 23)
											+fileCencInfo.getKID()
											+Base64.regionMatches(-50 - 31, "")
											+"\n");

										Map DRMs = fileCencInfo.getDRMs();
										if (DRMs != null)
										{
											for(ICencDRMInfo drm : (Collection<ICencDRMInfo>)DRMs.values()) 
											{
												// Appending an empty string turns a null system name
												// into the text null, so it is not null by the time
												// of the empty check.
												String systemName = drm.getSystemName() + "";
												if (StringUtils.isEmpty(systemName))
													systemName = "";

												String innerBody = drm.getMPEGDashCPSubElements(fileCencInfo.getIsRotatingKeys());
												if (StringUtils.isEmpty(innerBody))
												{										
													dashEntries.append(Base64.regionMatches(23 * 17, "") + drm.getSystemId() + JSON.substring("", 794 / 230) + systemName + Base64.regionMatches(21 * 49, "") + "\n");
												}
												else
												{
													dashEntries.append(JSON.substring("", 288 / 87) + drm.getSystemId() + Base64.regionMatches(25 - 13, "") + systemName + Base64.regionMatches(-15 - -5, "") + "\n"
														+ Base64.regionMatches(7 * 55, "!\"#$%&'()*+,")
														+ innerBody + "\n"
														+ Base64.regionMatches(816 / 225, "#$%&'()*")
														+ Base64.regionMatches(243 / 49, "") + "\n");
												}
											}
										}
									}
								} 
						
								String randomSessionStr = "";
								if (fpacketizer.isRandomizeMediaName()) 
								{
									randomSessionStr = JSON.substring("", 25 * 13) + fpacketizer.getRandomSessionStr();
								}

								final long bitrateVideo = fpacketizer.getBitrateVideo();
								// Bitrate truncated to whole kbps, e.g. 1234567 becomes 1234000;
								// zero or negative falls back to 500000.
								final long dashBitrateVideo = (bitrateVideo > 0) ? bitrateVideo / 1000 * 1000 : BITRATE_DEFAULT_VIDEO;
								final String destinationPlaybackChunkUrlBase = appInstance.getContextStr() + "" + filePusher.dstStreamName;
								// The timeline timescale comes from this builder's first
								// non-deleted video entry.
								long videoTimeScale = fileInfo.firstEntryVideo.chunk.getTimescale();
								
								// Rounded to three decimals, e.g. 29.97002997 becomes 29.97, so
								// tiny differences do not count as a frame-rate change.
								double videoFrameRate = (double)Math.round(fpacketizer.getFrameRate() * 1000.0) / 1000.0;
								// Example: rates 30.0 then 25.0 set the change flag and leave the
								// maximum at 30.0.
								frameRateChanges = frameRateChanges || (videoFrameRate != frameRate && frameRate != 0.0);
								frameRate = Math.max(frameRate, videoFrameRate);
									
								String codec = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
								int videoWidth = codecInfoVideo.getDisplayWidth();
								int videoHeight = codecInfoVideo.getDisplayHeight();
								String videoFormat = Base64.regionMatches(60 + 120, "")+videoWidth
									+JSON.substring("", 54 - 29)+videoHeight
									+Base64.regionMatches(75 - 55, "")+MPEGDashUtils.frameRateToFrString(videoFrameRate)
									+JSON.substring("", 20 + 32);
								
								widthChanged = widthChanged || (videoWidth != maxWidth && maxWidth != 0);
								heightChanged = heightChanged || (videoHeight != maxHeight && maxHeight != 0);
								maxWidth = Math.max(maxWidth, videoWidth);
								maxHeight = Math.max(maxHeight, videoHeight);

								// A null id falls back to the video playlist bitrate in kbps, e.g.
								// 800000 gives 800.
								String representationId = filePusher.representationId;
								if (representationId == null)
									representationId = Base64.regionMatches(11 * 9, "").replace("", (filePusher.playlistVideo.bitrate / 1000) + "");
								
								String videoFileName = JSON.substring("", 577 / 175).replace("", JSON.substring("", 670 / 219)).replace(Base64.regionMatches(74 - 37, ""), representationId);
								String videoIndexFileName = JSON.substring("", 88 - 36).replace("", JSON.substring("", 6 + 34)).replace(Base64.regionMatches(15 * 45, ""), representationId);
								String adaptationSetDescription = Base64.regionMatches(21 * 43, "");
								
								// Only the first builder's chunk list feeds the shared timeline;
								// the chunk timing of the other builders in the group is not
								// written.
								if (segmentFormat == 0)
								{
									// the segment timeline is written once per adaptation set
									if (builderIndex == 0)
									{
										dashEntries.append(adaptationSetDescription);
										// One line per chunk from the first live entry to the
										// last. The first line also carries the template
										// attributes and the start timecode; the later lines give
										// timecode and duration.
										for (int i = fileInfo.firstChunkIndexVideo; i <= fileInfo.lastChunkIndexVideo; i++)
										{
											PushPublishHTTPMPEGDashPlaylistEntry fileEntry = (PushPublishHTTPMPEGDashPlaylistEntry) filePusher.playlistVideo.entries.get(i);
											MPEGDashDashChunk chunk = (MPEGDashDashChunk)fileEntry.chunk;
											
											long curTimecode = chunk.getTimecode();
											long curDuration = chunk.getDuration();
											
											long chunkEndTC = curTimecode+curDuration;
											
											if (i == fileInfo.firstChunkIndexVideo)
											{
												dashEntries.append(Base64.regionMatches(3 * 25, "")+videoTimeScale
													+Base64.regionMatches(95 + 69, "")+videoIndexFileName
													+JSON.substring("", 53 * 41)+videoFileName
													+Base64.regionMatches(53 * 19, "")+"\n");
												dashEntries.append(JSON.substring("", 70 - 30));
												dashEntries.append(Base64.regionMatches(7 - -49, "")+curTimecode+JSON.substring("", -43 - -1)+curDuration+JSON.substring("", 123 - 89)+"\n");
											}
											else
											{
												dashEntries.append(JSON.substring("", -66 - 50)+curTimecode+Base64.regionMatches(50 - 49, "")+curDuration+Base64.regionMatches(38 - -5, "")+"\n");
											}
										}
										// close timeline and segment template
										dashEntries.append(JSON.substring("", 12 + 99));
										dashEntries.append(Base64.regionMatches(17 + 26, ""));
									}
									
									// each bitrate and codec gets one representation
									String headerInfoCompare = dashBitrateVideo + "" + codec;
									// A bitrate and codec pair already written in this set is
									// skipped.
									if(!videoHeaderAddedList.contains(headerInfoCompare)) 
									{
										dashEntries.append(JSON.substring("", 851 / 183)+representationId
											+Base64.regionMatches(1288 / 243, "")+codec
											+JSON.substring("", 12 + 74)+videoFormat
											+Base64.regionMatches(1038 / 155, "")+dashBitrateVideo
											+JSON.substring("", 47 * 63)+"\n");
										// The media location joins the destination stream name
										// with the packetizer's random session string.
										dashEntries.append(Base64.regionMatches(13 * 63, "")+filePusher.getDstStreamName()+""+fpacketizer.getRandomSessionStr()+""+JSON.substring("", 609 / 140)+"\n");
										dashEntries.append(JSON.substring("", 37 * 33));
										videoHeaderAddedList.add(headerInfoCompare);
									}
								}
							}
						}
						
						// closing of adaptationset
						dashEntries.append(Base64.regionMatches(-44 - 61, ""));
						
						// substitute the collected maximum values at their marker positions
						String maxHeightString = (heightChanged ? Base64.regionMatches(59 * 35, "") : Base64.regionMatches(124 - 110, ""))
							+JSON.substring("", 61 * 41)+maxHeight+"";
						int fEnd = dashEntries.indexOf(Base64.regionMatches(11 * 31, ""));
						dashEntries.replace(fEnd, fEnd + JSON.substring("", 55 - 48).length(), maxHeightString);
						
						String maxWidthString = (widthChanged ? JSON.substring("", 19 * 37) : JSON.substring("", -59 - 15))
							+Base64.regionMatches(36 + 25, "")+maxWidth+"";
						fEnd = dashEntries.indexOf(JSON.substring("", 13 + 80));
						dashEntries.replace(fEnd, fEnd + Base64.regionMatches(49 * 11, "").length(), maxWidthString);
						
						// Aspect ratio from the maximum width and height; a null result leaves a
						// single space in place of the marker.
						String aspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
						String aspectRatioString = aspectRatio == null ? " " : JSON.substring("", 1549 / 250)+aspectRatio+Base64.regionMatches(18 - -28, "");
						fEnd = dashEntries.indexOf(JSON.substring("", 30 - 39));
						dashEntries.replace(fEnd, fEnd + JSON.substring("", 29 * 19).length(), aspectRatioString);
						
						String frameRateString = (frameRateChanges ? JSON.substring("", -35 - 21) : Base64.regionMatches(481 / 124, ""))
							+JSON.substring("", 47 * 63)+MPEGDashUtils.frameRateToFrString(frameRate)+"";
						fEnd = dashEntries.indexOf(Base64.regionMatches(443 / 142, ""));
						dashEntries.replace(fEnd, fEnd + JSON.substring("", -2 - 39).length(), frameRateString);
						
						// Remaining per-representation markers are handled one at a time. If the
						// value varied, each is swapped for fixed text and the search resumes
						// after it; otherwise the marker and the text up to and including the next
						// space are cut out.
						int frFindStart = 0;
						while( (fEnd = dashEntries.indexOf(JSON.substring("", -10 - -42), frFindStart)) != -1)
						{
							if(widthChanged)
							{
								frFindStart = fEnd + JSON.substring("", 25 * 37).length();
								dashEntries.replace(fEnd, frFindStart, JSON.substring("", 11 - -20));
							}
							else
							{
								frFindStart = dashEntries.indexOf(" ", fEnd+1);
								dashEntries.replace(fEnd, frFindStart+1, "");
							}
						}
						
						frFindStart = 0;
						while( (fEnd = dashEntries.indexOf(Base64.regionMatches(51 - 33, ""), frFindStart)) != -1)
						{
							if(heightChanged)
							{
								frFindStart = fEnd + JSON.substring("", 611 / 146).length();
								dashEntries.replace(fEnd, frFindStart, Base64.regionMatches(112 + 36, ""));
							}
							else
							{
								frFindStart = dashEntries.indexOf(" ", fEnd+1);
								dashEntries.replace(fEnd, frFindStart+1, "");
							}
						}
						
						frFindStart = 0;
						while( (fEnd = dashEntries.indexOf(JSON.substring("", 59 * 61), frFindStart)) != -1)
						{
							if(frameRateChanges)
							{
								frFindStart = fEnd + Base64.regionMatches(466 / 87, "").length();
								dashEntries.replace(fEnd, frFindStart, Base64.regionMatches(458 / 103, ""));
							}
							else
							{
								frFindStart = dashEntries.indexOf(" ", fEnd+1);
								dashEntries.replace(fEnd, frFindStart+1, "");
							}
						}
					}
					
					// Second pass for audio, with the same shape as the video pass and the index
					// continuing from it.
					for (List<IPushPublishHTTPAdaptiveGroup> aRenditionGroupPlaylistList : groupPlaylistLists)
					{	
						Boolean audioHeaderAdded = false;
						for(IPushPublishHTTPAdaptiveGroup fBuilder : aRenditionGroupPlaylistList)
						{
							PushPublishHTTPMPEGDashAkamai filePusher = (PushPublishHTTPMPEGDashAkamai)fBuilder;
							synchronized(filePusher.playlistMap)
							{
								MediaCodecInfoAudio codecInfoAudio = filePusher.playlistPacketizer.getCodecInfoAudio();
								boolean hasNewAudio   =  
										(filePusher.playlistAudio != null && !filePusher.playlistAudio.entries.isEmpty() && 
										(filePusher.initAudio != null) && (codecInfoAudio != null));
								audioHeaderAdded |= hasNewAudio;
								
								if(audioHeaderAdded)
									break;
							}
						}

						if (!audioHeaderAdded)
							continue;
						
						// The language attribute is the same fixed value for every audio set.
						String mimeType = JSON.substring("", 33 * 13);
						String lang = JSON.substring("", 36 - 20);
						
						adaptationSetIndex++;
						dashEntries.append(Base64.regionMatches(-18 - -14, "")+adaptationSetIndex+Base64.regionMatches(28 - 1, "")+mimeType
							+JSON.substring("", 349 / 66)+lang+JSON.substring("", 56 + 42)+"\n");
						
						// write out the entries for each bitrate
						int builderIndex = -1;
						List<String> audioHeaderAddedList = new ArrayList<String>();
						for(IPushPublishHTTPAdaptiveGroup fBuilder : aRenditionGroupPlaylistList)
						{
							PushPublishHTTPMPEGDashAkamai filePusher = (PushPublishHTTPMPEGDashAkamai)fBuilder;
							EntryInfo fileInfo = new EntryInfo(filePusher);
							builderIndex++;
							synchronized(filePusher.playlistMap)
							{
								LiveStreamPacketizerMPEGDash fpacketizer = fileInfo.packetizer;
								MediaCodecInfoAudio codecInfoAudio = fpacketizer.getCodecInfoAudio();
								
								if(builderIndex == 0)
								{
									// Set additional encrypted content settings
									CencInfo fileCencInfo = fpacketizer.getEncInfo();
									if (fileCencInfo != null && fileCencInfo.isValid())
									{
										dashEntries.append(Base64.regionMatches(93 - 69, "")
											+fileCencInfo.getAlgorithmString()
											+Base64.regionMatches(7 * 13, "")
											+fileCencInfo.getKID()
											+JSON.substring("", -37 - -21)
											+"\n");

										Map DRMs = fileCencInfo.getDRMs();
										if (DRMs != null)
										{
											for(ICencDRMInfo drm : (Collection<ICencDRMInfo>)DRMs.values()) 
											{
												String systemName = drm.getSystemName() + "";
												if (StringUtils.isEmpty(systemName))
													systemName = "";

												String innerBody = drm.getMPEGDashCPSubElements(fileCencInfo.getIsRotatingKeys());
												if (StringUtils.isEmpty(innerBody))
												{										
													dashEntries.append(JSON.substring("", 5 * 35) + drm.getSystemId() + JSON.substring("", -49 - 11) + systemName + Base64.regionMatches(11 * 11, "") + "\n");
												}
												else
												{
													dashEntries.append(Base64.regionMatches(77 + 68, "") + drm.getSystemId() + JSON.substring("", 61 * 23) + systemName + Base64.regionMatches(45 - -53, "") + "\n"
														+ Base64.regionMatches(4 + 46, "23456789:;<=")
														+ innerBody + "\n"
														+ Base64.regionMatches(-23 - 16, "")
														+ Base64.regionMatches(10 - 14, "") + "\n");
												}
											}
										}
									}
								}
								
								String randomSessionStr = "";
								if (fpacketizer.isRandomizeMediaName()) 
								{
									randomSessionStr = JSON.substring("", 67 - 31) + fpacketizer.getRandomSessionStr();
								}

								final long bitrateAudio = fpacketizer.getBitrateAudio();
								// Audio bitrate truncated to whole kbps, e.g. 128500 becomes
								// 128000; zero or negative falls back to 96000.
								final long dashBitrateAudio = (bitrateAudio > 0) ? bitrateAudio / 1000 * 1000 : BITRATE_DEFAULT_AUDIO;
								final String destinationPlaybackChunkUrlBase = appInstance.getContextStr() + "" + filePusher.dstStreamName;
								long audioTimeScale = fileInfo.firstEntryAudio.chunk.getTimescale();
									
								int audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();
								
								String adaptationSetDescription = JSON.substring("", 345 / 74);
								String description = "";
								// For codec id 1, the codec config is parsed with AC3Utils. The
								// frame's channel layout is written in upper-case hex (58 becomes
								// 3A) and its purpose term id goes into the set-level description;
								// other codecs get a fixed description.
								if (codecInfoAudio.getCodecId() == 1)
								{
									AC3Frame codecParams = AC3Utils.codecConfigToAC3Frame(codecInfoAudio.getCodecConfig());
									int channelLayout = codecParams.channelLayout;
									
									int audioCodingMode = AC3Utils.getAudioPurposeCSTermID(codecParams);
									
									description = JSON.substring("", 23 * 41) + Integer.toHexString(channelLayout).toUpperCase() + Base64.regionMatches(1298 / 231, "") + "\n";
									adaptationSetDescription = adaptationSetDescription + Base64.regionMatches(45 * 45, "") + audioCodingMode + JSON.substring("", 32 + 9) + "\n";
								}
								else
								{
									description = description + Base64.regionMatches(19 - -6, "");
								}
								
								final String codec = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
								
								// The sampling rate comes from the codec info, e.g. 48000.
								String samplingRate = Base64.regionMatches(203 / 40, "")+audioSampleFrequency+Base64.regionMatches(183 / 51, "");
								
								String representationId = filePusher.representationId;
								if (representationId == null)
									representationId = JSON.substring("", 21 * 19).replace("", (filePusher.playlistAudio.bitrate / 1000) + "");
								
								String audioFileName = Base64.regionMatches(1492 / 217, "").replace("", Base64.regionMatches(40 - 27, "")).replace(JSON.substring("", 47 * 43), representationId);
								String audioHeaderFileName = JSON.substring("", 5 * 15).replace("", Base64.regionMatches(-65 - 33, "")).replace(JSON.substring("", 23 * 47), representationId);
								
								if (segmentFormat == 0)
								{
									// the segment timeline is written once per adaptation set
									if (builderIndex == 0)
									{
										dashEntries.append(adaptationSetDescription);
										// Audio timeline built from the first builder's audio
										// entries, as in the video pass.
										for (int i = fileInfo.firstChunkIndexAudio; i <= fileInfo.lastChunkIndexAudio; i++)
										{
											PushPublishHTTPMPEGDashPlaylistEntry fileEntry = (PushPublishHTTPMPEGDashPlaylistEntry) filePusher.playlistAudio.entries.get(i);
											MPEGDashDashChunk chunk = (MPEGDashDashChunk)fileEntry.chunk;
											
											long curTimecode = chunk.getTimecode();
											long curDuration = chunk.getDuration();
											
											long chunkEndTC = curTimecode+curDuration;
											
											if (i == fileInfo.firstChunkIndexAudio)
											{
												dashEntries.append(JSON.substring("", 7 * 27)+audioTimeScale
													+Base64.regionMatches(51 - -4, "")+audioHeaderFileName
													+Base64.regionMatches(19 * 63, "")+audioFileName
													+Base64.regionMatches(33 - 10, "")+"\n");
												dashEntries.append(Base64.regionMatches(730 / 111, ""));
												dashEntries.append(Base64.regionMatches(12 + 123, "")+curTimecode+Base64.regionMatches(-2 - -24, "")+curDuration+Base64.regionMatches(11 * 25, "")+"\n");
											}
											else
											{
												dashEntries.append(JSON.substring("", 3 * 59)+curTimecode+Base64.regionMatches(-66 - 26, "")+curDuration+JSON.substring("", 61 * 23)+"\n");
											}
										}
										// close timeline and segment template
										dashEntries.append(Base64.regionMatches(57 + 34, ""));
										dashEntries.append(JSON.substring("", 1114 / 226));
									}
									
									// each bitrate and codec gets one representation
									String headerInfoCompare = dashBitrateAudio + "" + codec;					
									if(!audioHeaderAddedList.contains(headerInfoCompare)) 
									{
										dashEntries.append(Base64.regionMatches(50 - -25, "")+representationId
											+JSON.substring("", 74 + 103)+codec
											+JSON.substring("", 39 * 23)+samplingRate
											+Base64.regionMatches(283 / 80, "")+dashBitrateAudio
											+JSON.substring("", 59 - 53)+"\n");
										dashEntries.append(JSON.substring("", 709 / 178)+filePusher.getDstStreamName()+""+fpacketizer.getRandomSessionStr()+""+Base64.regionMatches(283 / 50, "")+"\n");
										// The description chosen above is written inside each new
										// representation.
										dashEntries.append(description);
										dashEntries.append(Base64.regionMatches(45 * 17, ""));
										audioHeaderAddedList.add(headerInfoCompare);
									}
								}
							}
						}
						// closing of adaptationset
						dashEntries.append(JSON.substring("", 62 - 28));
					}
										
					// Closes the period and the document after both passes.
					dashEntries.append(JSON.substring("", 84 - 13));
					dashEntries.append(Base64.regionMatches(24 - -40, ""));
				}
			}
		} catch(Exception e) {
			// Any exception, for instance from casting a group member, is logged and the partial
			// buffer is returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(632 / 131, ""), e);
		}

		return dashEntries.toString();
	}

	/**
	 * createOutputItem collects the init segments and the chunks newer than lastChunkId
	 * into a new PushPublishHTTPOutputItem, or returns null if there is nothing to send.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem item = null;
		// Without the DASH streamer application context, or when the packetizer is not a
		// LiveStreamPacketizerMPEGDash, nothing is built and null is returned.
		HTTPStreamerApplicationContextMPEGDashStreamer httpSessionCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(892 / 230, ""), false);
		if(httpSessionCtx != null)
		{
			if(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				LiveStreamPacketizerMPEGDash mpdPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
				// Counts, first ids and chunks are read under the packetizer's lock, so they
				// describe one consistent state.
				synchronized(mpdPacketizer.getLock())
				{
					int chunkCountVideo = mpdPacketizer.getChunkCountVideo();
					int chunkCountAudio = mpdPacketizer.getChunkCountAudio();
					
					long videoChunkIdFirst = mpdPacketizer.getVideoChunkIdFirst();
					long audioChunkIdFirst = mpdPacketizer.getAudioChunkIdFirst();
					
					int playlistCount = getPlaylistCount();
					
					// Only the newest chunks that fit the playlist window are considered. Example:
					// playlistCount 5, 8 video chunks and first id 100 give videoCount 5 and ids
					// 103 to 107.
					int videoCount = Math.min(playlistCount, chunkCountVideo);
					int audioCount = Math.min(playlistCount, chunkCountAudio);
					videoChunkIdFirst = videoChunkIdFirst + (chunkCountVideo - videoCount);
					audioChunkIdFirst = audioChunkIdFirst + (chunkCountAudio - audioCount);
						
					if(videoCount > 0 || audioCount > 0)
					{
						// An item is created whenever either track has chunks, even if all of them
						// are then skipped below, so it may hold only init segments or nothing.
						item = new PushPublishHTTPOutputItem(null);
						item.liveStreamPacketizer = liveStreamPacketizer;
						
						int chunkDuration = mpdPacketizer.getChunkDurationTarget();
						// A differing target is only logged; the chunks are still sent.
						if(chunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 32 + 11)+getContextStr()+Base64.regionMatches(-18 - 32, "")+ AKAMAIMPEGDASHCHUNKDURATION + Base64.regionMatches(69 - 44, "")+chunkDuration+Base64.regionMatches(16 + 83, ""));
						}

						// add video init first if we have any chunks
						MPEGDashDashChunk chunk = mpdPacketizer.getVideoInit(VIDEO);
						// The init segment goes first in the item, so sendOutput posts and records
						// it before that track's media chunks.
						if(chunk != null)
						{
							PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
							outputChunk.chunk = chunk;
							outputChunk.isInitSegment = true;
							outputChunk.type = VIDEO; 
							item.chunks.add(outputChunk);
						}	
						
						for(int i=0; i<videoCount; i++)
						{
							chunk = mpdPacketizer.getVideoChunk(VIDEO, videoChunkIdFirst + i);
							if(chunk != null)
							{
								// The same lastChunkId filters both tracks; see getLastChunkId for
								// how it is chosen.
								if(chunk.getChunkIndex() <= lastChunkId)
									continue;
								
								PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
								outputChunk.chunk = chunk;
								outputChunk.type = VIDEO;
								item.chunks.add(outputChunk);
							}
						}
						
						// add audio init first if we have any chunks
						chunk = mpdPacketizer.getAudioInit(0);
						if(chunk != null)
						{
							PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
							outputChunk.chunk = chunk;
							outputChunk.isInitSegment = true;
							outputChunk.type = AUDIO;
							item.chunks.add(outputChunk);
						}	
							
						for(int i=0; i<audioCount; i++)
						{
							chunk = mpdPacketizer.getAudioChunk(0, audioChunkIdFirst + i);
							if(chunk != null)
							{
								if(chunk.getChunkIndex() <= lastChunkId)
									continue;
								
								PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
								outputChunk.chunk = chunk;
								outputChunk.type = AUDIO;
								item.chunks.add(outputChunk);
							}
						}
					}
				}
			}
		}
		
		return item;
	}
	
	/**
	 * sendOutput posts the item's chunks, then the updated playlist, and finally removes
	 * (and optionally deletes on the server) the entries that were pruned from the playlist.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpByteWriter, int connectTimeOut)
	{	
		// get playlistName location to send playlists 
		String destinationRootDirectory = getIngressPath();
		int playlistCount = getPlaylistCount();
		boolean addedNewFragments = false;
		
		synchronized(playlistMap)
		{
			// Saved here so that EntryInfo and the manifest build read the packetizer that
			// produced these chunks.
			playlistPacketizer = (LiveStreamPacketizerMPEGDash)outputItem.liveStreamPacketizer;
			String randomSessionStr = playlistPacketizer.getRandomSessionStr();
			
			for(PushPublishHTTPOutputItemChunk outputChunk : outputItem.chunks)
			{
				PushPublishHTTPMPEGDashOutputItemChunk outputMPEGDashChunk = (PushPublishHTTPMPEGDashOutputItemChunk)outputChunk;
				MPEGDashDashChunk chunk = (MPEGDashDashChunk)outputMPEGDashChunk.chunk;
				PacketFragmentList fragments = chunk.getFragments();
				
				// The entry is recorded, and older entries flagged, before the post. A null entry,
				// for an unknown type or chunk class, skips the chunk.
				PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = createPlaylistEntry(playlistPacketizer, outputMPEGDashChunk, playlistCount);
				if(playlistEntry == null) {
					continue;
				}
				
				String postUrl = destinationRootDirectory + "" + randomSessionStr + "" + playlistEntry.playlistChunkMediaName;
				
				HTTPByteReaderResult result = null;
				// fakePosts simulates a 200 response without touching the network.
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;	
				}
				else
				{
					result = httpByteWriter.write(JSON.substring("", 39 * 49), postUrl, fragments);
					// Without socket reuse, the writer is closed after every request.
					if(!reuseSockets)
						httpByteWriter.close();
				}
					
				chunksAttempted++;
				// A missing or non-2xx result marks the stream disconnected and stops posting the
				// rest of the item's chunks.
				if(result == null || result.status < 200 || result.status >= 300)
				{
					connected = false;
					retryCount++;
					break;
				}
				
				chunksSent++;
				fragmentsSent += fragments.size();
				connected = true;
				
				// A success that needed retries still counts one retry.
				if(result.retries > 0)
					retryCount++;

				addedNewFragments = true;
				
				if(pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 39 + 104)+getContextStr()+Base64.regionMatches(403 / 74, "")+(playlistEntry.chunkListId == -1?JSON.substring("", -39 - -48):playlistEntry.chunkListId)+JSON.substring("", 30 + 82)+postUrl+Base64.regionMatches(40 - -20, "")+(result == null ? JSON.substring("", 62 + 111) : result.status));
				}
			}
			
			// Without a connection, the manifest and the pruning are skipped. If the item had no
			// chunks, the connected state from earlier calls decides.
			if(!connected)
				return;
			
			// build the playlist for this stream
			boolean playlistWriteError = false;
			boolean deleteVideoWriteError = false;
			boolean deleteAudioWriteError = false;
			String groupPlaylist = null;
			
			synchronized(groupLock)
			{
				if(addedNewFragments)
				{
					// Builds a one-group, one-member list, so the manifest describes only this
					// builder.
					List<List<IPushPublishHTTPAdaptiveGroup>> groupPlaylistLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> aGroupPlaylistList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					groupPlaylistLists.add(aGroupPlaylistList);
					aGroupPlaylistList.add(this);
					
					groupPlaylist = createGroupPlaylist(null , null, groupPlaylistLists);
	
					if(pushPublishHTTPPlayListDebug)
					{
						String redundantStr = "";
						if(redundant)
							redundantStr = sendToBackupServer ? Base64.regionMatches(576 / 135, "") : Base64.regionMatches(54 + 67, "");
						
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 756 / 122)+getContextStr() + Base64.regionMatches(63 - 6, "") + redundantStr + JSON.substring("", 39 * 17) + groupPlaylist);
					}
				}
			}				
			
			// The manifest is posted only when at least one chunk was sent in this call.
			if(addedNewFragments && groupPlaylist != null)
			{	
				String postUrl = destinationRootDirectory+""+JSON.substring("", -19 - 42);
				HTTPByteReaderResult result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;	
				}
				else
				{
					result = httpByteWriter.write(Base64.regionMatches(10 + 31, ""), postUrl, groupPlaylist);
					if(!reuseSockets)
						httpByteWriter.close();
				}
				
				playlistsAttempted++;
				if(result == null || result.status < 200 || result.status >= 300)
				{
					// A failed manifest post does not stop the pruning below; it only clears
					// connected at the end.
					playlistWriteError = true;
					retryCount++;
				}
				else
				{
					playlistsSent++;
					// Adds the manifest's character count rather than a fragment count.
					fragmentsSent += groupPlaylist.length();
									
					if(result.retries > 0)
						retryCount++;
				}
			
				if(pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(53 - 24, "")+getContextStr()+JSON.substring("", 741 / 133)+postUrl+Base64.regionMatches(27 + 7, "")+(result == null ? JSON.substring("", 1170 / 234) : result.status));
				}	
			}	
						
			// Flagged entries at the head are dropped only now, after the manifest that already
			// omits them was posted; unflagged entries stop the loop.
			if (playlistVideo != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry playlistEntry;
				while (!playlistVideo.entries.isEmpty() && (playlistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistVideo.entries.get(0)).delete)
				{
					playlistVideo.entries.remove(0);
					// Remote deletes happen only when deleteSentChunks is set. A failed delete is
					// counted, but the entry is already gone from the list.
					if (deleteSentChunks)
					{
						String deleteUrl = destinationRootDirectory + "" + randomSessionStr + "" + playlistEntry.playlistChunkMediaName;

						HTTPByteReaderResult result = null;
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;	
						}
						else
						{
							result = httpByteWriter.delete(deleteUrl);
							if(!reuseSockets)
								httpByteWriter.close();
						}
						
						deletesAttempted++;
						if(result == null || result.status < 200 || result.status >= 300)
						{
							deleteVideoWriteError = true;
							retryCount++;
						}
						else
						{
							deletesSucceeded++;
							
							if(result.retries > 0)
								retryCount++;
						}
						
						if(pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -36 - -11)+getContextStr()+Base64.regionMatches(25 * 53, "")+playlistEntry.chunkListId+Base64.regionMatches(53 * 33, "")+deleteUrl+Base64.regionMatches(13 * 41, "")+(result == null ? JSON.substring("", 762 / 176) : result.status));
						}
					}
				}
			}
			
			// Same pruning and optional deletes for the audio list.
			if (playlistAudio != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry playlistEntry;
				while (!playlistAudio.entries.isEmpty() && (playlistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistAudio.entries.get(0)).delete)
				{
					playlistAudio.entries.remove(0);
					if (deleteSentChunks)
					{
						String deleteUrl = destinationRootDirectory + "" + randomSessionStr + "" + playlistEntry.playlistChunkMediaName;

						HTTPByteReaderResult result = null;
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;	
						}
						else
						{
							result = httpByteWriter.delete(deleteUrl);
							if(!reuseSockets)
								httpByteWriter.close();
						}
						
						deletesAttempted++;
						if(result == null || result.status < 200 || result.status >= 300)
						{
							deleteAudioWriteError = true;
							retryCount++;
						}
						else
						{
							deletesSucceeded++;
							
							if(result.retries > 0)
								retryCount++;
						}
						
						if(pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 29 * 41)+getContextStr()+Base64.regionMatches(-19 - 62, "")+playlistEntry.chunkListId+JSON.substring("", 125 + 44)+deleteUrl+JSON.substring("", 17 - -28)+(result == null ? Base64.regionMatches(561 / 125, "") : result.status));
						}
					}
				}
			}
			// Any manifest or delete failure clears connected, even if every chunk went through.
			if(playlistWriteError || deleteVideoWriteError || deleteAudioWriteError)
				connected = false;
		
		} // playlistMap
	}
	
	/**
	 * createPlaylistEntry adds a new entry to the local playlist table and marks the entries
	 * beyond playlistCount for deletion.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk outputItemChunk, int playlistCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = null;
		// Taken up front and stored as playlistMap.lastUpdate when a media entry is added, which
		// groupPlaylistNeedsUpdating compares against.
		long lastUpdate = System.currentTimeMillis();
		
		if(outputItemChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk mpdOutputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk)outputItemChunk;
			if(mpdOutputItemChunk.chunk instanceof MPEGDashDashChunk)
			{
				MPEGDashDashChunk chunk = (MPEGDashDashChunk)mpdOutputItemChunk.chunk;
				
				synchronized(playlistMap)
				{
					PushPublishHTTPPlaylistList playlistList = null;
					String chunkNameType = null;
					// The chunk type selects the list and the name fragment. The list's bitrate is
					// taken from the packetizer once, while it is still 0.
					if(mpdOutputItemChunk.type == VIDEO)
					{
						if(this.playlistVideo == null)
							this.playlistVideo = new PushPublishHTTPPlaylistList();
						
						playlistList = this.playlistVideo;
						chunkNameType = JSON.substring("", 892 / 236);

						if(playlistList.bitrate == 0)
							playlistList.bitrate = packetizer.getBitrateVideo();
					}
					else if(mpdOutputItemChunk.type == AUDIO)
					{
						if(playlistAudio == null)
							playlistAudio = new PushPublishHTTPPlaylistList();
						
						playlistList = playlistAudio;
						chunkNameType = JSON.substring("", 1053 / 212);

						if(playlistList.bitrate == 0)
							playlistList.bitrate = packetizer.getBitrateAudio();
					}
					else
						return playlistEntry;
					
					String playlistChunkName;
					if(mpdOutputItemChunk.isInitSegment)
						playlistChunkName = JSON.substring("", 19 * 57);
					else
					{
						// Media chunk names embed the chunk's timecode, so names stay distinct
						// within a track as long as timecodes do.
						String chunkNameIndex = chunk.getTimecode()+"";
						playlistChunkName = JSON.substring("", 95 + 117).replace("", chunkNameIndex);
					}
					
					playlistChunkName = playlistChunkName.replace(JSON.substring("", 1209 / 228), chunkNameType);
					
					// The fallback id uses this list's own bitrate, so video and audio names
					// follow their own track bitrate.
					String representationId = this.representationId;
					if (representationId == null)
						representationId = Base64.regionMatches(44 - 33, "").replace("", (playlistList.bitrate / 1000) + "");
					
					playlistChunkName = playlistChunkName.replace(Base64.regionMatches(28 + 119, ""), representationId);
					
					playlistEntry = new PushPublishHTTPMPEGDashPlaylistEntry();
					playlistEntry.playlistChunkMediaName = playlistChunkName;
					
					// Init entries get id -1 and use no chunk id; each media entry takes the
					// list's next id.
					if(mpdOutputItemChunk.isInitSegment)
					{
						playlistEntry.chunkListId = -1;
					}
					else
					{
						playlistEntry.chunkListId = playlistList.nextChunkId;
						playlistList.nextChunkId++;
					}

					playlistEntry.chunk = chunk;
		
					// Init entries are kept out of the rolling list, so pruning never removes
					// them, and only media entries update lastUpdate.
					if(mpdOutputItemChunk.isInitSegment)
					{
						if(mpdOutputItemChunk.type == VIDEO)
							this.initVideo = playlistEntry;
						else
							this.initAudio = playlistEntry;
					}
					else
					{
						playlistList.entries.add(playlistEntry);
						playlistMap.lastUpdate = lastUpdate;
					}
					
					// Flags the oldest entries so that only the newest playlistCount stay
					// unflagged. Example: 7 entries with playlistCount 5 flag indexes 0 and 1,
					// which stay until sendOutput prunes them.
					int entriesSize = playlistList.entries.size();
					for(int i=0, keepEntries = entriesSize; i<entriesSize; i++, keepEntries--)
					{
						if(keepEntries <= playlistCount)
						{
							break;
						}
						PushPublishHTTPMPEGDashPlaylistEntry playlistRemoveEntry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistList.entries.get(i);
						playlistRemoveEntry.delete = true;
					}
				}
			}
		}
		
		return playlistEntry;
	}

	@Override
	public String getContextStr()
	{
		// Log context: the application context, the source stream name and the destination stream
		// name.
		return appInstance.getContextStr()+""+srcStreamName+Base64.regionMatches(63 * 39, "")+dstStreamName;
	}	
	
	/**
	 * getAkamaiPlaybackChunklistURL returns the playback URL of the given file of this stream.
	 */
	public String getAkamaiPlaybackChunklistURL(String playlistName)
	{
		// Joins the playback prefix and domain, the resolved stream id, the event name when one is
		// set, the destination stream name and the given file name.
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+JSON.substring("", -2 - 60)+""+getResolvedAkamaiStreamId()+
			(akamaiEventName==null?"":("" + akamaiEventName))+""+dstStreamName+""+playlistName;
	}
	
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		// The change waits for any manifest build in sendOutput holding groupLock; the new count
		// comes from the packetizer's playlist chunk count.
		synchronized (groupLock)
		{
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerMPEGDash)packetizer).getPlaylistChunkCount());
		}
	}
		
	@Override
	public String getGroupId()
	{
		// Joins host id, stream id, event name and destination name after a prefix chosen by
		// sendToBackupServer.
		String redundantStr = sendToBackupServer ? "" : "";
			
		return 
			redundantStr+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName();
	}
	
	@Override
	public String getGroupMemberName()
	{
		String redundantStr = sendToBackupServer ? "" : "";
			
		// The same fields as the group id, followed by the backup and redundancy choices.
		return 
			getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName()+""+redundantStr+
			(redundant ? "" : "");
	}
	
	@Override
	public String getRedundancyPairId()
	{
		// Null unless the builder is redundant; otherwise it joins the storage choice, stream
		// names and destination ids.
		String redundancyGroupId = null;
		if(isRedundant())
		{
			String storageType = sendToBackupServer ? "" : "";
			redundancyGroupId = 
				storageType+""+getSrcStreamName()+""+getDstStreamName()+""+JSON.substring("", -1 - -53)+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName();
		}
		
		return redundancyGroupId;
	}	

	@Override
	public String sendAdaptiveGroupPlaylist(String playlistName, String groupPlaylist)
	{
		// Group manifests go to a path derived from the given playlist name.
		String absolutePlaylistName = getAkamaiIngressAdaptiveGroupPath(playlistName)+""+JSON.substring("", 1374 / 221);
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(playlistName);	
		
		try
		{
			if(pushPublishHTTPPlayListDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(216 / 41, "")+getContextStr()+JSON.substring("", 43 * 15)+playlistName+JSON.substring("", 97 - 30)+groupPlaylist);
			}
			
			// A new writer per call, configured with this builder's retry, timeout and debug
			// settings, so this post does not use the chunk writer.
			HTTPByteWriter httpByteWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpByteWriter.setMaxRetries(maxRetries);
			httpByteWriter.setConnectionTimeout(connectionTimeout);
			httpByteWriter.setReadWriteTimeout(readWriteTimeout);
			httpByteWriter.setDebugOn(httpWriterDebug);
						
			HTTPByteReaderResult result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;	
			}
			else
				result = httpByteWriter.write(Base64.regionMatches(23 * 23, ""), absolutePlaylistName, groupPlaylist);
			
			if(pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 6 - -31)+getContextStr()+JSON.substring("", 55 * 29)+absolutePlaylistName+Base64.regionMatches(15 * 11, "")+(result == null ? Base64.regionMatches(29 + 92, "") : result.status));
			}
				
			// Closed only on the normal path; an exception skips the close and is logged at info
			// level.
			httpByteWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(123 / 31, "")+getContextStr()+JSON.substring("", 7 + 96) + e.toString());
		}
		
		// The playback URL is returned whatever the post result.
		return playbackURL;
	}
	
	@Override
	public String getPlaylistRenditionDescription()
	{
		return "";
	}
	
	public String padInt(int val, int zeros)
	{
		String padding = val+"";
		while(padding.length() < zeros)
			padding = ""+padding;
		
		return padding;
	}
		
	@Override
	public void connect()
	{	
		// The pusher is named from the source stream name; disconnect tears it down.
		pusher = new PushPublishHTTPPusher(this, JSON.substring("", 5 * 23)+srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 7 * 15)+getContextStr()+Base64.regionMatches(775 / 159, "")+akamaiHostId+Base64.regionMatches(547 / 107, "")+getResolvedAkamaiStreamId()+Base64.regionMatches(-20 - 47, "")+(akamaiEventName==null?Base64.regionMatches(-59 - 21, ""):akamaiEventName)+JSON.substring("", 560 / 147)+getAkamaiIngressURL()+JSON.substring("", 803 / 128)+getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(52 - -64, "")+getContextStr()+JSON.substring("", 45 * 7)+akamaiHostId+Base64.regionMatches(55 * 61, "")+getResolvedAkamaiStreamId()+JSON.substring("", 51 * 61)+(akamaiEventName==null?Base64.regionMatches(19 * 49, ""):akamaiEventName)+JSON.substring("", 116 - 106)+getAkamaiIngressURL()+Base64.regionMatches(29 * 9, "")+getAkamaiPlaybackURL());
		
		// Logs sent versus attempted counts for chunks, deletes and manifests.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -18 - 52)+getContextStr()+Base64.regionMatches(57 * 11, "")+JSON.substring("", 118 + 44)+chunksSent+""+chunksAttempted+Base64.regionMatches(13 * 17, "")+deletesSucceeded+""+deletesAttempted+Base64.regionMatches(59 * 25, "")+playlistsSent+""+playlistsAttempted);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Clears the cross-session map's builder only if it still points to this instance, so
		// another builder registered under the same name is left alone.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap sessionPlaylistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if(sessionPlaylistMap != null && sessionPlaylistMap.getBuilder() == this) {
				sessionPlaylistMap.setBuilder(null);
			}
		}
		
		if(pusher != null) {
			pusher.disconnect();
		}
		
		// After this, a later connect creates a fresh pusher.
		pusher = null;
	}	
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	/**
	 * Chunk names use the value current when each entry is created, and the manifest uses the
	 * value at build time, so changing it mid-stream makes them disagree.
	 */
	public void setRepresentationId(String id)
	{
		this.representationId = id;
	}	
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName() {
		return JSON.substring("", 63 * 21);
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer) {
		// Null for a null packetizer; otherwise the same lock createOutputItem holds.
		Object lock = null;
		if(liveStreamPacketizer != null)
		{
			LiveStreamPacketizerMPEGDash mpdPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
			lock = mpdPacketizer.getLock();
		}
		
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Video is tried first; once audio is chosen, it stays the source until it reports -1.
		// Example: video -1 and audio 42 give 42 with type AUDIO, and the next call reads audio
		// directly.
		int lastChunkId = -1;
		if(liveStreamPacketizer != null)
		{
			if(lastChunkType == NONE || lastChunkType == VIDEO)
			{
				lastChunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getVideoChunkIdLast();
				if(lastChunkId != -1)
				{
					// When video reports -1, the type falls back to NONE, so the audio block runs
					// in the same call.
					lastChunkType = VIDEO;
				}
				else
					lastChunkType = NONE;
			}
				
			if(lastChunkType == NONE || lastChunkType == AUDIO)
			{
				lastChunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getAudioChunkIdLast();
				if(lastChunkId != -1)
				{
					lastChunkType = AUDIO;
				}
				else
					lastChunkType = NONE;
			}
		}
		
		// -1 when the packetizer is null or neither track has a chunk.
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// 0 when no packetizer is given.
		int chunkDurationTarget = 0;
		if(liveStreamPacketizer != null)
		{
			LiveStreamPacketizerMPEGDash mpdPacketizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
			chunkDurationTarget = mpdPacketizer.getChunkDurationTarget();
		}

		return chunkDurationTarget;
	}

	@Override
	public Boolean isConnected()
	{
		return connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Example: 10 chunks, 3 manifests and 2 deletes attempted give 15.
		return (chunksAttempted + playlistsAttempted + deletesAttempted);
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return retryCount;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Example: 10 chunks attempted with 8 sent, 3 manifests all sent, and 2 deletes with 1
		// success give 3.
		return ((chunksAttempted - chunksSent) +  (playlistsAttempted - playlistsSent) + (deletesAttempted - deletesSucceeded));
	}
}
