/*
 * Builds playlist text, subtitle playlists and WebVTT subtitle chunks from a per-session index of
 * media segments for one stream. Subclasses fill the items and itemKeyFrames lists through
 * addIndexItem and addIndexKeyFrameItem and supply fillChunk. getChunk maps a requested chunk
 * filename to a list position and hands the item to fillChunk. The ten-argument init must run
 * first: it stores the application context, session and playback window and reads the boolean
 * settings. The no-argument init then reads the duration and caption-grouping settings once, on
 * the first playlist or subtitle-list request, so both playlist builders see the same targets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the state shared by the playlist, chunk and caption paths. Every method that casts
 * appContext to HTTPStreamerApplicationContextCupertinoStreamer throws ClassCastException if
 * another context type was passed to init.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Main segment list; the position addIndexItem returns for an item is the chunk number that
	 * getChunk and getIndexItem later use for it.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Separate list for the key-frame-only rendition. It is numbered independently of items, so
	 * chunk 3 here is unrelated to chunk 3 in items.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Chunk duration target in milliseconds. getPlaylistStr turns it into whole seconds with
	 * integer division, so the default 500 gives 500/1000 = 0 as the starting duration floor.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Key-frame-only duration target in milliseconds; the default 2000 gives a starting floor of 2
	 * seconds in getPlaylistStr.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;
	/**
	 * Guards the no-argument init so its property reads happen at most once per index; init()
	 * clears it after the first run.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;	// relative relocation of playlist items
	protected boolean relativePlaylistPlaylists = true;	// relative relocation of playlist playlists
	/**
	 * Default stream mode for playlist entries. getPlaylistStr replaces it per entry only for
	 * audio-only renditions.
	 */
	protected int streamMode = 1;
	/**
	 * Stays -1 until a subclass or caller sets it; getStreamBitrates adds it unchanged, so unset
	 * audio and video bitrates report -2.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrateAverage = -1;
	protected int videoBitratePeak = -1;
	protected int keyFrameOnlyBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	/**
	 * Also used by getSubtitleChunk to size each caption group, so both must agree on the
	 * grouping.
	 */
	protected int numberGroupedCaptionChunks = 25;		// 25 chunks so 12.5 seconds of captions
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	protected boolean createKeyFrameOnlyPlaylist = false;
	protected boolean addTSOffset = false;

	/**
	 * Must be called before any other method that touches appContext or appInstance. It copies the
	 * session and playback window, then layers configuration onto the boolean defaults declared on
	 * the fields.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// Fixed codec ids are set on the codec info objects here; subclasses may overwrite them
		// once the media is inspected.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);

		// Three property sources are read: application context, application instance and
		// timed-text settings. Different flags consult different subsets of them.
		WMSProperties appProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();

		// Each lookup passes the value obtained so far as its fallback, so a later source in the
		// chain takes precedence over an earlier one when it holds the key.
		this.relativePlaylistItems = appProps.getPropertyBoolean(JSON.substring("", 61 * 7),this.relativePlaylistItems);
		this.relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.substring("", 419 / 70),this.relativePlaylistItems);
        this.relativePlaylistItems = appProps.getPropertyBoolean(Base64.regionMatches(7 * 59, ""),this.relativePlaylistItems);
        this.relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.substring("", 1018 / 178),this.relativePlaylistItems);

        // Same layering as above, alternating context and instance properties, for the flag that
        // chooses the playlist-of-playlists URL form.
        this.relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.regionMatches(122 + 4, ""),this.relativePlaylistPlaylists);
        this.relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.regionMatches(17 * 11, ""),this.relativePlaylistPlaylists);
        this.relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.regionMatches(-40 - 59, ""),this.relativePlaylistPlaylists);
        this.relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(JSON.substring("", -45 - 62),this.relativePlaylistPlaylists);
	
        // For both caption flags the timed-text properties are consulted after the context
        // properties, so they have the final say.
        this.useWebVTTForVODCaptions = appProps.getPropertyBoolean(JSON.substring("", 17 * 29),this.useWebVTTForVODCaptions);
        this.useWebVTTForVODCaptions = timedTextProps.getPropertyBoolean(JSON.substring("", 1354 / 247),this.useWebVTTForVODCaptions);
        this.useWebVTTForLiveCaptions = appProps.getPropertyBoolean(Base64.regionMatches(-11 - -58, ""),this.useWebVTTForLiveCaptions);
        this.useWebVTTForLiveCaptions = timedTextProps.getPropertyBoolean(Base64.regionMatches(107 + 28, ""),this.useWebVTTForLiveCaptions);
        // Taken directly from the streaming application context rather than from the property
        // sources, so this flag ignores the layering above.
        this.createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
        // Read only from the context properties; getSubtitleChunk uses this flag to choose the cue
        // id written in each subtitle chunk header.
        this.addTSOffset = appProps.getPropertyBoolean(Base64.regionMatches(12 - 58, ""),this.addTSOffset);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Every argument is ignored and the single configured stream name is returned, because this
	 * index represents one rendition only.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String streamName, String accessControlParams)
	{
		return this.streamName;
	}

	/**
	 * Resolves the configured name through the application's play-alias mapping. A null result is
	 * passed straight through, and getStreamNames then returns an empty list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamExt = "";
		String ns = Base64.regionMatches(393 / 57, "");
		
		// The cast means appInstance must be an ApplicationInstance. The session is passed along
		// so alias resolution can take the request context into account.
		String adjustedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (adjustedStreamName != null)
		{
			// decodeStreamExtension returns a two-element array: the bare name at index 0 and the
			// extension at index 1.
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(adjustedStreamName, ns);
        	adjustedStreamName = streamNameAndExt[0];
        	streamExt = streamNameAndExt[1];

        	// When the marker is present, the trimming step below is skipped and the decoded name
        	// is kept whole.
        	boolean ignoreExt = adjustedStreamName.indexOf(JSON.substring("", 105 + 125)) >= 0;
        	
        	int nParams = adjustedStreamName.indexOf("");
        	// Unless ignoreExt is set, the name is cut at the position nParams returns.
        	if (!ignoreExt && nParams >= 0)
        	{
        		adjustedStreamName = adjustedStreamName.substring(0, nParams);
        	}
		}

		return adjustedStreamName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns the name exactly as stored, with no alias resolution, unlike getStreamNames.
		List<String> list = new ArrayList<String>();
		list.add(this.streamName);
		return list;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		// Returns a fresh list on each call; it holds one entry or none, depending on whether
		// alias resolution produced a name.
		String streamName = adjustStreamName(this.streamName);

		if (streamName != null)
			list.add(streamName);
		
		return list;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		// One combined bitrate for the single rendition. For example, 800000 video plus 64000
		// audio gives 864000, while both left unset gives -2.
		list.add((long)(videoBitrateAverage + audioBitrate));
		return list;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long requestLen, boolean isBlocking)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		IHTTPStreamerCupertinoIndexItem item = null;
		// A negative result from the filename parser marks an unparseable name; it leads to a null
		// return rather than an exception.
		int chunkNumber = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);

		if (chunkNumber >= 0)
		{
			// The rendition selects the list. Only the upper bound needs checking because
			// negatives were already filtered out above.
			if (rendition.isKeyFrameOnly())
			{
				item = chunkNumber < itemKeyFrames.size() ? itemKeyFrames.get(chunkNumber) : null;
			}
			else
			{
				item = chunkNumber < items.size() ? items.get(chunkNumber) : null;
			}
			
			if (item != null)
			{
				// A new chunk object is created per request and numbered with the list position.
				// The subclass's fillChunk populates it with media for the item.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkNumber);
				fillChunk(item, chunk, rendition, requestLen, isBlocking);
			}
		}
		
		return chunk;
	}

	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long requestLen, boolean isBlocking);

	/**
	 * Lazy second stage of configuration, called from getPlaylistStr and getSubtitlelistStr. It
	 * reads the HTTP streamer properties of the instance, not the general instance properties used
	 * by the ten-argument init.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
			
			// Four layered reads: context, instance, context, instance. Each keeps the previous
			// value as fallback, so the last source holding a key wins.
			this.chunkDurationTarget = appProps.getPropertyInt(JSON.substring("", 57 * 3),this.chunkDurationTarget);
			this.chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.substring("", 258 / 40),this.chunkDurationTarget);
			this.chunkDurationTarget = appProps.getPropertyInt(Base64.regionMatches(447 / 141, ""),this.chunkDurationTarget);
			this.chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.regionMatches(1173 / 188, ""),this.chunkDurationTarget);
			this.keyFrameOnlyDurationTarget = appProps.getPropertyInt(JSON.substring("", 41 * 7),this.keyFrameOnlyDurationTarget);
			this.keyFrameOnlyDurationTarget = appInstanceProps.getPropertyInt(JSON.substring("", 35 * 63),this.keyFrameOnlyDurationTarget);

			// The timed-text properties are read last, so a grouping size set there overrides the
			// context and instance values.
			this.numberGroupedCaptionChunks = appProps.getPropertyInt(JSON.substring("", 88 + 6),this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = appInstanceProps.getPropertyInt(JSON.substring("", 1 + 97),this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = timedTextProps.getPropertyInt(JSON.substring("", 21 * 13),this.numberGroupedCaptionChunks);

			init = false;
		}
	}

	/**
	 * Returns null when the item has no encryption info, when its method is not reported in the
	 * playlist, or when a key-header method has no URL. Otherwise it returns one or more tag
	 * lines, each ending in a newline.
	 */
	final private String buildEncryptionTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String encTag = null;

		CupertinoEncInfo encInfo = item.getEncInfo();

		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			// The two header checks below are independent ifs, not else-ifs. If a method satisfies
			// both and a header is present, the second branch replaces the tag built by the first.
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encUrl = encInfo.getEncUrl();
					// Without a URL no key-header tag can be formed, so null is returned at once
					// and the second branch is never reached.
					if (encUrl == null)
						return encTag;

					String attr = "";

					byte[] encIV = encInfo.getEncIVBytes();
					// Optional attributes are appended in a fixed order: IV as hex, then key
					// format, then key format version. Each is added only when present.
					if (encIV != null)
						attr += JSON.substring("", 19 * 45)+BufferUtils.encodeHexString(encIV);

					if (encInfo.getEncKeyFormat() != null)
						attr += Base64.regionMatches(93 - 70, "")+encInfo.getEncKeyFormat()+"";

					if (encInfo.getEncKeyFormatVersion() != null)
						attr += JSON.substring("", 111 - 35)+encInfo.getEncKeyFormatVersion()+"";

					String encTagTemplate = Base64.regionMatches(70 + 101, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + attr + "\n";
					
					String urlProps = "";
					if (encUrl.indexOf("") >= 0)
						urlProps += "";
					
					// The URL is substituted into the template after the attributes are attached,
					// so the template's placeholder must survive the earlier replace.
					encTagTemplate = encTagTemplate.replace(Base64.regionMatches(439 / 117, ""), encUrl+urlProps+JSON.substring("", -46 - 55)+""+Base64.regionMatches(18 + 99, ""));
					
					encTag = encTagTemplate;					
				}
		
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader != null)
					{
						// Starts from an empty string and adds an optional IV line, then a line
						// carrying the header value.
						encTag = "";
	
						byte[] encIV = encInfo.getEncIVBytes();
						if (encIV != null)
							encTag += Base64.regionMatches(63 + 61, "") + BufferUtils.encodeHexString(encIV) + "\n";
	
						encTag += Base64.regionMatches(292 / 50, "").replace("", encPlayReadyHeader) + "\n";
					}
				}
			}
		}

		return encTag;
	}

	/**
	 * Returns the full playlist for one rendition. It makes two passes over the same item list:
	 * the first finds the largest rounded duration, the second writes the entries. Both passes use
	 * the same rounding so the largest duration matches the values written.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean keyFrameOnly = rendition.isKeyFrameOnly();
		
		// Ensures the duration targets and grouping size are loaded before they are used below.
		init();

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int idFormat = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();
		boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXAllowCache();
		boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXIndependentSegments();

		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 1102 / 251));
		if (extXVersion > 0)
			sb.append(JSON.substring("", -10 - 53).replace("", extXVersion+"") + "\n");

		long segmentIndex = 0;
		
		long segmentDuration = 10;
		String segmentDurationStr = "";
		
		List<IHTTPStreamerCupertinoIndexItem> indexItems = null;

		if (keyFrameOnly)
		{
			indexItems = itemKeyFrames;
			// Integer division happens before rounding, so 2000 gives 2 and 2500 also gives 2.
			segmentDurationStr = Math.round(keyFrameOnlyDurationTarget/1000)+"";
		}
		else
		{
			indexItems = items;
			segmentDurationStr = Math.round(chunkDurationTarget/1000)+"";
		}

		try
		{
			// Parsing the integer string just built cannot normally fail; the catch leaves the
			// default of 10 in place.
			segmentDuration = Long.parseLong(segmentDurationStr);
		}
		catch (Exception e)
		{
		}

		long segmentTimecodeStart = 0; 
		long segmentTimecodeStop = 0; 

		Iterator<IHTTPStreamerCupertinoIndexItem> segmentList = indexItems.iterator();

		if (indexItems.size() > 0)
			segmentTimecodeStart = indexItems.get(0).getStartTimecode();
		
		// find the longest segment duration for the target duration tag
		while(segmentList.hasNext())
		{
			segmentTimecodeStop = segmentList.next().getStopTimecode();
			
			// The span runs from the running start to this item's stop. In whole-second mode the
			// start advances by the rounded value, so rounding error does not build up. For
			// example, stops at 2400 and 4600 from start 0 give 2 then round(2.6) = 3 seconds, not
			// 2 and 2.
			int targetDuration = (int)(segmentTimecodeStop - segmentTimecodeStart);
			// Floating mode rounds up, so 2.4 s counts as 3 toward the maximum; whole-second mode
			// rounds to nearest, so 2.4 s counts as 2.
			int targetDurationRounded = floatingPointDurations ? (int)Math.ceil(targetDuration/1000.0) : (int)Math.round(targetDuration/1000.0);
			// Zero or negative spans count as 1 second, matching the floor applied to the entries
			// in the second pass.
			if (targetDurationRounded <= 0) targetDurationRounded = 1;
			
			if (targetDurationRounded > segmentDuration)
				segmentDuration = targetDurationRounded;
			
			if (floatingPointDurations)
				segmentTimecodeStart += targetDuration;
			else
				segmentTimecodeStart += targetDurationRounded*1000;
		}

		segmentIndex = 0;
		
		// Emitted only when caching is enabled and the setting is nonzero; its sign selects which
		// of the two values is written.
		if (vodPlaylistAllowCaching != 0 && enableExtXAllowCache) // add caching header first if > 0 or < 0
		{
			sb.append(JSON.substring("", 61 * 23) + (vodPlaylistAllowCaching > 0 ? JSON.substring("", 995 / 249) : Base64.regionMatches(51 * 9, "")) + "\n");
		}

		// playlist type is optional
		if (vodPlaylistType != null)
			sb.append(Base64.regionMatches(21 - 54, "")+vodPlaylistType+"\n");
			
		if (enableExtXIndependentSegments)
			sb.append(JSON.substring("", 88 + 9));

		// The largest duration found in the first pass, or the configured floor if that is larger.
		sb.append(Base64.regionMatches(61 * 55, "")+segmentDuration+""+"\n");
		sb.append(Base64.regionMatches(99 + 20, "")+segmentIndex+"\n");
		
		if (keyFrameOnly)
			sb.append(Base64.regionMatches(3 * 43, ""));


		// Holds the last tag emitted so consecutive items with identical encryption output produce
		// the tag only once.
		String lastEncTag = "";
		String chunkNamePart = JSON.substring("", 11 * 53);

		segmentList = indexItems.iterator();

		// The running start is reset because the first pass moved it to the end of the list.
		segmentTimecodeStart = 0; 

		if (indexItems.size() > 0)
			segmentTimecodeStart = indexItems.get(0).getStartTimecode();

		while (segmentList.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = segmentList.next();

			String encTag = buildEncryptionTag(item);
			// A null tag never clears lastEncTag, so an unencrypted item between two items with
			// the same key does not force the tag to be repeated.
			if (encTag != null && !encTag.equals(lastEncTag))
			{
				// insert the encryption tag
				sb.append(encTag);
				lastEncTag = encTag;
			}

			String segmentDurationTagStr = "";
			if (floatingPointDurations)
			{
				// Mirrors the first pass: the exact span in floating mode, rounded whole seconds
				// with a minimum of 1 otherwise.
				long targetDuration = item.getStopTimecode()-segmentTimecodeStart;
				segmentDurationTagStr = (double)(targetDuration / 1000.0) + "";
				segmentTimecodeStart += targetDuration;
			}
			else
			{
				int targetDuration = (int)Math.round((item.getStopTimecode() - segmentTimecodeStart) / 1000.0);
				if (targetDuration <= 0) targetDuration = 1;
				segmentTimecodeStart += targetDuration*1000;
				segmentDurationTagStr = targetDuration+"";
			}

			String relocatePlaylistItems = relativePlaylistItems ? Base64.regionMatches(37 - -25, "") : JSON.substring("", 627 / 106);

			// The local copy keeps per-entry adjustments from changing the field.
			int streamMode = this.streamMode;
			if (rendition.isAudioOnly())
			{
				// Audio codec ids 1, 2 and 10 map to modes 4, 2 and 3; any other id keeps the
				// field's mode.
				switch(audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}
				
				// This setting overrides the codec mapping and forces mode 1 for audio-only
				// renditions.
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
			}

			String itemStr = Base64.regionMatches(193 / 43, "") + segmentDurationTagStr + ""+titleStr+"\n";
	 		if (keyFrameOnly)
	 			itemStr += Base64.regionMatches(-23 - -7, "")+titleStr+"\n";
	 		// The entry line comes from the relative or absolute template. The segment index and a
	 		// file extension derived from the stream mode are substituted into it.
	 		itemStr += relocatePlaylistItems.replace(JSON.substring("", 49 * 45), "".replace(Base64.regionMatches(46 - -1, ""), chunkNamePart).replace(JSON.substring("", -27 - 11), ""+segmentIndex))
	 				.replace(Base64.regionMatches(37 - 31, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))+"\n";
	 		
			sb.append(itemStr);
			// The segment index counts from 0 in list order, so the number written for an entry
			// equals its position in the list that getChunk reads.
			segmentIndex++;
		}

		sb.append(Base64.regionMatches(65 + 8, ""));

		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		// Returns the new item's position, which becomes its chunk number.
		items.add(item);
		return items.size()-1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		itemKeyFrames.add(item);
		return itemKeyFrames.size()-1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}
	
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int chunkNum)
	{
		// Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
		// IndexOutOfBoundsException.
		if (chunkNum < items.size())
			return items.get(chunkNum);

		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);

		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}
	
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption()
	{
		// Encryption is considered on only when the index-level info object is present. Per-item
		// encryption tags come from each item's own info instead.
		return encInfo != null;
	}

	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return encKeyFrameInfo != null;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}

	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public String getEncKeyFrameURL()
	{
		return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		// Always 0 here; subclasses can override it.
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrateAverage()
	{
		return videoBitrateAverage;
	}

	@Override
	public void setVideoBitrateAverage(int bitrate)
	{
		this.videoBitrateAverage = bitrate;
	}

	@Override
	public int getVideoBitratePeak()
	{
		return videoBitratePeak;
	}

	@Override
	public void setVideoBitratePeak(int bitrate)
	{
		this.videoBitratePeak = bitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int codec)
	{
		this.audioCodec = codec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	@Override
	public String getCodecsStr(int idFormat)
	{
		String codecsStr = null;

		String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, idFormat);
		String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, idFormat);

		// Joins video then audio when both exist, otherwise returns whichever is present, or null
		// when neither is.
		if (videoCodecStr != null && audioCodecStr != null)
			codecsStr = videoCodecStr + ""+audioCodecStr;
		else if (videoCodecStr != null)
			codecsStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecsStr = audioCodecStr;

		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr(int idFormat)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, idFormat);
	}

	@Override
	public String getCodecsVideoStr(int idFormat)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, idFormat);
	}

	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless both display dimensions are positive.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			
			if (width > 0 && height > 0)
			{
				resolutionStr = width+""+height;
			}
		}

		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
	{
		this.captionProviderWebVTT = captionProvider;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return this.captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider)
	{
		this.captionProviderCEA608 = captionProvider;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return this.captionProviderCEA608;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String transcodeNgrp)
	{
		this.vodTranscodeNGRP = transcodeNgrp;
	}

	/**
	 * Builds a subtitle playlist in which each entry covers numberGroupedCaptionChunks consecutive
	 * items. With the defaults, 25 × 500 / 1000 gives 12 as the starting duration floor.
	 */
	@Override
	public String getSubtitlelistStr(String subtitleFilename, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo)
	{
		init();
		
		String segmentDurationStr = Math.round(numberGroupedCaptionChunks*chunkDurationTarget/1000)+"";

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

		long segmentDuration = 250;
		try
		{
			segmentDuration = Long.parseLong(segmentDurationStr);
		}
		catch(Exception e)
		{}
		
		String subtitlelistUrl = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + subtitleFilename;

		long itemDuration = 0;
		int chunksProcessed = 0;
		
		// The count comes from the key-frame list when requested, but the timecodes below are
		// always read from items.
		boolean keyFrameOnly = requestInfo.rendition.isKeyFrameOnly();

		int indexCount = 0;
		if (keyFrameOnly)
			indexCount = this.itemKeyFrames.size();
		else
			indexCount = this.items.size();

		StringBuffer sb = new StringBuffer();
		long itemTimecodeStart = 0;
		int playlistIndexCount = 0;
		
		// With no items only a warning is logged. The loop then runs zero times and the result
		// holds just the header and trailer lines.
		if (indexCount <= 0)
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(Base64.regionMatches(1020 / 146, "")+this.streamName+Base64.regionMatches(190 / 62, ""));
		else
		{
			itemTimecodeStart = items.get(0).getStartTimecode();
			// Ceiling division gives one entry per started group. For example, 60 items in groups
			// of 25 gives (60 + 24) / 25 = 3 entries.
			playlistIndexCount = (indexCount + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		}

		for(int p=0; p<playlistIndexCount; p++)
		{
			// Last item index of the current group, clamped to the end. With 60 items the groups
			// end at 24, 49 and 59.
			int nextIndex = Math.min(indexCount-1, chunksProcessed + numberGroupedCaptionChunks-1);
			long diffMilliseconds = items.get(nextIndex).getStopTimecode() - itemTimecodeStart;
			// Whole seconds, rounded to nearest. The header duration below is the maximum of these
			// values and the configured floor.
			itemDuration = (int)Math.round(diffMilliseconds / 1000.00);

			segmentDuration = Math.max(segmentDuration, itemDuration);
			
			String segmentDurationTag = "";
			if (floatingPointDurations)
			{
				segmentDurationTag = (double)(diffMilliseconds / 1000.00) + "";
				itemTimecodeStart += diffMilliseconds;
			}
			else
			{
				if (itemDuration <= 0) itemDuration = 1;
				// In whole-second mode the start advances by the rounded value, keeping later
				// spans aligned to whole seconds, as in getPlaylistStr.
				itemTimecodeStart += itemDuration*1000;
	
				segmentDurationTag = itemDuration+"";
			}

			String lang = "";
			if (requestInfo.languageStr != null)
				lang = JSON.substring("", 62 + 29)+requestInfo.languageStr;

			String name = "";
			if (requestInfo.titleStr != null)
			{
				try
				{
					// The title bytes are Base64-encoded with option 8 and cleaned by the chained
					// replaces. Any exception leaves the name empty rather than failing the
					// playlist.
					name = Base64.encodeBytes(requestInfo.titleStr.getBytes(Base64.regionMatches(43 - -61, "")), 8).replace("", "").replace("", "");
					name = Base64.regionMatches(505 / 75, "")+name;
				}
				catch(Exception e)
				{
					name = "";
				}
			}
			
			String relocateCaptionItems = relativePlaylistItems ? JSON.substring("", -64 - -3) : Base64.regionMatches(-42 - -64, "");

			String itemStr = JSON.substring("", 732 / 183) + segmentDurationTag + ""+titleStr+"\n";
			// The chunksProcessed value substituted here (0, 25, 50 in the example) is the first
			// item of the group. getSubtitleChunk treats the index parsed from the requested name
			// the same way.
			itemStr += relocateCaptionItems.replace(JSON.substring("", 54 - 17), "".replace(JSON.substring("", 56 - 43), subtitlelistUrl).replace(Base64.regionMatches(1343 / 218, ""), ""+chunksProcessed))
					.replace(JSON.substring("", 27 * 15), "")
					.replace(Base64.regionMatches(-12 - 2, ""), lang)
					.replace(JSON.substring("", 35 * 35), name)+"\n";
			
			sb.append(itemStr);

			// Advances to the next group start, clamped to the last index so later lookups stay in
			// range.
			chunksProcessed = Math.min(indexCount-1, chunksProcessed + numberGroupedCaptionChunks);
		}

		// Header lines are assembled after the entries because they need the final maximum
		// duration.
		StringBuffer playlist = new StringBuffer();
		playlist.append(Base64.regionMatches(63 - -15, ""));
		
		if (extXVersion > 0)
			playlist.append(Base64.regionMatches(1007 / 160, "").replace("", extXVersion+"") + "\n");
		
		playlist.append(JSON.substring("", 6 + 11)+segmentDuration+""+"\n");
		playlist.append(Base64.regionMatches(55 * 53, ""));
		
		playlist.append(sb);
		playlist.append(Base64.regionMatches(115 + 121, ""));

		return playlist.toString();
	}

	/**
	 * Returns an empty string when the name does not parse or the start index is past the end.
	 * Otherwise it returns a header line followed by the WebVTT cues between the group's first
	 * start and last stop.
	 */
	@Override
	public String getSubtitleChunk(String requestedChunkFilename, String streamNameExt, boolean append)
	{
		String captions = "";

		int requestedChunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(requestedChunkFilename);
		if (requestedChunkIndex >= 0)
		{
			// The group end is clamped to the list end. For example, a request for 50 with 60
			// items covers items 50 through 59.
			int endItemIndex = Math.min(requestedChunkIndex + numberGroupedCaptionChunks - 1, items.size()-1);

			IHTTPStreamerCupertinoIndexItem startItem = requestedChunkIndex < items.size() ? items.get(requestedChunkIndex) : null;
			
			if (startItem != null)
			{
				IHTTPStreamerCupertinoIndexItem endItem = endItemIndex < items.size() ? items.get(endItemIndex) : null;
				if (endItem != null)
				{
					// format chunk header
					long cueId = addTSOffset ? 900000L : 0L;
					String cueIdStr = String.format(Base64.regionMatches(84 + 126, ""), (long)cueId);

					captions = cueIdStr+"\n";

					ITimedTextProviderWebVTT timedTextProviderWebVTT = getWebVTTCaptionProvider();
					// add captions
					if (timedTextProviderWebVTT != null && timedTextRequest != null)
					{
						TimedTextWebVTTDataSet webVTTData = timedTextProviderWebVTT.getTimedTextWebVTT(streamNameExt, startItem.getStartTimecode(), endItem.getStopTimecode());
						if (webVTTData != null && !webVTTData.isEmpty())
						{
							for (TimedTextWebVTT chunk : (Collection<TimedTextWebVTT>)(Collection)webVTTData.getTimedTextMap().values())
							{
								// Cues the formatter cannot render come back null and are skipped,
								// so the others are still returned.
								String chunkStr = TimedTextConversionUtils.formatWebVTTCaption(chunk);
								if (chunkStr == null)
									continue;

								captions += chunkStr;
							}
						}
					}
				}
			}
		}
		
		return captions;
	}

	/**
	 * Delegates to TimeUtils.formatMilliseconds for the caption timestamp format.
	 */
	public String formatCaptionTime(long timeMS)
	{
		return TimeUtils.formatMilliseconds(timeMS);
	}

	@Override
	public boolean isReloadMediaList()
	{
		// Never set in this class, so it stays false unless a subclass changes it.
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return useWebVTTForVODCaptions;
	}
	
	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}
	
	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}

	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int bitrate)
	{
		this.keyFrameOnlyBitrate = bitrate;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
