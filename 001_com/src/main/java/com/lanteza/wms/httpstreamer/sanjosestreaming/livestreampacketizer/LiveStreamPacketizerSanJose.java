/*
 * Turns the media packets of one live stream into numbered chunks and keeps the index data that
 * lets clients fetch them: a playlist string, a playlist fragment for multi-bitrate playlists, and
 * full and reduced binary bootstrap (ABST) blocks. Packets enter through internalHandlePacket; the
 * packet handler calls back startChunk, addToChunk, setCodecInfo*, setMetaData and endChunk on
 * this object. Audio and video blocks are interleaved by timecode in sortTS, then passed through
 * encryptTS, which holds one block back so an encryptor can be told which block is last. Each
 * finished chunk goes into a sorted map that trimChunks keeps to maxChunks, after which the
 * playlists and bootstraps are rebuilt. Every step also appends a numbered holder to repeaterItems
 * so other servers can replay the stream. Readers on other threads reach the chunks, repeater
 * list, playlists and bootstraps only under the shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Packetizer for one live stream; the packet handler drives it through the ISanJoseChunkWriter
 * callbacks, and HTTP readers query the chunk map, playlists and bootstraps.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logger = LiveStreamPacketizerSanJose.class;

	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	private int maxChunks = DEFAULT_MAXCHUNKCOUNT;								/* maximum number of chunks to store in this live stream */
	private int playlistReadyChunks = 1;										/* number of chunks needed before the playlist can be retrieved */	
	private int debugChunkLimit = DEFAULT_MAXCHUNKCOUNT;						/* display chunk information up to this number (for debug only) */
	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;				/* number of chunks to include in the playlist */
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;				/* number of chunks to make available in the repeater */	

	private int sparseStepLimit = 1;											/* skip up to this number of sparse chunks - set to 1 for no sparse chunks */
	private int sparseGapThreshold = 2;											/* the gap size needed before a sparse chunk is included */
	
	private int chunkDurationTarget = 10000;									/* how long a chunk should aim to be in ms */	
	private int chunkDurationTolerance = 500;									/* the room for error when creating each chunk in ms */	
	private int waitForCodecTime = 8000;										/* how long to wait for the codec information to be sent */
	private boolean debugLogging = false;										/* include debug information in the log */	
	private boolean debugAacTimecodes = false;									/* debug AAC timecodes in the packet handler */
	private int maxSaveHolderSize = 500;										/* max save holder size used by the packet handler */
	private int maxChunkKeyCount = 50;											/* max chunk key count used by the packet handler */
	private boolean chunkBreakOnPts = true;										/* split chunks on PTS values in the packet handler */	
	private int packetSortTime = 0;												/* packet sort time used by the packet handler */
	private String encryptionKeyString = null;									/* base URL of the encryption key */
	private String repeaterKeyString = null;									/* passphrase to be used to encrypt the encryption key */
	private String repeaterKeyContext = null;									/* context to be used to encrypt the encryption key */
	private boolean cacheEnabled = true;										/* cache enable flag */
	private boolean debugBitrate = false;										/* calculate and print out the bitrate information for debug purposes */
	
	private String titleStr = null;												/* the title of this live stream */
	private boolean cacheable = false;											/* flag to determine if the chunks can be stored in the cache */

	/**
	 * Guards chunks, repeaterItems, the playlist strings, the ABST data and calculatedBitrate; the
	 * current-chunk fields and TS queues are changed outside it, on the packet path only.
	 */
	private Object lock = new Object(); 										/* the global lock object for this live stream */	
	/**
	 * Keyed by chunk index, so firstKey is the oldest chunk and lastKey the newest; buildAbst
	 * looks chunks up by first key plus position, which relies on these keys being consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();	/* the collection of chunks in this live stream */
	/**
	 * Incremented once per startChunk and passed to startChunkTS as the new chunk's index;
	 * trimChunks also falls back on it when no chunk is open.
	 */
	private int chunkCounter = 0;												/* used to generate the chunk IDs */	
	private String playlistStr = "";											/* contains the playlist stored as a string */
	private String playlistFragmentStr = "";									/* the fragment data used to build the multi bitrate playlist */
	private ABSTData abstFull = new ABSTData();									/* full ABST data built from the chunks */	
	private ABSTData abstStart = new ABSTData();								/* reduced ABST data built from the chunks */
	private boolean useFullAbst = true;											/* use the full abst data as the start data */	
	private int abstBootstrapVersion = -1;										/* current bootstrap info version */
	
	/**
	 * Encryption key, key URL and repeater key bytes set up in init; null when the stream is not
	 * encrypted, in which case chunks get an empty key URL.
	 */
	private SanJoseEncInfo encInfo = null;
	private boolean encKeyApplied = false;										/* keep track if the repeater encryption key has been applied */
	
	/**
	 * Replaced by internalResetStream, which must call applyPacketHandlerSettings again because a
	 * fresh handler holds none of the settings or the chunk-writer link.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	/**
	 * Next sequence number for a repeater item; it is incremented exactly once per item added, so
	 * the numbers in repeaterItems are consecutive and getRepeaterItemsSanJose can turn a sequence
	 * number into a list index.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of chunk starts, blocks, codec info, metadata, chunk ends and resets; trimChunks
	 * removes items from the front only.
	 */
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();	
	/**
	 * Chunk id and first and last timestamp values from the latest startChunk; sortTS interleaves
	 * only while both timestamp values are set.
	 */
	private int currentChunkId = -1;
	private int currentFirstTs = -1;
	private int currentLastTs = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The block held back by encryptTS until the next block or a flush arrives.
	 */
	private SanJoseTSHolder pendingTS = null;	
	/**
	 * Closed and cleared at every chunk end and reset.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio blocks waiting in sortTS for a video block (and the video queue for an audio block) so
	 * the two can be written in timecode order.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
    private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
    
	private String streamName = null;
	/**
	 * Raised by one on every rebuild in refreshStreamInfo and written into both bootstraps as
	 * their version.
	 */
	private int abstVersion = 0;
	
	private int peakRepeaterItems = 0;											/* use by debug logic */
	
	private int calculatedBitrate = 0;											/* bitrate calculated from the first chunk */	
	
	/**
	 * Eight random characters made once in init; sessionTag carries them only when the session
	 * option is on.
	 */
	private String randomSessionStr = "";
	private String sessionTag = "";
	
	/**
	 * Server GUID followed by this stream's context string, built in init; used to derive the
	 * repeater key when no repeater passphrase is set.
	 */
	protected String originRepeaterContext = null;
    
    /**
     * One built bootstrap block with the first and last chunk ids its fragment table lists; both
     * ids stay -1 when the block could not be built.
     */
    class ABSTData
    {
		byte[] data = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
    }    

    class FlushResults
    {
    	
    }
    
	@Override
	public void init(String streamName, String cupertinoStreamGroup, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base class must set up properties and context first, since getProperties and
		// getContextStr are read below.
		super.init(streamName, cupertinoStreamGroup, appInstance, item);
		WMSProperties props = getProperties();
		WMSProperties vhostProps = appInstance.getProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		
		this.streamName = streamName;
		// Gets or creates this application's HTTP streamer context (the true argument).
		this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(16 - 26, ""), true);
		
		// The title comes from a stream property; without one it falls back on the stream name.
		titleStr = props.getPropertyStr(JSON.substring("", -25 - 22), this.titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
		
		// Each pair of reads gives the second key priority over the first, and each read falls
		// back on the value already held, so the field defaults apply only when no key is set.
		cacheEnabled = props.getPropertyBoolean(Base64.regionMatches(25 + 93, ""), cacheEnabled);
		cacheEnabled = props.getPropertyBoolean(JSON.substring("", -31 - -48), cacheEnabled);
		cacheEnabled = vhostProps.getPropertyBoolean(JSON.substring("", 100 - 69), cacheEnabled);
		cacheEnabled = vhostProps.getPropertyBoolean(Base64.regionMatches(45 + 28, ""), cacheEnabled);
	
		// When true, getABSTStartData hands out the full bootstrap instead of the reduced one.
		useFullAbst = vhostProps.getPropertyBoolean(JSON.substring("", -22 - 56), useFullAbst);
		
		maxChunks = props.getPropertyInt(Base64.regionMatches(301 / 90, ""), maxChunks);
		maxChunks = props.getPropertyInt(Base64.regionMatches(103 + 106, ""), maxChunks);
	
		playlistReadyChunks = props.getPropertyInt(Base64.regionMatches(56 + 57, ""), playlistReadyChunks);
		playlistReadyChunks = props.getPropertyInt(Base64.regionMatches(41 * 43, ""), playlistReadyChunks);

		debugChunkLimit = props.getPropertyInt(Base64.regionMatches(409 / 68, ""), debugChunkLimit);
		debugChunkLimit = props.getPropertyInt(JSON.substring("", 20 - -9), debugChunkLimit);

		playlistChunkCount = props.getPropertyInt(Base64.regionMatches(850 / 190, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.regionMatches(596 / 102, ""), playlistChunkCount);
		
		repeaterChunkCount = props.getPropertyInt(JSON.substring("", 11 * 7), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.regionMatches(17 * 49, ""), repeaterChunkCount);

		// With the default step limit of 1, buildAbst and getMetaDataChunk skip the sparse-chunk
		// branch entirely.
		sparseStepLimit = props.getPropertyInt(JSON.substring("", 25 * 7), sparseStepLimit);
		sparseGapThreshold = props.getPropertyInt(JSON.substring("", 61 * 13), sparseGapThreshold);
		
		chunkDurationTarget = props.getPropertyInt(JSON.substring("", 11 + 64), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.substring("", 1133 / 246), chunkDurationTarget);
	
		chunkDurationTolerance = props.getPropertyInt(Base64.regionMatches(57 * 53, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.substring("", 18 - 58), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.regionMatches(-38 - 47, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(JSON.substring("", 62 - -15), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches(100 + 87, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches(-48 - 60, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches(-1 - 47, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.substring("", 844 / 195), maxChunkKeyCount);

		chunkBreakOnPts = props.getPropertyBoolean(Base64.regionMatches(1762 / 253, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.regionMatches(-60 - -30, ""), chunkBreakOnPts);

		packetSortTime = props.getPropertyInt(JSON.substring("", 96 + 55), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.regionMatches(-79 + 83, ""), packetSortTime);

		debugLogging = props.getPropertyBoolean(Base64.regionMatches(1625 / 253, ""), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.regionMatches(5 * 21, ""), debugLogging);
		
		debugAacTimecodes = props.getPropertyBoolean(JSON.substring("", 27 - -49), debugAacTimecodes);
		debugAacTimecodes = props.getPropertyBoolean(Base64.regionMatches(5 * 19, ""), debugAacTimecodes);
		
		debugBitrate = props.getPropertyBoolean(Base64.regionMatches(564 / 156, ""), debugBitrate);
		
		cacheable = props.getPropertyBoolean(JSON.substring("", 5 * 37), cacheable);
		cacheable = props.getPropertyBoolean(Base64.regionMatches(-51 + 112, ""), cacheable);
		
		encryptionKeyString = props.getPropertyStr(JSON.substring("", 39 - 35), this.encryptionKeyString);
		encryptionKeyString = vhostProps.getPropertyStr(Base64.regionMatches(123 - 32, ""), this.encryptionKeyString);	

		repeaterKeyString = props.getPropertyStr(Base64.regionMatches(56 - -34, ""), this.repeaterKeyString);
		repeaterKeyString = vhostProps.getPropertyStr(Base64.regionMatches(25 * 11, ""), this.repeaterKeyString);

		repeaterKeyContext = props.getPropertyStr(Base64.regionMatches(1134 / 186, ""), this.repeaterKeyContext);
		repeaterKeyContext = vhostProps.getPropertyStr(Base64.regionMatches(60 - 29, ""), this.repeaterKeyContext);
		
        // The second session flag defaults to the first, and the session tag is set only when the
        // second flag ends up true; otherwise sessionTag stays empty.
        boolean addSession1 = props.getPropertyBoolean(JSON.substring("", 9 * 35), false);
        addSession1 = vhostProps.getPropertyBoolean(JSON.substring("", 49 - -20), addSession1);
        boolean addSession2 = props.getPropertyBoolean(JSON.substring("", 39 * 51), addSession1);
        addSession2 = vhostProps.getPropertyBoolean(JSON.substring("", 1082 / 203), addSession2);

        randomSessionStr = HTTPStreamerUtils.getRandomString(8);
        if (addSession2)
        {
        	sessionTag = Base64.regionMatches(45 - 47, "") + randomSessionStr;
        }
		
		/* init the packet handler */
		applyPacketHandlerSettings();
			  		  
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 33 + 41) + contextStr + Base64.regionMatches(51 * 27, "") + this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(451 / 138, "") + contextStr + JSON.substring("", 658 / 124) + this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(-4 - 39, "") + contextStr + JSON.substring("", -49 - 28) + this.playlistChunkCount);

		/* print out the debug information */
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 10 - -4) + contextStr + JSON.substring("", 1255 / 224));
		}		
		
		/* create the encryption info */
		if (encryptionKeyString != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, key);
				String encKeyUrl = encryptionKeyString;
				if (!encKeyUrl.endsWith(""))
					encKeyUrl += "";
				// The key URL is the base followed by the application name, instance name and
				// stream name; the key itself is kept both as bytes and as a hex string.
				encKeyUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.substring("", 539 / 154);
				String encKeyStr = BufferUtils.encodeHexString(key);
				
				encInfo = new SanJoseEncInfo(encKeyStr, key, encKeyUrl);
				encInfo.setInternal(true);
			}			
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// Derives repeater key bytes from the encryption key, with the repeater passphrase when
		// one is set, or else from the key context and this origin's repeater context; a null
		// result leaves the repeater bytes unset.
		if (encInfo != null)
		{
			byte[] repeaterKeyBytes = null;
			
			if (repeaterKeyString != null)
				repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);	    		
			else
				repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyContext, originRepeaterContext);
			
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
		}
		
		// Caption settings are read from the stream properties first and then from the timed-text
		// properties, which take priority.
		super.captionUseStreamNameGroups = props.getPropertyBoolean(Base64.regionMatches(19 * 19, ""), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(Base64.regionMatches(37 - -8, ""), super.captionUseStreamNameGroups);
		
		super.captionDefaultLanguages = props.getPropertyStr(Base64.regionMatches(279 / 42, ""), super.captionDefaultLanguages);
		super.captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.substring("", -4 - 36), super.captionDefaultLanguages);

		super.captionIngestType = props.getPropertyStr(JSON.substring("", -63 - 27), super.captionIngestType);
		super.captionIngestType = timedTextProps.getPropertyStr(Base64.regionMatches(19 - 14, ""), super.captionIngestType);
		
		// If the CEA-608 ingest module is installed and no ingest type is configured, a default
		// ingest type is filled in.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
		{
			super.captionIngestType = JSON.substring("", 210 / 64);
		}
		
		// Captions are turned on by a non-empty ingest type alone, and only then is the caption
		// ingestor created.
		if (!StringUtils.isEmpty(this.captionIngestType))
		{
			super.captionsEnabled = true;
		}

		if (super.captionsEnabled)
		{
			initLiveCaptionIngestor(streamName, appInstance);
		}
	}
	
	/**
	 * Copies the chunking, codec-wait and sorting settings into the current packet handler and
	 * registers this object as its chunk writer; must run again after each new handler is created.
	 */
	final private void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAacTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
	}
	
	/**
	 * Null when the stream has no encryption info.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return this.encInfo;
	}
	
	/**
	 * Hands the stream to the packet handler, which starts calling this object's chunk-writer
	 * methods.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Drops the old packet handler and its buffered state, configures a fresh one, then clears
	 * this packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 7 * 7) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Discards the open chunk, the held-back and queued blocks and all stored chunks, then logs a
	 * reset in the repeater list.
	 */
	@Override
	public void resetStream()
	{
		currentChunk = null;
		pendingTS = null;
		audioTSQueue.clear();		
		videoTSQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			chunks.clear();
			// With the map now empty, refreshStreamInfo leaves the playlist and ABST data as they
			// were.
			refreshStreamInfo();			
		}
		
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		
		synchronized(lock)
		{
			// Back-to-back resets leave only one reset marker: a new holder is added only when the
			// last item is of a different type, and the sequence number moves on only when one is
			// added.
			boolean bAdd = true;
			int length = repeaterItems.size();
			if (length > 0)
			{
				SanJoseRepeaterHolder prevRh = repeaterItems.get(length - 1);
				if (prevRh.getRepeaterType() == rh.getRepeaterType())
					bAdd = false;
			}
			
			if (bAdd)
			{
				repeaterSequence++;
				repeaterItems.add(rh);
			}
		}
	}

	/**
	 * Records activity through touch before the handler may call back into this object.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long now = System.currentTimeMillis();
		touch(now);
		
		packetHandler.handlePacket(stream, packet);
	}
	
	@Override
	public void setMetaData(SanJosePacketHolder ph)
	{
		byte[] data = SanJoseUtilities.holderToRTMPBlock(ph);
		if (data != null)
		{
			SanJoseTSHolder tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), data, 0, data.length, ph.getTimecode());
			setMetaData(tsh);
		}
	}
	
	/**
	 * Metadata arriving while no chunk is open is discarded; otherwise it becomes the open chunk's
	 * metadata holder and is added to the repeater list.
	 */
	public void setMetaData(SanJoseTSHolder tsh)
	{
	    long now = System.currentTimeMillis();
	    touch(now);
		
		if (currentChunk != null)
		{
			/* set the metadata holder */
			currentChunk.setMetaDataHolder(tsh);
			
			/* add the repeater item */
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, 0, tsh);
			// Marks the item with the metadata repeater type code.
			rh.setRepeaterType(7);
			
			repeaterSequence++;

			synchronized(lock)
			{
				repeaterItems.add(rh);
			}
		}
	}
	
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
	    long now = System.currentTimeMillis();
	    touch(now);
		
		if (currentChunk != null)
		{
			/* set the audio codec info */
			currentChunk.setCodecInfoAudio(codecInfoAudio);
	
			/* add the repeater item */
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(6);
			rh.setCodecInfoAudio(codecInfoAudio);
			
			repeaterSequence++;
			
			synchronized(lock)
			{
				repeaterItems.add(rh);
			}
		}
	}
	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
	    long now = System.currentTimeMillis();
	    touch(now);
	    
		if (currentChunk != null)
		{
			/* set the video codec info */
			currentChunk.setCodecInfoVideo(codecInfoVideo);
	
			/* add the repeater item */
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(5);
			rh.setCodecInfoVideo(codecInfoVideo);
			
			repeaterSequence++;
			
			synchronized(lock)
			{
				repeaterItems.add(rh);
			}
		}
	}

	/* used for debugging to dump the header information */
	public void debugDumpRepeater()
	{		
		System.out.println(JSON.substring("", -10 - -62));
		int t = -1;
		Iterator<SanJoseRepeaterHolder> items = repeaterItems.iterator();
		while(items.hasNext())
		{
			SanJoseRepeaterHolder rh = items.next();
		
			if (rh.getRepeaterType() == t)
				continue;
			
			t = rh.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(t));
		}
	}

	@Override
	public void startChunk(int chunkId, int firstTs, int lastTs, long tc)
	{ 
		chunkCounter++;
		currentChunkId = chunkId;
		currentFirstTs = firstTs;
		currentLastTs = lastTs;
		
		String encUrl = "";
		byte[] encKeyRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encKeyRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(chunkCounter, false, chunkId, firstTs, lastTs, tc, encUrl, encKeyRepeaterBytes, originRepeaterContext);

		/* add a metadata block at the start of the chunk */
		byte[] data = new byte[8];
		// Copies four bytes into positions 4 to 7; positions 0 to 3 stay zero until endChunk
		// writes the chunk size there.
		System.arraycopy(Base64.regionMatches(21 * 9, "").getBytes(), 0, data, 4 ,4);
		// Type 18 is neither audio nor video, so sortTS sends the marker straight to encryptTS,
		// ahead of the chunk's media blocks.
		sortTS(new SanJoseTSHolder(18, -1, data, 0, data.length, tc), false);
	}
		
	@Override
	public void endChunk(long tc)
	{ 
		sortTS(null, true);
		
		// The first block is the marker from startChunk; its first four bytes receive
		// currentChunk.getSize().
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock bh = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), bh.getBuffer(), bh.getOffset(), 4);
		}
		
		endChunkTS(tc);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Merges audio and video blocks into timecode order before passing them to encryptTS; other
	 * block types go through at once.
	 */
	public void sortTS(SanJoseTSHolder tsh, boolean flush)
	{
		// Until startChunk has set both timestamp values there is nothing to sort against, so
		// blocks pass straight through, and a flush also releases the held block.
		if (currentFirstTs == -1 || currentLastTs == -1)
		{
			if (tsh != null)
				encryptTS(tsh);
			if (flush)
				encryptTS(null);
			return;
		}
		
		if (tsh != null)
		{
			switch(tsh.getType())
			{
				case 8:
				{
					audioTSQueue.add(tsh);
					break;
				}
				
				case 9:
				{
					videoTSQueue.add(tsh);
					break;
				}
				
				default:
					encryptTS(tsh);
					break;
			}
		}
		
		/* check to see if we should write the packets */
		boolean isReady = false;
		
		// Outside a flush, blocks are released only while both queues hold something, so the
		// earliest timecode is known; a flush drains whatever is left.
		if (flush)
		{
			isReady = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;			
		}
		else if (audioTSQueue.size() > 0 && videoTSQueue.size() > 0)
			isReady = true;		
		
		while(isReady)
		{
			long audioHolderTC = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE; 
			long videoHolderTC = videoTSQueue.size() > 0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE; 

			// The queue with the smaller head timecode goes first, and audio wins ties. Example:
			// audio 1000 and video 1000 writes audio; video 980 against audio 1000 writes video.
			if (videoHolderTC < audioHolderTC)
			{
				tsh = videoTSQueue.remove(0);
				encryptTS(tsh);
			}
			else
			{
				tsh = audioTSQueue.remove(0);
				encryptTS(tsh);
			}

			if (flush)
				isReady = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				isReady = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
		}
		
		// The null call pushes the last held block into the chunk and tells an encryptor that
		// block is the final one.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Holds each block back by one call so that when the held block is written it is known whether
	 * more follow; a null argument marks the end of the chunk.
	 */
	public void encryptTS(SanJoseTSHolder tsh)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTS.getBlock();
				int offset = pendingTS.getOffset();
				int len = pendingTS.getLen();
				
				/* now encrypt the chunk */
				byte[] encBlock = null;
				// The last argument is true only for the final block; a null result keeps the
				// block unchanged.
				encBlock = encryptor.encryptChunk(block, offset, len, tsh == null);
				
				if (encBlock != null)
				{
					pendingTS.setBlock(encBlock);
					pendingTS.setOffset(0);
					pendingTS.setLen(encBlock.length);
				}
			}

			// The held block (encrypted when possible) goes into the chunk, and the new argument,
			// which may be null, becomes the held block.
			addToChunkTS(pendingTS);	
			pendingTS = null;
		}
		
		pendingTS = tsh;
	}
	
	@Override
	public void addToChunk(SanJosePacketHolder ph)
	{
		SanJoseTSHolder tsh = null;
		byte[] data = null;
		
		// Type 8 is audio, counted as such in addToChunkTS.
		if (ph.getType() == 8)
		{
			if (!ph.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(ph);
				if (data != null)
				{
					tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), data, 0, data.length, ph.getTimecode());
					tsh.setDataLen(ph.getDataLen());
					sortTS(tsh, false);
				}
				
				// Caption ingest sees each audio or video packet even when no block could be made
				// from it.
				if (liveTimedTextProvider != null)
				{
					liveTimedTextProvider.onIngestAVPacket(ph.getPacket());
				}			
			}			
		}
		else if (ph.getType() == 9)
		{
			if (!ph.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(ph);
				if (data != null)
				{
					tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), data, 0, data.length, ph.getTimecode());
					tsh.setDataLen(ph.getDataLen());
					// Only video blocks carry the key-frame flag, which addToChunkTS counts.
					if (ph.getType() == 9)
						tsh.setKey(ph.isKey());					
					sortTS(tsh, false);
				}

				if (liveTimedTextProvider != null)
				{
					liveTimedTextProvider.onIngestAVPacket(ph.getPacket());
				}			
			}			
		}
		else
		{
			data = SanJoseUtilities.holderToRTMPBlock(ph);
			if (data != null)
			{
				tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), data, 0, data.length, ph.getTimecode());
				tsh.setDataLen(ph.getDataLen());
				sortTS(tsh, false);
			}
			
			// Packets of other types go to caption ingest as data packets.
			if (liveTimedTextProvider != null)
			{
				liveTimedTextProvider.onIngestDataPacket(ph.getPacket());
			}			
		}
	}
	
	/**
	 * Creates the open chunk and logs its start in the repeater list; when checkEncKey is set it
	 * first restores the encryption key from repeater key bytes.
	 */
	public void startChunkTS(int chunkId, boolean checkEncKey, int streamMode, int firstTs, int lastTs, long tc, String encUrl, byte[] encKeyRepeaterBytes, String originRepeaterContext)
	{ 		
		long now = System.currentTimeMillis();
		touch(now);

		// Runs at most once, since encKeyApplied is set even when the bytes are missing or cannot
		// be turned back into a key.
		if (checkEncKey && !encKeyApplied)
		{
			if (encKeyRepeaterBytes != null && encInfo != null)
			{
				byte[] encKeyBytes = null;
				
				// The reverse of the derivation in init: a passphrase when one is set, otherwise
				// the key context and the given origin context.
				if (repeaterKeyString != null)
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encKeyRepeaterBytes, repeaterKeyString);  
				else
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encKeyRepeaterBytes, repeaterKeyContext, originRepeaterContext);
								
				if (encKeyBytes != null)
				{
					String encKeyStr = BufferUtils.encodeHexString(encKeyBytes);
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(encKeyStr);
					encInfo.setEncRepeaterBytes(encKeyRepeaterBytes);
				}
			}

			// mark the current encryption key state
			encKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(tc);
		currentChunk.setCacheable(cacheable);		
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encKeyRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, chunkId, streamMode, firstTs, lastTs, encUrl, tc, encKeyRepeaterBytes, originRepeaterContext);
		
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rh);
		}		
	}
	
	/**
	 * Closes the open chunk in three stages, each with its own catch, so a failure in logging or
	 * statistics does not stop the chunk being stored and the index rebuilt.
	 */
	public void endChunkTS(long tc)
	{
		long now = System.currentTimeMillis();
		touch(now);

		/* add the end of chunk repeater item */
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tc);
				
				repeaterSequence++;
	
				synchronized(lock)
				{
					repeaterItems.add(rh);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(156 / 31, "") + getContextStr() + Base64.regionMatches(10 - -62, ""), e);
			}
		}

		long duration = 0;
		if (currentChunk != null)
		{
			try
			{
				// Duration is the gap between this end timecode and the chunk's start. Example:
				// start 20000, end 30010 gives 10010.
				duration = tc - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
						
				/* add debug information to this chunk */
				if (debugChunkLimit >= 0 && (debugChunkLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLimit))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 58 - -29) + getContextStr() + JSON.substring("", 31 * 25) + currentChunk.getChunkIndex() + Base64.regionMatches(1335 / 231, "") + currentChunk.getAudioCount() + 
						"" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + JSON.substring("", -51 - 3) + duration);
				}
				
				if (debugBitrate)
				{
		            long totalBlockSize = 0;
		            long dataSize = currentChunk.getDataSize();
		            Iterator<LiveStreamingSanJoseBlock> items = currentChunk.getBlockList().iterator();
		            while(items.hasNext())
		            {
		            	LiveStreamingSanJoseBlock bh2 = items.next();
		            	totalBlockSize += bh2.getLen();
		            }
		            // Overhead is the extra block bytes as a share of payload, kept to two
		            // decimals. Example: 110000 block bytes over 100000 payload gives 1000, logged
		            // as 10.0; a zero payload throws and is logged by the catch.
		            long tmpOverhead = (totalBlockSize - dataSize) * 10000L / dataSize;

		            double overhead = (double)tmpOverhead / 100.0;
		            WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 32 + 105) + getContextStr() + Base64.regionMatches(22 + 58, "") + currentChunk.getChunkIndex() + Base64.regionMatches(10 + 8, "") + totalBlockSize + "" + dataSize + JSON.substring("", 661 / 103) + overhead + "");					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 914 / 205) + getContextStr() + JSON.substring("", 19 + 66), e);
			}
		}
		
		try
		{
			// When no chunk is open, trimming is measured from chunkCounter.
			int chunkId = chunkCounter;

			synchronized(lock)
			{
				if (currentChunk != null)
				{
					// Storing, trimming and rebuilding happen in one locked section, so readers
					// never see a chunk map that does not match the playlists and bootstraps.
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}				
	
				/* trim the number of chunks and the repeater */
				trimChunks(chunkId);
				
				/* create the playlist and abst files */
				refreshStreamInfo();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 715 / 129) + getContextStr() + Base64.regionMatches(49 * 33, ""), e);
		}

		// Cleared even after a failure, so later blocks are ignored until the next startChunkTS.
		currentChunk = null;
	}

	/**
	 * Appends one block to the open chunk and logs it in the repeater list; null blocks and blocks
	 * arriving with no open chunk are ignored.
	 */
	public void addToChunkTS(SanJoseTSHolder tsh)
	{		
		long now = System.currentTimeMillis();
		touch(now);
		
		if (currentChunk != null && tsh != null)
		{
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsh);
				
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterItems.add(rh);
				}
				
				byte[] bData = tsh.getBlock();
				switch(tsh.getType())
				{
					case 8:
					{
						currentChunk.incAudioCount();
						break;
					}
					
					case 9:
					{
						currentChunk.incVideoCount();
						if (tsh.isKey())
							currentChunk.incVideoKeyCount();
						break;
					}
					
					default:
						break;
				}
				
				currentChunk.addBlock(bData, tsh.getOffset(), tsh.getLen());
				// Data size counts the payload length, not the block length, which is why
				// endChunkTS can report the difference as overhead.
				currentChunk.incDataSize(tsh.getDataLen());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logger).error(JSON.substring("", -63 + 76) + getContextStr() + JSON.substring("", 404 / 96), e);
			}
		}
	}
		
	/************************************************************************
	 * START - Manage Chunks
	 */		
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		
		synchronized(lock)
		{
			int nLen = repeaterItems.size();
			if (nLen > 0)
				seq = repeaterItems.get(nLen - 1).getSequence();
		}
		
		return seq;
	}
	
	/**
	 * Copies repeater items starting at the one numbered lastSequnce, found by its offset from the
	 * first item's number. Example: first item 100 and lastSequnce 105 gives start index 5; a
	 * number older than the list adds nothing, and one past the end also adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> targetList, long lastSequnce)
	{
		synchronized(lock)
		{
			/* no sequence given, return all items */
			if (lastSequnce < 0)
			{
				targetList.addAll(repeaterItems);
			}
			else
			{
				int nLen = repeaterItems.size();
				if (nLen > 0)
				{
					long firstSequnce = repeaterItems.get(0).getSequence();
					int start = (int)(lastSequnce - firstSequnce);
					if (start >= 0)
					{
						for(int i = start ; i < nLen ; i++)
						{
							targetList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Caller must hold the lock. Drops the oldest chunks beyond maxChunks, repeater items
	 * belonging to chunks more than repeaterChunkCount before chunkId, and captions older than the
	 * newest dropped chunk.
	 */
	final private void trimChunks(int chunkId)
	{
		long startTimecode = -1;
		
		/* trim the chunk map */
		while(chunks.size() > maxChunks)
		{
			Integer key = chunks.firstKey();
			LiveStreamPacketizerSanJoseChunk chunk = chunks.remove(key);
			if (chunk != null)
				startTimecode = Math.max(startTimecode, chunk.getStartTimecode());
		}
		
		/* trim repeater items */
		int repeaterChunkId = chunkId - repeaterChunkCount;
		int nLen = repeaterItems.size();
		while(nLen > 0)
		{
			if (repeaterItems.get(0).getChunkId() < repeaterChunkId)
				repeaterItems.remove(0);
			else
				break;
			
			nLen--;
		}
		
		/* trim the caption text lines */
		if (this.liveTimedTextProvider != null && startTimecode >= 0)
		{
			this.liveTimedTextProvider.purgeCaptions(startTimecode);
		}
		
		if (repeaterItems.size() > peakRepeaterItems)
			peakRepeaterItems = repeaterItems.size();
	}

	/**
	 * Returns null when the filename gives no index (a negative result) or when that chunk has
	 * been trimmed or not yet made; parse errors are logged and also give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					Integer key = new Integer(chunkIndex);
					chunk = chunks.get(key);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", -59 - -33), e);
		}
		
		return chunk;	
	}

	/**
	 * Returns the oldest and newest chunk indexes; on an empty map firstKey throws, the error is
	 * logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];

		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey();
				range[1] = chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 37 * 25), e);
		}
		
		return range;
	}
	
	/**
	 * Negative indexes give null without a lookup; the index is narrowed to int to match the map
	 * keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					Integer key = new Integer((int)chunkIndex);
					chunk = chunks.get(key);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 37 - -53), e);
		}
		
		return chunk;
	}
	
	/**
	 * True once at least playlistReadyChunks chunks are stored (1 by default).
	 */
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			return(chunks.size() >= playlistReadyChunks);
		}
	}
	
	/**
	 * return the playlist string
	 * @return playlist string
	 */
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlistStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragmentStr;
		}
	}
	
	/**
	 * return the ABST full data
	 * @return ABST full data
	 */
	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return abstFull.data;
		}
	}

	/**
	 * return the ABST start data
	 * @return ABST start data
	 */
	public byte[] getABSTStartData()
	{
		// The reduced bootstrap is returned only when useFullAbst has been turned off.
		synchronized(lock)
		{
			return useFullAbst ? abstFull.data : abstStart.data;
		}
	}
	
	/**
	 * return boostrap version for the ABST
	 */
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}	
	
	/**
	 * Exposed so other code, such as getMultibitratePlaylistF4M, can read this stream's chunks
	 * under the same lock its writers use.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Caller must hold the lock. Does nothing on an empty map; otherwise sets the bitrate once,
	 * rebuilds both playlist strings and builds both bootstraps under a new version.
	 */
	final private void refreshStreamInfo()
	{
		try
		{
			if (chunks.size() > 0)
			{
				// The bitrate is derived only until it first becomes positive, from the oldest
				// stored chunk. Example: 1250000 bytes over 10000 ms gives 1250000 * 8 * 1000 /
				// 10000 = 1000000.
				if (calculatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long totalContent = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (totalContent > 0 && duration > 0)
					{
						calculatedBitrate = (int)(totalContent * 8L * 1000L / duration);
					}
				}
				
				/* build the playlists */
				buildPlaylists();
				
				/* create the ABST */
				abstVersion++;
				abstBootstrapVersion = abstVersion;
				abstFull = buildAbst(true, abstVersion);
				abstStart = buildAbst(false, abstVersion);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 29 * 27), e);
		}		
	}	
	
	public static String xmlCleanStr(String srcStr)
	{
		return srcStr;
	}
	
	/**
	 * Builds one playlist covering several streams: the widest stream's display size in the
	 * header, then each stream's fragment with its bitrate filled in. Errors are logged and
	 * whatever text was built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String baseTitle, IHTTPStreamerSanJoseIndex index, List<String>streamNames, Map<String, LiveStreamPacketizerSanJose> streams)
	{
		StringBuffer playlistData = new StringBuffer();

		try
		{			
			int streamWidth = 0;
			int streamHeight = 0;
			List<Long> bitrates = index.getBitrates();
			
			/* get the maximum size */
			Iterator<String> streamKeys = streams.keySet().iterator();
			while(streamKeys.hasNext())
			{
				String streamName = streamKeys.next();
				LiveStreamPacketizerSanJose stream = streams.get(streamName);
				
				MediaCodecInfoVideo mciv = null;
				LiveStreamPacketizerSanJoseChunk chunk = null;
				
				// Each stream is read under its own lock; streams with no chunks or no video codec
				// info on their newest chunk are skipped.
				synchronized(stream.getLock())
				{
					chunk = stream.chunks.isEmpty() ? null : stream.chunks.get(stream.chunks.lastKey());
					if (chunk == null)
						continue;
					
					mciv = chunk.getCodecInfoVideo();
					if (mciv == null)
						continue;
				}

				int width = 0;
				int height = 0;
				width = mciv.getDisplayWidth();
				height = mciv.getDisplayHeight();
				
				// The height is taken from the widest stream, not the tallest one.
				if (width > streamWidth)
				{
					streamWidth = width;
					streamHeight = height;
				}
			}
			
			playlistData.append(Base64.regionMatches(83 - 80, ""));
			playlistData.append(Base64.regionMatches(49 * 51, ""));
			
			if (baseTitle != null)
			{
				playlistData.append(JSON.substring("", 78 - 42) + xmlCleanStr(baseTitle) + JSON.substring("", 3 - -7) + "\n");
			}
			if (streamWidth > 0 && streamHeight > 0)
			{
				playlistData.append(Base64.regionMatches(599 / 97, "") + streamWidth + Base64.regionMatches(45 * 5, "") + "\n");
				playlistData.append(JSON.substring("", 47 - 6) + streamHeight + JSON.substring("", 1031 / 242) + "\n");
			}
			
			playlistData.append(Base64.regionMatches(64 - 30, ""));
			playlistData.append(Base64.regionMatches(20 + 28, ""));
			playlistData.append(JSON.substring("", 100 + 85));
			
			int bitrateIndex = 0;
			Iterator<String> streamNames1 = streamNames.iterator();
			while(streamNames1.hasNext())
			{
				String streamName = streamNames1.next();
				LiveStreamPacketizerSanJose stream = streams.get(streamName);
				// Bitrates pair with streamNames by position, so the index must list at least as
				// many bitrates as there are names.
				long lBitrate = bitrates.get(bitrateIndex);
				// The kilobit value is floored at 1. Example: 500000 gives 488, and 800 gives 0
				// and then 1.
				long lBitrateInK = lBitrate / 1024;
				if (lBitrateInK <= 0)
					lBitrateInK = 1;
				
				String bitrateStr = lBitrate + "";
				String bitrateKStr = lBitrateInK + "";
				
				String fragment = "";
				fragment = stream.getPlaylistFragmentStr();
				fragment = fragment.replace(Base64.regionMatches(5 - 34, ""), bitrateStr);
				fragment = fragment.replace(JSON.substring("", 255 / 68), bitrateKStr);
				fragment = fragment.replace(JSON.substring("", 2 - 57), bitrateStr);
				playlistData.append(fragment);
				
				bitrateIndex++;
			}
						
			playlistData.append(Base64.regionMatches(1278 / 186, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 1252 / 187), e);
		}
		
		return playlistData.toString();
	}
	
	/**
	 * Caller must hold the lock and the map must not be empty. Rebuilds the single-stream playlist
	 * and the fragment used by multi-bitrate playlists from the newest chunk's video size, the
	 * metadata block and the bitrate.
	 */
	final private void buildPlaylists()
	{
		byte[] codecInfo = null;
		int codecInfoOffset = 0;
		int codecInfoLen = 0;
		StringBuffer playlistData = new StringBuffer();
		StringBuffer playlistFragmentData = new StringBuffer();
		
		try
		{
			int streamWidth = 0;
			int streamHeight = 0;

			SanJoseTSHolder sprop = getMetaDataChunk();
			if (sprop != null)
			{
				codecInfo = sprop.getBlock();
				
				// The codec info skips 11 leading bytes and 4 trailing bytes of the metadata
				// block. Example: a 100-byte block at offset 0 gives offset 11 and length 85.
				int skip = 11;

				codecInfoOffset = sprop.getOffset() + skip;
				codecInfoLen = sprop.getLen() - 4 - skip;

				/* see if the data starts with a zero byte prefix */
				int sprop_skip = 0;
				if (codecInfo[codecInfoOffset + sprop_skip] == 0)
					sprop_skip++;
			}
			
			/* get the video size if available */
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo mciv = chunk.getCodecInfoVideo();
				if (mciv != null)
				{
					streamWidth = mciv.getDisplayWidth();
					streamHeight = mciv.getDisplayHeight();					
				}			
			}

			String codecInfoStr = null;
			if (codecInfo != null)
				codecInfoStr = Base64.encodeBytes(codecInfo, codecInfoOffset, codecInfoLen, 8);

			String AACAudioTag = Base64.regionMatches(1576 / 232, "");

			playlistData.append(Base64.regionMatches(31 * 23, ""));
			playlistData.append(JSON.substring("", 1324 / 193));

			if (streamName != null)
			{
				playlistData.append(Base64.regionMatches(235 / 43, "") + xmlCleanStr(streamName) + JSON.substring("", 15 * 59) + "\n");				
			}
			
			if (streamWidth > 0 && streamHeight > 0)
			{
				playlistData.append(JSON.substring("", 339 / 98) + streamWidth + JSON.substring("", 86 - 10) + "\n");
				playlistData.append(JSON.substring("", 3 - 30) + streamHeight + JSON.substring("", 78 - 56) + "\n");				
			}

			playlistData.append(Base64.regionMatches(201 / 55, ""));
			playlistData.append(JSON.substring("", 26 - 18));
			playlistData.append(JSON.substring("", 61 * 43));

			// When no bitrate has been derived yet the advertised value falls back on 125000, and
			// the size and bitrate text is left empty.
			int bitrate = 125000;
			if (calculatedBitrate > 0)
				bitrate = calculatedBitrate;

			String sizeStr = "";
			String bitrateStr = "";

			if (streamWidth > 0 && streamHeight > 0)
				sizeStr = JSON.substring("", 3 + 119) + streamWidth + JSON.substring("", 22 + 78) + streamHeight + Base64.regionMatches(-17 + 78, "");
			if (calculatedBitrate > 0)
				bitrateStr = JSON.substring("", 59 * 21) + calculatedBitrate / 1024 + Base64.regionMatches(914 / 159, "");

			playlistData.append(JSON.substring("", 19 * 25) + sizeStr + bitrateStr + Base64.regionMatches(5 - -11, "")
					+ JSON.substring("", 474 / 157).replace("", this.sessionTag).replace(Base64.regionMatches(853 / 215, ""), bitrate + "")
					+ Base64.regionMatches(41 * 21, "") + "\n");

			if (codecInfoStr != null)
			{
				playlistData.append(JSON.substring("", 33 * 43) + codecInfoStr + Base64.regionMatches(24 + 110, "") + "\n");
			}

			playlistData.append(JSON.substring("", 29 * 9));
			playlistData.append(Base64.regionMatches(57 - 19, "") + AACAudioTag + JSON.substring("", 21 * 49)
					+ JSON.substring("", 19 + 18).replace("", bitrate + "") + Base64.regionMatches(-15 - 7, "") + "\n");
			playlistData.append(Base64.regionMatches(27 * 13, ""));

			playlistFragmentData.append(JSON.substring("", 55 + 89) + AACAudioTag + JSON.substring("", 1303 / 222)
					+ Base64.regionMatches(55 * 63, "").replace("", "") + JSON.substring("", 19 + 71) + "\n");

			StringBuilder fragmentBuilder = new StringBuilder()
					.append(JSON.substring("", -45 - -27)).append(sizeStr).append(Base64.regionMatches(61 * 23, ""))
					.append(JSON.substring("", 37 * 51)).append(Base64.regionMatches(281 / 54, ""));
			String sessionFragmentStr = Base64.regionMatches(-19 - -23, "").replace("", this.sessionTag);
			String replaceStr = Base64.regionMatches(20 + 75, "");
			playlistFragmentData.append(fragmentBuilder.append(sessionFragmentStr.replace(replaceStr, replaceStr)).append(JSON.substring("", 1141 / 252)).append("\n").toString());

			if (codecInfoStr != null)
			{
				playlistFragmentData.append(JSON.substring("", 27 - -4) + codecInfoStr + JSON.substring("", 599 / 197) + "\n");
			}

			playlistFragmentData.append(Base64.regionMatches(209 / 35, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(45 * 59, ""), e);
		}

		// Stored under the lock even after an exception, in which case the strings hold only what
		// was built before it.
		synchronized(lock)
		{
			playlistStr = playlistData.toString();
			playlistFragmentStr = playlistFragmentData.toString();
		}
	}
	
	/**
	 * Caller must hold the lock. Writes a bootstrap box holding a segment run table and a fragment
	 * run table with one entry per listed chunk; returns null when the buffer was never created,
	 * on an empty map or an early failure.
	 */
	final private ABSTData buildAbst(boolean full, int boostrapInfoVersion)
	{
		ABSTData abstData = null;
		
		SanJoseRandomAccessBuffer buffer = null;
		int nLen = 0;
		
		long firstChunkId = -1;
		long lastChunkId = -1;
		
		try
		{
			int nLength = chunks.size();
			if (nLength > 0)
			{
				int fragments = 1;
				int timescale = 1000;

				String movieId = this.titleStr;
				String qualityEntryURL = JSON.substring("", 125 / 35);
				String drmData = "";
				String metaData = "";
				String qualityModifier = "";
				String fragmentRunTableStr = "";
				
				// The full bootstrap lists one chunk more than the playlist count. Example: 10
				// chunks and a count of 4 starts the full table at position 5 (5 entries) and the
				// reduced one at 6 (4 entries); fewer chunks start at 0.
				int startIdx = full ? nLength - (playlistChunkCount + 1) : nLength - playlistChunkCount;
				if (startIdx < 0)
				{
					startIdx = 0;
				}
				
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				int entries = nLength - startIdx;
				int firstChunkID = chunk.getChunkIndex();

				/* calculate the buffer size */
				nLen += 8;

				nLen += 4;

				nLen += 4;

				nLen += 1;

				nLen += 4;

				nLen += 8;

				nLen += 8;

				nLen += SanJoseUtilities.getABSTStringLength(movieId);

				nLen += 1;

				nLen += 1;

				nLen += 1;

				nLen += SanJoseUtilities.getABSTStringLength(qualityEntryURL);

				nLen += SanJoseUtilities.getABSTStringLength(drmData);

				nLen += SanJoseUtilities.getABSTStringLength(metaData);

				nLen += 1;

				nLen += 8;

				nLen += 4;

				nLen += 1;

				nLen += SanJoseUtilities.getABSTStringLength(qualityModifier);

				nLen += 4;

				nLen += 8 * fragments;

				nLen += 1;

				nLen += 8;

				nLen += 4;

				nLen += 4;

				nLen += 1;

				nLen += SanJoseUtilities.getABSTStringLength(fragmentRunTableStr);

				nLen += 4;

				nLen += 16 * entries;
	            
				buffer = new SanJoseRandomAccessBuffer(nLen);

				byte[] intBytes = new byte[4];
				byte[] longBytes = new byte[8];
				
				long lBootstrapInfoFilePosition = buffer.getFilePointer();
				
				// Reserves the outer box's 4-byte size field at the recorded position;
				// writeAtomSize fills it in once the contents are written. The inner boxes use the
				// same pattern.
				buffer.write(intBytes);
				
				String bootstrapInfoStr = JSON.substring("", 63 * 29);
				buffer.write(bootstrapInfoStr.getBytes());
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				buffer.write(intBytes, 0, 1);				

				BufferUtils.longToByteArray(0, intBytes, 0, 3);
				buffer.write(intBytes, 0, 3);
				
				BufferUtils.intToByteArray(boostrapInfoVersion, intBytes, 0, 4);
				buffer.write(intBytes);							
				
				int profile = 0;
				int live = 1;
				int update = 1;
				// Profile 0 in the top two bits, the live bit (value 32) and the update bit (value
				// 1), giving the byte 33.
				BufferUtils.intToByteArray((profile << 6) + (live == 1 ? (1 << 5 ) : 0) + (update == 1 ? 1 : 0), intBytes, 0, 1);
				buffer.write(intBytes, 0, 1);
				
				// A timescale of 1000 means every time value below is in milliseconds.
				BufferUtils.longToByteArray(timescale, longBytes, 0, 4);
				buffer.write(longBytes, 0, 4);
				
				long currentLivetimeStamp = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());

				/* handle sparse chunks */
				if (sparseStepLimit > 1 && sparseGapThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk2 = chunks.get(chunks.firstKey());
				    LiveStreamPacketizerSanJoseChunk lastChunk2 = lastChunk;
				    
				    int firstChunkId2 = firstChunk2.getChunkIndex();
				    int lastChunkId2 = lastChunk2.getChunkIndex();
					if ((lastChunkId2 - firstChunkId2) > (sparseGapThreshold + 1))
					{
						int stepLimitId = lastChunkId2 - firstChunkId2 - sparseGapThreshold;
						if (stepLimitId > sparseStepLimit)
							stepLimitId = sparseStepLimit;
						
				    	lastChunk = chunks.get(new Integer(lastChunkId2 - (stepLimitId - 1)));
					}
				}				
				
				// The default 5000 is kept only if the chunk lookup above found nothing.
				if (lastChunk != null)
				{
					currentLivetimeStamp = lastChunk.getStartTimecode();
				}				
				
				BufferUtils.longToByteArray(currentLivetimeStamp, longBytes, 0, 8);
				buffer.write(longBytes);

				BufferUtils.longToByteArray(0L, longBytes, 0, 8);
				buffer.write(longBytes);

				buffer.write(movieId.getBytes());
				buffer.write(0);

				buffer.write(1);

				buffer.write(0);

				buffer.write(1);

				buffer.write(qualityEntryURL.getBytes());
				buffer.write(0);

				buffer.write(drmData.getBytes());
				buffer.write(0);

				buffer.write(metaData.getBytes());
				buffer.write(0);
				
				buffer.write(1);

				long bootstrapPos = buffer.getFilePointer();
				
				buffer.write(intBytes);
				
				bootstrapInfoStr = JSON.substring("", 41 * 47);
				buffer.write(bootstrapInfoStr.getBytes());
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				buffer.write(intBytes, 0, 1);
				
				BufferUtils.longToByteArray(update == 1 ? 1 : 0, intBytes, 0, 3);
				buffer.write(intBytes, 0, 3);

				buffer.write(1);

				buffer.write(qualityModifier.getBytes());
				buffer.write(0);

				BufferUtils.longToByteArray(fragments, intBytes, 0, 4);
				buffer.write(intBytes);
				
				int fragment = 1;
				for(int i = 0 ; i < fragments; i++)
				{
					BufferUtils.longToByteArray(fragment, intBytes, 0, 4);
					buffer.write(intBytes);
					
					BufferUtils.longToByteArray(-1L, intBytes, 0, 4);
					buffer.write(intBytes);
					
					fragment++;
				}

				buffer.writeAtomSize(bootstrapPos);
				
				buffer.write(1);

				bootstrapPos = buffer.getFilePointer();
				
				buffer.write(intBytes);
				
				bootstrapInfoStr = JSON.substring("", 1078 / 201);
				buffer.write(bootstrapInfoStr.getBytes());
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				buffer.write(intBytes, 0, 1);

				BufferUtils.longToByteArray(update == 1 ? 1 : 0, intBytes, 0, 3);
				buffer.write(intBytes, 0, 3);				

				BufferUtils.longToByteArray(timescale, intBytes, 0, 4);
				buffer.write(intBytes);				

				buffer.write(1);

				buffer.write(fragmentRunTableStr.getBytes());
				buffer.write(0);

				BufferUtils.longToByteArray(entries, intBytes, 0, 4);
				buffer.write(intBytes);
				
				for(int i = startIdx ; i < nLength ; i++)
				{
					// Chunks are looked up as first index plus position, which assumes consecutive
					// keys; a missing chunk throws, the error is logged and the data written so
					// far is still returned.
					int chunkID = firstChunkID + i;
					if (firstChunkId < 0)
						firstChunkId = chunkID;
					
					lastChunkId = chunkID;

					chunk = chunks.get(new Integer(firstChunkID + i));
					
					long duration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();

					BufferUtils.longToByteArray(chunkID, intBytes, 0, 4);
					buffer.write(intBytes);

					BufferUtils.longToByteArray(startTimecode, longBytes, 0, 8);
					buffer.write(longBytes);

					BufferUtils.longToByteArray(duration, intBytes, 0, 4);
					buffer.write(intBytes);
				}

				buffer.writeAtomSize(bootstrapPos);
				
				buffer.writeAtomSize(lBootstrapInfoFilePosition);
				
				buffer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(502 / 81, ""), e);
		}
		
		// A buffer created before an exception is still turned into data, so a failed build can
		// give a partial block.
		if (buffer != null)
		{
			abstData = new ABSTData();			
			abstData.data = buffer.toArray();
			abstData.firstChunkId = firstChunkId;
			abstData.lastChunkId = lastChunkId;			
		}
		
		return abstData;		
	}	
	
	/**
	 * Returns the metadata block of the newest chunk, or of the older chunk chosen by the same
	 * sparse rule as buildAbst; null when there are no chunks or that chunk has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{	
		/* find the metadata holder of the last (or sparse) chunk */
		SanJoseTSHolder sprop = null;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
				
				/* handle sparse chunks */
				if (sparseStepLimit > 1 && sparseGapThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk2 = chunks.get(chunks.firstKey());
				    LiveStreamPacketizerSanJoseChunk lastChunk2 = chunk;
				    
				    int firstChunkId2 = firstChunk2.getChunkIndex();
				    int lastChunkId2 = lastChunk2.getChunkIndex();
					if ((lastChunkId2 - firstChunkId2) > (sparseGapThreshold + 1))
					{
						int stepLimitId = lastChunkId2 - firstChunkId2 - sparseGapThreshold;
						if (stepLimitId > sparseStepLimit)
							stepLimitId = sparseStepLimit;
						
				    	chunk = chunks.get(new Integer(lastChunkId2 - (stepLimitId - 1)));
					}
				}				
				
				if (chunk != null)
				{
					/* get the metadata holder */                    
					sprop = chunk.getMetaDataHolder();
				}			
			}
		}
		
		return sprop;
	}
	
	/**
	 * Reads the video profile from the oldest stored chunk; 0 when there is no chunk or no video
	 * codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0; 
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo mciv = chunk.getCodecInfoVideo();
					if (mciv != null)
					{
						profileIDC = mciv.getVideoProfile();
					}
				}			
			}
		}
		
		return profileIDC;
	}
	
	/************************************************************************
	 * START - debug
	 */
	public int getDebugRepeaterItemsSize()
	{
		return peakRepeaterItems;
	}
	
	/**
	 * -1 when no chunks are stored, as in getLastChunkId.
	 */
	public int getFirstChunkId()
	{
		int firstId = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				firstId = chunks.firstKey();
		}
		return firstId;
	}

	public int getLastChunkId()
	{
		int lastId = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				lastId = chunks.lastKey();
		}
		return lastId;
	}
	
	public int getChunkCount()
	{
		int chunkCount = 0;
		synchronized(lock)
		{
			chunkCount = chunks.size();
		}
		return chunkCount;
	}

	public int getCalculatedBitrate()
	{
		int _calculatedBitrate = 0;
		synchronized(lock)
		{
			_calculatedBitrate = calculatedBitrate;
		}
		return _calculatedBitrate;
	}	
	
	/**
	 * the target time of each chunk in ms
	 * @return target time of each chunk in ms
	 */
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}	
}
