/*
 * Turns a live stream's FLV-style audio and video packets into fragmented MP4 media segments and
 * init segments for MPEG-DASH. Packets arrive through handlePacket and go to a
 * LiveStreamPacketizerPacketHandler that has this writer registered on it. Each chunk is bracketed
 * by startChunk, addToChunk for every packet and endChunk; endChunk merges the buffered packets by
 * timecode, optionally CENC-encrypts them and writes the boxes through MP4FragmentWriter. Finished
 * audio and video segments and their init segments are stored in chunk set slot 0, where the
 * lookup methods and indexStream read them. In parallel, codec changes, packets, chunk boundaries
 * and breaks are appended as numbered repeater items, and all shared state sits behind one lock
 * that init takes from the packetizer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
    protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
    protected static final String CLASSNAME = "";
    
	protected IApplicationInstance appInstance = null;
	
   	public static final int BITRATE_DEFAULT_AUDIO = 96000;
    public static final int BITRATE_DEFAULT_VIDEO = 500000;
    
	protected final static int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1; 
	
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

    /**
     * Receives every packet through handlePacket; init points it back at this writer and hands it
     * the packet sort time and the chunk duration target.
     */
    protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
    protected IMediaStream stream = null;
    protected String streamName = Base64.regionMatches(31 + 61, "");
    /**
     * Monitor for all mutable state below. It is not final because init replaces it with the
     * packetizer's lock, so that this writer and the packetizer serialize on the same monitor.
     */
    protected Object lock = new Object();
    /**
     * Timecode passed to startChunk, or -1 after doReset; endChunk hands it to createChunkM4S as
     * the chunk start.
     */
    protected long startTimecode = -1;

    /**
     * Codec ids given to startChunk for the current chunk; endChunk builds segments only if at
     * least one of them passes isVideoCodec or isAudioCodec.
     */
    protected int audioCodecId = -1;
    protected int videoCodecId = -1;
    
    /**
     * Per-chunk buffers filled by addToChunk in arrival order. getSortedPackets drains them, and
     * startChunk, endChunk and doReset clear them.
     */
    protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
    protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
    
   	/**
   	 * Id of the chunk being collected, starting at 1. It tags repeater items, keys stored chunks
   	 * and becomes the fragment sequence number; endChunk increments it after the segments are
   	 * stored.
   	 */
   	protected long chunkId = 1;
   	
   	/**
   	 * Four slots chosen by getChunkSetIndex; the code here fills only slot 0, through
   	 * createChunkSet.
   	 */
   	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
   	    
    /**
     * Number of chunks each chunk set keeps after a trim; init can override it from a property.
     */
    private int trimCount = 5;
    
    private int logChunkLimit = 10;

    private boolean logEnabled = false;
    private boolean indexLogging = false;
    
    /**
     * Maximum number of chunks indexStream lists; older chunks outside this window are left out of
     * the index.
     */
    private int playlistChunkCount = 5;
    /**
     * How many chunks back repeater items are kept; see trimRepeaterItems for the arithmetic.
     */
    private int repeaterRetention = 5;
    /**
     * -1 means not measured yet. createChunkM4S fills each value once, from the first chunk with a
     * positive duration, and never updates it afterwards.
     */
    private long audioBitrate = -1;
    private long videoBitrate = -1;
    /**
     * Turns endChunk's millisecond timecode into video ticks: end * 90000 / 1000.
     */
    private int timecodeDivisor = 1000;
    private double frameRate = -1.0;
    private int chunkDurationTarget = 10000;
    
    /**
     * Encryption settings of the current chunk, replaced by startChunk. endChunk builds a new
     * encryptor from them, and the presence of that encryptor decides whether samples are
     * encrypted.
     */
    private CencInfo cencInfo = null;
    private ICencEncryptor cencEncryptor = null;
    /**
     * KID last logged, so each key change is logged once rather than on every chunk.
     */
    private String lastKid = null;
    
    /**
     * Sequence number the next repeater item receives. Every item is built with this value and the
     * counter then grows by one, so the list holds consecutive numbers.
     */
    private long repeaterSequence = 0;
    private List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
    /**
     * Largest size the repeater list has reached, tracked by trimRepeaterItems.
     */
    private int maxRepeaterItems = 0;
    
    /**
     * Shared secret used by startChunk to derive the encryption key from a repeater key.
     */
    private String repeaterSecret = null;
    
    /**
     * Context recorded on chunk-start repeater items when startChunk receives none.
     */
    protected String originRepeaterContext = null;
    
    /**
     * Prefix for log lines; needs init to have set liveStreamPacketizer.
     */
    protected String getContextStr()
    {
    	return liveStreamPacketizer.getContextStr();
    }

    @Override
    public long getBitrateAudio()
    {
    	synchronized(lock)
    	{
    		return audioBitrate>=0 ? audioBitrate : 0;
    	}
    }
    
    @Override
    public long getBitrateVideo()
    {
    	synchronized(lock)
    	{
    		return videoBitrate>=0 ? videoBitrate : 0;
    	}
    }
    
    @Override
    public long getBitrate()
    {
    	synchronized(lock)
    	{
    		return getBitrateAudio() + getBitrateVideo();
    	}
    }
    
    /**
     * Puts a new empty chunk set into slot i, dropping whatever chunks the slot held. The set
     * shares this writer's lock, and only slot 0 gets its audio, video and media mime types.
     */
    private final MPEGDashChunkSet createChunkSet(int i)
    {
    	chunkSets[i] = new MPEGDashChunkSet();
    	chunkSets[i].setLock(lock);
		switch(i)
		{
			case 0:
			{
				chunkSets[i].setAudioMimeType(JSON.substring("", 23 * 55));
				chunkSets[i].setVideoMimeType(JSON.substring("", 15 * 25));
				chunkSets[i].setMediaMimeType(Base64.regionMatches(25 - -46, ""));
				break;
			}
			default:
			{
				break;
			}
		}
		return chunkSets[i];
    }

    /**
     * Returns chunk state to its starting point: chunk numbering restarts at 1 and slot 0 is
     * replaced, so stored segments are discarded. Repeater items and their sequence counter are
     * left as they are.
     */
    protected void doReset()
    {
        synchronized(lock)
        {
            startTimecode = -1;
            audioPackets.clear();
            videoPackets.clear();
            chunkId = 1;
            createChunkSet(0);
        }
    }

    /**
     * Must run before any packet arrives. It installs the packetizer's lock, reads the tuning
     * properties (each falling back to the field's current value), copies repeater and encryption
     * settings, registers this writer with the packet handler and creates slot 0.
     */
    public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer,String streamName,CencInfo cencInfo)
    {
    	this.liveStreamPacketizer = liveStreamPacketizer;
        // Set before createChunkSet runs, so the new chunk set shares the packetizer's lock and
        // not the private object created with this writer.
        this.lock = liveStreamPacketizer.getLock();
        
        trimCount = liveStreamPacketizer.props.getPropertyInt(JSON.substring("", 815 / 245), trimCount);
        playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.substring("", -22 - -61), playlistChunkCount);
        repeaterRetention = liveStreamPacketizer.props.getPropertyInt(JSON.substring("", 68 + 114), repeaterRetention);
        chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.substring("", -54 - -10), chunkDurationTarget);
       	logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.regionMatches(11 + 40, ""), logChunkLimit);
        logChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.substring("", 33 - 10), logChunkLimit);
       	logEnabled = liveStreamPacketizer.props.getPropertyBoolean(JSON.substring("", 53 * 41), logEnabled);
       	indexLogging = liveStreamPacketizer.props.getPropertyBoolean(Base64.regionMatches(6 - -36, ""), indexLogging);

       	repeaterSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
   	    originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
        this.cencInfo = cencInfo;
        this.appInstance = liveStreamPacketizer.getApplicationInstance();
    	this.streamName = streamName;
       	packetHandler.setChunkWriter(this);
       	packetHandler.setPacketSortTime(600);
       	packetHandler.setChunkDurationTarget(chunkDurationTarget);
       	// create the default chunk set
       	createChunkSet(0);
   }
    
	@Override
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        if (packetHandler != null)
            packetHandler.handlePacket(stream, packet);
    }

	@Override
    public void startStream(IMediaStream stream)
    {
        synchronized (lock)
        {
            this.stream = stream;
            this.streamName = stream.getName();
        }
        
        if (packetHandler != null)
        	packetHandler.startStream(stream);
    }

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(repeaterHolder);
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}
	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(repeaterHolder);
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}
	
	@Override
	public void setEncInfo(CencInfo cencInfo)
	{
		synchronized(lock)
		{
			this.cencInfo = cencInfo;
		}
	}

	@Override
	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return cencInfo;
		}
	}

	@Override
	public boolean isPacketizeAudio()
	{
		return true;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return true;
	}

	@Override
	public boolean isPacketizeData()
	{
		return true;
	}
	
	/**
	 * The caller has already built the holder with the current repeaterSequence; bumping it here
	 * gives the next holder the following number, which getRepeaterItemsMPEGDash relies on.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	@Override
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized(lock)
		{
			int len = repeaterItems.size();
			if (len > 0)
				seq = repeaterItems.get(len-1).getSequence();
		}
		return seq;
	}

	@Override
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterItems, long lastSequence)
	{
		synchronized(lock)
		{
			if (lastSequence < 0)
			{
				repeaterItems.addAll(this.repeaterItems);
			}
			else
			{
				int len = this.repeaterItems.size();
				if (len > 0)
				{
					// determine start index for repeater items
					int rIndex = (int)(lastSequence-this.repeaterItems.get(0).getSequence());					
					if (rIndex >= 0  && rIndex < len)
					{
						// add repeater items
						for(int i=rIndex; i<len; i++)
						{
							repeaterItems.add(this.repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops items from the front whose chunk id lies more than repeaterRetention chunks before
	 * lastChunkId: with lastChunkId 12 and retention 5, items for chunks below 7 go and 7 to 12
	 * stay. It stops at the first item that is new enough, so it expects chunk ids to rise along
	 * the list. endChunk calls it while holding the lock.
	 */
	private final void trimRepeaterItems(long lastChunkId)
	{
		int len = repeaterItems.size();
		while(len > 0 && repeaterItems.get(0).getChunkId() < lastChunkId-repeaterRetention)
		{
			repeaterItems.remove(0);
			len--;
		}
		if (repeaterItems.size() > maxRepeaterItems)
			maxRepeaterItems = repeaterItems.size();
	}

	@Override
	public void resetStream()
	{
		// add break
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}
	
	@Override
	public void startChunk(int packetType, int videoCodecId, int audioCodecId, long timecode, String repeaterContext, CencInfo cencInfo)
	{
		synchronized (lock)
		{
			startTimecode = timecode;
            audioPackets.clear();
            videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
			// Settings passed in take precedence over the packetizer's. Any repeater key they hold
			// is turned into the real key using the shared secret and this chunk's repeater
			// context.
			if (cencInfo!=null)
			{
				this.cencInfo = cencInfo;
				
				// update encryption key from repeater key and context
				byte[] repeaterKeyBytes = this.cencInfo.getEncRepeaterBytes();
				if (repeaterKeyBytes != null)
				{
					// When derivation yields null, the key bytes already in cencInfo are kept.
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterKeyBytes, repeaterSecret, repeaterContext); 
					if (encKeyBytes != null)
						this.cencInfo.setEncKeyBytes(encKeyBytes);
				}
				
				// log new kid if changed
				String kid = cencInfo.getKID();
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.regionMatches(114 - 82, "")+getContextStr()+Base64.regionMatches(1156 / 178, "")+chunkId+JSON.substring("", 33 * 7)+kid);
					lastKid = kid;
				}
			}
			else
			{
				// get the encryption info for this chunk from the live stream packetizer
				this.cencInfo = liveStreamPacketizer.updateCencInfo(chunkId);
			}

			// set repeater context
			if (repeaterContext == null)
				repeaterContext = originRepeaterContext;
		}
		// Built outside the lock from this.cencInfo, so the holder carries the settings chosen
		// above and the context after the fallback.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetType, videoCodecId, audioCodecId, timecode, repeaterContext, this.cencInfo);
		addRepeaterHolder(repeaterHolder);
	}

    /**
     * Buffers one packet of the current chunk. Codec config packets are neither buffered nor
     * turned into repeater items here; codec changes reach repeaters through setCodecInfoAudio and
     * setCodecInfoVideo instead. Every other packet, including data packets whose type is neither
     * 8 nor 9, gets a repeater item, but only audio and video are buffered for segments.
     */
    public void addToChunk(LiveStreamPacketizerPacketHolder pktHandler)
    {
        boolean isRepeaterPacket = false;
        
    	int type = pktHandler.getType();
        AMFPacket packet = pktHandler.getPacket();

        synchronized (lock)
        {
        	switch(type)
        	{
        		case 8:	// audio
        		{
        			isRepeaterPacket = FLVUtils.isAudioCodecConfig(packet);
        			if (!isRepeaterPacket)
        				audioPackets.add(pktHandler);
        			break;
        		}
        		case 9:	// video
        		{
        			isRepeaterPacket = FLVUtils.isVideoCodecConfig(packet);
        			if (!isRepeaterPacket)
        				videoPackets.add(pktHandler);
        			break;
        		}
        	}
        }
        
        if (!isRepeaterPacket)
        {
		    MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, pktHandler);
		    addRepeaterHolder(repeaterHolder);
		}
    }

    /**
     * Merges the two buffers into one list ordered by timecode, as in the merge step of a merge
     * sort, so each buffer must already be in timecode order. Ties go to audio: audio at 0 and 23
     * with video at 0 and 33 yields A0, V0, A23, V33. Both buffers end up empty.
     */
    protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
    {
        List<LiveStreamPacketizerPacketHolder> sortedPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
        
        synchronized (lock)
        {
            int aLen = audioPackets.size();
            int vLen = videoPackets.size();

            while(true)
            {
            	if (aLen == 0 && vLen == 0)
                    break;

                LiveStreamPacketizerPacketHolder pktHandler = null;
                // An empty buffer reports Long.MAX_VALUE, so the other buffer always supplies the
                // next packet.
                long aTime = aLen>0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
                long vTime = vLen>0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;
                if (aTime <= vTime)
                {
                    pktHandler = audioPackets.remove(0);
                    aLen--;
                }
                else
                {
                    pktHandler = videoPackets.remove(0);
                    vLen--;
                }
                sortedPackets.add(pktHandler);
                
                if (aLen == 0 && vLen == 0)
                	break;
            }
        }
        
        return sortedPackets;
    }
    
    /**
     * Video codec ids this writer can put into segments; endChunk skips segment building when
     * neither chunk codec id passes here or in isAudioCodec.
     */
    private final boolean isVideoCodec(int videoCodecId)
    {
		switch(videoCodecId)
		{
			case 7:		// H.264
			case 12:	// H.265
				return true;
		}
		return false;
    }
    
    /**
     * Accepted audio codec ids. In createChunkM4S, ids 1 and 2 use a one-byte FLV header and AAC a
     * two-byte one.
     */
    private final boolean isAudioCodec(int audioCodecId)
    {
		switch(audioCodecId)
		{
			case 10:	// AAC
			case 2:
			case 1:
				return true;
		}
		return false;
    }
    
	@Override
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodec(audioCodecId);
	}
	
	@Override
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodec(videoCodecId);
	}
	
	@Override
    public void endChunk(long timecode)
    {
        // A new encryptor per chunk picks up any key that startChunk set for this chunk.
        if (this.cencInfo != null)
        	this.cencEncryptor = CencEncryptorFactory.createEncryptor(this.cencInfo);

        if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
        	createChunkM4S(startTimecode, timecode);

        MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, timecode);
        // Same numbering rule as addRepeaterHolder: the holder took the current value and the
        // counter now moves on.
        repeaterSequence++;
        synchronized(lock)
        {
        	repeaterItems.add(repeaterHolder);
        	trimRepeaterItems(chunkId);
        	chunkId++;
            audioPackets.clear();
            videoPackets.clear();
        }
    }
    
    /**
     * AAC timing state that survives across chunks: the decoded config, and the running sample
     * position used to smooth audio timecodes.
     */
    private AACFrame aacFrame = null;
    private int lastAudioSampleRate = -1;
    private long audioTimecodeBase = -1;
    private int lastAudioSampleCount = -1; 
    private boolean debugPrint = false;
    
    /**
     * Builds the media segments and init segments for the current chunk.
     */
    public void createChunkM4S(long startTime, long endTime)
    {
    	// Drains the buffers outside this method's own lock block; getSortedPackets takes the lock
    	// itself.
    	List<LiveStreamPacketizerPacketHolder> pktList = getSortedPackets();
    	long chunkId = -1;
    	MediaCodecInfoAudio codecInfoAudio = null;
    	MediaCodecInfoVideo codecInfoVideo = null;
    	Long chunkIdL = null;
    	synchronized(lock)
    	{
    		// Snapshots taken under the lock, so the rest of the build works on consistent values
    		// without holding it.
    		chunkId = this.chunkId;
        	codecInfoAudio = this.codecInfoAudio;
        	codecInfoVideo = this.codecInfoVideo;
        	chunkIdL = new Long(chunkId);
    	}
    	// Chunk logging covers only the first logChunkLimit chunks, and 0 or less means every
    	// chunk is logged. With a limit of 10, chunks 1 to 10 log.
    	boolean chunkLoggingEnabled = logChunkLimit > 0 ? chunkId <= (long)logChunkLimit : true; 

    	// With no packets nothing is written or stored, though endChunk still advances chunkId.
    	if (pktList.size() <= 0)
    	{
    		if (chunkLoggingEnabled)
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(27 * 27, "")+getContextStr()+JSON.substring("", 17 + 22)+chunkId+Base64.regionMatches(29 * 15, ""));
    		return;
    	}

    	// chunk types: 0=media, 1=video, 2=audio
    	MPEGDashDashChunk chunkAV = new MPEGDashDashChunk(0,chunkId);
        PacketFragmentList m4sFragmentsAV = chunkAV.getFragments();

        MPEGDashDashChunk chunkA = new MPEGDashDashChunk(2,chunkId);
        PacketFragmentList m4sFragmentsA = chunkA.getFragments();

        MPEGDashDashChunk chunkV = new MPEGDashDashChunk(1,chunkId);
        PacketFragmentList m4sFragmentsV = chunkV.getFragments();

        MPEGDashDashChunk initChunkAV = new MPEGDashDashChunk(0,chunkId);
        PacketFragmentList m4sFragmentsAVInit = initChunkAV.getFragments();

        MPEGDashDashChunk initChunkA = new MPEGDashDashChunk(2,chunkId);
        PacketFragmentList m4sFragmentsAInit = initChunkA.getFragments();

        MPEGDashDashChunk initChunkV = new MPEGDashDashChunk(1,chunkId);
        PacketFragmentList m4sFragmentsVInit = initChunkV.getFragments();

        HTTPStreamerPendingFragment pendingFragmentV = new HTTPStreamerPendingFragment();
        HTTPStreamerPendingFragment pendingFragmentA = new HTTPStreamerPendingFragment();
        
        long lastVideoTimecode = -1;
        long videoFrameDuration = -1;

        long lastAudioTimecode = -1;
        long audioFrameDuration = -1;

        // Video uses a 90 kHz timescale. Audio uses the AAC sample rate when the config decodes
        // and 48000 otherwise, so one audio tick is one sample.
        int timescaleV = 90000;
        int timescaleA = 48000;
        int videoSampleCount = 0;
        int keyFrameCount = 0;
        
        int audioSampleCount = 0;
        
        int videoBytes = 0;
        int audioBytes = 0;

		int sampleRateAudio = 48000;
		int audioCodec = -1;
		int videoCodec = -1;
		if (codecInfoAudio != null)
		{
			byte[] audioConfig = codecInfoAudio.getCodecConfig();
			if (audioConfig != null)
			{
				audioCodec = codecInfoAudio.getCodecId();
				if (audioCodec == 10)
				{
					// The decoded config also gives the samples per frame, used below to predict
					// the next frame's timecode.
					aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
					if (aacFrame != null)
						sampleRateAudio = aacFrame.getSampleRate();
				}
			}
		}
		if (codecInfoVideo != null)
		{
			byte[] videoConfig = codecInfoVideo.getCodecConfig();
			if (videoConfig != null)
				videoCodec = codecInfoVideo.getCodecId();
		}
    	timescaleA = sampleRateAudio; 
        List<MPEGDashSampleAuxiliaryData> videoSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
        List<MPEGDashSampleAuxiliaryData> audioSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
        
    	for(LiveStreamPacketizerPacketHolder pktHandler : pktList)
    	{
            AMFPacket packet = pktHandler.getPacket();
    		int type = packet.getType();
    		int size = packet.getSize();
    		byte[] data = packet.getData();
    		int offset = 0;
    		long timecode = packet.getAbsTimecode();
    		
    		// Millisecond timecode scaled to each track's ticks: 2000 ms is 180000 video ticks
    		// and, at 44100 Hz, 88200 audio ticks.
    		long timecodeV = timecode * timescaleV/1000;
    		long timecodeA = timecode * timescaleA/1000;
    		
            if (type == 8 && (FLVUtils.getAudioCodec(packet) == 10))
            {
            	// track audio timecode based on sampling frequency 
            	if (!FLVUtils.isAudioCodecConfig(packet) && aacFrame != null)
            	{
            		// validate timecode 
            		if (lastAudioSampleRate != -1 && lastAudioSampleRate==sampleRateAudio)
            		{
            			// The prediction is the last base plus the last frame's sample count. At
            			// 48000 Hz, a base of 48000 and 1024 samples predicts 49024 samples, which
            			// rounds to 1021 ms. A packet at 1021 or 1022 ms moves the base on to
            			// 49024; a packet at 1030 ms re-anchors it from the packet timecode.
            			long audioTimecodeDelta = audioTimecodeBase + (long)lastAudioSampleCount;
            			long aTimecode = Math.round(audioTimecodeDelta * 1000.0 / (double)lastAudioSampleRate);
            			int delta = (int)Math.abs(aTimecode - timecode);
            			if (debugPrint)
            				System.out.println(Base64.regionMatches(63 * 59, "")+delta+Base64.regionMatches(39 * 57, "")+aTimecode+""+timecode+""+lastAudioSampleRate);
            			if (delta <= 1)
            			{
            				// continue from last count - don't re-sync
                    		timecodeV = Math.round((double)(audioTimecodeDelta*timescaleV)/(double)lastAudioSampleRate);
                            audioTimecodeBase = audioTimecodeDelta;
            			}
            			else
            			{
            				// re-sync
            				audioTimecodeBase = Math.round(timecodeA * sampleRateAudio / 1000.0);
            				if (debugPrint)
            					System.out.println(JSON.substring("", -10 - -21)+audioTimecodeBase);
            			}
            		}
            		else
            		{
            			// reset timecode
            			lastAudioSampleRate = sampleRateAudio;
                		audioTimecodeBase = Math.round(timecodeA * sampleRateAudio / 1000.0);
            		}
        			// Kept for the next prediction; the config supplies it, so every frame uses
        			// the same count.
        			lastAudioSampleCount = aacFrame.getSampleCount();
            	}
            }

            if (type == 9)
            {
                // Sequence headers carry no sample; the codec config reaches the init segment
                // through codecInfoVideo instead.
                if (FLVUtils.isVideoCodecConfig(packet))
                    continue;
            	// FLV video tags start with a frame/codec byte, a packet type byte and a 3-byte
            	// composition time offset, and the NAL units follow.
            	int videoHeaderLen = 5;
            	
                // Composition offset from milliseconds to 90 kHz ticks: 66 ms becomes 5940.
                int ctts = (int)(FLVUtils.getVideoTimecodeOffset(packet) * timescaleV / 1000);
                // FLV frame type 1 marks a key frame, and those are counted below.
                int frameType = FLVUtils.getFrameType(packet.getFirstByte());
                
                PacketFragmentList m4sFragments = new PacketFragmentList();
                // Subsample encryption: each NAL unit becomes one subsample with a clear part and
                // an encrypted part whose length is a whole number of cipher blocks.
                if (cencEncryptor != null)
                {
                    MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
                    // Assumes a 4-byte NAL length prefix on each unit.
                    int nalUnitHeaderLength = 4;
                    // startEncryption returns the per-sample IV, which is stored with the sample's
                    // auxiliary data.
                    sampleAuxData.iv = cencEncryptor.startEncryption();
                    offset = videoHeaderLen;
                    while(true)
                    {
                    	MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
                        // Stops when fewer than four bytes are left for the next length prefix.
                        if (offset >= size || (offset+nalUnitHeaderLength) > size)
                        	break;
                        
                        int nalUnitSize = BufferUtils.byteArrayToInt(data, offset, nalUnitHeaderLength);
                        
                        int encryptionChunkSize = cencEncryptor.getBlockSize();   // encryption size for cenc mode
                        // The four length bytes plus the first eight bytes of each unit, its
                        // header and slice start, always stay clear.
                        int encryptionSafeSize = nalUnitHeaderLength + 8;	// don't mess around with slice header area for each NAL unit
                        // A zero or overrunning length ends the scan and declares all remaining
                        // bytes one clear subsample.
                        if (nalUnitSize <= 0 || (offset+nalUnitHeaderLength+nalUnitSize) > size)
                        {
                        	subSample.clearDataSize = size - offset;
                        	subSample.encryptedDataSize = 0;
                            sampleAuxData.subSamples.add(subSample);
                            offset += subSample.clearDataSize;
                        	break;
                        }

                        // The low five bits of the first NAL byte give the H.264 unit type; only
                        // slices (1) and IDR slices (5) are encrypted, and all other units stay
                        // clear.
                        int naluType = data[offset + nalUnitHeaderLength] & 0x1f;
                    	switch (naluType)
                    	{
                    		case 1:	// slice
                    		case 5:	// idr
                    		{
                    	        // Too short to hold a full block past the clear prefix, so left
                    	        // clear: with a 16-byte block, a 20-byte unit (24 with prefix) is
                    	        // within 12 + 16 and stays clear.
                    	        if (nalUnitSize+nalUnitHeaderLength <= encryptionSafeSize+encryptionChunkSize)
                    	        {
                    	        	subSample.clearDataSize = nalUnitHeaderLength + nalUnitSize;
                    	        	subSample.encryptedDataSize = 0;
                    	        	m4sFragments.addPacketFragment(new PacketFragment(data, offset, subSample.clearDataSize));
                    	        	offset += subSample.clearDataSize;
                    	        }
                    	        else
                    	        {
                        			// encrypted part is a whole number of encryption blocks
                    	        	int chunkSize = nalUnitHeaderLength + nalUnitSize;
                        			// The encrypted length is rounded down to whole blocks and the
                        			// remainder joins the clear part: a 1000-byte unit gives
                        			// chunkSize 1004, (1004 - 12) / 16 = 62 blocks, so 992 bytes
                        			// are encrypted and 12 stay clear.
                        			subSample.encryptedDataSize = ((chunkSize - encryptionSafeSize) / encryptionChunkSize) * encryptionChunkSize;
                	    			subSample.clearDataSize = chunkSize - subSample.encryptedDataSize;

                	    			m4sFragments.addPacketFragment(new PacketFragment(data, offset, subSample.clearDataSize));
                	    			
                	    			offset += subSample.clearDataSize;
                        			int encryptedDataOffset = offset;
                	    			// The encrypted bytes come back as a new array, while the
                	    			// clear part is referenced in place from the packet data.
                	    			byte[] encdata = cencEncryptor.encryptData(data, encryptedDataOffset, subSample.encryptedDataSize);
                	    			
                	    			m4sFragments.addPacketFragment(new PacketFragment(encdata, 0, subSample.encryptedDataSize));
                	    			offset += subSample.encryptedDataSize;
                    	        }
                    	        break;
                    		}
                    		default:
                    		{
                    	        subSample.clearDataSize = nalUnitHeaderLength + nalUnitSize;
                    	        subSample.encryptedDataSize = 0;
                    			m4sFragments.addPacketFragment(new PacketFragment(data, offset, subSample.clearDataSize));
                	        	offset += subSample.clearDataSize;
                    			break;
                    		}
                    	}
                	    sampleAuxData.subSamples.add(subSample);
                    }
                    
                    videoSampleAuxDataList.add(sampleAuxData);
                }
                else
                    m4sFragments.addPacketFragment(new PacketFragment(data, videoHeaderLen, size-videoHeaderLen));
                
                MP4MediaPacket mp4packet = new MP4MediaPacket();
                mp4packet.setType(9);
                mp4packet.getFragmentList().addPacketFragments(m4sFragments);
                mp4packet.setTimecode(timecodeV);
                mp4packet.setCTTS(ctts);
                mp4packet.setFrameType(frameType);
                
                if (frameType == 1)
                	keyFrameCount++;
                
                pendingFragmentV.frames.add(mp4packet);
                pendingFragmentV.size += m4sFragments.size();

                // The first video frame of the chunk fixes the fragment start time.
                if (pendingFragmentV.startTime == -1)
                {
                	pendingFragmentV.startTime = timecodeV;
                	if (chunkLoggingEnabled && logEnabled)
                		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(43 * 47, "")+getContextStr()+Base64.regionMatches(1181 / 169, "")+chunkId+JSON.substring("", -15 - 50)+timecode+Base64.regionMatches(710 / 127, "")+pendingFragmentV.startTime);
                }

            	if (lastVideoTimecode >= 0 && timecodeV > videoFrameDuration)
            		videoFrameDuration = timecodeV - lastVideoTimecode;
                // The last frame's timecode is kept here; when a frame gap was measured, the chunk
                // end time replaces it below.
                lastVideoTimecode = timecodeV;

                videoSampleCount++;
                videoBytes += size - videoHeaderLen;
            }
            else if (type == 8 && !FLVUtils.isAudioCodecConfig(packet))
            {
            	// skip the FLV audio tag header
            	int audioHeaderLen = 2;
    	        // An AAC tag has a sound byte plus a packet type byte; codecs 1 and 2 have only
    	        // the sound byte.
    	        if (FLVUtils.getAudioCodec(packet) == 2 || FLVUtils.getAudioCodec(packet) == 1)
    	        {
                	audioHeaderLen = 1;
    	        }

                MP4MediaPacket mp4packet = new MP4MediaPacket();
                mp4packet.setType(8);
                mp4packet.setTimecode(timecodeA);
                mp4packet.setFrameType(0);
            	// Audio uses whole-sample encryption of the payload after the header, with no
            	// subsample map.
            	if (cencEncryptor != null)
            	{
                	MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
            		sampleAuxData.iv = cencEncryptor.startEncryption();
            		byte[] encdata = cencEncryptor.encryptData(data, audioHeaderLen, size-audioHeaderLen);
            		if (encdata != null)
            			audioSampleAuxDataList.add(sampleAuxData);

            		mp4packet.getFragmentList().addPacketFragment(new PacketFragment(encdata, 0, encdata.length));
            	}
            	else
            	{
            		mp4packet.getFragmentList().addPacketFragment(new PacketFragment(data, audioHeaderLen, size-audioHeaderLen));
            	}
                pendingFragmentA.frames.add(mp4packet);
                pendingFragmentA.size += mp4packet.getSize();
                if (pendingFragmentA.startTime == -1)
                {
                	pendingFragmentA.startTime = timecodeA;
                	if (chunkLoggingEnabled && logEnabled)
                		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1205 / 233)+getContextStr()+JSON.substring("", 26 + 4)+chunkId+Base64.regionMatches(65 - 59, "")+timecode+Base64.regionMatches(27 * 13, "")+pendingFragmentA.startTime);
                }

                // The frame duration is the gap between consecutive audio timecodes; the last gap
                // measured extends the fragment end below.
                if (lastAudioTimecode >= 0 && timecodeA > lastAudioTimecode)
            		audioFrameDuration = timecodeA - lastAudioTimecode;
                lastAudioTimecode = timecodeA;

                audioSampleCount++;
                audioBytes += size - audioHeaderLen;
            }
    	}

    	// First track numbering, video before audio; the segment and init loops reassign trackId
    	// for each variant anyway.
    	int nextTrackId = 1;
        
        MP4FragmentWriterContext context = new MP4FragmentWriterContext();
        MP4FragmentWriterMedia mediaA = null;
        MP4FragmentWriterMedia mediaV = null;

        // A track takes part only if it collected payload.
        boolean hasVideo = pendingFragmentV.size > 0;
        boolean hasAudio = pendingFragmentA.size > 0;
        
        if (chunkLoggingEnabled && logEnabled)
		{
        	// Difference between the audio and video start in seconds, rounded to milliseconds,
        	// and warned about above 1.021 s. Video at 900000 / 90000 = 10 s and audio at 470400 /
        	// 48000 = 9.8 s differ by 0.2 s, so no warning.
        	double startTimeDelta = Math.abs( (double)pendingFragmentV.startTime/(double)timescaleV - (double)pendingFragmentA.startTime/(double)timescaleA );
        	startTimeDelta = (double)Math.round(startTimeDelta * 1000.0) / 1000.0; 
        	if (startTimeDelta > 1.021 )
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(63 * 45, "")+getContextStr()+JSON.substring("", -10 - 49)+chunkId+Base64.regionMatches(62 - -45, "")+startTimeDelta);
        	}
		}
    	
        if (hasVideo)
        {
        	// set end timecode
	        if (videoFrameDuration >= 0)
	        	lastVideoTimecode = endTime*timescaleV/timecodeDivisor;
	        
	        pendingFragmentV.duration = lastVideoTimecode - pendingFragmentV.startTime;
	        if (chunkLoggingEnabled && logEnabled)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 61 * 45)+getContextStr()+Base64.regionMatches(807 / 161, "")+chunkId+JSON.substring("", 105 + 71)+pendingFragmentV.duration);
	        
	        // Describes the video track for MP4FragmentWriter: samples, timing, encryption data,
	        // fragment header fields and the codec config for the sample description.
	        mediaV = new MP4FragmentWriterMedia();
	        mediaV.cencInfo = this.cencInfo;
	        mediaV.sampleAuxData = videoSampleAuxDataList;
		    mediaV.packets = pendingFragmentV.frames;
		    mediaV.lastTimecode = lastVideoTimecode;
		    mediaV.writeUUID = false;
		    mediaV.timescaleAdjust = 1;
		    mediaV.timescale = timescaleV;
		    mediaV.sequenceNumber = (int)chunkId;
			mediaV.playReadySampleData = null;
			mediaV.startTimecode = pendingFragmentV.startTime;
			mediaV.duration = pendingFragmentV.duration;
			mediaV.trunFlags = 2821;
			mediaV.trackId = nextTrackId++;
			mediaV.trackType = 9;
			mediaV.trackCodec = videoCodec == -1 ? 7 : videoCodec;
			mediaV.trackTimescale = timescaleV;  
			mediaV.trackDuration = pendingFragmentV.duration;
			mediaV.trackWidth = 0;
			mediaV.trackHeight = 0;
			mediaV.trackAVCCBytes = null;
			mediaV.tfhdFlags = 58;
			// The extra tfhd flag is added only when the encryption info reports itself valid.
			if (this.cencInfo != null && this.cencInfo.isValid())
			{
				mediaV.tfhdFlags = mediaV.tfhdFlags | 0x20000;
			}
			mediaV.tfhdSampleDescriptionIndex = 1;
			mediaV.tfhdDefaultSampleDuration = 0;
			mediaV.tfhdDefaultSampleSize = 0;
			mediaV.tfhdDefaultSampleFlags = 0;
			// mediaSize advances the data offset of the next track's run in the segment loop
			// below.
			mediaV.mediaSize = pendingFragmentV.size;
			
			if (codecInfoVideo != null)
			{
				byte[] videoConfig = codecInfoVideo.getCodecConfig();
				if (videoConfig != null)
				{
					// The config is split into parameter sets and rebuilt into a fresh AVCC or
					// HVCC record for the sample description, and the display size is read back
					// from that record. If any step yields null, width and height stay 0 and no
					// config bytes are set.
					switch(videoCodec)
					{
						case 7:	// H.264
						{
							H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(videoConfig, 0, videoConfig.length);
							if (h264ConfigParts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = h264ConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<>();
								codecConfigInfo.ppss.addAll(h264ConfigParts.ppss);
								byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, h264ConfigParts.profileLevel);
								if (avccBytes != null)
								{
									mediaV.trackAVCCBytes = avccBytes;
						        	H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(mediaV.trackAVCCBytes);
									if (codecInfo != null)
				        			{
										mediaV.trackWidth = codecInfo.getDisplayWidth();
										mediaV.trackHeight = codecInfo.getDisplayHeight();
				        			}
								}
							}
							break;
						}
						case 12:	// H.265
						{
							H265CodecConfigParts h265ConfigParts = H265Utils.breakApartHVCC(videoConfig, 0, videoConfig.length);
							if (h265ConfigParts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.vps = h265ConfigParts.vps;
								codecConfigInfo.sps = h265ConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<>();
								codecConfigInfo.ppss.addAll(h265ConfigParts.ppss);
								byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								if (hvccBytes != null)
								{
									mediaV.trackHVCCBytes = hvccBytes;
						        	H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(mediaV.trackHVCCBytes);
									if (codecInfo != null)
				        			{
										mediaV.trackWidth = codecInfo.getDisplayWidth();
										mediaV.trackHeight = codecInfo.getDisplayHeight();
				        			}
								}
							}
							break;
						}
					}
				}
			}
        }
        
        if (hasAudio)
        {
	        // Audio ends one frame after its last frame: 470016 plus 1024 gives 471040 ticks at 48
	        // kHz. With a single audio frame no gap was measured, so the duration is 0.
	        if (audioFrameDuration >= 0)
	        {
	        	lastAudioTimecode += audioFrameDuration;
	        }
	        pendingFragmentA.duration = lastAudioTimecode - pendingFragmentA.startTime;
	        if (chunkLoggingEnabled && logEnabled)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -17 - 54)+getContextStr()+Base64.regionMatches(29 * 59, "")+chunkId+JSON.substring("", 1060 / 240)+pendingFragmentA.duration);
	        
        	// Describes the audio track; its timescale equals the sample rate.
        	mediaA = new MP4FragmentWriterMedia();
			mediaA.cencInfo = this.cencInfo;
        	mediaA.sampleAuxData = audioSampleAuxDataList;
        	mediaA.packets = pendingFragmentA.frames;
	        mediaA.lastTimecode = lastAudioTimecode;
	        mediaA.writeUUID = false;
	        mediaA.timescaleAdjust = 1;
	        mediaA.timescale = timescaleA;
	        mediaA.sequenceNumber = (int)chunkId;
	        
			mediaA.playReadySampleData = null;
			mediaA.startTimecode = pendingFragmentA.startTime;
			mediaA.duration = pendingFragmentA.duration;
			mediaA.trunFlags = 769;
			mediaA.trackId = nextTrackId++;
			mediaA.trackType = 8;
			mediaA.trackCodec = audioCodec != -1 ? audioCodec : 10;
			mediaA.trackTimescale = timescaleA;  
			mediaA.trackAudioSampleRate = sampleRateAudio;
			mediaA.trackDuration = pendingFragmentA.duration;
			mediaA.trackWidth = 0;
			mediaA.trackHeight = 0;
			mediaA.trackAVCCBytes = null;
			mediaA.tfhdFlags = 58;
			if (this.cencInfo != null && this.cencInfo.isValid())
			{
				mediaA.tfhdFlags = mediaA.tfhdFlags | 0x20000;
			}
			mediaA.tfhdSampleDescriptionIndex = 1;
			mediaA.tfhdDefaultSampleDuration = 0;
			mediaA.tfhdDefaultSampleSize = 0;
			mediaA.tfhdDefaultSampleFlags = 0;
			mediaA.mediaSize = pendingFragmentA.size;
		    
			// The channel count and raw codec config bytes come from the codec info; without it
			// those fields keep their defaults.
			if (codecInfoAudio != null)
			{
				mediaA.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				byte[] audioConfig = codecInfoAudio.getCodecConfig();
				if (audioConfig != null)
					mediaA.trackAudioCodecConfigBytes = audioConfig;
			}
        }

	    // media/a if needed
        if (hasAudio)
        {
			// Brands for the media segments. The init brands replace them after the segments are
			// written, so this step has to come first.
			mediaA.majorBrand = Base64.regionMatches(52 - 47, "");
			mediaA.compatibleBrands = new String[2];
			mediaA.compatibleBrands[0] = Base64.regionMatches(12 + 55, "");
			mediaA.compatibleBrands[1] = Base64.regionMatches(376 / 62, "");
        }

        // media/v if needed
        if (hasVideo)
        {
			mediaV.majorBrand = JSON.substring("", 45 - 53);
			mediaV.compatibleBrands = new String[2];
			mediaV.compatibleBrands[0] = Base64.regionMatches(23 * 31, "");
			mediaV.compatibleBrands[1] = Base64.regionMatches(37 - -57, "");
        }

        // 0=av;1=a;2=v
        for(int msType=0; msType<3; msType++)
        {
        	// One pass per segment variant. mediaA and mediaV are shared between passes, so
        	// trackId is reassigned each time: video 1 and audio 2 in the combined segment, and 1
        	// in each single-track segment.
        	int trackId = 1;
        	
        	PacketFragmentList msMediaM4S = null;
        	List<MP4FragmentWriterMedia> medias = null;
        	MP4FragmentWriterMedia amedia = null;
        	MP4FragmentWriterMedia vmedia = null;
			switch(msType)
			{
				case 0:	// AV
				{
					if (!hasVideo && !hasAudio)
						continue;
			        medias = new ArrayList<MP4FragmentWriterMedia>();
			        if (hasVideo)
			        {
			        	vmedia = mediaV;
				        mediaV.trackId = trackId++;
				        medias.add(mediaV);
			        }
			    	if (hasAudio)
			    	{
			    		amedia = mediaA;
				        mediaA.trackId = trackId++;
				        medias.add(mediaA);
			    	}
					msMediaM4S = m4sFragmentsAV;
					break;
				}
				case 1:	// A
				{
					if (!hasAudio)
						continue;
			        amedia = mediaA;
					mediaA.trackId = trackId++;
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(mediaA);
					msMediaM4S = m4sFragmentsA;
					break;
				}
				case 2:	// V
				{
					if (!hasVideo)
						continue;
					vmedia = mediaV;
					mediaV.trackId = trackId++;
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(mediaV);
					msMediaM4S = m4sFragmentsV;
					break;
				}
			}
    		// Boxes that do not depend on the track take their values from video when present,
    		// otherwise from audio.
    		MP4FragmentWriterMedia vam = vmedia != null ? vmedia :  amedia;
			// Sizes are computed up front so every header box fits in one array; sample data is
			// not placed in it but appended as separate fragments after it.
			int mediaFileSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(amedia, vmedia);
			int mediaMOOFSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(amedia, vmedia);
			byte[] box = new byte[mediaFileSize+mediaMOOFSize];
	        int offset = 0;
	        offset = MP4FragmentWriter.writeAtomSTYP(box, offset, context, amedia, vmedia);
			// sidx comes before the moof in the segment, so it is given the moof size ahead of
			// time.
			offset = MP4FragmentWriter.writeAtomSIDX(box, offset, context, amedia, vmedia, mediaMOOFSize);
			// start of the moof box, used as base for the saio offsets
			int trunDataOffset = offset;
			offset = MP4FragmentWriter.writeStartMOOF(box, offset, context);
			offset = MP4FragmentWriter.writeAtomMFHD(box, offset, context, vam);
			// One pssh box per configured DRM system, written only when the encryption info is
			// valid.
			if (vam.cencInfo != null && vam.cencInfo.isValid())
			{
				Collection<ICencDRMInfo> drms = vam.cencInfo.getDRMs().values();
				for(ICencDRMInfo drm : drms)
					offset = MP4FragmentWriter.writeAtomPSSH(box, offset, context, vam.cencInfo, drm);
			}
			// The first track's data offset starts at the moof size. Each track's mediaSize is
			// added after its traf, so the second track's run points past the first track's
			// samples, in the same order the samples are appended below.
			long tfTrunDataOffset = mediaMOOFSize;
			for(MP4FragmentWriterMedia media : medias)
			{
				offset = MP4FragmentWriter.writeStartTRAF(box, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(box, offset, context, media);
		        offset = MP4FragmentWriter.writeAtomTFDT(box, offset, context, media);
		        offset = MP4FragmentWriter.writeAtomTRUNDASH(box, offset, context, media, tfTrunDataOffset);
		        if (media.writeUUID)
		        	offset = MP4FragmentWriter.writeAtomUUID(box, offset, context, media);
		        if (cencInfo != null)
		        {
                    offset = MP4FragmentWriter.writeAtomSAIZ(box, offset, context, media);
                    // saio gets the moof start and the position just past its own box, which is
                    // where senc begins, since senc is written immediately after.
                    int saioOFF = offset + MP4FragmentWriter.getSAIOSize(media);
                    offset = MP4FragmentWriter.writeAtomSAIO(box, offset, context, media, trunDataOffset, saioOFF);
                    offset = MP4FragmentWriter.writeAtomSENC(box, offset, context, media);
                    // Sample-group boxes are written only for rotating keys.
                    if (cencInfo.getIsRotatingKeys())
                    {
	                    offset = MP4FragmentWriter.writeAtomSBGP(box, offset, context, media);
	                    offset = MP4FragmentWriter.writeAtomSGPD(box, offset, context, media);
                    }
		        }
		        offset = MP4FragmentWriter.writeStopTRAF(box, offset, context);
				tfTrunDataOffset += media.mediaSize;
			}
			offset = MP4FragmentWriter.writeStopMOOF(box, offset, context);
			offset = MP4FragmentWriter.writeStartMDAT(box, offset, context);
			// The header array is the first fragment, and each sample fragment follows in track
			// order.
			msMediaM4S.addPacketFragment(new PacketFragment(box, 0, box.length));
			for(MP4FragmentWriterMedia media : medias)
			{
		    	for(int i=0; i<media.packets.size(); i++)
		    	{
		    	    IMP4MediaPacket mp4packet = (IMP4MediaPacket)media.packets.get(i);
					for(IPacketFragment f : mp4packet.getFragmentList().getFragments())
					{
						msMediaM4S.addPacketFragment(new PacketFragment(f.getBuffer(),f.getOffset(),f.getLen()));
						// offset keeps counting past the array's end, so writeStopMDAT receives
						// the full byte count of headers plus samples.
						offset += f.getLen();
					}
		    	} 
			}
			MP4FragmentWriter.writeStopMDAT(box, offset, context);
        }
        
        if (hasAudio)
        {
		    // Brand sets and component names for the init segments replace the segment ones.
		    // Compatible brand 0 depends on whether encryption is valid, and for audio brand 1
		    // depends on the codec.
		    mediaA.majorBrand = Base64.regionMatches(49 * 37, "");
		    mediaA.compatibleBrands = new String[4];
		    mediaA.compatibleBrands = new String[4];
		    mediaA.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.substring("", 33 * 37) : JSON.substring("", 47 * 5);
		    if (audioCodec == 10)
		    	mediaA.compatibleBrands[1] = JSON.substring("", 67 + 66);
		    else if (audioCodec == 1)
		    	mediaA.compatibleBrands[1] = Base64.regionMatches(58 - 5, "");
		    mediaA.compatibleBrands[2] = JSON.substring("", 123 + 103);
		    mediaA.compatibleBrands[3] = JSON.substring("", 8 - 54);
		    mediaA.componentName = JSON.substring("", 25 + 15);
        }

        if (hasVideo)
        {
		    mediaV.majorBrand = Base64.regionMatches(788 / 235, "");
		    mediaV.compatibleBrands = new String[4];
		    mediaV.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.substring("", 625 / 114) : JSON.substring("", -45 - 53);
		    mediaV.compatibleBrands[1] = Base64.regionMatches(1162 / 238, "");
		    mediaV.compatibleBrands[2] = JSON.substring("", 121 - 97);
		    mediaV.compatibleBrands[3] = JSON.substring("", 94 + 68);
		    mediaV.componentName = Base64.regionMatches(63 * 55, "");
        }
        
    	// Chunk duration in milliseconds, taken from the combined pass and used for bitrate and
    	// frame rate.
    	long duration = 0;
    	// 0=av;1=a;2=v;
        for(int ibType=0; ibType<3; ibType++)
        {
        	String ibTag = "";
        	// Track numbering per init variant mirrors the segment variants; trackIdOffset ends as
        	// the next free id, which goes to mvhd: 3 for audio plus video, 2 otherwise.
        	int trackIdOffset = 1;
        	
        	PacketFragmentList ibTypeMediaInit = null;
        	List<MP4FragmentWriterMedia> medias = null;
        	MP4FragmentWriterMedia amedia = null;
        	MP4FragmentWriterMedia vmedia = null;
			switch(ibType)
			{
				case 0:	// AV
				{
					if (!hasVideo && !hasAudio)
						continue;
			        medias = new ArrayList<MP4FragmentWriterMedia>();
			        if (hasVideo)
			        {
			        	vmedia = mediaV;
				        mediaV.trackId = trackIdOffset++;
				        // Brand 1 is rewritten in each variant, so each init segment carries its
				        // own value even though the media objects are shared.
				        mediaV.compatibleBrands[1] = Base64.regionMatches(27 * 49, "");
				        medias.add(mediaV);
			        }
			    	if (hasAudio)
			    	{
			    		amedia = mediaA;
				        mediaA.trackId = trackIdOffset++;
				        mediaA.compatibleBrands[1] = JSON.substring("", 45 * 29);
				        medias.add(mediaA);
			    	}
					ibTag = Base64.regionMatches(1007 / 241, "");
			    	ibTypeMediaInit = m4sFragmentsAVInit;
			    	// Size computed first; every box writer returns the offset just after what it
			    	// wrote.
			    	int ibSize = MP4FragmentWriter.getDashInitFileSize(mediaA, mediaV, false);
			    	byte[] ibMediaInit = new byte[ibSize];
			    	
			        {
			            int offset = 0;
						MP4FragmentWriterMedia vam = vmedia != null ? vmedia :  amedia;
				        offset = MP4FragmentWriter.writeAtomFTYP(ibMediaInit, offset, context, vam);
				        offset = MP4FragmentWriter.writeStartMOOV(ibMediaInit, offset, context);
				        offset = MP4FragmentWriter.writeAtomMVHD(ibMediaInit, offset, context, vam, trackIdOffset);
						// pssh boxes go into the moov whenever encryption info is present.
						if (vam.cencInfo != null)
						{
							Collection<ICencDRMInfo> drms = vam.cencInfo.getDRMs().values();
							for(ICencDRMInfo drm : drms)
								offset = MP4FragmentWriter.writeAtomPSSH(ibMediaInit, offset, context, vam.cencInfo, drm);
						}
						offset = MP4FragmentWriter.writeAtomIODS(ibMediaInit, offset, context, amedia, vmedia);
				        // mvex with one trex per track marks the file as fragmented, and each trak
				        // gets empty sample tables because the samples live in the segments.
				        offset = MP4FragmentWriter.writeStartMVEX(ibMediaInit, offset, context);
						for(MP4FragmentWriterMedia media : medias)
					        offset = MP4FragmentWriter.writeAtomTREX(ibMediaInit, offset, context, media);
				        offset = MP4FragmentWriter.writeStopMVEX(ibMediaInit, offset, context);
				        
						for(MP4FragmentWriterMedia media : medias)
						{
					        offset = MP4FragmentWriter.writeStartTRAK(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomTKHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomMDHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomHDLR(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStartDINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomDREF(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStopDINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStartSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomSTSD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTTSEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSCEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSZEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTCOEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStopSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopTRAK(ibMediaInit, offset, context);
						}
						MP4FragmentWriter.writeStopMOOV(ibMediaInit, offset, context);
			        }
			    	// The whole init segment becomes a single fragment.
			    	ibTypeMediaInit.addPacketFragment(new PacketFragment(ibMediaInit,0,ibMediaInit.length));
					break;
				}
				case 1:	// A
				{
					if (!hasAudio)
						continue;
			        // Same box sequence as the combined case with only the audio track; vmedia
			        // stays null here, so vam is the audio track.
			        amedia = mediaA;
			        amedia.compatibleBrands[1] = JSON.substring("", 43 * 15);
					amedia.trackId = trackIdOffset++;
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(amedia);
					ibTag = Base64.regionMatches(109 - 12, "");
			    	ibTypeMediaInit = m4sFragmentsAInit;
			    	int ibSize = MP4FragmentWriter.getDashInitFileSize(amedia, null, false);
			    	byte[] ibMediaInit = new byte[ibSize];
			    	
			        {
			            int offset = 0;
						MP4FragmentWriterMedia vam = vmedia != null ? vmedia :  amedia;
				        offset = MP4FragmentWriter.writeAtomFTYP(ibMediaInit, offset, context, vam);
				        offset = MP4FragmentWriter.writeStartMOOV(ibMediaInit, offset, context);
				        offset = MP4FragmentWriter.writeAtomMVHD(ibMediaInit, offset, context, vam, trackIdOffset);
						if (vam.cencInfo != null)
						{
							Collection<ICencDRMInfo> drms = vam.cencInfo.getDRMs().values();
							for(ICencDRMInfo drm : drms)
								offset = MP4FragmentWriter.writeAtomPSSH(ibMediaInit, offset, context, vam.cencInfo, drm);
						}
						offset = MP4FragmentWriter.writeAtomIODS(ibMediaInit, offset, context, amedia, vmedia);
				        offset = MP4FragmentWriter.writeStartMVEX(ibMediaInit, offset, context);
						for(MP4FragmentWriterMedia media : medias)
					        offset = MP4FragmentWriter.writeAtomTREX(ibMediaInit, offset, context, media);
				        offset = MP4FragmentWriter.writeStopMVEX(ibMediaInit, offset, context);
				        
						for(MP4FragmentWriterMedia media : medias)
						{
					        offset = MP4FragmentWriter.writeStartTRAK(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomTKHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomMDHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomHDLR(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStartDINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomDREF(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStopDINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStartSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomSTSD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTTSEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSCEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSZEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTCOEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStopSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopTRAK(ibMediaInit, offset, context);
						}
						MP4FragmentWriter.writeStopMOOV(ibMediaInit, offset, context);
			        }
			    	ibTypeMediaInit.addPacketFragment(new PacketFragment(ibMediaInit,0,ibMediaInit.length));
					break;
				}
				case 2:	// V
				{
					if (!hasVideo)
						continue;
			        // Same box sequence with only the video track; amedia is cleared so iods and
			        // mvhd see video alone.
			        mediaV.compatibleBrands[1] = JSON.substring("", 671 / 113);
					vmedia = mediaV;
					amedia = null;
					vmedia.trackId = trackIdOffset++;
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(mediaV);
			    	int ibSize = MP4FragmentWriter.getDashInitFileSize(null, mediaV, false);
			    	byte[] ibMediaInit = new byte[ibSize];
					ibTypeMediaInit = m4sFragmentsVInit;
					ibTag = JSON.substring("", 37 - -13);
			    	
			        {
			            int offset = 0;
						MP4FragmentWriterMedia vam = vmedia != null ? vmedia :  amedia;
				        offset = MP4FragmentWriter.writeAtomFTYP(ibMediaInit, offset, context, vam);
				        offset = MP4FragmentWriter.writeStartMOOV(ibMediaInit, offset, context);
				        offset = MP4FragmentWriter.writeAtomMVHD(ibMediaInit, offset, context, vam, trackIdOffset);
						if (vam.cencInfo != null)
						{
							Collection<ICencDRMInfo> drms = vam.cencInfo.getDRMs().values();
							for(ICencDRMInfo drm : drms)
								offset = MP4FragmentWriter.writeAtomPSSH(ibMediaInit, offset, context, vam.cencInfo, drm);
						}
						offset = MP4FragmentWriter.writeAtomIODS(ibMediaInit, offset, context, amedia, vmedia);
				        offset = MP4FragmentWriter.writeStartMVEX(ibMediaInit, offset, context);
						for(MP4FragmentWriterMedia media : medias)
					        offset = MP4FragmentWriter.writeAtomTREX(ibMediaInit, offset, context, media);
				        offset = MP4FragmentWriter.writeStopMVEX(ibMediaInit, offset, context);
				        
						for(MP4FragmentWriterMedia media : medias)
						{
					        offset = MP4FragmentWriter.writeStartTRAK(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomTKHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomMDHD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomHDLR(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStartMINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStartDINF(ibMediaInit, offset, context);
							offset = MP4FragmentWriter.writeAtomDREF(ibMediaInit, offset, context, media);
							offset = MP4FragmentWriter.writeStopDINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStartSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeAtomSTSD(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTTSEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSCEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTSZEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeAtomSTCOEmpty(ibMediaInit, offset, context, media);
					        offset = MP4FragmentWriter.writeStopSTBL(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMINF(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopMDIA(ibMediaInit, offset, context);
					        offset = MP4FragmentWriter.writeStopTRAK(ibMediaInit, offset, context);
						}
						MP4FragmentWriter.writeStopMOOV(ibMediaInit, offset, context);
			        }
			    	ibTypeMediaInit.addPacketFragment(new PacketFragment(ibMediaInit,0,ibMediaInit.length));
					break;
				}
			}
   	        
            // duration in milliseconds
			long mediaDuration = hasVideo ? pendingFragmentV.duration : pendingFragmentA.duration;
			// Duration in ticks of the video track, or of audio when there is no video, converted
			// to milliseconds: 900000 ticks at 90000 is 10000 ms.
			if (mediaDuration > 0)
				mediaDuration = mediaDuration * 1000 / (hasVideo ? mediaV.trackTimescale : mediaA.trackTimescale);
				
			// Taken from the combined pass; the value does not depend on ibType, so it is the same
			// in every pass.
			if (ibType == 0) 
				duration = mediaDuration;

            // The sample counts in the log line depend on which variant the tag names.
            if (chunkLoggingEnabled)
            {
                String sampleTag = Base64.regionMatches(63 - 53, "");
                if (Base64.regionMatches(188 / 37, "").equals(ibTag))
                {
                    sampleTag = Base64.regionMatches(13 - -57, "")+audioSampleCount+""+videoSampleCount+""+keyFrameCount;
                }
                else if (JSON.substring("", -66 - -62).equals(ibTag))
                {
                    sampleTag = Base64.regionMatches(112 + 75, "")+audioSampleCount;
                }
                else if (Base64.regionMatches(-44 - 63, "").equals(ibTag))
                {
                    sampleTag = Base64.regionMatches(28 - 63, "")+videoSampleCount+""+keyFrameCount;
                }

                WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(3 * 27, "")+getContextStr()+JSON.substring("", 6 + 106)+chunkId+Base64.regionMatches(35 - 19, "")+ibTag+sampleTag+JSON.substring("", 17 * 43)+mediaDuration);
    		}
        }
        
        // Combined chunk timing follows video when present, otherwise audio.
        MP4FragmentWriterMedia primaryMedia = hasVideo ? mediaV : mediaA;
        
        chunkAV.setTimescale(primaryMedia.timescale);
        chunkAV.setTimecode(primaryMedia.startTimecode);
        chunkAV.setDuration(primaryMedia.duration);

        if (hasVideo)
        {
            chunkV.setTimescale(mediaV.timescale);
            chunkV.setTimecode(mediaV.startTimecode);
            chunkV.setDuration(mediaV.duration);
        }

        if (hasAudio)
        {
            chunkA.setTimescale(mediaA.timescale);
            // The primary start and duration are converted into audio ticks: a start of 900000 at
            // 90 kHz becomes 900000 * 48000 / 90000 = 480000 at 48 kHz.
            chunkA.setTimecode(primaryMedia.startTimecode*timescaleA/primaryMedia.timescale);
            chunkA.setDuration(primaryMedia.duration*timescaleA/primaryMedia.timescale);
        }
        
        synchronized(lock)
        {
    		// Measured once, from the first chunk with a positive duration: 120000 audio bytes
    		// over 10000 ms is 120000 * 8 * 1000 / 10000 = 96000 bit/s, and 300 video frames over
    		// 10000 ms give 30 fps.
    		if (duration > 0)
    		{
		    	if (hasAudio && audioBitrate < 0 && audioSampleCount > 0)
		    	{
		        	audioBitrate = (int)(audioBytes*8L*1000L/duration);
		    	}
		    	if (hasVideo)
		    	{
			    	if (videoSampleCount > 0)
			    	{
			    		long bitrate = (int)(videoBytes*8L*1000L/duration);
			    		if (videoBitrate < 0)
			    			videoBitrate = bitrate;
			    	}
			    	if (frameRate < 0)
			    		frameRate = (double)videoSampleCount/((double)duration/1000);
		    	}
    		}
        	MPEGDashChunkSet chunkSet = null;
        	// Only the audio and video segments and their init segments are stored, in slot 0 and
        	// keyed by chunk id; trim then keeps trimCount chunks.
        	chunkSet = chunkSets[0];
        	if (hasAudio)
        	{
        		chunkSet.putAudioChunk(chunkIdL, chunkA);
        		chunkSet.audioInit = initChunkA;
        	}
        	if (hasVideo)
        	{
        		chunkSet.putVideoChunk(chunkIdL, chunkV);
        		chunkSet.videoInit = initChunkV;
        	}
        	chunkSet.trim(trimCount);
        }
    }
    
    // chunkType: 0=media, 1=video, 2=audio
    private final int getChunkSetIndex(int streamIndex, int chunkType)
    {
        switch(streamIndex)
        {
        	case 0:
        	{
        		if (chunkType == 0)
        			return 1;
        		return 0;
        	}
        	case 1:
        		return 2;
        	case 2:
        		return 3;
        	default:
        		return -1;
        }
    }
    
    /**
     * The lookups share one pattern: map to a slot, log a warning and return null when the slot is
     * invalid or empty, otherwise ask that chunk set while holding the lock. Since only slot 0 is
     * filled here, audio and video lookups for stream 0 reach stored chunks, while combined
     * lookups for stream 0 map to slot 1.
     */
    public MPEGDashDashChunk getAudioChunkByTime(int streamIndex, long timecodeInMs)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 2);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(758 / 201, "")+getContextStr()+Base64.regionMatches(51 * 45, "")+timecodeInMs+Base64.regionMatches(21 * 3, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getAudioChunkByTime(timecodeInMs);
    	}
    }

    public MPEGDashDashChunk getVideoChunkByTime(int streamIndex, long timecodeInMs)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 1);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 1289 / 240)+getContextStr()+Base64.regionMatches(419 / 90, "")+timecodeInMs+JSON.substring("", 79 + 60));
    			return null;
    		}
    		return chunkSets[csIndex].getVideoChunkByTime(timecodeInMs);
    	}
    }

    public MPEGDashDashChunk getMediaChunkByTime(int streamIndex, long timecodeInMs)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 0);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(43 + 69, "")+getContextStr()+Base64.regionMatches(57 - 58, "")+timecodeInMs+Base64.regionMatches(692 / 105, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getMediaChunkByTime(timecodeInMs);
    	}
    }

    /**
     * Looks a chunk up by id rather than by time, with the same slot mapping and null handling.
     */
    public MPEGDashDashChunk getAudioChunk(int streamIndex, long chunkId)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 2);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(53 * 3, "")+getContextStr()+JSON.substring("", 845 / 161)+chunkId+Base64.regionMatches(55 * 15, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getAudioChunk(chunkId);
    	}
    }

    public MPEGDashDashChunk getVideoChunk(int streamIndex, long chunkId)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 1);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-1 - 49, "")+getContextStr()+JSON.substring("", 119 + 54)+chunkId+JSON.substring("", 213 / 53));
    			return null;
    		}
    		return chunkSets[csIndex].getVideoChunk(chunkId);
    	}
    }

    public MPEGDashDashChunk getMediaChunk(int streamIndex, long chunkId)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 0);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(87 - 51, "")+getContextStr()+JSON.substring("", 51 - 43)+chunkId+Base64.regionMatches(236 / 46, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getMediaChunk(chunkId);
    	}
    }

    /**
     * Returns the slot's init segment, replaced after each stored chunk, so it reflects the latest
     * codec config.
     */
    public MPEGDashDashChunk getAudioInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 2);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(301 / 74, "")+getContextStr()+JSON.substring("", 9 * 61));
    			return null;
    		}
    		return chunkSets[csIndex].getAudioInit();
    	}
    }

    public MPEGDashDashChunk getVideoInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 1);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 26 - -49)+getContextStr()+Base64.regionMatches(46 - -29, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getVideoInit();
    	}
    }

    public MPEGDashDashChunk getMediaInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 0);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(10 - -10, "")+getContextStr()+Base64.regionMatches(63 * 21, ""));
    			return null;
    		}
    		return chunkSets[csIndex].getMediaInit();
    	}
    }
    
    /**
     * An invalid or empty slot returns null here without the warning the chunk lookups log.
     */
    public String getVideoMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 1);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    			return null;
    		return chunkSets[csIndex].getVideoMimeType();
    	}
    }
    
    public String getAudioMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 2);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    			return null;
    		return chunkSets[csIndex].getAudioMimeType();
    	}
    }
    
    public String getMediaMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int csIndex = getChunkSetIndex(streamIndex, 0);
    		if (csIndex < 0 || chunkSets[csIndex] == null)
    			return null;
    		return chunkSets[csIndex].getMediaMimeType();
    	}    	
    }

    @Override
    public int getChunkDurationTarget()
    {
    	return chunkDurationTarget;
    }
    
    public int getPlaylistChunkCount()
    {
    	return playlistChunkCount;
    }
    
    /**
     * Id of the chunk being collected, read without taking the lock.
     */
    public long getChunkId()
    {
    	return chunkId;
    }

    /**
     * Unlike the lookups above, these index chunkSets directly by streamIndex, without
     * getChunkSetIndex, so stream 0 reads slot 0.
     */
    public long getVideoChunkIdFirst(int streamIndex)
    {
    	long streamId = -1;
        synchronized(lock)
        {
        	streamId = chunkSets[streamIndex].getVideoChunkIDFirst();
        }
        return streamId;
    }

    public long getAudioChunkIdFirst(int streamIndex)
    {
    	long streamId = -1;
        synchronized(lock)
        {
        	streamId = chunkSets[streamIndex].getAudioChunkIDFirst();
        }
        return streamId;
    }

    public long getVideoChunkIdLast(int streamIndex)
    {
    	long streamId = -1;
        synchronized(lock)
        {
        	streamId = chunkSets[streamIndex].getVideoChunkIDLast();
        }
        return streamId;
    }

    public long getAudioChunkIdLast(int streamIndex)
    {
    	long streamId = -1;
        synchronized(lock)
        {
        	streamId = chunkSets[streamIndex].getAudioChunkIDLast();
        }
        return streamId;
    }

    @Override
	public int getChunkCount(int streamIndex)
	{
    	int streamCount = 0;
	    synchronized(lock)
	    {
	    	streamCount = chunkSets[streamIndex].getChunkCount();
	    }
	    return streamCount;
	}

	@Override
	public int getChunkCountMedia(int streamIndex)
	{
		int streamCount = 0;
	    synchronized(lock)
	    {
	    	streamCount = chunkSets[streamIndex].getChunkCountMedia();
	    }
	    return streamCount;
	}

    @Override
	public int getChunkCountVideo(int streamIndex)
	{
		int streamCount = 0;
		synchronized(lock)
		{
    	    streamCount = chunkSets[streamIndex].getChunkCountVideo();
		}
    	return streamCount;
	}

	@Override
    public int getChunkCountAudio(int streamIndex)
    {
        int streamCount = 0;
		synchronized(lock)
        {
	        streamCount = chunkSets[streamIndex].getChunkCountAudio();
        }
    	return streamCount;
    }

	@Override
	public double getFrameRate(int streamIndex)
	{
		double frameRate = 0.0f;
		synchronized(lock)
    	{
    		frameRate = this.frameRate;
    	}
	    return frameRate;
	}

	@Override
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem liveIndexItem, int streamIndex)
	{
        IHTTPStreamerMPEGDashIndexItem indexItem = null;
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[streamIndex];
			mediaCodecInfoVideo = codecInfoVideo;
			long videoChunkIdFirst = chunkSet.getVideoChunkIDFirst();
			long videoChunkIdLast = -1;
			// A track counts only when its codec info is known and the slot holds at least one of
			// its chunks, meaning the first id is not -1.
			Boolean hasVideo = mediaCodecInfoVideo != null && videoChunkIdFirst != -1;
			mediaCodecInfoAudio = codecInfoAudio;
			long audioChunkIdFirst = chunkSet.getAudioChunkIDFirst();
			long audioChunkIdLast = -1;
			Boolean hasAudio = mediaCodecInfoAudio != null && audioChunkIdFirst != -1;
		    String videoTag = null;

		    if (hasVideo)
		    {
                // A bitrate already set on the index item is kept; otherwise the measured one, or
                // 0, is used.
                if (liveIndexItem.getBitrateVideo() <= 0)
                	liveIndexItem.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);
                
                liveIndexItem.setFrameRate(frameRate);

                MediaCodecInfoVideo mediaCodecInfoVideo2 = liveIndexItem.getCodecInfoVideo();
                // deepCopy fills the index item's own codec object instead of sharing this
                // writer's.
                mediaCodecInfoVideo2.deepCopy(mediaCodecInfoVideo);

                videoChunkIdLast = chunkSet.getVideoChunkIDLast();

                // keep a sliding window of at most playlistChunkCount chunks
                if ((videoChunkIdLast - videoChunkIdFirst) + 1 > playlistChunkCount)
                	videoChunkIdFirst = videoChunkIdLast - playlistChunkCount + 1;

                // Window example: first 3, last 12 and playlistChunkCount 5 give 10 chunks, more
                // than 5, so first becomes 8 and entries 8 to 12 are listed. The first chunk in
                // the window supplies the timescale and the item duration in milliseconds.
                MPEGDashDashChunk chunk = chunkSet.getVideoChunk(videoChunkIdFirst);

                liveIndexItem.setTimescaleVideo(chunk.getTimescale());
                liveIndexItem.setDuration(chunk.getDuration() * 1000 / chunk.getTimescale());
                liveIndexItem.setHeight(mediaCodecInfoVideo2.getDisplayHeight());
                liveIndexItem.setWidth(mediaCodecInfoVideo2.getDisplayWidth());

                for(long indexId = videoChunkIdFirst; indexId <= videoChunkIdLast; indexId++)
                {
                	indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                	indexItem.setIndex((int)indexId);
                	chunk = chunkSet.getVideoChunk(indexId);
                	// Chunk ticks to milliseconds: timecode 900000 at 90000 gives start 10000 ms,
                	// and a duration of 900000 gives stop 20000 ms.
                	long startTimecode = chunk.getTimecode() * 1000 / chunk.getTimescale();
                	long chunkDuration = chunk.getDuration() * 1000 / chunk.getTimescale();
                	indexItem.setStartTimecode(startTimecode);
                	indexItem.setStopTimecode(startTimecode + chunkDuration);
                   	indexItem.setCreationDate(chunk.getCreationDate());
                	liveIndexItem.addIndexItem(indexItem);

    			    if (indexLogging)
    			    	WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 121 / 31)+getContextStr()+Base64.regionMatches(1509 / 221, "")+indexId+Base64.regionMatches(11 - -5, "")+startTimecode+""+chunkDuration+""+(startTimecode+chunkDuration));
                }

                videoTag = JSON.substring("", -20 - -40);
		    }

		    if (hasAudio)
		    {
                if (liveIndexItem.getBitrateAudio() <= 0)
                	liveIndexItem.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);

                // A language already set on the index item is kept.
                if (liveIndexItem.getAudioLang() == null)
                    liveIndexItem.setAudioLang(JSON.substring("", 780 / 117));

                MediaCodecInfoAudio mediaCodecInfoAudio2 = liveIndexItem.getCodecInfoAudio();
                mediaCodecInfoAudio2.deepCopy(mediaCodecInfoAudio);

                audioChunkIdLast = chunkSet.getAudioChunkIDLast();

                // keep a sliding window of at most playlistChunkCount chunks
                if ((audioChunkIdLast - audioChunkIdFirst) + 1 > playlistChunkCount)
                	audioChunkIdFirst = audioChunkIdLast - playlistChunkCount + 1;

                MPEGDashDashChunk chunk = chunkSet.getAudioChunk(audioChunkIdFirst);

                liveIndexItem.setSampleRate(mediaCodecInfoAudio2.getAudioSampleFrequency());
                liveIndexItem.setTimescaleAudio(chunkSet.getAudioChunk(audioChunkIdFirst).getTimescale());

                // audio-only streams take their mime type from the audio codec
                if (videoTag == null)
                {
                	// For audio-only streams, codec id 2 selects one mime type and any other codec
                	// the other.
                	if (mediaCodecInfoAudio2.getCodecId() == 2)
                		videoTag = Base64.regionMatches(63 - -39, "");
                	else
                		videoTag = Base64.regionMatches(-29 - 44, "");
                }

                // Audio entries are added only without video, so a combined stream is indexed
                // once, by its video chunks.
                if (!hasVideo)
                {
                	for(long indexId = audioChunkIdFirst; indexId <= audioChunkIdLast; indexId++)
                	{
                		indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                		indexItem.setIndex((int)indexId);
                		chunk = chunkSet.getAudioChunk(indexId);
                		long startTimecode = chunk.getTimecode() * 1000 / chunk.getTimescale();
                		long chunkDuration = chunk.getDuration() * 1000 / chunk.getTimescale();
                	    indexItem.setStartTimecode(startTimecode);
                		indexItem.setStopTimecode(startTimecode + chunkDuration);
                       	indexItem.setCreationDate(chunk.getCreationDate());
                		liveIndexItem.addIndexItem(indexItem);

        			    if (indexLogging)
        			    	WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 5 * 23)+getContextStr()+JSON.substring("", 460 / 136)+indexId+JSON.substring("", 17 * 17)+startTimecode+""+chunkDuration+""+(startTimecode+chunkDuration));
                	}
                }
		    }

		    // Total bitrate, mime type and encryption info are set only when at least one track
		    // was found; otherwise the item keeps its previous values.
		    if (hasAudio || hasVideo)
		    {
		    	liveIndexItem.setBitrate(liveIndexItem.getBitrateAudio() + liveIndexItem.getBitrateVideo());
		        liveIndexItem.setMimeType(videoTag);
		        liveIndexItem.setEncInfo(cencInfo);
            }		    
		}
	}	    
}
