/*
 * A live MPEG-DASH packetizer that reads its settings from packetizer and application properties
 * at init and resolves CENC encryption info. It hands packet handling, chunk building and the
 * chunk, init, MIME, bitrate and codec queries to one MPEGDashWriterHandler. While no handler
 * exists, those calls return null, 0 or -1 or do nothing. initStream creates a handler on stream
 * start or reset, and startChunk creates one lazily if none exists. resetStream keeps the old
 * handler for the repeater and swaps in a new one under the shared lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
 	public static final int STREAMMODE_TS = 1;
 	public static final int STREAMMODE_MP3 = 2;
 	public static final int STREAMMODE_AAC = 3;
 	
 	public static final int MAXCHUNKLOGCOUNT = 10;
 	public static final int CHUNKDURATIONTOLERANCE = 500;
 	public static final int PLAYSTARTTOLERANCE = CHUNKDURATIONTOLERANCE;
 	public static final int AUDIOGROUPCOUNT = 3;
 	public static final int WAITFORCODECTIME = 8000;

	protected final static Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected final static String CLASSNAME = "";
	
	protected WMSProperties props = null;
	protected WMSProperties appProps = null;
	
	/**
	 * The current handler, which owns all chunk state. It is null until initStream or startChunk
	 * creates it, so every delegating method checks it first.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * The handler that the last resetStream replaced. It is kept until
	 * repeaterItemsMPEGDashflushed clears it.
	 */
	private MPEGDashWriterHandler repeaterWriterHandler = null;
	/**
	 * The monitor for mediaStream, the codec ids, the handler swap in resetStream and the repeater
	 * and chunk-id getters. getLock hands it out so callers can synchronize on the same object.
	 */
	private Object lock = new Object();

	private IMediaStream mediaStream = null;

	/**
	 * A value of -1 means setAudioCodec or setVideoCodec has not been called yet.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;

	protected String randomSessionStr = null;
	private boolean randomizeMediaName = false;
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	private IHTTPStreamerApplicationContext httpStreamerContext = null;

	private CencInfo cencInfo = null;
	/**
	 * Stays -1 unless the packetizer properties supply a value.
	 */
	private long minimumUpdatePeriod = -1;
	private boolean mpdPublishTime = false;
	private boolean strictSpecComplianceForAST = false;
	private boolean hbbtvLiveProfileEnabled = false;
	private String additionalLiveProfiles = null;
	
	public LiveStreamPacketizerMPEGDash()
	{
		super();
	}
	
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base init runs first, and the rest of this method then reads getProperties() and
		// streamName.
		super.init(streamName,streamType,appInstance,item);

		props = this.getProperties();
		appProps = appInstance.getProperties();
		
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.substring("", 35 * 61),true);
		minimumUpdatePeriod = props.getPropertyLong(Base64.regionMatches(23 * 53, ""), minimumUpdatePeriod);
		mpdPublishTime = props.getPropertyBoolean(JSON.substring("", 41 + 13), mpdPublishTime);
		strictSpecComplianceForAST = props.getPropertyBoolean(JSON.substring("", 21 - -28), strictSpecComplianceForAST);
		hbbtvLiveProfileEnabled = props.getPropertyBoolean(JSON.substring("", 829 / 171), hbbtvLiveProfileEnabled);
		additionalLiveProfiles = props.getPropertyStr(JSON.substring("", 645 / 147), additionalLiveProfiles);
		
		// An 8-character random string made once per packetizer instance and returned by
		// getRandomSessionStr.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		// Four lookups run in order, and each uses the previous result as its default. A later
		// source overrides an earlier one only when it defines its key, so the last
		// application-level lookup has the final say.
		randomizeMediaName = props.getPropertyBoolean(JSON.substring("", 484 / 85),randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.regionMatches(37 * 63, ""),randomizeMediaName);
		randomizeMediaName = props.getPropertyBoolean(JSON.substring("", 31 * 61),randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.regionMatches(958 / 207, ""),randomizeMediaName);
		
		// The application properties override the packetizer properties only when they define the
		// key; otherwise the packetizer value, or null, is kept.
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.substring("", 360 / 111),liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.regionMatches(785 / 253, ""),liveRepeaterEncryptionSharedSecret);		
		// Joins the server GUID with this packetizer's context string. This value is one input to
		// deriving the repeater key in setRepeaterEncryptionBytes.
		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();

		// The first lookup passes timecode -1 and no previous info.
		cencInfo = MPEGDashUtils.getCencInfo(appInstance,streamName,this,-1,null);

		// Repeater key bytes are derived only for valid info; an invalid or null result leaves
		// encryption unset.
		if (cencInfo != null && cencInfo.isValid())
		{
			setRepeaterEncryptionBytes();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 - 31, "")+getContextStr()+JSON.substring("", 630 / 133)+cencInfo.getKID());
		}
	}
	
	/**
	 * Derives the repeater copy of the encryption key from the current key bytes, the shared
	 * secret and the origin context. It requires a non-null cencInfo; its callers reach it only
	 * after an isValid check. If derivation returns null, the repeater bytes in cencInfo stay as
	 * they were.
	 */
	private final void setRepeaterEncryptionBytes()
	{

		byte[] repeaterEncKeyBytes = null;
		repeaterEncKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if (repeaterEncKeyBytes != null)
			cencInfo.setEncRepeaterBytes(repeaterEncKeyBytes);
	}

	/**
	 * Re-resolves encryption info for timeCode, passing the current info, and returns the result,
	 * which may be null. The repeater key is re-derived only when the key bytes changed.
	 */
	public CencInfo updateCencInfo(long timeCode)
	{
		// The key bytes are cloned so the comparison is made against the old bytes even if
		// getCencInfo updates and returns the same object.
		byte[] currentEncKeyBytes = null;
		if (cencInfo != null && cencInfo.isValid())
			currentEncKeyBytes = (byte[])cencInfo.getEncKeyBytes().clone();
		
		cencInfo = MPEGDashUtils.getCencInfo(appInstance,streamName,this,timeCode,cencInfo);
		if (cencInfo != null && cencInfo.isValid())
		{
			// With no valid previous info the snapshot is null, so any valid new info counts as
			// changed and gets repeater bytes.
			if (!Arrays.equals(cencInfo.getEncKeyBytes(),currentEncKeyBytes))
			{
				setRepeaterEncryptionBytes();
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(53 * 17, "")+getContextStr()+JSON.substring("", 25 * 35)+timeCode+JSON.substring("", 460 / 89)+cencInfo.getKID());              
			}
		}
		
		return cencInfo;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Activity is recorded even when there is no handler; in that case the packet is dropped.
		touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// initStream comes first so that startStream reaches the newly created handler, not an
		// older one.
		initStream(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	/**
	 * Unlike internalStartStream, a reset builds a fresh handler but does not call startStream on
	 * it.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(509 / 80, "")
				+ stream.getContextStr()+"");

		initStream(stream);
	}
	
	/**
	 * Binds a new handler to this packetizer, the stream name and the cencInfo held at this
	 * moment. It replaces the field without resetting the previous handler.
	 */
	private final void createWriterHandler()
	{
		this.writerHandler = new MPEGDashWriterHandler();
		this.writerHandler.init(this,streamName,cencInfo);		
	}
	
	/**
	 * The handler is created outside the lock; only the mediaStream assignment is synchronized.
	 */
	private final void initStream(IMediaStream stream)
	{
		
		this.createWriterHandler();
		synchronized(lock)
		{
			this.mediaStream = stream;
		}	
	}
	
	/**
	 * All per-track queries in this class pass index 0 to the handler.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem cupertinoLiveIndexItem)
	{
		if (writerHandler != null)
		{
			// Every delegating method below follows the same pattern: it forwards to the handler
			// and returns a neutral value when there is none.
			writerHandler.indexStream(cupertinoLiveIndexItem,0);
		}
	}
	
	public int getChunkCount()
	{
		int result = 0;
		if (writerHandler != null)
			result = writerHandler.getChunkCount(0);
		return result;
	}

	public int getChunkCountMedia()
	{
		int result = 0;
		if (writerHandler != null)
			result = writerHandler.getChunkCountMedia(0);
		return result;
	}

	public int getChunkCountVideo()
	{
		int result = 0;
		if (writerHandler != null)
			result = writerHandler.getChunkCountVideo(0);
		return result;
	}

	public int getChunkCountAudio()
	{
		int result = 0;
		if (writerHandler != null)
			result = writerHandler.getChunkCountAudio(0);
		return result;
	}

	public double getFrameRate()
	{
		double result = 0.0;
		if (writerHandler != null)
			result = writerHandler.getFrameRate(0);
		return result;
	}

	public void setAudioCodec(int c)
	{
		synchronized(lock)
		{
			this.audioCodec = c;
		}
	}
	
	public void setVideoCodec(int c)
	{
		synchronized(lock)
		{
			this.videoCodec = c;
		}
	}
	
	/**
	 * withEvent and timeValue pass through unchanged, and the method returns null while no handler
	 * exists.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int withEvent, long timeValue)
	{
		if (writerHandler != null)
		{
			return writerHandler.getAudioChunkByTime(withEvent,timeValue);
		}
		return null;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int withEvent, long timeValue)
	{
		if (writerHandler != null)
		{
			return writerHandler.getVideoChunkByTime(withEvent,timeValue);
		}
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int withEvent, long timeValue)
	{
		if (writerHandler != null)
		{
			return writerHandler.getMediaChunkByTime(withEvent,timeValue);
		}
		return null;
	}
	
	public MPEGDashDashChunk getAudioChunk(int withEvent, long chunkId)
	{
		if (writerHandler != null)
		{
			return writerHandler.getAudioChunk(withEvent,chunkId);
		}
		return null;
	}

	public MPEGDashDashChunk getVideoChunk(int withEvent, long chunkId)
	{
		if (writerHandler != null)
		{
			return writerHandler.getVideoChunk(withEvent,chunkId);
		}
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunk(int withEvent, long chunkId)
	{
		if (writerHandler != null)
		{
			return writerHandler.getMediaChunk(withEvent,chunkId);
		}
		return null;
	}
	
	public MPEGDashDashChunk getAudioInit(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getAudioInit(withEvent);
		}
		return null;
	}

	public MPEGDashDashChunk getVideoInit(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getVideoInit(withEvent);
		}
		return null;
	}
	
	public MPEGDashDashChunk getMediaInit(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getMediaInit(withEvent);
		}
		return null;
	}
	
	public String getVideoMimeType(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getVideoMimeType(withEvent);
		}
		return null;
	}
	
	public String getAudioMimeType(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getAudioMimeType(withEvent);
		}
		return null;
	}

	public String getMediaMimeType(int withEvent)
	{
		if (writerHandler != null)
		{
			return writerHandler.getMediaMimeType(withEvent);
		}
		return null;
	}
	
	/**
	 * Returns 0, not an error, when there is no handler.
	 */
	public long getBitrateAudio()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		return 0;
	}

	public long getBitrateVideo()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		return 0;
	}

	public long getBitrate()
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		return 0;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}

	/**
	 * If no handler exists the value is discarded, and a handler created later does not receive
	 * it.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(codecInfoVideo);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(codecInfoAudio);
	}

	/**
	 * Creates a handler if none exists; that handler is initialized with the cencInfo held before
	 * this call. The cencInfo argument then replaces the stored one, so the chunk, getEncInfo and
	 * later updateCencInfo calls all see it.
	 */
	public void startChunk(int streamType, int chunkId, int recordingId, long timecode, String filename ,CencInfo cencInfo)
	{
		if (writerHandler == null)
		{
			this.createWriterHandler();
		}
		if (writerHandler != null)
		{
			this.cencInfo = cencInfo;
			writerHandler.startChunk(streamType, chunkId, recordingId, timecode, filename,this.cencInfo);
		}
	}

	public void endChunk(long timecode)
	{
		if (writerHandler != null)
		{
			writerHandler.endChunk(timecode);
		}
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder pktHolder)
	{
		if(writerHandler != null)
		{
			writerHandler.addToChunk(pktHolder);
		}
	}
	
    /**
     * Under the lock, the old handler is kept for the repeater, reset, and replaced with a fresh
     * one. If no handler exists yet, nothing happens and repeaterWriterHandler is left as it was.
     */
    public void resetStream()
    {
    	synchronized(this.lock)
		{
			if (writerHandler != null)
			{
				repeaterWriterHandler = writerHandler;
				writerHandler.resetStream();
				this.createWriterHandler();
			}
		}
    }

	/**
	 * Drops the reference to the handler saved by resetStream.
	 */
	public void repeaterItemsMPEGDashflushed()
    {
		if (repeaterWriterHandler != null)
		{
			repeaterWriterHandler = null;
		}
    }
    
    /**
     * Returns -1 when there is no handler; otherwise it returns the handler's value read under the
     * lock.
     */
    public long getRepeaterLastSeqence()
    {
    	long result = -1;
    	synchronized(this.lock)
		{
			if (writerHandler != null)
			{
				result = writerHandler.getRepeaterLastSeqence();
			}
		}
    	
    	return result;
    }
    
    /**
     * Adds to the caller's list under the lock. The list is left unchanged when there is no
     * handler.
     */
    public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long lastSequence)
    {
    	synchronized(this.lock)
		{
			if (writerHandler != null)
			{
				writerHandler.getRepeaterItemsMPEGDash(items, lastSequence);
			}
		}
    }

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * Ready only once at least two chunks exist: a count of 1 gives false and a count of 2 gives
	 * true.
	 */
	public boolean isPlaylistReady()
	{
		if (getChunkCount() > 1)
			return true;
		
		return false;
	}

	/**
	 * Returns the first video chunk id of track 0, or -1 when there is no handler. The audio and
	 * last-id variants below work the same way.
	 */
	public long getVideoChunkIdFirst()
	{
		long result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result =writerHandler.getVideoChunkIdFirst(0);
		}
		return result;
	}

	public long getAudioChunkIdFirst()
	{
		long result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result =writerHandler.getAudioChunkIdFirst(0);
		}
		return result;
	}

	public long getVideoChunkIdLast()
	{
		long result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result =writerHandler.getVideoChunkIdLast(0);
		}
		return result;
	}

	public long getAudioChunkIdLast()
	{
		long result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result =writerHandler.getAudioChunkIdLast(0);
		}
		return result;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	/**
	 * Returns -1 when there is no handler.
	 */
	public int getChunkDurationTarget()
	{
		int result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result = writerHandler.getChunkDurationTarget();
		}
		return result;
	}
	
	public int getPlaylistChunkCount()
	{
		int result = -1;
		synchronized(this.lock)
		{
			if (writerHandler != null)
				result = writerHandler.getPlaylistChunkCount();
		}
		return result;
	}
	
	/**
	 * Resolves the chunk duration target through four layered property lookups, starting from
	 * 10000. Each getPropertyInt falls back to the value passed in, so the last source that
	 * defines its key wins. If no key is set anywhere, the result is 10000; if only the stream
	 * definition sets the first key to 6000, the result is 6000. Stream properties are skipped
	 * when the vhost has no packetizer definition for streamName.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		int defaultChunkDurationTarget = 10000;
		WMSProperties lspProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (item != null)
			streamProps = item.getProperties();
		
		if (streamProps != null)
			defaultChunkDurationTarget = streamProps.getPropertyInt(Base64.regionMatches(796 / 173, ""),defaultChunkDurationTarget);
		int result = lspProps.getPropertyInt(Base64.regionMatches(-52 - 59, ""),defaultChunkDurationTarget);
		if (streamProps != null)
			result = streamProps.getPropertyInt(Base64.regionMatches(35 * 55, ""),result);
		return lspProps.getPropertyInt(Base64.regionMatches(21 * 29, ""),result);
	}

	public long getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}

	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		return strictSpecComplianceForAST;
	}

	public boolean isHbbtvLiveProfileEnabled() {
		return hbbtvLiveProfileEnabled;
	}

	public String getAdditionalLiveProfiles() {
		return additionalLiveProfiles;
	}

	public CencInfo getEncInfo()
	{
		CencInfo result = null;

		
		if (cencInfo != null && cencInfo.isValid())
			result = cencInfo;
		
		return cencInfo;
	}	
}
