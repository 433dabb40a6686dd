/*
 * Builds a live MPEG-DASH index over one or more live packetizers and serves manifests and chunks
 * from it. init collects index items: from the renditions of a parsed media list when the media
 * reader content type is 2, otherwise from a single packetizer found by stream name. indexFile
 * then probes each item and files the ones it accepts into three bitrate-ordered maps: combined,
 * video-only and audio-only. buildManifest walks those maps to write the MPD text, and getChunk
 * maps a request's representation id back to an item and delegates to it. The `order` list and the
 * maps are written under the `items` monitor, and callers are expected to run init before
 * indexFile, and indexFile before getManifest or getChunk.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Passed to WMSLoggerFactory.getLogger by every log call in this class.
	 */
	protected final static Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected final static String CLASSNAME = "";
	public static final String DATEFORMAT = "";

	/**
	 * buildManifest writes this into an audio Representation when the item reports an audio
	 * bitrate of 0 or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;		// used when the audio bitrate is unknown
	/**
	 * buildManifest writes this into a video Representation when the item reports a video bitrate
	 * of 0 or less; positive bitrates are rounded down to a whole thousand instead.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;		// used when the video bitrate is unknown

	/**
	 * Shared formatter used by getDateString for MPD timestamps, fixed to GMT and the US locale so
	 * output does not depend on the server's locale; FastDateFormat instances can be shared across
	 * request threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.substring("", 993 / 147),SystemUtils.gmtTimeZone,Locale.US);

	/**
	 * Milliseconds, written into the MPD through MPEGDashUtils.millisToDurationStr, so 6000 yields
	 * a six second buffer hint.
	 */
	private int minBufferTime = 6000;
	
	/**
	 * Orders rendition key maps by ascending bitrate, so iterating any of the three maps goes from
	 * the lowest to the highest bitrate. Each key map must carry one of the bitrate entries the
	 * comparator reads, or Long.valueOf fails when the entry is inserted.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> left, Map<String, String> right)
		{
			// Equal maps compare as 0, so putting a key map equal to an existing one replaces that
			// entry's item instead of adding a second entry.
			int result = left.equals(right) ? 0 : 1;
			if (result != 0)
			{
				
				// Falls back to a second key when the first is absent, because video-only,
				// audio-only and combined key maps store their bitrate under different keys.
				String bitrateStrLeft = left.get(Base64.regionMatches(21 * 15, ""));
				if(bitrateStrLeft == null)
					bitrateStrLeft = left.get(Base64.regionMatches(13 * 7, ""));
				Long bitrateLeft = Long.valueOf(bitrateStrLeft);
				
				String bitrateStrRight = right.get(Base64.regionMatches(21 * 47, ""));
				if(bitrateStrRight == null)
					bitrateStrRight = right.get(Base64.regionMatches(9 * 37, ""));
				Long bitrateRight = Long.valueOf(bitrateStrRight);
				
				result = bitrateLeft.compareTo(bitrateRight);
							
				// A tie on bitrate is turned into 1 so two distinct renditions at the same
				// bitrate, for example 800000 with different codecs, both stay in the TreeMap,
				// with the later insertion placed after the earlier one.
				if(result == 0)
					result = 1;
			}
			return result;
		}
	};

	// all renditions, keyed by rendition attributes
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	
	/**
	 * Audio-only renditions keyed by bitrate, channel count, language and codec string; iteration
	 * position is the audio representation index used by buildManifest and
	 * getItemForRepresentationId.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Video-only renditions keyed by bitrate and codec string; iteration position is the video
	 * representation index.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	
	/**
	 * Every item discovered by init or indexPlaylist, in discovery order, including items that
	 * indexFile later rejects. It is guarded by the items monitor and backs the stream-name and
	 * bitrate lists and the single-item shortcut in getChunk.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
	
	/**
	 * Sets up the base state and a disconnected MediaStream bound to this session, then discovers
	 * items through either the playlist path or a single packetizer lookup. Items are only created
	 * here; codec data and chunk lists are filled later by indexFile.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String filePath, String streamExt, String streamName, long startTime, long endTime, long playDuration, TimedTextRequest ttr, String queryStr)
	{
		super.init(appCtx, httpStreamerSession, filePath, streamExt, streamName, startTime, endTime, playDuration, ttr,queryStr);

		MediaStreamMap mediaStreams = appInstance.getStreams();

		// Gives the index a MediaStream object that carries the requested name and this HTTP
		// session, initialised against the application's stream map with empty properties.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(mediaStreams, 0, new WMSProperties());

		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpStreamerSession);

		// Content type 2 selects the media-list path, where each rendition of the list becomes its
		// own item; any other type yields at most one item.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();			
		}
		else
		{
			// Combine the extension and stream name and strip the prefix
            String validExtTemp = streamExt+""+streamName;
			// The extension and stream name are joined and a fixed prefix is removed when present,
			// so the packetizer lookup uses the bare stream name.
			String namePrefix = Base64.regionMatches(-37 - 23, "");
			if(validExtTemp.startsWith(namePrefix))
				validExtTemp = validExtTemp.substring(namePrefix.length());
			
			// Looks up the packetizer already registered for this name under the session's
			// packetizer setting; the cast assumes the registered packetizer is the MPEG-DASH
			// type.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)mediaStreams.getLiveStreamPacketizer(validExtTemp, httpStreamerSession.getLiveStreamingPacketizer(), false);
			// With no packetizer only a warning is logged, so `order` stays empty and a later
			// indexFile returns false.
			if (livePacketizer == null)
			{
				String streamNamePath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 32 + 68) + streamNamePath + JSON.substring("", -4 - 36) + validExtTemp + Base64.regionMatches(334 / 57, ""));	
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(validExtTemp);
				item.setLivePacketizer(livePacketizer);
				
				// Appending under the items monitor keeps `order` consistent with the snapshots
				// taken by getOrderedItems and getChunk.
				synchronized(items)
				{
					order.add(item);					
				}
			}
		}

	}

	/**
	 * Reads the media list for this stream and turns each qualifying rendition of its first
	 * segment into an item. Only renditions of type 9 are used, and later segments are ignored.
	 * Any of the three early exits leaves reloadMediaList true and adds no item.
	 */
	public void indexPlaylist()
	{
		String streamNamePath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		String liveStreamingPacketizer = httpStreamerSession.getLiveStreamingPacketizer();
		// The session's validated flag decides whether a live packetizer is resolved for each
		// rendition; when it is false, items are created with a null packetizer.
		boolean cupertinoMode = httpStreamerSession.isValidated();
		MediaStreamMap mediaStreams = appInstance.getStreams();

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Marks the list for reload because parsing produced no list, then stops without
				// touching `order`.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(5 * 45, "") + streamNamePath + JSON.substring("", 103 + 49));
				return;
			}
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(11 * 43, "") + streamNamePath + JSON.substring("", 742 / 130));
				return;
			}

			// An empty rendition list is handled like a missing list: reload flag set, warning
			// logged, no items.
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 342 / 100) + streamNamePath + Base64.regionMatches(400 / 113, ""));
				return;
			}


			// Cleared only once at least one rendition exists, before the loop runs, so it stays
			// false even if every rendition is later skipped.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
				if (rendition.getType() != 9)
					continue;

				String mediaStreamName = rendition.getName();
				// Rendition names may carry a fixed prefix, which is stripped so the name matches
				// the packetizer registry.
				String namePrefix = JSON.substring("", 1167 / 234);
				if (mediaStreamName.startsWith(namePrefix))
				{
					mediaStreamName = mediaStreamName.substring(namePrefix.length());
				}

				long bitrateAudio = rendition.getBitrateAudio();
				long bitrateVideo = rendition.getBitrateVideo();
				long bitrateTotal = rendition.getBitrateTotal();
				// When the list gives no total bitrate, the sum of the parts is used, for example
				// 96000 audio plus 500000 video gives 596000.
				if (bitrateTotal <= 0)
				{
					bitrateTotal = bitrateAudio + bitrateVideo;
				}
				
				String audioLang = rendition.getLanguage();
				
				LiveStreamPacketizerMPEGDash livePacketizer = null;

				// The packetizer is resolved only in validated mode with a named packetizer type;
				// a failed lookup there skips just this rendition and the loop continues.
				if (cupertinoMode && liveStreamingPacketizer != null)
				{
					livePacketizer = (LiveStreamPacketizerMPEGDash)mediaStreams.getLiveStreamPacketizer(mediaStreamName, liveStreamingPacketizer, false);
					if (livePacketizer == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(306 / 87, "") + streamNamePath + JSON.substring("", 560 / 163) + mediaStreamName + JSON.substring("", 106 + 84));
						continue;
					}
				}

				// Each item records the rendition's name, bitrates, language and packetizer; codec
				// details and chunk lists come later from indexStream in indexFile.
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(mediaStreamName);
				indexItem.setBitrate(bitrateTotal);
				indexItem.setBitrateAudio(bitrateAudio);
				indexItem.setBitrateVideo(bitrateVideo);
				indexItem.setAudioLang(audioLang);
				indexItem.setLivePacketizer(livePacketizer);

				synchronized(items)
				{
					order.add(indexItem);					
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends discovery for the whole list, but items already appended to
			// `order` are kept.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1298 / 235, "") + streamNamePath + JSON.substring("", 266 / 57), e);
		}
	}

	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String fullPath)
	{
		// The validated flag decides whether an item that has no chunks yet is rejected.
		boolean cupertinoMode = httpSession.isValidated();

		appInstance.getStreams();

		String streamNamePath = appInstance.getContextStr() + "" + fullPath;

		boolean result = false;

		// Iterates a snapshot of `order`, so items appended concurrently by init do not disturb
		// this loop; an exception for one item is logged and the next item is still processed.
		for(HTTPStreamerMPEGDashLiveIndexItem liveItem :getOrderedItems())
		{
			try
			{
				// Fills the item's chunk list and codec information from its stream; every check
				// below reads what this call produced.
				liveItem.indexStream(httpSession, liveItem.getStreamName());

				// Items without chunks are skipped in validated mode or outside the media-list
				// path; on the media-list path in non-validated mode, an empty item is still
				// indexed.
				if (liveItem.getItemCount() < 1 && (cupertinoMode || httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-26 - 27, "") + streamNamePath + Base64.regionMatches(27 * 39, ""));
					continue;
				}

				// Integer division truncates to whole thousands: 1234567 becomes 1234000. These
				// rounded values become the map keys and decide whether audio and video are
				// present.
				long videoBitrate = (liveItem.getBitrateVideo()/1000) * 1000;	// round down
				long audioBitrate = (liveItem.getBitrateAudio()/1000) * 1000;		// round down
				long totalBitrate = (liveItem.getBitrate()/1000) * 1000;
				
				// Media presence comes from the rounded bitrate, so a rendition reporting a
				// bitrate below 1000 counts as having no such track.
				boolean hasVideo = videoBitrate > 0;
				boolean hasAudio = audioBitrate > 0;

				if(hasVideo)
				{
					// Video reported by bitrate but without parsed codec information is rejected,
					// since its codec string could not be built.
					if(liveItem.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(47 * 51, "") + streamNamePath + JSON.substring("", -40 + 127));
						continue;					
					}
				}


				if(hasAudio)
				{
					// The same rule applies to audio: a positive audio bitrate requires codec
					// information.
					if(liveItem.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 216 / 34) + streamNamePath + Base64.regionMatches(66 + 26, ""));
						continue;					
					}

					// Codec id 1 is the AC-3 case checked below; any rate other than 48000, for
					// example 44100, rejects the item with a warning.
					int sampleFrequency = liveItem.codecInfoAudio.getAudioSampleFrequency();
					
					// AC-3 audio must be sampled at 48kHz
					if(liveItem.codecInfoAudio.getCodecId() == 1 && sampleFrequency != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", -62 - 17) + streamNamePath + JSON.substring("", 50 + 68) + sampleFrequency + JSON.substring("", 67 - 5));
						continue;										
					}

				}

				// The method returns true once at least one accepted item carries audio or video;
				// an item with neither is still filed in the combined map but does not make the
				// result true.
				if(hasVideo || hasAudio)
				{
					result |= true;
				}

				// All three maps are written under the items monitor, the same lock used for
				// `order`.
				synchronized(items)
				{				  
					String audioLang = liveItem.getAudioLang();
					
					MediaCodecInfoVideo codecInfoVideo = liveItem.getCodecInfoVideo();
					MediaCodecInfoAudio codecInfoAudio = liveItem.getCodecInfoAudio();
					
					int channelCount = 2;
					
					if(hasAudio)
						channelCount = liveItem.codecInfoAudio.getAudioChannels();
					
					// Index video by bitrate and codec string
					
					if(hasVideo)
					{
						// The video key holds only the rounded video bitrate and codec string, so
						// two renditions that differ only in audio map to equal keys here, and the
						// later one replaces the earlier.
						Map<String, String> videoRenditionsMap = new HashMap<String, String>();
						videoRenditionsMap.put(JSON.substring("", 59 * 51), videoBitrate + "");						
						String codecString = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						videoRenditionsMap.put(Base64.regionMatches(47 * 9, ""), codecString);
						itemsVideo.put(videoRenditionsMap, liveItem); 
					}

					// Index audio by bitrate, channel count, language and codec string
					if(hasAudio)
					{
						// The audio key adds channel count and language to bitrate and codec. The
						// language may be null, which HashMap accepts as a value.
						Map<String, String> audioRenditionsMap = new HashMap<String, String>();
						audioRenditionsMap.put(Base64.regionMatches(11 * 25, ""), audioBitrate + "");
						audioRenditionsMap.put(JSON.substring("", 26 - -36), channelCount + "");
						audioRenditionsMap.put(Base64.regionMatches(94 - 80, ""), audioLang);
						String codecString = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
						audioRenditionsMap.put(Base64.regionMatches(54 + 89, ""), codecString);		
						itemsAudio.put(audioRenditionsMap, liveItem);
					}		

					// The combined key always carries the rounded total bitrate and adds the video
					// and audio attributes that are present, so it separates renditions that the
					// per-type maps might merge.
					Map<String, String> renditionMap = new HashMap<String, String>();

					// Index by total bitrate
					renditionMap.put(Base64.regionMatches(1060 / 192, ""), totalBitrate + "");

					if(hasVideo)
					{
						renditionMap.put(JSON.substring("", 209 / 51), videoBitrate + "");
						String codecString = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						renditionMap.put(Base64.regionMatches(574 / 88, ""), codecString);					
					}

					if(hasAudio)
					{
						renditionMap.put(JSON.substring("", 19 + 33), audioBitrate + "");
						renditionMap.put(JSON.substring("", 11 * 57), channelCount + "");
						renditionMap.put(JSON.substring("", -7 - 19), audioLang);
						String codecString = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
						renditionMap.put(JSON.substring("", 885 / 160), codecString);
					}

					// Re-running indexFile on the same item with unchanged attributes produces an
					// equal key map and therefore overwrites the existing entry rather than
					// duplicating it.
					items.put(renditionMap, liveItem); 
				}
			}
			catch (Exception e)
			{
				// Errors are contained per item, so one failing stream does not stop the rest from
				// being indexed.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 379 / 86) + streamNamePath + JSON.substring("", 16 - 9), e);
			}
		}
		return result;
	}

	/**
	 * Counts every discovered item in `order`, whether or not indexFile accepted it.
	 */
	@Override
	public int getNumStreams()
	{
		int count =0;
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		return orderedItems.size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			String streamName = mpegDashLiveIndexItem.getStreamName();
			streamNames.add(streamName);
		}

		return streamNames;
	}
	
	/**
	 * Copies `order` under the items monitor so callers can iterate without holding the lock and
	 * without seeing later appends.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		synchronized(items)
		{
			orderedItems.addAll(order);			
		}
		
		return orderedItems;
	}

	/**
	 * Each name passes through adjustStreamName, and items for which it returns null are left out,
	 * so this list can be shorter than getStreamNamesRaw.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			String streamName = adjustStreamName(mpegDashLiveIndexItem.getStreamName());

			if(streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	/**
	 * Collects total bitrates in discovery order with duplicates removed: items at 500000, 800000
	 * and 500000 give [500000, 800000]. Values are the items' stored bitrates, not rounded.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> bitratesStr = new ArrayList<Long>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			Long bitrateLong = new Long(mpegDashLiveIndexItem.getBitrate() + "");

			if(!bitratesStr.contains(bitrateLong))
				bitratesStr.add(bitrateLong);
		}

		return bitratesStr;
	}

	/**
	 * Same de-duplicated, discovery-ordered list as getBitratesLongs, as strings.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitratesStr = new ArrayList<String>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			String bitrateStr = mpegDashLiveIndexItem.getBitrate() + "";

			if(!bitratesStr.contains(bitrateStr))
				bitratesStr.add(bitrateStr);
		}

		return bitratesStr;
	}

	/**
	 * Audio bitrates per item, de-duplicated in discovery order; an item without audio contributes
	 * "0".
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> bitratesStr = new ArrayList<String>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			String bitrateStr = mpegDashLiveIndexItem.getBitrateAudio() + "";

			if(!bitratesStr.contains(bitrateStr))
				bitratesStr.add(bitrateStr);
		}

		return bitratesStr;		
	}

	/**
	 * Video bitrates per item, de-duplicated in discovery order; an item without video contributes
	 * "0".
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitratesStr = new ArrayList<String>();

		for(HTTPStreamerMPEGDashLiveIndexItem mpegDashLiveIndexItem : getOrderedItems())
		{
			String bitrateStr = mpegDashLiveIndexItem.getBitrateVideo() + "";

			if(!bitratesStr.contains(bitrateStr))
				bitratesStr.add(bitrateStr);
		}

		return bitratesStr;		
	}
	
	/**
	 * The representation id is a position in the bitrate-ordered list for the chunk type, the same
	 * position buildManifest used as liveItemIndex. Ids below zero or past the end yield null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> list = getItemsByType(chunkType);
		
		if(representationId >= 0 && representationId < list.size())
		{
			indexItem = list.get(representationId);
		}
		
		return indexItem;
	}

	/**
	 * Looks up the combined map under the items monitor and returns the adjusted stream name, or
	 * null when no entry matches.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem liveItem = null;
		
		synchronized(items)
		{
			liveItem = items.get(bitrateStr);
		}
		
		if(liveItem != null)
		{
			streamName = adjustStreamName(liveItem.getStreamName());
		}
		return streamName;
	}

	/**
	 * Uses the audio-only map; null when nothing matches or adjustStreamName rejects the name.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String renditionStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem liveItem = null;
		
		synchronized(items)
		{
			liveItem = itemsAudio.get(renditionStr);
		}
		
		if(liveItem != null)
			streamName = adjustStreamName(liveItem.getStreamName());
		
		return streamName;
	}

	/**
	 * Uses the video-only map; null when nothing matches or adjustStreamName rejects the name.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String renditionStrVideo)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem liveItem = null;
		
		synchronized(items)
		{
			liveItem = itemsVideo.get(renditionStrVideo);
		}
		
		if(liveItem != null)
			streamName = adjustStreamName(liveItem.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Returns a copy in comparator order, so the result can be indexed by position outside any
	 * lock. Type 0 copies under the items monitor, types 1 and 2 lock the respective map object
	 * itself, and any other type gives an empty list.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int chunkType)
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> liveItemList = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

		// 0: all media, 1: video, 2: audio
		if(chunkType == 0)
		{		  
			synchronized(items)
			{
				liveItemList.addAll(items.values());
			}
		}
		else if(chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				liveItemList.addAll(itemsVideo.values());
			}
		}
		else if(chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				liveItemList.addAll(itemsAudio.values());
			}		  
		}
		
		return liveItemList;
	}

	@Override
	public void close()
	{

	}

	@Override
	public void open()
	{
	}

	public MPEGDashDashChunk getChunk(int representationId, long chunkTime)
	{
		MPEGDashDashChunk result = null;

		return result;
	}

	/**
	 * Formats in GMT with the shared formatter; appendSuffix is unboxed, so it must not be null.
	 */
	public String getDateString(Date date, Boolean appendSuffix)
	{
		return fastDateFormat.format(date) + (appendSuffix.booleanValue() ? "":"");
	}

	/**
	 * Logs a warning naming the application context and returns null; getManifest uses it for
	 * manifest type 3.
	 */
	private final MPEGDashProfileManifest getUnsupportedManifest(int httpStreamingProfile, boolean audioPresent, boolean videoPresent)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(1330 / 250, "") + appInstance.getContextStr() + Base64.regionMatches(113 + 114, ""));
		return null;
	}

	/**
	 * Writes a complete MPD into a StringBuffer: header, profiles, timing attributes, one period
	 * with id 0, then a video and an audio adaptation set. The first combined item is the
	 * reference for timing, DRM and language, and per-representation layout depends on
	 * httpStreamingProfile 0, 1 or 2. It returns null whenever a required item, packetizer or
	 * chunk is missing, so callers must handle a null result.
	 */
	private final MPEGDashProfileManifest buildManifest(int httpStreamingProfile, boolean audioPresent, boolean videoPresent)
	{
		MPEGDashProfileManifest mpd = new MPEGDashProfileManifest();
		StringBuffer mpdPlaylist = new StringBuffer();

		// Each list is a private snapshot, so positions stay stable while the manifest is written,
		// even if indexFile runs meanwhile.
		List<HTTPStreamerMPEGDashLiveIndexItem> mediaItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioItems = getItemsByType(2);

		// Video Only or audio only checks
		if(mediaItems.isEmpty() || (videoPresent && !audioPresent && videoItems.isEmpty()) || (audioPresent && !videoPresent && audioItems.isEmpty()))
			return null;

		// The reference item is the lowest-bitrate entry of the combined map, and its packetizer
		// supplies the chunk target, profile flags and update timing for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem mediaItem = mediaItems.get(0);

		if(mediaItem == null)
			return null;

		LiveStreamPacketizerMPEGDash livePacketizer = mediaItem.getLivePacketizer();
		
		// An item created without a packetizer, as the playlist path does in non-validated mode,
		// cannot produce a manifest.
		if(livePacketizer == null)
			return null;

		long totalDurationMs = mediaItem.getDuration();
		// The date-suffix flag comes from the packetizer's properties and defaults to true when
		// the property is absent.
		Boolean appendDateSuffix = livePacketizer.getProperties().getPropertyBoolean(JSON.substring("", 31 * 61), true);

		Boolean audioPresentTemp = mediaItem.getCodecInfoAudio() != null;
		Boolean videoPresentTemp = mediaItem.getCodecInfoVideo() != null;

		// Live edge is last chunk
		IHTTPStreamerMPEGDashIndexItem indexItem = mediaItem.getIndexItem(0);
		// The last chunk is the live edge; both ends must resolve or no manifest is built.
		IHTTPStreamerMPEGDashIndexItem liveEdgeItem = mediaItem.getIndexItem(mediaItem.getItemCount()-1);
		
		if(indexItem == null || liveEdgeItem == null)
			return null;
		
		// Duration spans the first chunk's start to the last chunk's stop: a start of 10000 and a
		// stop of 70000 give 60000 ms.
		totalDurationMs = liveEdgeItem.getStopTimecode() - indexItem.getStartTimecode();

		Object oModUTCTimeStr = null;
		
		long availableStartTimeOffsetSec = 0; // dummy field	
		long timeShiftBufferDepth = 0; // dummy value		
		
		long firstChunkStartTimecode = indexItem.getStartTimecode();
		long firstChunkDurationMs = indexItem.getStopTimecode() - firstChunkStartTimecode;

		boolean strictSpecComplianceForAST = livePacketizer.isStrictSpecComplianceForAST();

		// Start time of the period
		long elapsedTimeMS = 0;

		// Wall clock time of the start of the movie presentation
		long availabilityStartMS;

		// Strict mode also moves the period start to the first chunk's timecode, except for
		// profile 0, and subtracts that timecode from the availability start. With a first chunk
		// created at T, lasting 2000 ms and starting at 10000, the start becomes T − 12000.
		if(strictSpecComplianceForAST)
		{		
			if(httpStreamingProfile != 0)
				elapsedTimeMS = firstChunkStartTimecode;

			availabilityStartMS = indexItem.getCreationDate().getTime() - firstChunkDurationMs - firstChunkStartTimecode;
		}
		else
		{
			// Non-strict mode backs off only the first chunk's duration, so the same chunk gives T
			// − 2000 and the period starts at 0.
			availabilityStartMS = indexItem.getCreationDate().getTime() - firstChunkDurationMs;
		}
	
		Date availabilityStartDate = new Date(availabilityStartMS);

		// minimumUpdatePeriod
		int maxChunkDuration = livePacketizer.getChunkDurationTarget();
		// Time until one chunk target plus a second past the live edge's creation: an edge created
		// 3000 ms ago with a 2000 ms target gives 0, which the next step turns into 1000.
		long minimumUpdatePeriod = liveEdgeItem.getCreationDate().getTime() + maxChunkDuration + 1000 - (new Date().getTime());
		
		// Fall back to one second
		if(minimumUpdatePeriod <= 0)
			minimumUpdatePeriod = 1000;
		
		// A configured period other than −1 replaces the computed one, and it is applied after the
		// one-second fallback, so it is written as given.
		long minimumUpdatePeriodOverride = livePacketizer.getMinimumUpdatePeriod();
		if(minimumUpdatePeriodOverride != -1)
			minimumUpdatePeriod = minimumUpdatePeriodOverride;

		boolean appendPublishTime = livePacketizer.getMpdPublishTime();
		boolean hbbtvLiveProfile = livePacketizer.isHbbtvLiveProfileEnabled();
		String additionalProfileStr = livePacketizer.getAdditionalLiveProfiles();

		// Integer arithmetic gives one and a half chunk targets: 2000 becomes 3000 and 2001
		// becomes 3001.
		int maxSegmentDuration = maxChunkDuration * 3 / 2;
		
		mpdPlaylist.append(JSON.substring("", 110 + 98));

    mpdPlaylist.append(JSON.substring("", 724 / 136));
    mpdPlaylist.append(JSON.substring("", 43 - 49));
    mpdPlaylist.append(JSON.substring("", 55 * 43));
    
    // DRM Information
    CencInfo encInfo = mediaItem.getEncInfo();
    // Header DRM namespaces are written only for valid encryption info, one line per DRM system
    // that reports a namespace; the namespace is taken from the reference item only.
    if(encInfo != null && encInfo.isValid())
    {
      mpdPlaylist.append(JSON.substring("", -6 - 8));
      
      // Loop over all DRM Systems
      Map<String, ICencDRMInfo> drmInfoMap = encInfo.getDRMs();
      if(drmInfoMap != null)
      {
      	for(ICencDRMInfo drmInfoItem : drmInfoMap.values())
        {
          String drmNamespace = drmInfoItem.getNameSpaces();
          
          if(drmNamespace != null)
          {
            mpdPlaylist.append(Base64.regionMatches(16 - -17, "!\"#$%") + drmNamespace + "\n");
          }
        }
      }
    }
    
    mpdPlaylist.append(Base64.regionMatches(36 + 74, ""));
    
    String profilePrefix = null;
    
    // Profile 2 selects its own profile prefix; otherwise the HbbTV flag selects another prefix,
    // and otherwise a default one is used.
    if(httpStreamingProfile == 2)
      profilePrefix = JSON.substring("", 27 * 33);        
    else if(hbbtvLiveProfile)
    	profilePrefix = Base64.regionMatches(61 * 27, "");
    else
    	profilePrefix = JSON.substring("", 591 / 185);
    
    // Each entry of the additional profile string, trimmed, is appended after the chosen prefix
    // before the attribute is written.
    if(!StringUtils.isEmpty(additionalProfileStr))
    {
    	String[] profiles = additionalProfileStr.split("");
    	
    	for(String profile : profiles)
    		profilePrefix = profilePrefix + "" + profile.trim();    
    }
    
    String profileAttrStr = Base64.regionMatches(742 / 227, "") + profilePrefix + "";

    mpdPlaylist.append(profileAttrStr + "\n");
    mpdPlaylist.append(JSON.substring("", 30 - 3));        
    mpdPlaylist.append(JSON.substring("", 14 + 93) + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + Base64.regionMatches(112 + 52, "") + "\n");
    
    // The publish time uses the current clock and is written only when the packetizer enables it;
    // it is always formatted with the suffix flag set.
    if(appendPublishTime)
    	mpdPlaylist.append(Base64.regionMatches(521 / 95, "") + getDateString(new Date(), true) + JSON.substring("", 847 / 229) + "\n");
        
    // The availability start computed above is written with the packetizer's date-suffix setting.
    mpdPlaylist.append(JSON.substring("", 973 / 160) + getDateString(availabilityStartDate, appendDateSuffix) + Base64.regionMatches(-12 + 37, "") + "\n");
      
    mpdPlaylist.append(JSON.substring("", 59 * 49) + MPEGDashUtils.millisToDurationStr(totalDurationMs) + "" + "\n");

    mpdPlaylist.append(Base64.regionMatches(709 / 150, "") + MPEGDashUtils.millisToDurationStr(maxSegmentDuration) + Base64.regionMatches(-45 - 30, "") + "\n");

    // The buffer hint is the fixed minBufferTime field, not derived from chunk durations.
    mpdPlaylist.append(JSON.substring("", 8 - -3) + MPEGDashUtils.millisToDurationStr(minBufferTime) + Base64.regionMatches(1238 / 208, "") + "\n");
    
    mpdPlaylist.append(JSON.substring("", 85 + 33));
    mpdPlaylist.append(Base64.regionMatches(29 * 45, "") + streamName + Base64.regionMatches(-33 - 36, "") + "\n");
    
    mpdPlaylist.append(JSON.substring("", 105 + 36));
    mpdPlaylist.append(Base64.regionMatches(-18 - 14, ""));
    
    // A single period with id 0; its start is elapsedTimeMS, which is nonzero only in strict mode
    // for profiles other than 0.
    int periodID = 0;
    mpdPlaylist.append(Base64.regionMatches(22 + 2, "") + periodID + JSON.substring("", 38 - -55) + MPEGDashUtils.millisToDurationStr(elapsedTimeMS) + Base64.regionMatches(13 * 61, "") + "\n");

    // Pre-incremented as each set opens, so video gets set 0, and audio gets set 1 when video was
    // written and set 0 otherwise.
    int adaptationSetIndex = -1;
    
    boolean templateVideoChunks = false;
    
    // index is adaptationsetid
    if(videoPresent && !videoItems.isEmpty())
    {
    	// The adaptation-set opening written here carries the marker text that the replacement
    	// steps after the loop search for, so it must be written before them.
    	String videoSetStr = Base64.regionMatches(163 / 49, "");

    	mpdPlaylist.append(Base64.regionMatches(535 / 82, "") + (++adaptationSetIndex) + JSON.substring("", 61 * 11) + videoSetStr + Base64.regionMatches(53 * 5, "") + "\n");

    	// Running maxima and flags showing whether any rendition differs; they decide whether the
    	// set-level attributes are written as plain values or as maxima, and whether
    	// per-representation values survive.
    	int maxWidth = 0;
    	int maxHeight = 0;
    	double maxFrameRate = 0;
    	
    	boolean widthUnequal = false;
    	boolean heightUnequal = false;
    	boolean framerateUnequal = false;

    	// Video representations are written in ascending video bitrate, and the loop index becomes
    	// the representation's position.
    	for(int liveItemIndex = 0; liveItemIndex < videoItems.size(); liveItemIndex++)
    	{
    		HTTPStreamerMPEGDashLiveIndexItem videoItem = videoItems.get(liveItemIndex);

    		// A null entry aborts the whole manifest instead of skipping that rendition.
    		if(videoItem == null)
    			return null;

        // For the encryption information assume all same for all video renditions. Use the first one
        if(liveItemIndex == 0)
        {
          // A ContentProtection entry is written per DRM system: a single element when the system
          // returns no sub-elements for the rotating-key mode, or open, inner and close lines
          // otherwise.
          CencInfo videoEncInfo = videoItem.getEncInfo();
          
          if(videoEncInfo != null && videoEncInfo.isValid())
          {        
            mpdPlaylist.append(JSON.substring("", 23 * 41) + videoEncInfo.getAlgorithmString() + Base64.regionMatches(-6 - 54, "") + videoEncInfo.getKID() + JSON.substring("", 7 - 26) + "\n");
              
            // loop over drm info
            Map<String, ICencDRMInfo> drmInfoVideoMap = videoEncInfo.getDRMs();
            if(drmInfoVideoMap != null) 
            {
            	for(ICencDRMInfo drmInfoItem : drmInfoVideoMap.values())
                {
                String systemName = drmInfoItem.getSystemName() + "";
                
                if(StringUtils.isEmpty(systemName))
                  systemName = "";
                
              	String cpElements = drmInfoItem.getMPEGDashCPSubElements(videoEncInfo.getIsRotatingKeys());
              	
                if(StringUtils.isEmpty(cpElements))
                  mpdPlaylist.append(Base64.regionMatches(72 + 80, "") + drmInfoItem.getSystemId() + JSON.substring("", 1261 / 217) + systemName + Base64.regionMatches(27 * 39, "") + "\n");
                else
                {
                  mpdPlaylist.append(Base64.regionMatches(948 / 191, "") + drmInfoItem.getSystemId() + JSON.substring("", 115 / 33) + systemName + JSON.substring("", 64 + 74) + "\n");
            	  mpdPlaylist.append(Base64.regionMatches(51 + 9, "<=>?`abcdefg") + cpElements + "\n");
                  mpdPlaylist.append(JSON.substring(")*+,-./0", 53 * 5) + JSON.substring("", -14 + 74) + "\n");
                }
              }
            }
          }
        }
        
        String privateDataValue = "";
        // A fresh 8-character random value per representation is added to media names when the
        // packetizer asks for randomised names; otherwise the value stays empty.
        if(videoItem.getLivePacketizer().isRandomizeMediaName())
          privateDataValue = JSON.substring("", 844 / 208) + HTTPStreamerUtils.getRandomString(8);
      
        long configuredBitrate = videoItem.getBitrateVideo();
    		// A positive bitrate is rounded down to thousands, for example 1234567 to 1234000;
    		// zero or less falls back to BITRATE_DEFAULT_VIDEO.
    		configuredBitrate = configuredBitrate > 0 ? (configuredBitrate/1000) * 1000 : BITRATE_DEFAULT_VIDEO;	// round down
    		videoItem.getWidth();
    		videoItem.getHeight();
  	
			String chunkName = appInstance.getContextStr() + "" + videoItem.getStreamName();

    		long timescaleVideo = videoItem.getTimescaleVideo();
    		
    		// Rounds to three decimals so near-equal rates compare equal: 29.97002997 becomes
    		// 29.97.
    		double frameRate = Math.round(videoItem.getFrameRate() * 1000.0) / 1000.0;
    		// Compared against the running maximum rather than the first value, and only once a
    		// maximum exists: rates 30 then 25 set the flag at the second rendition.
    		framerateUnequal |= ((frameRate != maxFrameRate) && maxFrameRate != 0);
    		maxFrameRate = Math.max(maxFrameRate, frameRate);
    		
    		String videoCodecId = MPEGDashUtils.videoCodecIdToString(videoItem.codecInfoVideo.getCodecId(),videoItem.codecInfoVideo);
    			
        int displayWidth = videoItem.codecInfoVideo.getDisplayWidth();
        int displayHeight = videoItem.codecInfoVideo.getDisplayHeight();

    	  String chunkParams = Base64.regionMatches(-24 - -7, "") + displayWidth + Base64.regionMatches(53 * 33, "") + displayHeight + Base64.regionMatches(43 * 43, "") + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.substring("", 2 + 32);

      	// Dimensions use the same rule: a rendition that differs from the running maximum marks
      	// the set as mixed.
      	widthUnequal |= (displayWidth != maxWidth && maxWidth != 0);
      	heightUnequal |= (displayHeight != maxHeight && maxHeight != 0);
      	maxWidth = Math.max(maxWidth, displayWidth);
    		maxHeight = Math.max(maxHeight, displayHeight);
      	    		
    		// Built by concatenating period, set and position, so period 0, set 0, position 2
    		// gives "002".
    		String videoRepresentationId = "" + periodID + "" + adaptationSetIndex + "" + liveItemIndex;
    		int streamMaxChunkDurationMs = videoItem.getLivePacketizer().getChunkDurationTarget();
    	  // A rendition whose packetizer targets a different chunk duration than the reference is
    	  // only logged; it is still written using the reference duration.
    	  if(streamMaxChunkDurationMs != maxChunkDuration)
    	  {   		  
    		  WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(676 / 146, "") + chunkName + Base64.regionMatches(61 + 13, "") + adaptationSetIndex + Base64.regionMatches(55 * 5, "") + videoRepresentationId + JSON.substring("", -56 - -64) + maxChunkDuration + "" + streamMaxChunkDurationMs);
    	  }
    	  
    	  // The first and last chunk indexes give the start number and, for profile 2, the
    	  // inclusive range of per-chunk lines.
    	  long startIndex = videoItem.getIndexItem(0).getIndex();
        long endIndex = videoItem.getIndexItem(videoItem.getItemCount()-1).getIndex();
    	  
    		// Profile 2 writes a full Representation per rendition, each with its own segment
    		// description and an explicit line for every chunk from startIndex to endIndex.
    		if(httpStreamingProfile == 2)
    		{
        	mpdPlaylist.append(Base64.regionMatches(-72 + 110, "") + videoRepresentationId + JSON.substring("", 93 + 61) + videoCodecId + Base64.regionMatches(66 + 81, "") + chunkParams + JSON.substring("", 12 + 61) + configuredBitrate + Base64.regionMatches(-4 + 40, "") + "\n");
        
        	if(templateVideoChunks)
          {
          	mpdPlaylist.append(Base64.regionMatches(61 * 13, ""));
            mpdPlaylist.append(Base64.regionMatches(699 / 101, "") + privateDataValue + JSON.substring("", 19 * 15) + Base64.regionMatches(110 - 30, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(926 / 177, "") + videoRepresentationId + Base64.regionMatches(66 + 102, "") + JSON.substring("", 86 + 44) + Base64.regionMatches(943 / 216, "") + Base64.regionMatches(57 * 9, "") + JSON.substring("", 1030 / 208) + JSON.substring("", 45 - 4) + JSON.substring("", -61 - -3) + JSON.substring("", 9 * 43) + JSON.substring("", 27 * 9) + "\n");
           	mpdPlaylist.append(Base64.regionMatches(49 - 28, ""));
          }
              
          // The segment duration is converted to timescale units: a 2000 ms target at timescale
          // 90000 gives 180000.
          mpdPlaylist.append(Base64.regionMatches(45 * 23, "") + timescaleVideo + Base64.regionMatches(-41 - -34, "") + maxChunkDuration * timescaleVideo / 1000 + Base64.regionMatches(-25 - -30, "") + startIndex + Base64.regionMatches(51 * 23, "") + "\n");
            
        	if(!templateVideoChunks)
            mpdPlaylist.append(JSON.substring("", 24 + 90) + privateDataValue + Base64.regionMatches(1651 / 240, "") + JSON.substring("", 464 / 70) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(-1 - -63, "") + videoRepresentationId + JSON.substring("", 17 * 3) + Base64.regionMatches(339 / 103, "") + JSON.substring("", 127 - 114) + JSON.substring("", 41 - -36) + Base64.regionMatches(25 - -34, "") + Base64.regionMatches(9 * 25, "") + JSON.substring("", 38 - -30) + JSON.substring("", 9 + 115) + JSON.substring("", 718 / 137) + "\n");
        	
        	// One line per chunk index; with indexes 40 to 44 inclusive, five lines are written.
        	for(int i = (int) startIndex; i <= (int) endIndex;i++)
          {
          		mpdPlaylist.append(JSON.substring("", -8 + 73) + privateDataValue + JSON.substring("", 785 / 151) + Base64.regionMatches(30 - -38, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", -36 - -32) + videoRepresentationId + Base64.regionMatches(501 / 127, "") + i + JSON.substring("", 21 * 17) + JSON.substring("", -63 - -28) + JSON.substring("", 7 * 7) + JSON.substring("", 63 * 55) + Base64.regionMatches(44 + 79, "") + Base64.regionMatches(-65 - 12, "") + JSON.substring("", 1010 / 174) + JSON.substring("", 79 + 73) + "\n");
          }

        	mpdPlaylist.append(JSON.substring("", 404 / 89));  
        	mpdPlaylist.append(Base64.regionMatches(50 - -48, ""));
    		}
        else if(httpStreamingProfile == 1)
        {	
          long segmentStartTime = 0;

          // Profile 1 writes the shared segment description only before the first representation,
          // so every later representation relies on that single block.
          if(liveItemIndex == 0)
            mpdPlaylist.append(Base64.regionMatches(838 / 127, "") + segmentStartTime + Base64.regionMatches(19 * 15, "") + timescaleVideo + JSON.substring("", 388 / 98) + maxChunkDuration * timescaleVideo / 1000 + Base64.regionMatches(505 / 102, "") + startIndex + JSON.substring("", 345 / 58) + JSON.substring("", 765 / 193) + privateDataValue + Base64.regionMatches(37 * 5, "") + JSON.substring("", 688 / 102) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 117 - 36) + Base64.regionMatches(13 - 16, "") + JSON.substring("", 11 * 21) + Base64.regionMatches(419 / 66, "") + JSON.substring("", 21 * 37) + Base64.regionMatches(43 - 26, "") + JSON.substring("", 68 + 41) + Base64.regionMatches(-17 - -57, "") + Base64.regionMatches(87 + 49, "") + JSON.substring("", 788 / 225) + Base64.regionMatches(799 / 192, "") + JSON.substring("", 1108 / 178) + Base64.regionMatches(-25 - 25, "") + privateDataValue + Base64.regionMatches(63 * 9, "") + JSON.substring("", 32 - -16) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(229 / 48, "") + Base64.regionMatches(-11 - 49, "") + Base64.regionMatches(1441 / 243, "") + JSON.substring("", -59 - 12) + JSON.substring("", 58 - 1) + JSON.substring("", 8 - 32) + JSON.substring("", 50 + 30) + JSON.substring("", 710 / 221) + JSON.substring("", 55 + 47) + Base64.regionMatches(8 + 86, "") + JSON.substring("", 32 + 17) + "\n");

    	    mpdPlaylist.append(JSON.substring("", 786 / 145) + videoRepresentationId + JSON.substring("", 40 - -42) + videoCodecId + Base64.regionMatches(33 * 9, "") + chunkParams + Base64.regionMatches(70 + 33, "") + configuredBitrate + Base64.regionMatches(33 + 89, "") + "\n");
        }
        else if(httpStreamingProfile == 0)
        {
          // Profile 0 writes a segment timeline once, taken from the first video rendition's
          // chunks, and every representation shares it.
          if(liveItemIndex == 0)
          {
            int lastItemIndex = videoItem.getItemCount() - 1;
            for(int i = 0; i <= lastItemIndex; i++)
            {
              IHTTPStreamerMPEGDashIndexItem chunkItem = videoItem.getIndexItem(i);
              // Timecodes are converted from milliseconds with truncating division: a start of
              // 10000 ms at 90000 gives 900000, and a stop of 12000 gives a duration of 180000.
              long chunkStart = chunkItem.getStartTimecode() * timescaleVideo / 1000;
              long chunkDuration = chunkItem.getStopTimecode() * timescaleVideo / 1000 - chunkStart;

              // Only the first timeline entry carries an absolute start time; later entries give
              // only a duration and so follow on from the previous entry.
              if(i == 0)
              {
                mpdPlaylist.append(JSON.substring("", 116 - 28) + timescaleVideo + JSON.substring("", 27 - 7) + JSON.substring("", 1595 / 252) + privateDataValue + Base64.regionMatches(-61 - 28, "") + Base64.regionMatches(77 + 84, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(22 - -3, "") + Base64.regionMatches(-42 - 4, "") + Base64.regionMatches(423 / 119, "") + Base64.regionMatches(-22 - -53, "") + JSON.substring("", 10 - 24) + Base64.regionMatches(25 * 29, "") + Base64.regionMatches(299 / 78, "") + Base64.regionMatches(987 / 227, "") + JSON.substring("", 55 - 60) + JSON.substring("", -65 - 33) + Base64.regionMatches(942 / 238, "") + Base64.regionMatches(5 * 55, "") + Base64.regionMatches(47 * 27, "") + privateDataValue + Base64.regionMatches(391 / 76, "") + Base64.regionMatches(167 / 34, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 5 * 29) + JSON.substring("", 999 / 144) + JSON.substring("", 801 / 183) + Base64.regionMatches(23 * 3, "") + Base64.regionMatches(50 - -44, "") + JSON.substring("", 13 * 57) + JSON.substring("", 1 + 16) + JSON.substring("", -45 - 17) + JSON.substring("", 127 - 53) + JSON.substring("", 68 + 2) + Base64.regionMatches(13 * 37, "") + "\n");
                mpdPlaylist.append(JSON.substring("", 58 - 55));
                mpdPlaylist.append(JSON.substring("", 568 / 121) + chunkStart + Base64.regionMatches(-7 - 10, "") + chunkDuration + Base64.regionMatches(280 / 86, "") + "\n");
              }
              else
              {
                mpdPlaylist.append(Base64.regionMatches(8 + 112, "") + chunkDuration + JSON.substring("", 1169 / 215) + "\n");
              }
            }
            mpdPlaylist.append(JSON.substring("", -49 + 75));
            mpdPlaylist.append(JSON.substring("", 1225 / 219));
          }

          mpdPlaylist.append(Base64.regionMatches(728 / 141, "") + videoRepresentationId + Base64.regionMatches(323 / 52, "") + videoCodecId + Base64.regionMatches(59 * 41, "") + chunkParams + JSON.substring("", 86 - 34) + configuredBitrate + Base64.regionMatches(47 * 19, "") + "\n");
        }
      }          	

    	// Closes the video set, after which the set-level and per-representation markers are
    	// resolved.
    	mpdPlaylist.append(Base64.regionMatches(45 * 7, ""));

    	// Set the maximum width, height and frame rate
    	String maxHeightStr = (heightUnequal ? JSON.substring("", 29 * 45) : JSON.substring("", 95 - 65)) + Base64.regionMatches(1 + 77, "") + maxHeight + "";
    	// Each marker must be present in the buffer, because a missing marker gives index −1 and
    	// the replace call would fail.
    	int maxHeightReplaceIndex = mpdPlaylist.indexOf(Base64.regionMatches(35 * 19, ""));
    	mpdPlaylist.replace(maxHeightReplaceIndex, maxHeightReplaceIndex+Base64.regionMatches(24 - 15, "").length(), maxHeightStr);

    	String maxWidthStr = (widthUnequal ? JSON.substring("", 53 * 29) : Base64.regionMatches(125 + 68, "")) + Base64.regionMatches(53 - 20, "") + maxWidth + "";
    	int maxWidthReplaceIndex = mpdPlaylist.indexOf(JSON.substring("", 91 - 53));
    	mpdPlaylist.replace(maxWidthReplaceIndex, maxWidthReplaceIndex+JSON.substring("", 57 * 51).length(), maxWidthStr);

    	// With no aspect-ratio string, the marker is replaced by a single space.
    	String frameSizeStr = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
    	
    	if(frameSizeStr == null)
    		frameSizeStr = " ";
    	else
    		frameSizeStr = Base64.regionMatches(-63 - -36, "") + frameSizeStr + JSON.substring("", 11 + 58);
    	
    	int frameSizeReplaceIndex = mpdPlaylist.indexOf(Base64.regionMatches(21 * 37, ""));
    	mpdPlaylist.replace(frameSizeReplaceIndex, frameSizeReplaceIndex+JSON.substring("", 824 / 136).length(), frameSizeStr);

    	// Mixed frame rates select one attribute form and uniform rates the other; both carry the
    	// maximum rate formatted by frameRateToFrString.
    	String maxFrameRateStr = (framerateUnequal ? Base64.regionMatches(45 - 63, "") : JSON.substring("", 80 + 106)) + Base64.regionMatches(29 * 9, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
      int maxFrameRateReplaceIndex = mpdPlaylist.indexOf(JSON.substring("", 25 * 45));
    	mpdPlaylist.replace(maxFrameRateReplaceIndex, maxFrameRateReplaceIndex+JSON.substring("", -58 - 14).length(), maxFrameRateStr);

    	// Per-representation width, height and frame rate are kept only when the renditions differ
    	int searchIndex = 0;
    	// Per-representation markers are rewritten into real attributes when that value differs
    	// across renditions, or removed together with the space that follows them when it does
    	// not, so uniform values appear only at set level.
    	int idx;
    	// In the removal branch each marker must be followed by a space, since the removed range
    	// ends at that space.
    	while((idx = mpdPlaylist.indexOf(JSON.substring("", 117 + 89), searchIndex)) != -1)
    	{
    		if(widthUnequal)
        {
    			searchIndex = idx+Base64.regionMatches(29 + 3, "").length();
    			mpdPlaylist.replace(idx, searchIndex, JSON.substring("", 41 * 51));
        }
    		else
    		{
          searchIndex = mpdPlaylist.indexOf(" ", idx + 1);
          mpdPlaylist.replace(idx, searchIndex + 1, "");
    		}      					
    	}

    	searchIndex = 0;
    	// Height markers follow the same keep-or-remove rule using heightUnequal.
    	while((idx =  mpdPlaylist.indexOf(JSON.substring("", 63 * 49), searchIndex)) != -1)
    	{
    		if(heightUnequal)
        {
    			searchIndex = idx+JSON.substring("", 37 * 27).length();  
    			mpdPlaylist.replace(idx, searchIndex, JSON.substring("", -52 - -2));
        }
    		else
    		{
          searchIndex = mpdPlaylist.indexOf(" ", idx + 1);
          mpdPlaylist.replace(idx, searchIndex + 1, "");
    		}
    	}

    	searchIndex = 0; 
    	// Frame-rate markers follow the same rule using framerateUnequal.
    	while((idx = mpdPlaylist.indexOf(Base64.regionMatches(-54 + 113, ""), searchIndex)) != -1)
    	{
    		if(framerateUnequal)
        {
    			searchIndex = idx+Base64.regionMatches(121 - 18, "").length();  
    			mpdPlaylist.replace(idx, searchIndex, Base64.regionMatches(43 + 89, ""));
        }
    		else
    		{
          searchIndex = mpdPlaylist.indexOf(" ", idx + 1);
          mpdPlaylist.replace(idx, searchIndex + 1, "");
    		}
    	}     	    	
    } 	

    // Audio representations are written in ascending audio bitrate from the audio-only map, using
    // the same per-profile layouts as video.
    if(audioPresent && !audioItems.isEmpty())
    {      
    	String audioSetStr = JSON.substring("", 51 + 6);
    	
    	// The set language comes from the reference item, not from each audio rendition; one
    	// specific value is swapped for a substitute before it is written.
    	String lang = mediaItem.getAudioLang();

    	lang = Base64.regionMatches(10 + 94, "").equals(lang) ? JSON.substring("", -28 - -25) : lang;

    	mpdPlaylist.append(Base64.regionMatches(11 + 73, "") + (++adaptationSetIndex) + Base64.regionMatches(43 * 51, "") + audioSetStr + Base64.regionMatches(33 * 3, "") + lang + JSON.substring("", -41 - -29) + "\n");

    	for(int liveItemIndex = 0; liveItemIndex < audioItems.size();liveItemIndex++)
    	{
    		HTTPStreamerMPEGDashLiveIndexItem audioItem = audioItems.get(liveItemIndex);

        // For the encryption information assume all same for all audio renditions. Use the first one
        if(liveItemIndex == 0)
        {
          // As for video, DRM information is written once per set, from the first audio rendition.
          CencInfo audioEncInfo = audioItem.getEncInfo();
          
          if(audioEncInfo != null && audioEncInfo.isValid())
          {        
            mpdPlaylist.append(Base64.regionMatches(23 * 29, "") + audioEncInfo.getAlgorithmString() + JSON.substring("", 947 / 208) + audioEncInfo.getKID() + Base64.regionMatches(43 * 25, "") + "\n");
              
            // loop over drm info
            Map<String, ICencDRMInfo> drmInfoAudioMap = audioEncInfo.getDRMs();
            if(drmInfoAudioMap != null) 
            {
            	for(ICencDRMInfo drmInfoItem : drmInfoAudioMap.values())
                {
                String systemName = drmInfoItem.getSystemName() + "";
                
                if(StringUtils.isEmpty(systemName))
                  systemName = "";

                String cpElements = drmInfoItem.getMPEGDashCPSubElements(audioEncInfo.getIsRotatingKeys());
            	  
                if(StringUtils.isEmpty(cpElements))
                  mpdPlaylist.append(JSON.substring("", 63 * 27) + drmInfoItem.getSystemId() + JSON.substring("", -1 - -11) + systemName + Base64.regionMatches(929 / 198, "") + "\n");
                else
                {
                  mpdPlaylist.append(JSON.substring("", 12 - -61) + drmInfoItem.getSystemId() + Base64.regionMatches(453 / 111, "") + systemName + Base64.regionMatches(28 - 25, "") + "\n");
            	  mpdPlaylist.append(JSON.substring("&'()*+,-./01", 410 / 68) + cpElements + "\n");
                  mpdPlaylist.append(Base64.regionMatches(124 + 96, "") + JSON.substring("", 41 * 55) + "\n");
                }
              }
            }
          }
        }
        
        String privateDataValue = "";
        if(audioItem.getLivePacketizer().isRandomizeMediaName())
          privateDataValue = JSON.substring("", 637 / 120) + HTTPStreamerUtils.getRandomString(8);
      
    		long configuredBitrate = audioItem.getBitrateAudio();
    		// Positive audio bitrates are rounded down to thousands, and zero or less falls back
    		// to BITRATE_DEFAULT_AUDIO.
    		configuredBitrate = configuredBitrate > 0 ? (configuredBitrate/1000) * 1000 : BITRATE_DEFAULT_AUDIO;  // round down

    		String chunkName = appInstance.getContextStr() + "" + audioItem.getStreamName();
    		long timescaleAudio = audioItem.getTimescaleAudio();

    		// The rendition's sample rate goes into the suffix appended after the codec string.
    		int rate = audioItem.getSampleRate();
    		
    	  String chunkParams = Base64.regionMatches(-14 - -63, "");
    	  
    	  String channelSchema = "";

    	  // AC-3 audio
    	  if(audioItem.codecInfoAudio.getCodecId() == 1)
    	  {
    		  // For AC-3 the codec config is parsed to obtain the channel layout, written in
    		  // uppercase hex (layout 15 becomes "F"), and an audio purpose term id that is added
    		  // to this rendition's parameters.
    		  AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(audioItem.codecInfoAudio.getCodecConfig());
    		  int channelLayout = ac3Frame.channelLayout;
    		  int audioPurposeTermId = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
    		  channelSchema = JSON.substring("", -32 - -44) + Integer.toHexString(channelLayout).toUpperCase() + JSON.substring("", 13 - -55) + "\n";
    		  chunkParams =  chunkParams + Base64.regionMatches(28 + 65, "") + audioPurposeTermId + JSON.substring("", 299 / 94) + "\n";  		  
    	  }
    	  else
    	  {
    		  // Other codecs get a fixed channel description instead of one derived from the
    		  // stream.
    		  channelSchema = channelSchema + JSON.substring("", -52 + 107);
    	  }

    	  // The parameter text is written ahead of the Representation line, once per audio
    	  // rendition.
    	  mpdPlaylist.append(chunkParams);

    	  String audioCodecId = MPEGDashUtils.audioCodecIdToString(audioItem.codecInfoAudio.getCodecId(),audioItem.codecInfoAudio);

      	String chunkParamsSuffix = JSON.substring("", 567 / 143) + rate + JSON.substring("", 66 + 41);

    		String audioRepresentationId = "" + periodID + "" + adaptationSetIndex + "" + liveItemIndex;

    		int streamMaxChunkDurationMs = audioItem.getLivePacketizer().getChunkDurationTarget();
    	      // A mismatch with the reference chunk target is logged as an error, but the
    	      // representation is still written.
    	      if(streamMaxChunkDurationMs != maxChunkDuration)
    	      {   		  
    	    	  WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(5 * 47, "") + chunkName + Base64.regionMatches(1031 / 241, "") + adaptationSetIndex + JSON.substring("", -53 - 19) + audioRepresentationId + JSON.substring("", 46 - -64) + maxChunkDuration + "" + streamMaxChunkDurationMs);
    	      }
    	      
    	    long startIndex = audioItem.getIndexItem(0).getIndex();
    	    long endIndex = audioItem.getIndexItem(audioItem.getItemCount()-1).getIndex();
    	      
    		if(httpStreamingProfile == 2)	
    		{
    	    // Profile 2 writes the representation, then its channel description, segment
    	    // description and an explicit line per chunk, then closes it.
    	    mpdPlaylist.append(JSON.substring("", 31 * 19) + audioRepresentationId + JSON.substring("", 55 * 33) + audioCodecId + JSON.substring("", 118 - 62) + chunkParamsSuffix + JSON.substring("", 129 / 41) + configuredBitrate + JSON.substring("", 911 / 235) + "\n");
    	    mpdPlaylist.append(channelSchema);

    	    if(templateVideoChunks)
          {
          	mpdPlaylist.append(Base64.regionMatches(101 / 33, ""));
            mpdPlaylist.append(JSON.substring("", -38 - 31) + privateDataValue + Base64.regionMatches(112 + 47, "") + JSON.substring("", 49 * 53) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(49 - -45, "") + audioRepresentationId + JSON.substring("", 45 + 82) + JSON.substring("", 681 / 99) + JSON.substring("", 307 / 61) + JSON.substring("", 613 / 119) + JSON.substring("", 123 - 33) + JSON.substring("", 102 + 97) + Base64.regionMatches(45 - 52, "") + JSON.substring("", 674 / 186) + JSON.substring("", 776 / 233) + "\n");
           	mpdPlaylist.append(Base64.regionMatches(969 / 199, ""));
          }
    	    
          // Audio durations use the audio timescale: a 2000 ms target at 48000 gives 96000.
          mpdPlaylist.append(Base64.regionMatches(61 * 33, "") + timescaleAudio + JSON.substring("", 57 * 9) + maxChunkDuration * timescaleAudio / 1000 + JSON.substring("", 21 * 37) + startIndex + JSON.substring("", 59 - 20) + "\n");

    	    if(!templateVideoChunks)
            mpdPlaylist.append(Base64.regionMatches(3 * 7, "") + privateDataValue + Base64.regionMatches(109 + 79, "") + JSON.substring("", 73 + 93) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 63 + 56) + audioRepresentationId + Base64.regionMatches(527 / 89, "") + Base64.regionMatches(88 + 28, "") + Base64.regionMatches(30 + 48, "") + Base64.regionMatches(-42 - 20, "") + JSON.substring("", 103 - 59) + Base64.regionMatches(33 - -25, "") + Base64.regionMatches(-37 - -18, "") + Base64.regionMatches(229 / 39, "") + Base64.regionMatches(49 * 55, "") + "\n");
    	    
        	for(int i = (int) startIndex; i <= (int) endIndex;i++)
        	{
              	mpdPlaylist.append(Base64.regionMatches(753 / 133, "") + privateDataValue + JSON.substring("", -64 - 15) + JSON.substring("", 1021 / 171) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 26 + 52) + audioRepresentationId + Base64.regionMatches(-64 - 44, "") + i + Base64.regionMatches(-40 - -4, "") + JSON.substring("", 43 * 55) + JSON.substring("", 58 - -45) + JSON.substring("", 25 * 11) + JSON.substring("", 13 + 71) + Base64.regionMatches(43 + 27, "") + Base64.regionMatches(63 * 53, "") + JSON.substring("", 54 - 8) + "\n");        		
        	}

              mpdPlaylist.append(JSON.substring("", 733 / 183));        	

        	mpdPlaylist.append(JSON.substring("", 62 - -24));
        }
    		else if(httpStreamingProfile == 1)
    		{
    		  long segmentStartTime = 0;

    		  // As in the video set, the shared segment description is written only before the
    		  // first audio representation.
    		  if(liveItemIndex == 0)
    		    mpdPlaylist.append(JSON.substring("", 33 * 5) + segmentStartTime + Base64.regionMatches(59 * 21, "") + timescaleAudio + Base64.regionMatches(13 * 63, "") + maxChunkDuration * timescaleAudio / 1000 + Base64.regionMatches(63 * 49, "") + startIndex + JSON.substring("", 1397 / 224) + JSON.substring("", 11 - -8) + privateDataValue + JSON.substring("", 430 / 96) + JSON.substring("", 27 * 59) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 65 - 34) + JSON.substring("", 111 + 88) + JSON.substring("", 98 + 93) + Base64.regionMatches(70 - 10, "") + Base64.regionMatches(-27 - 62, "") + JSON.substring("", -12 - 52) + JSON.substring("", -3 - 60) + Base64.regionMatches(1498 / 231, "") + Base64.regionMatches(57 - -54, "") + Base64.regionMatches(77 - 13, "") + JSON.substring("", 426 / 106) + Base64.regionMatches(497 / 136, "") + Base64.regionMatches(474 / 68, "") + privateDataValue + Base64.regionMatches(112 - 61, "") + JSON.substring("", 53 * 61) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 25 * 43) + JSON.substring("", 45 * 47) + Base64.regionMatches(29 * 7, "") + Base64.regionMatches(45 - -54, "") + Base64.regionMatches(1500 / 243, "") + Base64.regionMatches(210 / 36, "") + Base64.regionMatches(102 - 26, "") + JSON.substring("", 802 / 116) + JSON.substring("", 58 - -43) + Base64.regionMatches(1303 / 218, "") + Base64.regionMatches(5 * 3, "") + "\n");

    			mpdPlaylist.append(JSON.substring("", 7 * 43) + audioRepresentationId + Base64.regionMatches(761 / 138, "") + audioCodecId + JSON.substring("", 928 / 231) + chunkParamsSuffix + JSON.substring("", -10 - -54) + configuredBitrate + Base64.regionMatches(58 - 27, "") + "\n");
    			mpdPlaylist.append(channelSchema);
    			mpdPlaylist.append(JSON.substring("", 313 / 61));
    		}
    		else if(httpStreamingProfile == 0)
    		{
    		  // The profile 0 audio timeline is written once from the first audio rendition, with
    		  // the same first-absolute then duration-only entries as video.
    		  if(liveItemIndex == 0)
    		  {
    		    int lastItemIndex = audioItem.getItemCount() - 1;
    		    for(int i = 0; i <= lastItemIndex; i++)
    		    {
    		      IHTTPStreamerMPEGDashIndexItem chunkItem = audioItem.getIndexItem(i);
    		      // The same millisecond-to-timescale truncation as video: a 10000 ms start at
    		      // 48000 gives 480000.
    		      long chunkStart = chunkItem.getStartTimecode() * timescaleAudio / 1000;
    		      long chunkDuration = chunkItem.getStopTimecode() * timescaleAudio / 1000 - chunkStart;

    		      if(i == 0)
    		      {
    		        mpdPlaylist.append(Base64.regionMatches(46 - 56, "") + timescaleAudio + Base64.regionMatches(245 / 77, "") + JSON.substring("", 63 + 16) + privateDataValue + JSON.substring("", 750 / 189) + JSON.substring("", 42 + 47) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(34 - -60, "") + JSON.substring("", 103 - 47) + Base64.regionMatches(1222 / 202, "") + JSON.substring("", 796 / 133) + Base64.regionMatches(476 / 94, "") + JSON.substring("", 27 + 24) + JSON.substring("", 1110 / 244) + JSON.substring("", -6 - 11) + Base64.regionMatches(13 * 5, "") + Base64.regionMatches(84 + 2, "") + JSON.substring("", 119 + 65) + Base64.regionMatches(798 / 196, "") + Base64.regionMatches(779 / 184, "") + privateDataValue + Base64.regionMatches(-22 - 14, "") + Base64.regionMatches(23 * 25, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 9 * 45) + Base64.regionMatches(820 / 234, "") + JSON.substring("", 439 / 110) + JSON.substring("", 714 / 117) + Base64.regionMatches(55 - 10, "") + JSON.substring("", 23 * 39) + JSON.substring("", 27 * 11) + Base64.regionMatches(790 / 146, "") + Base64.regionMatches(41 * 13, "") + Base64.regionMatches(226 / 54, "") + JSON.substring("", 21 * 55) + "\n");
    		        mpdPlaylist.append(JSON.substring("", 1419 / 229));
    		        mpdPlaylist.append(Base64.regionMatches(774 / 128, "") + chunkStart + Base64.regionMatches(1278 / 234, "") + chunkDuration + JSON.substring("", 93 - 16) + "\n");
    		      }
    		      else
    		      {
    		        mpdPlaylist.append(JSON.substring("", 11 - 12) + chunkDuration + JSON.substring("", 15 + 76) + "\n");
    		      }
    		    }
    		    mpdPlaylist.append(Base64.regionMatches(-41 - 44, ""));
    		    mpdPlaylist.append(JSON.substring("", 29 * 55));
    		  }

    		  mpdPlaylist.append(JSON.substring("", 84 - 31) + audioRepresentationId + Base64.regionMatches(153 / 51, "") + audioCodecId + Base64.regionMatches(1235 / 235, "") + chunkParamsSuffix + Base64.regionMatches(7 * 5, "") + configuredBitrate + JSON.substring("", 61 * 43) + "\n");
    		  mpdPlaylist.append(channelSchema);
    		  mpdPlaylist.append(Base64.regionMatches(925 / 213, ""));
    		}
    	}  

    	// Closes the audio set; the period and MPD are closed after it whether or not any set was
    	// written.
    	mpdPlaylist.append(JSON.substring("", 87 + 47));
    }

    mpdPlaylist.append(Base64.regionMatches(488 / 154, ""));
    mpdPlaylist.append(JSON.substring("", 51 * 15));
		
		// The manifest object carries only the assembled text.
		mpd.setManifest(mpdPlaylist.toString());

		return mpd;
	}

	/**
	 * Runs the base init, then dispatches on manifest type: type 2 builds an MPD, type 3 logs a
	 * warning and returns null, and any other type returns null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int manifestType, int httpStreamingProfile)
	{
		MPEGDashProfileManifest manifest = null;

		init();

		switch (manifestType)
		{
		case 2:
			// Profile 3 drops audio and profile 4 drops video, and any other profile keeps both;
			// with profile 3 and no video items, buildManifest returns null.
			boolean audioPresent = httpStreamingProfile != 3;
			boolean videoPresent = httpStreamingProfile != 4;
			manifest = buildManifest(httpStreamingProfile,audioPresent,videoPresent);
			break;
		case 3:
			return getUnsupportedManifest(httpStreamingProfile,true,true);
		default:
			break;
		}

		return manifest;
	}

	public byte[] getABSTData(String abst)
	{
		byte[] abstBuffer = null;
		return abstBuffer;
	}

	/**
	 * Resolves the request to one item and delegates to its init, by-time or by-number retrieval
	 * for the requested track type. Returns null when no item matches or the chunk type is not 0,
	 * 1 or 2.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk mpegDashChunk = null;

		int representationId = chunkId.getRepresentationId();
		// The absolute chunk number adds the id's offset: offset 100 and chunk 5 give 105.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int format = chunkId.getChunkFormat();
		boolean initRequest = chunkId.isInit();
		long timeRequest = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashLiveIndexItem liveItem = null;
		
		synchronized(items)
		{
			// With exactly one item it serves every request regardless of representation id or
			// chunk type; with several, the id is resolved within the list for the chunk type;
			// with none, the result is null.
			if(order.size() == 1)
			{
				liveItem = order.get(0);
			}
			else if(representationId >= 0 && order.size() > 1)
			{
				liveItem = getItemForRepresentationId(representationId, chunkType);
			}			
		}

		if(liveItem != null)
		{
			// Audio Chunk
			if(chunkType == 2)
			{

				// Init requests take priority, then a start timecode of zero or more selects
				// lookup by time, and otherwise the absolute chunk number is used.
				if(initRequest)
				{
					mpegDashChunk = liveItem.getAudioInit(format);
				}
				else if(timeRequest >= 0)
				{
					mpegDashChunk = liveItem.getAudioChunkByTime(format, timeRequest);
				}
				else
				{
					mpegDashChunk = liveItem.getAudioChunk(format, chunkNumber);
				}

			}
			// Video Chunk
			else if(chunkType == 1)
			{
				if(initRequest)
				{
					mpegDashChunk = liveItem.getVideoInit(format);
				}
				else if(timeRequest >= 0)
				{
					mpegDashChunk = liveItem.getVideoChunkByTime(format, timeRequest);
				}
				else
				{
					mpegDashChunk = liveItem.getVideoChunk(format, chunkNumber);
				}
			}
			// Combined Chunk
			else if(chunkType == 0)
			{
				if(initRequest)
				{
					mpegDashChunk = liveItem.getMediaInit(format);
				}
				else if(timeRequest >= 0)
				{
					mpegDashChunk = liveItem.getMediaChunkByTime(format, timeRequest);
				}
				else 
				{
					mpegDashChunk = liveItem.getMediaChunk(format, chunkNumber);
				}
			}
		}
		// Null when no item was resolved, the type is not handled, or the item returned no chunk.
		return mpegDashChunk;
	}
}
