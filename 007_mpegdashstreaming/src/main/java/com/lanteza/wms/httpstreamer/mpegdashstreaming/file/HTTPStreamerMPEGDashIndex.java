/*
 * Builds an MPEG-DASH manifest and serves its chunks for a stored source that is either one stream
 * or a media-list playlist of renditions. init creates one HTTPStreamerMPEGDashIndexItem per
 * source, through indexPlaylist for playlists, and appends it to order. indexFile then indexes
 * each item and files the usable ones into three comparator-sorted maps: items, itemsVideo and
 * itemsAudio. buildManifest walks those maps to write adaptation sets and representations, and
 * getChunk maps a requested representation index back to the item at that position in the same
 * map. Until indexFile has filled the maps, buildManifest returns null and chunk lookups across
 * several items find nothing.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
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

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Logger key for every message written by this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000;				// 96kbps
	public static final int BITRATE_DEFAULT_VIDEO = 500000;				// 500kbps
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";

    /**
     * Formats the current time in GMT with a US locale for getMPDDate; a FastDateFormat instance
     * is thread-safe, so one shared instance per index serves all calls.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.substring("", 632 / 159), SystemUtils.gmtTimeZone, Locale.US);
    /**
     * Minimum buffer time in milliseconds, written into the manifest header through
     * MPEGDashUtils.millisToDurationStr; 1500 means one and a half seconds.
     */
    protected int minBufferTime = 1500;

	/**
	 * Orders rendition key maps in ascending order by a number parsed from each map, read under a
	 * fixed key or under a fallback key when that value is null. A map lacking both values makes
	 * Long.valueOf throw NumberFormatException, which surfaces from the put that triggered the
	 * comparison.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2) {
			// Equality is checked first so that an identical key still compares as 0 and finds or
			// replaces its existing entry; without this check every lookup would compare as 1 and
			// miss.
			int result = (o1.equals(o2)) ? 0 : 1;
			if (result != 0) {
				String bw1Str = o1.get(JSON.substring("", 28 - 56));
				Long bw1 = Long.valueOf((bw1Str == null) ? o1.get(JSON.substring("", -1 - -19)) : bw1Str);
				String bw2Str = o2.get(JSON.substring("", 75 + 41));
				Long bw2 = Long.valueOf((bw2Str == null) ? o2.get(Base64.regionMatches(-8 - -14, "")) : bw2Str);
				result = bw1.compareTo(bw2);
				// Ties are never reported as 0, so two different renditions with the same number
				// both stay in the TreeMap. The newer one sorts after the older, e.g. keys put as
				// 800000, 300000, 300000 iterate as the first 300000, the second 300000, then
				// 800000.
				if (result == 0)
					result = 1;
			}
			return result;
		}
	};

	/**
	 * Every item that indexFile filed, keyed by its total bitrate together with its per-track
	 * bitrate, codec string, channels and language where present. Its ascending values supply the
	 * manifest's first item and the chunk type 0 lookups, and the map also serves as the lock for
	 * order.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with audio, keyed by truncated audio bitrate, channel count, language and audio codec
	 * string. Their iteration order fixes the audio representation indexes.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with video, keyed by truncated video bitrate and video codec string. Their iteration
	 * order fixes the video representation indexes.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Every item created by init, in creation order, including items that indexFile later skips.
	 * It is guarded by the items lock and read through getOrderedItems snapshots.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	/**
	 * Sets up base state, then a disconnected media stream for this name and extension bound to
	 * the HTTP session, and then creates the index items. A playlist yields one item per
	 * qualifying rendition; any other source yields a single item. Items are only created here;
	 * indexFile must run afterwards to read them.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamDomain, String streamExt, String streamName, long start, long end, long offset, TimedTextRequest ttRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpSession, streamDomain, streamExt, streamName, start, end, offset, ttRequest, vodTranscodeNGRP);

		MediaStreamMap streamMap = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		// The reader content type of the extension decides between playlist indexing and
		// single-source indexing.
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// content type 2 is a media list (playlist)
		if (contentType == 2)
			indexPlaylist();
		else {
			HTTPStreamerMPEGDashIndexItem newIndexItem = new HTTPStreamerMPEGDashIndexItem(this);
			// The single item's name joins the extension and the stream name. It takes the
			// request's play start, duration and seek as they are, while playlist items fall back
			// to rendition values.
			newIndexItem.setStreamName(streamExt + "" + streamName);
			newIndexItem.setPlayStart(getPlayStart());
			newIndexItem.setPlayDuration(getPlayDuration());
			newIndexItem.setPlaySeek(getPlaySeek());
			newIndexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// order is appended under the items lock, the same lock getOrderedItems copies under.
			synchronized(items) {
				order.add(newIndexItem);
			}
		}

	}

	/**
	 * Counts every item in order, so items that indexFile skipped, or that failed while indexing,
	 * are still counted.
	 */
	public int getNumStreams()
	{
		int numStreams = 0;
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		numStreams = orderedItems.size();
		return numStreams;
	}

	/**
	 * Returns the item names exactly as stored, in creation order; getStreamNames returns the
	 * adjusted form.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			streamNames.add(indexItem.getStreamName());
		}
		return streamNames;
	}
	
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			// adjustStreamName may yield null, and such names are dropped, so this list can be
			// shorter than getNumStreams.
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Collects each distinct total bitrate in creation order, keeping only the first occurrence,
	 * e.g. items at 500000, 800000, 500000 give [500000, 800000].
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			// The long bitrate is turned into a string and parsed back into a Long, which is equal
			// by value, so contains matches duplicates.
			Long bitrate = new Long(indexItem.getBitrate()+"");
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

    /**
     * Works like getBitratesLongs but returns decimal strings, deduplicated by string equality.
     */
    public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			String bitrate = indexItem.getBitrate()+"";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Distinct audio bitrates in creation order; every item contributes its value, whether or not
	 * it has audio.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			String bitrate = indexItem.getBitrateAudio()+"";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

    /**
     * Maps a representation index to the item at that position in the sorted snapshot for the
     * chunk type, which is the same order buildManifest walks when numbering representations. A
     * negative or too-large index returns null, and so does an unknown chunk type, because its
     * list is empty.
     */
    public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> itemsByType = getItemsByType(chunkType);
		if (representationId >= 0 && representationId < itemsByType.size())
		{
			item = itemsByType.get(representationId);
		}
		return item;
	}

	/**
	 * Distinct video bitrates in creation order, one entry per value, taken from every item.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem indexItem : orderedItems)
		{
			String bitrate = indexItem.getBitrateVideo()+"";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

    public String bitrateStrToStreamName(String bitrate)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items) {
			item = items.get(bitrate);
		}
		if (item != null)
		{
            String streamName = adjustStreamName(item.getStreamName());
			return streamName;
		}
		return null;
	}

	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bitrate);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bitrate);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Parses the media list for this stream and creates one item per qualifying rendition of its
	 * first segment only. A null list, a missing first segment or an empty rendition list each log
	 * a warning and set reloadMediaList to true. Any exception is logged with the playlist context
	 * and leaves order as it was built up to that point.
	 */
	public void indexPlaylist()
	{
		// Identifies the application, instance, extension and stream in the log messages below.
		String playlistInfo = appInstance.getApplication().getName() + "" +
		appInstance.getName() + "" +
		streamExt + "" +
		streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(59 * 29, "") + playlistInfo + JSON.substring("", 40 + 79));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(111 / 33, "") + playlistInfo + JSON.substring("", 23 * 21));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(15 * 45, "") + playlistInfo + JSON.substring("", 961 / 166));
					}
					else
					{
						// Cleared once renditions exist, even if none of them pass the type filter
						// below.
						reloadMediaList = false;

						for(MediaListRendition rendition : renditions)
						{
							// Only renditions whose type is 9 become items; all other renditions
							// are skipped.
							if (rendition.getType() != 9)
							{
								continue;
							}

							String renditionName = rendition.getName();
							long bitrateAudio = rendition.getBitrateAudio();
							long bitrateVideo = rendition.getBitrateVideo();
							long bps = rendition.getBitrateTotal();
							// A missing or zero total falls back to the sum of the audio and video
							// bitrates, e.g. a total of 0 with 128000 audio and 2000000 video
							// gives 2128000.
							if (bps <= 0)
								bps = bitrateAudio + bitrateVideo;

							HTTPStreamerMPEGDashIndexItem newIndexItem = new HTTPStreamerMPEGDashIndexItem(this);
							newIndexItem.setStreamName(renditionName);
							newIndexItem.setBitrate(bps );
							newIndexItem.setBitrateAudio(bitrateAudio);
							newIndexItem.setBitrateVideo(bitrateVideo);
							// Items built from playlist renditions are marked so that their names
							// are resolved as play aliases.
							newIndexItem.setResolvePlayAlias(true);
							// A positive value from the request overrides the rendition's own
							// value; zero or a negative value keeps the rendition value, e.g. a
							// request start of 0 and a rendition start of 5000 give 5000.
							newIndexItem.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
							newIndexItem.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
							newIndexItem.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
							newIndexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

							synchronized(items) {
								order.add(newIndexItem);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 53 - 29) + playlistInfo + JSON.substring("", 48 - 8), e);
		}
	}

	/**
	 * Indexes every item from the order snapshot and files each usable one into items, and also
	 * into itemsVideo and/or itemsAudio. Returns true when some item passed the checks with a
	 * positive audio or video bitrate. An exception from one item is logged and the others still
	 * run. A skipped item stays in order but is absent from the maps, so it gets no representation
	 * and cannot be reached by representation index.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamName)
	{
		boolean result = false;

		// process each item
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// Context-qualified name, used only in log messages.
			String contextStreamName = appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				// index the item
				item.indexFile(httpSession, streamName);

				// skip if we didn't find any items for this stream
				if (item.getItemCount() < 1)
				{
					// Items with no index entries are left out of the maps, which guarantees that
					// manifest code reading entry itemCount-1 finds at least one entry.
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 55 * 5) + contextStreamName + JSON.substring("", 537 / 142));
					continue;
				}

				// Bitrates are truncated to whole thousands, so 1234567 becomes 1234000. Anything
				// under 1000 becomes 0 and counts as having no track of that kind.
				long bitrateTargetVideo = (item.getBitrateVideo()/1000) * 1000;
				long bitrateTargetAudio = (item.getBitrateAudio()/1000) * 1000;
				long bitrateTotal = (item.getBitrate()/1000L) * 1000L;
				boolean hasVideo = bitrateTargetVideo > 0;
				boolean hasAudio = bitrateTargetAudio > 0;
				// A video track needs codec info to build its codec string; without it the whole
				// item is skipped, including any audio it carries.
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 38 + 68) + contextStreamName + Base64.regionMatches(17 + 103, ""));
					continue;
				}
				else if (hasAudio)
				{
					// The same rule applies to audio: a positive audio bitrate without audio codec
					// info skips the item.
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(812 / 136, "") + contextStreamName + Base64.regionMatches(61 * 21, ""));
						continue;
					}
					
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// codec id 1 is AC-3
					if (item.codecInfoAudio.getCodecId() == 1)
					{
						// The AC-3 path accepts only 48000 Hz; any other rate, such as 44100, logs
						// a warning and skips the item.
						if (sampleRate != 48000)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 39 * 3) + contextStreamName + JSON.substring("", 55 + 8) + sampleRate + JSON.substring("", 110 - 93));
							continue;
						}
					}
				}

				// An item with neither track still falls through and is filed in items with only
				// its total bitrate, but it does not set the result.
				if (hasAudio || hasVideo)
				{
					result = true;
				}

				synchronized(items) {
					
					// The item's language is replaced by a fixed value when it equals one fixed
					// string. The same adjusted language goes into both the audio key and the
					// combined key below.
					String lang = item.getAudioLang();
					if (JSON.substring("", 19 + 54).equals(lang))
						lang = Base64.regionMatches(59 * 55, "");
					
					// Without audio the channel count defaults to 2, but it is only written into
					// keys when audio is present.
					int channels = (hasAudio) ? item.codecInfoAudio.getAudioChannels() : 2;
					// The video key holds the truncated video bitrate and the codec string, so two
					// items differing only in codec are kept as separate entries.
					if (hasVideo) {
						Map<String, String> stringVideoRenditionInfo = new HashMap<String, String>();
						stringVideoRenditionInfo.put(JSON.substring("", 273 / 47), bitrateTargetVideo+"");
						String videoCodecString = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						stringVideoRenditionInfo.put(JSON.substring("", 292 / 73), videoCodecString);
						itemsVideo.put(stringVideoRenditionInfo, item);
					}
					if (hasAudio) {
						Map<String, String> stringAudioRenditionInfo = new HashMap<String, String>();
						stringAudioRenditionInfo.put(Base64.regionMatches(35 + 6, ""), bitrateTargetAudio+"");
						stringAudioRenditionInfo.put(Base64.regionMatches(3 * 61, ""), channels+"");
						stringAudioRenditionInfo.put(Base64.regionMatches(49 + 77, ""), lang);
						String audioCodecString = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						stringAudioRenditionInfo.put(JSON.substring("", 17 + 65), audioCodecString);
						itemsAudio.put(stringAudioRenditionInfo, item);
					}

					// The combined key repeats the per-track values next to the total bitrate, so
					// an item with both tracks appears in all three maps under different keys.
					Map<String, String> stringRenditionInfo = new HashMap<String, String>();
					stringRenditionInfo.put(Base64.regionMatches(-43 - -7, ""), bitrateTotal+"");
					if (hasVideo) {
						stringRenditionInfo.put(Base64.regionMatches(5 * 11, ""), bitrateTargetVideo+"");
						String videoCodecString = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						stringRenditionInfo.put(Base64.regionMatches(80 - 14, ""), videoCodecString);
					}
					if (hasAudio) {
						stringRenditionInfo.put(JSON.substring("", 59 - 48), bitrateTargetAudio+"");
						stringRenditionInfo.put(JSON.substring("", 29 * 3), channels+"");
						stringRenditionInfo.put(Base64.regionMatches(10 + 32, ""), lang);
						String audioCodecString = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						stringRenditionInfo.put(Base64.regionMatches(-7 + 119, ""), audioCodecString);
					}
					
					// The same item object backs every map entry, so video, audio and combined
					// lookups share its index data.
					items.put(stringRenditionInfo, item);
				}
			}
			catch(Exception e)
			{
				// Logs the failure and moves on to the next item. The failed item may already sit
				// in some maps if the exception came after a put.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 1139 / 179) + contextStreamName + Base64.regionMatches(322 / 78, ""), e);
			}
		}
		
		return(result);
	}

	/**
	 * Copies order under the items lock, so callers iterate a stable list without holding the lock
	 * while they call into items.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> itemsLocal = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items) {
			itemsLocal.addAll(order);
		}
		return itemsLocal;
	}

	// chunk type 0 = media, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		// Returns a fresh copy of the chosen map's values in comparator order, ascending by its
		// numeric key. An unknown chunk type yields an empty list.
		List<HTTPStreamerMPEGDashIndexItem> itemsLocal = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if (chunkType == 0) {
			synchronized(items) {
				itemsLocal.addAll(items.values());
			}
		}
		else if (chunkType == 1) {
			synchronized(itemsVideo) {
				itemsLocal.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2) {
			synchronized(itemsAudio) {
				itemsLocal.addAll(itemsAudio.values());
			}
		}
		return itemsLocal;
	}

	/**
	 * Closes every item in order, including unindexed ones; a failure on one item is logged and
	 * the remaining items are still closed.
	 */
	public void close()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String contextStreamName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(241 / 35, "") + contextStreamName + Base64.regionMatches(1054 / 174, ""), e);
			}
		}
	}

	/**
	 * Opens every item in order, logging and continuing past any item that throws.
	 */
	public void open()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String contextStreamName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1270 / 238, "") + contextStreamName + Base64.regionMatches(42 - -16, ""), e);
			}
		}
	}

	/**
	 * Current time formatted with fastDateFormat, used as the publish time when mpdPublishTime is
	 * set.
	 */
	public String getMPDDate()
	{
		String date = fastDateFormat.format(new Date());
		return date;
	}

	/**
	 * Writes the manifest into a StringBuffer: a header, a single period, then an optional video
	 * adaptation set and an optional audio adaptation set, each with one representation per map
	 * entry. It then patches marker text in the video set once all of that set's values are known.
	 * manifestType 2 lists every chunk per representation, 1 writes a shared template once, and 0
	 * writes a shared timeline taken from the first representation.
	 */
	private final MPEGDashProfileManifest buildManifest(int manifestType, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer out = new StringBuffer();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> orderedVideoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> orderedAudioItems = getItemsByType(2);
		
		// Returns null when nothing was indexed, or when only video (or only audio) is requested
		// and no item has it. A request for both tracks only needs something in items.
		if (orderedItems.isEmpty() || (includeVideo && !includeAudio && orderedVideoItems.isEmpty()) || (includeAudio && !includeVideo && orderedAudioItems.isEmpty())) {
			return null;
		}

		// The lowest-ordered combined item supplies the presentation duration, the top-level
		// encryption info and, later, the audio set's language.
		HTTPStreamerMPEGDashIndexItem firstItem = orderedItems.get(0);
		long itemDuration = firstItem.getTrimmedDuration();
		
		out.append(JSON.substring("", 8 + 99) + Base64.regionMatches(655 / 134, "") + Base64.regionMatches(77 + 126, "") + JSON.substring("", 588 / 108));

		// When the first item carries valid CENC info, each DRM's namespace string is added to the
		// header; a DRM with a null namespace adds nothing.
		CencInfo encInfo = firstItem.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{
			out.append(JSON.substring("", 18 - -60));
			Map<?, ICencDRMInfo> drms = encInfo.getDRMs();
			if (drms != null)
			{
				for(ICencDRMInfo drm : drms.values())
				{
					String ns = drm.getNameSpaces();
					if (ns != null)
					{
						out.append(JSON.substring("01234", -18 - -34) + ns + "\n");
					}
				}
			}
		}

		out.append(JSON.substring("", 61 * 59));

		// The header text for type 2 differs from the header text used for every other type.
		if (manifestType == 2)
		{
			out.append(Base64.regionMatches(693 / 193, ""));
		}
		else
		{
			out.append(Base64.regionMatches(1596 / 231, ""));
		}

		out.append(Base64.regionMatches(39 * 5, ""));

		if (this.mpdPublishTime)
		{
			out.append(JSON.substring("", 45 * 45) + getMPDDate() + JSON.substring("", 275 / 85) + "\n");
		}

		// The presentation duration is the first item's trimmed duration in milliseconds,
		// converted by millisToDurationStr.
		out.append(Base64.regionMatches(29 * 19, "") + MPEGDashUtils.millisToDurationStr(itemDuration) + "" + "\n");

		out.append(Base64.regionMatches(115 + 28, "") + MPEGDashUtils.millisToDurationStr(this.minBufferTime) + JSON.substring("", 43 * 33) + "\n");
		out.append(JSON.substring("", 1264 / 184));

		out.append(Base64.regionMatches(-24 - -12, "") + streamName + JSON.substring("", 49 * 55) + "\n");

		out.append(Base64.regionMatches(92 + 70, ""));
		out.append(Base64.regionMatches(307 / 59, ""));

		// A single period with id 0 starting at time 0 is written. The period id also forms the
		// first part of every representation id.
		int periodStart = 0;
		int periodId = 0;
		out.append(Base64.regionMatches(25 * 59, "") + periodId + Base64.regionMatches(11 - -60, "") + MPEGDashUtils.millisToDurationStr(periodStart) + JSON.substring("", 21 + 89) + "\n");

		// Starts at -1 and is pre-incremented for each set, so the first set written gets 0 and
		// the second gets 1. When video is left out, the audio set gets 0.
		int adaptationSetId = -1;
		String baseURI = "";
		// Decides where the URL template line goes in type 2. When it is nonzero the template is
		// written in its own block before the line carrying timescale, duration and start number;
		// when it is zero the template follows that line.
		int disableChunkListTemplate = 0;

		// The video set needs both a request for video and at least one video item.
		if (includeVideo && !orderedVideoItems.isEmpty())
		{
			String videoSetName = Base64.regionMatches(-58 - 26, "");
			// The set header holds marker text that is replaced after the loop, because the
			// set-level width, height and frame rate depend on every representation.
			out.append(Base64.regionMatches(41 * 29, "") + (++adaptationSetId) + Base64.regionMatches(5 * 13, "") + videoSetName + Base64.regionMatches(768 / 165, "") + "\n");

			// Running maxima of width, height and frame rate across the representations; 0 means
			// none has been seen yet.
			int globalVideoWidth = 0;
			int globalVideoHeight = 0;
			double oldFrameRate = 0;
			// Each flag becomes 1 once a representation differs from the maximum seen before it,
			// and it decides whether per-representation values are kept.
			int checkDisplayWidthChanged = 0;
			int checkDisplayHeightChanged = 0;
			int checkFrameRateChanged = 0;

			for(int i = 0; i < orderedVideoItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = orderedVideoItems.get(i);
				// A null entry aborts the whole manifest, and null is returned.
				if (item == null)
				{
					return null;
				}
				
				// if security is enabled, add the content protection items
				if (i == 0)
				{
					// Content protection is written once per set, from the first representation's
					// encryption info, ahead of all representations.
					CencInfo encInfo1 = item.getEncInfo();
					if (encInfo1 != null && encInfo1.isValid())
					{
						out.append(JSON.substring("", 53 - -64) + encInfo1.getAlgorithmString() + JSON.substring("", 17 * 27) + encInfo1.getKID() + Base64.regionMatches(23 * 47, "") + "\n");

						Map<?, ICencDRMInfo> drms = encInfo1.getDRMs();
						if (drms != null)
						{
							for(ICencDRMInfo drm : drms.values())
							{
								// Concatenating with a string turns a null system name into the
								// text null instead of a null reference.
								String drmName = (drm.getSystemName() + "");
								if (StringUtils.isEmpty(drmName))
									drmName = "";

								// The sub-elements depend on whether keys rotate. When there are
								// none, the DRM entry is written as a single element; otherwise it
								// is written as an element that wraps them.
								String cpSubElements = drm.getMPEGDashCPSubElements(encInfo1.getIsRotatingKeys());

								if (StringUtils.isEmpty(cpSubElements))
								{
									out.append(Base64.regionMatches(8 - 40, "") + drm.getSystemId() + JSON.substring("", 25 - 34) + drmName + Base64.regionMatches(1143 / 197, "") + "\n");
								}
								else
								{
									out.append(Base64.regionMatches(114 - 85, "") + drm.getSystemId() + JSON.substring("", 25 + 44) + drmName + JSON.substring("", 213 / 55) + "\n" + Base64.regionMatches(59 * 19, "abcdefghijkl") + cpSubElements + "\n" + JSON.substring("$%&'()*+", 3 - -33) + JSON.substring("", 37 - -12) + "\n");
								}
							}
						}
					}

				}

				// A zero or negative video bitrate falls back to BITRATE_DEFAULT_VIDEO and is then
				// truncated to thousands, e.g. 0 becomes 500000 and 1499999 becomes 1499000.
				long setPeakBandwidth = item.getBitrateVideo();
				if (setPeakBandwidth <= 0)
					setPeakBandwidth = BITRATE_DEFAULT_VIDEO;

				long videoBitrate = (setPeakBandwidth / 1000) * 1000;

				long displayWidth = item.getWidth();
				long displayHeight = item.getHeight();
				String streamName = appInstance.getContextStr() + "" + item.getStreamName();
				long mediaTimescale = item.getTimescaleVideo();
				
				double frameRate = item.getFrameRate();
				// Rounds to three decimals so that tiny floating-point differences do not count as
				// a change, e.g. 29.970029 becomes 29.97.
				frameRate = (double)Math.round(frameRate * 1e3) / 1e3;
				// Each rate is compared with the largest rate so far, not with the previous one.
				// Rates 30, 25, 30 set the flag at 25, and oldFrameRate stays 30.
				checkFrameRateChanged |= (frameRate != oldFrameRate && oldFrameRate != 0) ? 1 : 0;
				oldFrameRate = Math.max(oldFrameRate, frameRate);

				long minTimecode = 0;
				// The codec's display size is used for the representation, and the same values
				// feed the set-level maxima.
				String videoCodecString = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
				int videoWidth = item.codecInfoVideo.getDisplayWidth();
				int videoHeight = item.codecInfoVideo.getDisplayHeight();
				// Per-representation width, height and frame-rate text; the marker passes after
				// the loop cut parts of it out again when all representations agree.
				String frameRateStr = JSON.substring("", 83 + 91) + videoWidth + JSON.substring("", 57 + 75) + videoHeight + Base64.regionMatches(5 * 15, "") + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.regionMatches(16 + 76, "");

				checkDisplayWidthChanged |= (videoWidth != globalVideoWidth && globalVideoWidth != 0) ? 1 : 0;
				checkDisplayHeightChanged |= (videoHeight != globalVideoHeight && globalVideoHeight != 0) ? 1 : 0;
				globalVideoWidth = Math.max(globalVideoWidth, videoWidth);
				globalVideoHeight = Math.max(globalVideoHeight, videoHeight);

				// The representation id concatenates the period, set and position as text, so
				// period 0, set 0 and the third item give 002. The position is the same index that
				// getItemForRepresentationId uses.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;


				// Logs each video representation with its stream, ids, codec, bitrate, size and
				// duration.
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(12 + 76, "") + streamName + JSON.substring("", -34 - 33) + adaptationSetId + Base64.regionMatches(120 + 108, "") + representationId + JSON.substring("", 25 + 29) + videoSetName + JSON.substring("", 47 * 59) + videoCodecString + Base64.regionMatches(23 * 39, "") + videoBitrate + JSON.substring("", 32 - -16) + videoHeight + Base64.regionMatches(21 - 28, "") + videoWidth + JSON.substring("", 3 * 31) + itemDuration);

				// write out the template
				if (manifestType == 2)
				{
					// Type 2 writes a full segment list for each representation: the
					// representation line, the timing line, the template, then one URL per chunk.
					out.append(JSON.substring("", 93 - 3) + representationId + JSON.substring("", -38 - 42) + videoCodecString + Base64.regionMatches(29 * 27, "") + frameRateStr + Base64.regionMatches(51 * 51, "") + videoBitrate + JSON.substring("", 95 + 107) + "\n");

					if (disableChunkListTemplate != 0)
					{
						out.append(JSON.substring("", 27 * 5));
						out.append(Base64.regionMatches(-33 - -23, "") + baseURI + Base64.regionMatches(557 / 100, "") + Base64.regionMatches(106 + 7, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(-20 - -17, "") + representationId + JSON.substring("", 83 - 18) + JSON.substring("", -39 - -47) + JSON.substring("", 101 + 94) + Base64.regionMatches(920 / 182, "") + JSON.substring("", 45 * 29) + "\n");

						out.append(Base64.regionMatches(-10 - -22, ""));
					}

					// Start and end come from the index numbers stored in the first and last index
					// entries. The last entry is at itemCount-1, which indexFile guarantees
					// exists.
					long checkStartNumber = item.getIndexItem(0).getIndex();
					long maxIndex = item.getItemCount();
					maxIndex = item.getIndexItem((int)(maxIndex - 1)).getIndex();
					// The duration in timescale units is chunkDurationTarget milliseconds times
					// the timescale, divided by 1000. Multiplying first keeps precision: 2000 ms
					// at 90000 gives 180000.
					out.append(JSON.substring("", 78 + 41) + mediaTimescale + Base64.regionMatches(3 * 37, "") + ((this.chunkDurationTarget * mediaTimescale) / 1000) + JSON.substring("", 47 * 9) + checkStartNumber + Base64.regionMatches(274 / 60, "") + "\n");

					if (disableChunkListTemplate == 0)
					{
						out.append(Base64.regionMatches(56 - 36, "") + baseURI + Base64.regionMatches(51 + 30, "") + JSON.substring("", 97 + 6) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(23 * 25, "") + representationId + JSON.substring("", 104 + 10) + JSON.substring("", 43 * 27) + Base64.regionMatches(-60 - -6, "") + Base64.regionMatches(117 + 36, "") + JSON.substring("", 1073 / 167) + "\n");

					}

					// Writes one URL per chunk number from start to end inclusive; for example
					// start 1 and end 5 give five lines.
					for(int chunkNumber = (int)checkStartNumber; chunkNumber <= (int)maxIndex; chunkNumber++)
					{
						out.append(JSON.substring("", 53 * 33) + baseURI + JSON.substring("", -39 + 55) + JSON.substring("", 1578 / 241) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(51 * 31, "") + representationId + Base64.regionMatches(52 - -62, "") + chunkNumber + Base64.regionMatches(735 / 217, "") + JSON.substring("", 27 * 63) + JSON.substring("", 39 * 15) + JSON.substring("", 969 / 193) + "\n");
					}

					out.append(Base64.regionMatches(49 * 55, ""));
					out.append(JSON.substring("", 32 - -22));
				}
				else if (manifestType == 1)
				{
					// Type 1 writes one template, with start 0, the timescale and the target
					// duration, before the first representation only; later representations share
					// it.
					if (i == 0)
					{
						out.append(JSON.substring("", 890 / 139) + minTimecode + JSON.substring("", 307 / 72) + mediaTimescale + JSON.substring("", 89 + 115) + this.chunkDurationTarget * mediaTimescale / 1000 + Base64.regionMatches(-46 - 20, "") + JSON.substring("", 90 + 62) + baseURI + Base64.regionMatches(778 / 251, "") + Base64.regionMatches(33 * 47, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 973 / 242) + JSON.substring("", 37 * 59) + Base64.regionMatches(44 + 64, "") + JSON.substring("", 49 * 33) + JSON.substring("", -2 - -42) + JSON.substring("", 121 + 43) + JSON.substring("", 31 * 57) + JSON.substring("", 5 - 32) + JSON.substring("", 99 + 38) + baseURI + JSON.substring("", 250 / 52) + Base64.regionMatches(13 * 13, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(1030 / 242, "") + Base64.regionMatches(905 / 225, "") + JSON.substring("", 378 / 83) + JSON.substring("", 59 - 51) + JSON.substring("", -41 + 71) + JSON.substring("", -37 - 8) + JSON.substring("", 44 + 15) + "\n");
					}
					out.append(JSON.substring("", 76 - 70) + representationId + JSON.substring("", 381 / 81) + videoCodecString + JSON.substring("", 47 + 122) + frameRateStr + Base64.regionMatches(-15 - -23, "") + videoBitrate + JSON.substring("", 47 * 3) + "\n");
				}
				else if (manifestType == 0)
				{
					// Type 0 builds the timeline from the first representation's index entries and
					// writes it once for the set; the other representations are written without a
					// timeline of their own.
					if (i == 0)
					{
						int size = item.getItemCount();
						int i2;
						for(i2 = 0; i2 <= size - 1; i2++)
						{
							IHTTPStreamerMPEGDashIndexItem iItem = item.getIndexItem(i2);
							// Millisecond timecodes are scaled to timescale ticks and rounded, so
							// a start of 2002 ms at 90000 gives 180180.
							long mediaStartPTS = Math.round(iItem.getStartTimecode() * mediaTimescale / 1000.0);
							// The duration is the difference of two rounded values, so rounding
							// does not accumulate: 2002 to 4004 ms at 90000 gives 360360 - 180180
							// = 180180.
							long mediaDuration = Math.round(iItem.getStopTimecode() * mediaTimescale / 1000.0) - mediaStartPTS;

							// Only the first entry carries an explicit start time; each later
							// entry carries just its duration.
							if (i2 == 0)
							{
								out.append(JSON.substring("", 122 - 1) + mediaTimescale + JSON.substring("", 39 * 35) + JSON.substring("", -64 - -60) + baseURI + JSON.substring("", 54 - -54) + Base64.regionMatches(34 - 33, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(1076 / 189, "") + Base64.regionMatches(711 / 158, "") + Base64.regionMatches(61 * 39, "") + JSON.substring("", 63 + 124) + JSON.substring("", 47 + 40) + Base64.regionMatches(-42 - -49, "") + JSON.substring("", 1159 / 220) + JSON.substring("", -50 - 36) + JSON.substring("", 1299 / 249) + baseURI + JSON.substring("", 121 - 20) + JSON.substring("", 62 - -8) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 37 - 20) + Base64.regionMatches(69 - 43, "") + JSON.substring("", 571 / 103) + Base64.regionMatches(-7 - -52, "") + JSON.substring("", 87 + 42) + JSON.substring("", 528 / 93) + JSON.substring("", 3 * 27) + "\n");
								out.append(JSON.substring("", 10 + 35));
								out.append(JSON.substring("", 29 + 28) + mediaStartPTS + JSON.substring("", 40 + 16) + mediaDuration + JSON.substring("", -61 - 17) + "\n");
							}
							else
							{
								out.append(JSON.substring("", 66 + 97) + mediaDuration + Base64.regionMatches(1234 / 188, "") + "\n");
							}
						}

						out.append(JSON.substring("", 970 / 139));
						out.append(JSON.substring("", 56 - 43));
					}
					out.append(Base64.regionMatches(16 + 75, "") + representationId + Base64.regionMatches(78 - 3, "") + videoCodecString + JSON.substring("", 11 * 9) + frameRateStr + Base64.regionMatches(49 * 21, "") + videoBitrate + Base64.regionMatches(101 + 82, "") + "\n");
				}
			}

			// From here on the set-level values are final, and each set-header marker is replaced
			// once with its final text.
			out.append(Base64.regionMatches(24 - 39, ""));
			
			// The prefix depends on whether heights differed, and the largest height is appended
			// in either case.
			String addHeight = (checkDisplayHeightChanged != 0) ? JSON.substring("", -64 - 7) : Base64.regionMatches(-6 - -62, "");
			addHeight += Base64.regionMatches(55 * 31, "") + globalVideoHeight + "";
			// The marker must already be in the buffer, because an offset of -1 would make
			// StringBuffer.replace throw.
			int offset = out.indexOf(JSON.substring("", 15 * 11));
			out.replace(offset, offset + (JSON.substring("", 627 / 132)).length(), addHeight);

			// Works like the height step, using the width flag and the largest width.
			String addWidth = (checkDisplayWidthChanged != 0) ? JSON.substring("", 61 + 20) : Base64.regionMatches(263 / 42, "");
			addWidth += Base64.regionMatches(391 / 91, "") + globalVideoWidth + "";
			offset = out.indexOf(Base64.regionMatches(7 + 75, ""));
			out.replace(offset, offset + (Base64.regionMatches(207 / 35, "")).length(), addWidth);

			// When there is no aspect-ratio string, a single space is inserted so the surrounding
			// text stays separated.
			String arStr = MPEGDashUtils.frameSizeToArString(globalVideoWidth, globalVideoHeight);
			arStr = (arStr == null) ? " " : Base64.regionMatches(476 / 69, "") + arStr + Base64.regionMatches(49 - -19, "");
			offset = out.indexOf(Base64.regionMatches(-52 - 31, ""));
			out.replace(offset, offset + (Base64.regionMatches(2 + 85, "")).length(), arStr);

			// The frame rate uses the largest rounded rate, oldFrameRate, formatted by
			// frameRateToFrString.
			String addFrameRate = (checkFrameRateChanged != 0) ? Base64.regionMatches(526 / 172, "") : JSON.substring("", 785 / 163);
			addFrameRate += Base64.regionMatches(-35 - 32, "") + MPEGDashUtils.frameRateToFrString((double)oldFrameRate) + "";
			offset = out.indexOf(JSON.substring("", 41 + 33));
			out.replace(offset, offset + (Base64.regionMatches(-16 - -17, "")).length(), addFrameRate);


			// Scans for each per-representation width marker. If widths differed, the marker is
			// swapped for replacement text and the search continues after it. Otherwise the marker
			// and everything up to and including the next space are cut out, leaving only the
			// set-level width.
			offset = 0;
			int pos = 0;
			while( (pos = out.indexOf(Base64.regionMatches(45 * 35, ""), offset)) != -1)
			{
				if (checkDisplayWidthChanged != 0)
				{
					offset = pos + (JSON.substring("", -34 - 59)).length();
					out.replace(pos, offset, Base64.regionMatches(-24 + 58, ""));
				}
				else
				{
					offset = out.indexOf(" ", pos+1);
					out.replace(pos, offset+1, "");
				}
			}

			// Runs the same pass for height markers, governed by checkDisplayHeightChanged.
			offset = 0;
			pos = 0;
			while( (pos = out.indexOf(Base64.regionMatches(90 + 57, ""), offset)) != -1)
			{
				if (checkDisplayHeightChanged != 0)
				{
					offset = pos + (Base64.regionMatches(-31 - -28, "")).length();
					out.replace(pos, offset, JSON.substring("", 47 * 3));
				}
				else
				{
					offset = out.indexOf(" ", pos+1);
					out.replace(pos, offset+1, "");
				}
			}

			// Runs the same pass for frame-rate markers, governed by checkFrameRateChanged.
			offset = 0;
			pos = 0;
			while( (pos = out.indexOf(Base64.regionMatches(1 + 108, ""), offset)) != -1)
			{
				if (checkFrameRateChanged != 0)
				{
					offset = pos + (Base64.regionMatches(1191 / 179, "")).length();
					out.replace(pos, offset, Base64.regionMatches(29 - 9, ""));
				}
				else
				{
					offset = out.indexOf(" ", pos+1);
					out.replace(pos, offset+1, "");
				}
			}
		}

		// The audio set is written only when audio is requested and some item has audio, and its
		// id follows the video set's.
		if (includeAudio && !orderedAudioItems.isEmpty())
		{
			String audioGroup = JSON.substring("", 550 / 103);
			// The language comes from the first combined item, not from the first audio item, with
			// the same fixed substitution that indexFile applies.
			String adLang = firstItem.getAudioLang();
			if (JSON.substring("", 222 / 44).equals(adLang))
				adLang = JSON.substring("", 57 + 8);
			out.append(JSON.substring("", 528 / 137) + (++adaptationSetId) + Base64.regionMatches(31 * 7, "") + audioGroup + Base64.regionMatches(470 / 150, "") + adLang + Base64.regionMatches(863 / 135, "") + "\n");

			for(int i = 0; i < orderedAudioItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = orderedAudioItems.get(i);

				// As with video, content protection comes only from the first audio
				// representation.
				if (i == 0)
				{
					CencInfo encInfo1 = item.getEncInfo();
					if (encInfo1 != null && encInfo1.isValid())
					{
						out.append(JSON.substring("", 23 - 60) + encInfo1.getAlgorithmString() + Base64.regionMatches(1380 / 251, "") + encInfo1.getKID() + Base64.regionMatches(14 + 30, "") + "\n");


						Map<?, ICencDRMInfo> drms = encInfo1.getDRMs();
						if (drms != null)
						{
							for(ICencDRMInfo drm : drms.values())
							{
								String drmName = (drm.getSystemName()+"");
								if (StringUtils.isEmpty(drmName))
									drmName = "";

								String cpSubElements = drm.getMPEGDashCPSubElements(encInfo1.getIsRotatingKeys());

								if (StringUtils.isEmpty(cpSubElements))
								{
									out.append(Base64.regionMatches(978 / 213, "") + drm.getSystemId() + Base64.regionMatches(1335 / 219, "") + drmName + JSON.substring("", 105 + 4) + "\n");
								}
								else
								{
									out.append(JSON.substring("", 612 / 163) + drm.getSystemId() + Base64.regionMatches(-22 - 62, "") + drmName + JSON.substring("", 409 / 68) + "\n" + JSON.substring("!\"#$%&'()*+,", 7 * 55) + cpSubElements + "\n" + JSON.substring("01234567", -59 - 21) + JSON.substring("", -62 - 46) + "\n");
								}
							}
						}

					}
				}

				// Channel-configuration text is written before each representation; for AC-3 the
				// audio purpose term is appended to it.
				String channelConfigStr = JSON.substring("", 35 * 19);
				String mediaStr = "";
				// codec id 1 is AC-3
				if (item.codecInfoAudio.getCodecId() == 1)
				{
					// The AC-3 codec config is parsed into a frame whose channel layout becomes
					// uppercase hex, e.g. 47 gives 2F. The result is carried in mediaStr after the
					// representation line.
					AC3Frame frameInfo  = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
					int channelLayout = frameInfo.channelLayout;
					int msAudioPurposeId = AC3Utils.getAudioPurposeCSTermID(frameInfo);
					
					String channelLayoutStr = Integer.toHexString(channelLayout).toUpperCase();

					mediaStr = Base64.regionMatches(62 + 54, "") + channelLayoutStr + JSON.substring("", 49 * 41) + "\n";
					
					channelConfigStr += Base64.regionMatches(17 * 7, "") + msAudioPurposeId + Base64.regionMatches(87 - 74, "") + "\n";
					
				}
				else {
					// Non-AC-3 codecs get a fixed mediaStr.
					mediaStr += JSON.substring("", -28 - -27);
				}

				out.append(channelConfigStr);

				long audioBlockDuration = this.chunkDurationTarget;
				long bitrate = item.getBitrateAudio();
				// A zero or negative audio bitrate falls back to BITRATE_DEFAULT_AUDIO and is then
				// truncated, so 0 becomes 96000 and 127999 becomes 127000.
				if (bitrate <= 0)
					bitrate = BITRATE_DEFAULT_AUDIO;
				bitrate = (bitrate / 1000L) * 1000L;
				String audioStreamName = appInstance.getContextStr() + "" + item.getStreamName();
				long audioTimescale = item.getTimescaleAudio();
				int audioSampleRate = item.getSampleRate();
				long minAudioTimecode = 0;
				String audioCodecString = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				
				String sampleRateStr = Base64.regionMatches(22 + 65, "") + audioSampleRate + Base64.regionMatches(61 * 59, "");
				// Uses the same id scheme as video; with a video set present, the first audio
				// representation is 010.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;

				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(47 - 19, "") + audioStreamName + Base64.regionMatches(-50 - 16, "") + adaptationSetId + JSON.substring("", 58 - 14) + representationId + Base64.regionMatches(63 * 59, "") + audioGroup + Base64.regionMatches(54 - -3, "") + audioCodecString + Base64.regionMatches(-55 - -21, "") + bitrate + " " + sampleRateStr);

				// Type 2 mirrors the video segment list, with mediaStr placed after the
				// representation line.
				if (manifestType == 2)
				{
					out.append(Base64.regionMatches(344 / 114, "") + representationId + Base64.regionMatches(-8 - -51, "") + audioCodecString + JSON.substring("", 30 + 95) + sampleRateStr + JSON.substring("", 43 * 63) + bitrate + Base64.regionMatches(546 / 151, "") + "\n");

					out.append(mediaStr);

					if (disableChunkListTemplate != 0)
					{
						out.append(JSON.substring("", -43 - -50));
						out.append(Base64.regionMatches(-42 - 15, "") + baseURI + JSON.substring("", 1498 / 218) + JSON.substring("", -60 - -50) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(53 * 63, "") + representationId + JSON.substring("", 27 * 47) + JSON.substring("", 17 - -38) + Base64.regionMatches(614 / 174, "") + Base64.regionMatches(55 * 13, "") + JSON.substring("", 129 / 43) + "\n");


						out.append(JSON.substring("", 631 / 98));
					}

					long startN = item.getIndexItem(0).getIndex();
					long maxN = item.getItemCount();
					maxN = item.getIndexItem((int)(maxN - 1)).getIndex();
					// The duration uses audioTimescale, so 2000 ms at 48000 gives 96000.
					out.append(JSON.substring("", 101 - 33) + audioTimescale + JSON.substring("", 69 + 94) + ((this.chunkDurationTarget * audioTimescale) / 1000) + Base64.regionMatches(6 - -30, "") + startN + Base64.regionMatches(1366 / 208, "") + "\n");

					if (disableChunkListTemplate == 0)
					{
						out.append(JSON.substring("", 18 - -29) + baseURI + Base64.regionMatches(31 - -57, "") + JSON.substring("", 36 + 124) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(229 / 70, "") + representationId + Base64.regionMatches(17 * 33, "") + Base64.regionMatches(44 - 28, "") + JSON.substring("", 47 * 37) + JSON.substring("", 53 - 51) + JSON.substring("", 34 + 57) + "\n");

					}

					// Lists every chunk number from the first index entry to the last, inclusive.
					for(int n = (int)startN; n <= (int)maxN; n++)
					{
						out.append(JSON.substring("", 25 - 4) + baseURI + JSON.substring("", 296 / 79) + JSON.substring("", 57 - 2) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 55 - 47) + representationId + Base64.regionMatches(40 + 69, "") + n + JSON.substring("", 49 + 60) + Base64.regionMatches(227 / 50, "") + JSON.substring("", -44 - 24) + JSON.substring("", 48 - 26) + "\n");
					}
				
					out.append(Base64.regionMatches(394 / 81, ""));

					out.append(JSON.substring("", 63 * 23));
				}
				else if (manifestType == 1)
				{
					if (i == 0)
					{
						// Type 1 writes the template once, using audioBlockDuration, which holds
						// chunkDurationTarget.
						out.append(Base64.regionMatches(728 / 174, "") + minAudioTimecode + Base64.regionMatches(44 - -6, "") + audioTimescale + JSON.substring("", 480 / 73) + ((audioBlockDuration * audioTimescale) / 1000) + JSON.substring("", 51 * 7) + JSON.substring("", 68 + 97) + baseURI + Base64.regionMatches(375 / 73, "") + Base64.regionMatches(16 + 24, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 7 * 57) + JSON.substring("", -22 - 5) + JSON.substring("", 8 - 1) + Base64.regionMatches(57 - -39, "") + Base64.regionMatches(35 * 37, "") + JSON.substring("", 53 + 21) + Base64.regionMatches(39 * 23, "") + Base64.regionMatches(-32 - -47, "") + JSON.substring("", 3 * 51) + baseURI + JSON.substring("", -15 - -23) + Base64.regionMatches(-55 + 58, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.substring("", 57 - 19) + JSON.substring("", 29 - 34) + Base64.regionMatches(53 - -52, "") + JSON.substring("", -35 - -42) + JSON.substring("", 67 + 83) + JSON.substring("", 220 / 66) + JSON.substring("", 767 / 142) + "\n");
					}
					out.append(Base64.regionMatches(906 / 179, "") + representationId + Base64.regionMatches(-36 - 33, "") + audioCodecString + Base64.regionMatches(13 * 13, "") + sampleRateStr + Base64.regionMatches(13 + 15, "") + bitrate + JSON.substring("", 170 / 50) + "\n");
					out.append(mediaStr);
					out.append(JSON.substring("", 769 / 138));
				}
				else if (manifestType == 0)
				{
					if (i == 0)
					{
						// Type 0 builds its timeline from the first audio item, as for video but
						// in audio timescale ticks, e.g. 2000 ms at 44100 gives 88200.
						int size = item.getItemCount();
						int i2;
						for(i2 = 0; i2 <= size - 1; i2++)
						{
							IHTTPStreamerMPEGDashIndexItem iItem = item.getIndexItem(i2);
							long mediaStartPTS = Math.round(iItem.getStartTimecode() * audioTimescale / 1000.0);
							long mediaDuration = Math.round(iItem.getStopTimecode() * audioTimescale / 1000.0) - mediaStartPTS;
							
							if (i2 == 0)
							{
								out.append(Base64.regionMatches(-29 - 37, "") + audioTimescale + Base64.regionMatches(-36 - 48, "") + JSON.substring("", 170 / 43) + baseURI + JSON.substring("", 36 + 39) + Base64.regionMatches(54 - 42, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(6 - -41, "") + JSON.substring("", 3 * 13) + JSON.substring("", 1083 / 195) + Base64.regionMatches(-37 + 113, "") + Base64.regionMatches(47 + 46, "") + JSON.substring("", 81 + 111) + JSON.substring("", 23 * 27) + JSON.substring("", 269 / 72) + Base64.regionMatches(13 * 51, "") + baseURI + JSON.substring("", 27 * 63) + Base64.regionMatches(13 * 25, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.regionMatches(177 / 47, "") + JSON.substring("", 973 / 165) + Base64.regionMatches(-12 - 59, "") + Base64.regionMatches(34 - -12, "") + Base64.regionMatches(921 / 152, "") + JSON.substring("", 19 * 61) + JSON.substring("", 25 + 46) + "\n");
								out.append(JSON.substring("", 329 / 51));
								out.append(JSON.substring("", 69 + 48) + mediaStartPTS + JSON.substring("", 119 + 112) + mediaDuration + Base64.regionMatches(39 * 61, "") + "\n");
							}
							else
							{
								out.append(Base64.regionMatches(7 * 5, "") + mediaDuration + JSON.substring("", 68 + 103) + "\n");
							}
						}

						out.append(Base64.regionMatches(-19 - 52, ""));
						out.append(JSON.substring("", 30 - 22));
					}
					
					
					// Each audio representation line follows the shared timeline, with mediaStr
					// after it.
					out.append(Base64.regionMatches(724 / 227, "") + representationId + JSON.substring("", 70 + 100) + audioCodecString + Base64.regionMatches(1358 / 213, "") + sampleRateStr + Base64.regionMatches(57 * 31, "") + bitrate + JSON.substring("", 1085 / 215) + "\n");
					out.append(mediaStr);
					out.append(JSON.substring("", 100 + 115));
				}

			}

			// Closes the audio set; the period and the document are closed below whether or not
			// any set was written.
			out.append(JSON.substring("", 112 + 7));
		}

		out.append(Base64.regionMatches(-8 - 53, ""));
		out.append(JSON.substring("", 89 - 55));

		// The finished text is stored in a new manifest object, and every call rebuilds it from
		// the maps.
		manifest.setManifest(out.toString());

		return manifest;
	}

	/**
	 * Only mode 2 builds a manifest; any other mode returns null. The type is passed through as
	 * manifestType: 3 requests video only, 4 requests audio only, and every other value requests
	 * both.
	 */
	public MPEGDashProfileManifest getManifest(int mode, int type)
	{
		MPEGDashProfileManifest manifest = null;
		// The no-argument init runs before every build.
		init();

		if (mode == 2)
		{
			switch(type)
			{
				case 3:
					// video only
					manifest = buildManifest(type, false, true);
					break;
				case 4:
					// audio only
					manifest = buildManifest(type, true, false);
					break;
				default:
					manifest = buildManifest(type, true, true);
					break;
			}
		}

		return manifest;
	}

	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int startRepId = chunkId.getRepresentationId();
		// The effective chunk number adds the id's offset, so offset 10 and number 3 request chunk
		// 13.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInitChunk = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();
				
		HTTPStreamerMPEGDashIndexItem indexItem = null;

		// Chooses the item under the items lock. With one item in order, that item serves every
		// representation and chunk type. With several items, a non-negative representation id
		// indexes the sorted list for the chunk type, so it must match the position used in the
		// manifest.
		synchronized(items) {
			// If we have only one representation then only one index item will be available
			if (order.size() == 1) {
				indexItem = order.get(0);
			} else if (startRepId >= 0 && order.size() > 1) {
				// We have multiple representations
				indexItem = getItemForRepresentationId(startRepId, chunkType);
			}
		}

		if (indexItem != null)
		{
			// For each type, an init request comes first, then a lookup by time when startTimecode
			// is zero or more; the chunk number is used only when startTimecode is negative.
			if (chunkType == 2)
			{
				if (isInitChunk)
					chunk = indexItem.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0) {
					chunk = indexItem.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				} else
					chunk = indexItem.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == 1)
			{
				if (isInitChunk)
					chunk = indexItem.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0) {
					chunk = indexItem.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				} else
					chunk = indexItem.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == 0)
			{
				if (isInitChunk)
					chunk = indexItem.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0) {
					chunk = indexItem.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				} else
					chunk = indexItem.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
		}

		// Null when no item matched or when the chunk type is not 0, 1 or 2.
		return chunk;
	}
	

}
