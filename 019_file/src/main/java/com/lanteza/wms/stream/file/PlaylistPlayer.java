/*
 * Plays a playlist of media files onto one media stream. Each play() call writes one timed slice
 * of packets, and the player moves from node to node as each one ends. Seek, pause, switch and
 * reset requests come in through other calls. They are recorded in a shared PlaylistCursor and in
 * fields, mostly while holding the stream object's monitor, and play() reads those flags to send
 * start, seek or unpause notifications and to refill the client buffer. Each pass compares elapsed
 * wall time with sent timecodes to decide how far ahead to write. It also links a PlaylistTracker
 * onto the client's pending write tracker, so later passes can estimate how much the client still
 * holds and thin video or skip audio. Node durations and offsets are computed lazily and cached on
 * the nodes, so a playlist-wide seek offset can be mapped to one node.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer {
	
	/**
	 * Holds one requested mid-stream switch to another file; when play() applies it, only name and
	 * streamExt are read.
	 */
	class PlaylistSwitch
	{
	    String name = null;
	    String path = null;
	    String streamExt = null;
	    String queryStr = null;
	    double playStart = 0;
	    double playLen = 0;
	    int playReset = 0;

	    public PlaylistSwitch(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	    {
	        this.name = name;
	        this.path = path;
	        this.streamExt = streamExt;
	        this.queryStr = queryStr;
	        this.playStart = playStart;
	        this.playLen = playLen;
	        this.playReset = playReset;
	    }
		@Override
	    public String toString()
	    {
	        return Base64.regionMatches(40 - -62, "") + name + Base64.regionMatches(45 * 51, "");
	    }
	}

	/**
	 * Records what one play() pass sent: bytes, first and last timecode written, and the buffer
	 * time in force. Trackers form a newest-first list through previousTracker, rooted at the
	 * trackers field. Each is also attached to the client's pending response tracker, so
	 * acknowledged progress can later be mapped back to timecodes.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		/**
		 * True for trackers created on a start pass (fresh start, seek or unpause);
		 * countCountedTrackers counts these to limit pending seeks.
		 */
		boolean counted = false;
		int sendBufferTime = 0;
		PlaylistTracker previousTracker = null;
	    public PlaylistTracker()
	    {
	    	// Ids come from the enclosing player's counter, so within one player they grow with
	    	// creation order and an id comparison tells which tracker is older.
	    	trackerId = ++trackerCounter;
	    }
	};

	
	private Playlist playlist = null;
	private IMediaReader reader = null;
    /**
     * State shared between control calls (seek, pause, switch, reset) and play(); most changes
     * happen while holding the stream's monitor.
     */
    private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played; after the playlist ends it stays pinned at the last node.
	 */
	private int nodeIndex=0;
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensurePacketBuffer grows it and never
	 * shrinks it.
	 */
	private byte[] packetBuffer = null;
	/**
	 * Header for directOutput: slot 0 is the packet type, 1 the body length, 2 the timecode
	 * truncated to 32 bits; only these three slots are written here.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards bufferTime only; the stream's monitor guards the rest.
	 */
	private Object syncLock = null;
	private int bufferTime = 0;
	private boolean running = true;
	private boolean adaptiveBuffer=true;
	/**
	 * Set once a play start, seek or unpause notification has gone out, so the next node change or
	 * playlist end can send the matching stop once.
	 */
	private boolean pendingPlayStop = false;
	private boolean skipInitialFrames = false;
	/**
	 * Estimated client-buffer excess in ms above which play() thins video more and more (past A,
	 * then B, then C); thresholdD gates audio skipping. Each value can be overridden by a stream
	 * property.
	 */
	private int thresholdA = 1000;
	private int thresholdB = 2000;
	private int thresholdC = 3000;
	private int thresholdD = 3000;
	/**
	 * Number of send passes after a start during which no thinning or audio skipping is applied.
	 */
	private int minSeqCount = 2;
	/**
	 * Configured buffer windows in ms; they are copied into the active values at each start, or
	 * replaced by 1000/1000/500 when the client buffer time is zero or less.
	 */
	private int bufferTimeA = 2000;
	private int bufferTimeB = 2000;
	private int bufferTimeC = 1000;
	private int activeBufferA = 0;
	private int activeBufferB = 0;
	private int activeBufferC = 0;
	/**
	 * Upper bound on both the initial fill end timecode and the steady-state read-ahead window.
	 */
	private int maxTC = 8000;
	private long trackerCounter = 0;
	/**
	 * Id of the tracker made at the most recent start; trackers with smaller ids belong to earlier
	 * starts.
	 */
	private long lastTrackerId = -1;
	/**
	 * Head (newest entry) of the tracker list built at the end of each play() pass.
	 */
	private PlaylistTracker trackers = null;
	/**
	 * Filter chosen on the previous paced pass; used only to log changes.
	 */
	private int lastVideoFilter = 7;
	private long unusedTC = 0;
	private int maxPendingTrackers = 4;
	/**
	 * Only the latest switch request survives: switchName overwrites it, and play() takes and
	 * clears it in one atomic step.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * Set from the client's capability probe on the first pass; gates the burst start/end markers.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	/**
	 * When false, the burst probe is skipped and burst markers stay off.
	 */
	private boolean checkBurst = true;
	/**
	 * Capability probes run once, on the first play() pass that reaches an open reader.
	 */
	private boolean firstPlay = true;

	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * An empty default means the constructor leaves the cursor's seek targets unchanged.
	 */
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	

    /**
     * Copies tuning values from stream properties, falling back to the field defaults. A
     * seek-target property selects a pair of cursor seek targets. A separate video-target property
     * can then override only the video target. Unrecognised values are logged as errors and leave
     * the cursor as it was.
     */
    public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist=playlist;
		this.stream = stream;
		packetHeader= new int[5];
		syncLock=new Object();

		synchronized(this.stream)
		{
			nodeIndex = 0;
			playlistEnded = false;
	        cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
        	logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
        {
        	WMSProperties props = this.stream.getProperties();
        	
        	String seekTargetStr = props.getPropertyStr(Base64.regionMatches(106 - 59, ""),PlaylistPlayer.DEFAULT_SEEKTARGETSTR);
        	String seekVideoTargetStr = props.getPropertyStr(JSON.substring("", -43 - -30),PlaylistPlayer.DEFAULT_SEEKVIDEOTARGETSTR);

        	skipInitialFrames = props.getPropertyBoolean(Base64.regionMatches(557 / 87, ""), skipInitialFrames);
        	thresholdA = props.getPropertyInt(Base64.regionMatches(8 - 22, ""), thresholdA);
        	thresholdB = props.getPropertyInt(JSON.substring("", -47 - 18), thresholdB);
        	thresholdC = props.getPropertyInt(JSON.substring("", 855 / 235), thresholdC);
        	// Defaults D to C before D's own property is read, so D follows C when only C is
        	// configured.
        	thresholdD = thresholdC;
        	
        	thresholdD = props.getPropertyInt(Base64.regionMatches(55 * 55, ""), thresholdD);
        	minSeqCount = props.getPropertyInt(JSON.substring("", 43 * 17), minSeqCount);
        	
        	maxPendingTrackers = props.getPropertyInt(Base64.regionMatches(483 / 91, ""), maxPendingTrackers);

        	bufferTimeA = props.getPropertyInt(Base64.regionMatches(285 / 62, ""), bufferTimeA);
        	bufferTimeB = props.getPropertyInt(JSON.substring("", 618 / 111), bufferTimeB);
        	bufferTimeC = props.getPropertyInt(JSON.substring("", -25 - -30), bufferTimeC);
        	
        	maxTC = props.getPropertyInt(Base64.regionMatches(-4 - 34, ""), maxTC);
        	
        	checkBurst = props.getPropertyBoolean(Base64.regionMatches(-2 - 21, ""), checkBurst);

        	// The active windows start equal to the configured ones; play() resets them at each
        	// start.
        	activeBufferA = bufferTimeA;
        	activeBufferB = bufferTimeB;
        	activeBufferC = bufferTimeC;
        	
        	if (logger != null)
        	{
        		logger.debug(JSON.substring("", 1397 / 210) + skipInitialFrames);
        		logger.debug(JSON.substring("", 1305 / 199) + thresholdA);
        		logger.debug(JSON.substring("", 654 / 123) + thresholdB);
        		logger.debug(JSON.substring("", 9 * 21) + thresholdC);
            	logger.debug(Base64.regionMatches(608 / 93, "") + thresholdD);
            	logger.debug(JSON.substring("", 475 / 131) + minSeqCount);
            	logger.debug(Base64.regionMatches(35 * 49, "") + maxPendingTrackers);
            	logger.debug(Base64.regionMatches(11 * 63, "") + bufferTimeA);
            	logger.debug(JSON.substring("", 47 - -27) + bufferTimeB);
            	logger.debug(Base64.regionMatches(56 + 110, "") + bufferTimeC);
            	logger.debug(Base64.regionMatches(5 * 55, "") + maxTC);
        	}
        	
            // Three values, compared trimmed and case-insensitively, map to the (seekTarget,
            // seekVideoTarget) pairs (1,3), (3,2) and (4,1).
            if (seekTargetStr!=null && !seekTargetStr.isEmpty()) {
            	if (seekTargetStr.trim().equalsIgnoreCase(JSON.substring("", 53 * 35))) {
	            	cursor.setSeekTarget(1);
	         	   	cursor.setSeekVideoTarget(3);
            	}
            	else if (seekTargetStr.trim().equalsIgnoreCase(JSON.substring("", 49 - -40))) {
	            	cursor.setSeekTarget(3);
	         	   	cursor.setSeekVideoTarget(2);
            	}
            	else if (seekTargetStr.trim().equalsIgnoreCase(JSON.substring("", 8 - -8))) {
	            	cursor.setSeekTarget(4);
	         	   	cursor.setSeekVideoTarget(1);
            	}
            	else {
     			   WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(61 - -42, "") +seekTargetStr);
            	}
				if (logger != null)
					logger.debug(Base64.regionMatches(57 * 29, "") +seekTargetStr);            		
            }
            
            // Compared without trimming, unlike the seek-target value; it sets only the video
            // target, to 3, 1 or 2. Because it runs second, it overrides the video target chosen
            // by the block above.
            if (seekVideoTargetStr!=null && !seekVideoTargetStr.isEmpty()) {
            	if (seekVideoTargetStr.equalsIgnoreCase(Base64.regionMatches(834 / 130, ""))) {
	         	   cursor.setSeekVideoTarget(3);
            	}
            	else if (seekVideoTargetStr.equalsIgnoreCase(Base64.regionMatches(1355 / 210, ""))) {
	         	   cursor.setSeekVideoTarget(1);
            	}
            	else if (seekVideoTargetStr.equalsIgnoreCase(JSON.substring("", 6 + 59))) {
	         	   cursor.setSeekVideoTarget(2);
            	}
            	else {
     			   WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.substring("", 53 * 39) +seekVideoTargetStr);
            	}
				if (logger != null)
					logger.debug(Base64.regionMatches(3 * 45, "") +seekVideoTargetStr);
            }
        }
	}
    
    /**
     * Both probes need a client; with none they report false. play() calls them once and keeps the
     * results in fields.
     */
    protected boolean isBurstCapable(IMediaStream stream) {
    	IClient clnt = stream.getClient();
    	if (clnt != null)
    		return (clnt.testFlashVersion(new int[]{})>=0);
    	return false;
    }

    protected boolean isSmartPauseCapable(IMediaStream stream) {
    	IClient clnt = stream.getClient();
    	if (clnt != null)
    		return (clnt.testFlashVersion(new int[]{})>=0);
    	return false;
    }
    
    /**
     * Writes the stream's burst-start marker only when the client was found burst-capable. For
     * protocol 4 the bytes go through the session's wrapWrite, otherwise straight to the output.
     * Any write error is swallowed so a failed marker does not stop playback.
     */
    protected void sendBurstStart(OutputStream outs, IMediaStream stream)
    {
    	if (burstCapable) {
        	byte[] burstPacket = stream.getBurstStartStop(true);
        	try {
            	if (IFasterByteArrayOutputStream.getProtocol(outs) == 4)
            		IFasterByteArrayOutputStream.getWOWZSession(outs).wrapWrite(outs,burstPacket,0,burstPacket.length);
            	else
            		outs.write(burstPacket);
        	}
        	catch (Exception e) {}
    	}
    }

    /**
     * Counterpart of sendBurstStart with the end marker; play() sends it after each burst-wrapped
     * write.
     */
    protected void sendBurstEnd(OutputStream outs, IMediaStream stream)
    {
    	if (burstCapable) {
        	byte[] burstPacket = stream.getBurstStartStop(false);
        	try {
            	if (IFasterByteArrayOutputStream.getProtocol(outs) == 4)
            		IFasterByteArrayOutputStream.getWOWZSession(outs).wrapWrite(outs,burstPacket,0,burstPacket.length);
            	else
            		outs.write(burstPacket);
        	}
        	catch (Exception e) {}
    	}
    }
  
    /**
     * Queues a switch to another file; it takes effect at the start of the next play() pass, and a
     * later call replaces an unapplied one.
     */
    public void switchName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
    {
        pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, queryStr, playStart, playLen, playReset));
    }

    /**
     * Publishes the node as a global log value so the logger call that follows can report its
     * details; callers remove it right after logging.
     */
    private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(920 / 154, ""), node);
	}		
	/**
	 * Returns the node published by putLogNode, or the current playlist node when none is
	 * published.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode ret=null;		    

		ret = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 69 + 52));
		if(ret==null)
			ret=playlist.get(nodeIndex);
			
		return ret;
	}		
	private final void removeLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(259 / 61, ""));
	}				
	/**
	 * Grows packetBuffer to at least chunkSize; a smaller request keeps the larger buffer, so 4096
	 * bytes stays after a request for 128.
	 */
	private final void ensurePacketBuffer(int chunkSize)
	{
		boolean rebuild=false;
		if(packetBuffer==null)
			rebuild=true;
		else if(packetBuffer.length<chunkSize)
			rebuild=true;
		
		if(rebuild)
			packetBuffer = new byte[chunkSize];
	}
	
	/**
	 * Stops playback: play(), length(), size() and updateLoggingValues check running and bail out
	 * after this, and the reader is closed and dropped.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
            running = false;
			if(reader!=null)
				reader.close();
			reader=null;
		}
	}	

	/**
	 * With forceReset it rewinds to the first node, drops the reader and the tracker history, and
	 * flags the cursor to send a playlist reset on the next start. In both cases it clears
	 * playlistEnded so play() writes again.
	 */
	public void reset(boolean forceReset)
	{
		synchronized(stream)
		{
            if (forceReset)
            {
				nodeIndex = 0;
				if(reader!=null)
					reader.close();
				reader=null;
		        cursor.setFirstStream(true);
		        cursor.setPlaylistReset(true);
		        cursor.setLastTC(0);
		        lastTrackerId = -1;
		        // Clearing the tracker list makes countCountedTrackers and the client-buffer
		        // estimate start fresh.
		        trackers = null;
		        lastVideoFilter = 7;
            }
            playlistEnded = false;
		}
	}

	/**
	 * Makes the next play() pass run the start path and the initial buffer fill.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
            cursor.setFillBuffer(true);
		}
	}

	/**
	 * Writes the current reader's metadata at timecode ts. It first sends a response function of
	 * type 18 with one property object, then each metadata buffer as a raw type 18 packet. Returns
	 * the bytes written, which is 0 when there is no reader or no metadata. packetStats slot 4
	 * accumulates bytes and slot 5 the packet count.
	 */
	public int sendMetadata(OutputStream outs, long packetStats[], AMFObj amfSend, long ts)
	{
		int totalSent = 0;

        if (reader == null)
			return totalSent;
        
		List<ByteBuffer> metaDataList = reader.getMetadata();
		if(metaDataList!=null)
		{
	        int chunkSize = cursor.getWriteControl().getChunkSize();
			ensurePacketBuffer(chunkSize);

			byte[] cb = null;
			int cbpos = 0;
			
			ResponseFunction onMetadata = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
			onMetadata.createSeekMessage(Base64.regionMatches(57 * 19, ""));
	        onMetadata.setSrc(this.stream.getSrc());
			onMetadata.setType(18);
			onMetadata.setTimecode(ts);

			AMFDataObj props=new AMFDataObj();
			props.put(JSON.substring("", 25 * 41), new AMFDataItem(Base64.regionMatches(55 + 37, "")));
			onMetadata.addBody(props);
					
			totalSent += onMetadata.write(outs, true, chunkSize);

			for (ByteBuffer metaData : metaDataList) {
				cb = metaData.array();
				
				// Construct the header
				packetHeader[0] = 18;
				// The length is the full backing array, regardless of the ByteBuffer's position or
				// limit.
				packetHeader[1] = cb.length;
				// Only the low 32 bits of the timecode fit in the header slot.
				packetHeader[2] = (int) (ts & 0xffffffffL);

				int sz = StreamUtils.directOutput(cb, packetHeader, true, this.stream.getSrc(), outs, amfSend, packetBuffer, chunkSize);
				totalSent += sz;
				packetStats[4] += sz;
				packetStats[5] += 1;
			}
		}
		return totalSent;
	}		

    /**
     * Node-end entry point used by play() and the reopen-failure path; it advances with a play
     * stop.
     */
    private final int finishNode(OutputStream outs, PlaylistNode node)
    {
    	return advanceToNextNode(outs, node, true);
    }
    
    /**
     * Returns the bytes written. With sendPlayStop false it only sends any pending stop and resets
     * the cursor. Otherwise it logs the stop event once and moves nodeIndex forward. Past the last
     * node it sends empty audio, a completion status and the pending stop, then pins nodeIndex and
     * marks the playlist ended. For a middle node it sends empty audio and a transition status,
     * closes the reader and flags the cursor so the next play() starts the next node.
     */
    private final int advanceToNextNode(OutputStream outs, PlaylistNode node, boolean sendPlayStop)
    {
        int totalSent = 0;
        String name = node.getName();
        
        // Once the playlist has ended, further calls write nothing and return 0.
        if (playlistEnded)
         	return totalSent;
        
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
        	logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

        if (!sendPlayStop)
        {
        	// The absolute output timecode is the node-local last timecode plus the node's offset
        	// within the playlist.
        	long ts = cursor.getLastTC()+cursor.getStartTCOffset();
            boolean sendPS = pendingPlayStop;

            pendingPlayStop = false;

            if (sendPS)
            {
            	if (logger != null)
            		logger.debug(JSON.substring("", 62 - 42) + cursor.getLastTC() + JSON.substring("", 2 + 27) + ts);

            	totalSent += stream.sendPlayStop(outs, ts, name);
            }
            
            cursor.reset();
        }
        else
        {        
	        // The stop log event fires once per start; a fresh start or unpause arms the flag
	        // again.
	        if (stream.isSendPlayStopLogEvent())
	        {
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 59 * 59), "", 200, name);
				removeLogNode();
				
				stream.notifyActionStop();
	            stream.setSendPlayStopLogEvent(false);
	        }
	        
	        int chunkSize = cursor.getWriteControl().getChunkSize();
			ensurePacketBuffer(chunkSize);
			
	        nodeIndex++;
			if (nodeIndex >= playlist.size())
			{
		        long ts = cursor.getLastTC()+cursor.getStartTCOffset();

		  		boolean sendPS = pendingPlayStop;
		        pendingPlayStop = false;
		        
		        if (logger != null)
		        	logger.debug(JSON.substring("", 33 - -9) + cursor.getLastTC() + Base64.regionMatches(1000 / 150, "") + ts);

		        // send silent audio
				packetHeader[0] = 8;
				packetHeader[1] = 0;
				packetHeader[2] = (int) (ts & 0xffffffffL);
				totalSent += StreamUtils.directOutput(null, packetHeader, true, this.stream.getSrc(), outs, this.stream.getRespAMFAudioObj(), packetBuffer, chunkSize);

				// Completion status 2 and the stop are sent only if a start, seek or unpause
				// notification is still outstanding.
				if (sendPS)
				{
					totalSent += stream.sendPlayStatus(outs, ts, 2, 0, 0);
				
					if (logger != null)
						logger.debug(Base64.regionMatches(361 / 62, "") + cursor.getLastTC() + JSON.substring("", 719 / 123) + ts);

					totalSent += stream.sendPlayStop(outs, ts, name);
				}

				// Pinning to the last node keeps later calls such as length(), size() and pause()
				// pointing at a real node.
				nodeIndex = playlist.size() - 1;
				playlistEnded = true;
			}
			else
			{
		        long ts = cursor.getLastTC()+cursor.getStartTCOffset();
		        // Between nodes the outstanding stop is cleared without being sent here.
		        pendingPlayStop = false;
		        
		        if (logger != null)
		        	logger.debug(JSON.substring("", -5 + 80) + cursor.getLastTC() + JSON.substring("", 801 / 242) + ts);
	
		        // send silent audio
				packetHeader[0] = 8;
				packetHeader[1] = 0;
				packetHeader[2] = (int) (ts & 0xffffffffL);
				totalSent += StreamUtils.directOutput(null, packetHeader, true, this.stream.getSrc(), outs, this.stream.getRespAMFAudioObj(), packetBuffer, chunkSize);

				// Status 1 marks a transition between nodes; status 2 is used at the playlist end.
				totalSent += stream.sendPlayStatus(outs, ts, 1, 0, 0);
	
				// close the old reader
				if(reader!=null)
					reader.close();
				reader=null;
				cursor.reset();
	
				// These flags make the next pass run the start path for the new node, and that
				// pass opens a fresh reader because the old one was set to null above.
				cursor.setStartPlaying(true);
		        cursor.setSendAbsAudioTC(true);
		        cursor.setSendAbsVideoTC(true);
		        cursor.setSendAbsBroadcastTC(true);
			}
		}
        
        return totalSent;
    }

    /**
     * Creates and initialises a reader without opening it; play() and the other callers open it
     * later.
     */
    private final IMediaReader createReader(PlaylistNode node)
    {
    	return openReader(node, false);
    }
    /**
     * Picks a reader implementation by the lower-cased stream extension from the virtual host's
     * reader list, and initialises it against the application's storage path. Returns null when
     * the factory has none for that extension. With doOpen it also opens the file.
     */
    private final IMediaReader openReader(PlaylistNode node, boolean doOpen)
    {
        IMediaReader newReader = null;
        String streamExt = node.getStreamExt().toLowerCase();

        newReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if(newReader!=null)
        {
			IApplicationInstance appI=this.stream.getStreams().getAppInstance();
			String storageDir=appI.getStreamStoragePath();
			newReader.init(appI,stream, node.getStreamExt(), storageDir, node.getName());
			if(doOpen)
				newReader.open(storageDir, node.getName());
       }
        
        return newReader; 
    }
	/**
	 * Computes the node's playable length in ms and caches start and stop timecodes on the node.
	 * Start is playStart snapped by a mode-1 seek. Stop is playStart plus playLen snapped by a
	 * mode-4 seek, or the file duration when playLen is 0 or less. For playStart 5000 and playLen
	 * 10000 the requested stop is 15000, so with no snapping the length is 10000. Each uncached
	 * value opens and closes a temporary reader.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long startTC = 0;
		long stopTC = 0;

		IMediaReader tmpReader = null;
		
		if (!node.isStartTCValid())
		{
			startTC = 0;
			if (node.getPlayStart() > 0)
			{
	            startTC = Math.round(node.getPlayStart());
		        if (tmpReader == null)
			        tmpReader = openReader(node, true);
		        // The seek result replaces the requested start only when the reader returns one.
		        PlaylistSeekResult retval = tmpReader.seek(startTC, 1);
		        if (retval != null)
		        	startTC = retval.getResultTimecode();
			    if(tmpReader!=null)
			        tmpReader.close();
		        tmpReader=null;

			}
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				if (node.getPlayStart() > 0)
				{
		            stopTC = Math.round(node.getPlayStart());
				}
		        stopTC += Math.round(node.getPlayLen());
		        
		        if (tmpReader == null)
			        tmpReader = openReader(node, true);
		        // Mode 4 is used for end points both here and in play() and seekInternal.
		        PlaylistSeekResult retval = tmpReader.seek(stopTC, 4);
		        if (retval != null)
		        	stopTC = retval.getResultTimecode();
			    if(tmpReader!=null)
			        tmpReader.close();
		        tmpReader=null;

			}
			else 
			{
	        	String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
	        	if (tmpReader == null)
			        tmpReader = openReader(node, true);
	        	stopTC = tmpReader.getDuration();
			    if(tmpReader!=null)
			        tmpReader.close();
		        tmpReader=null;

			}
			
			node.setStopTC(stopTC);
		}
		
		long tc = node.getStopTC() - node.getStartTC();
		// A stop before the start, for example a file shorter than playStart, yields length 0
		// instead of a negative value.
		if (tc < 0)
			tc = 0;
		return tc;
	}
	/**
	 * Returns the amount added to a node-local timecode to get the playlist-wide timecode: the sum
	 * of all earlier node durations minus this node's start. If the first node lasts 10000 and
	 * this node starts at 2000, the offset is 8000, so local 2000 maps to 10000. Reads this
	 * player's own playlist field and may open readers to fill uncached durations.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long timeOffset = 0;
		
		for(int i = 0; i < nodeIndex; i++)
		{
			PlaylistNode node1 = this.playlist.get(i);
			long tc = getNodeDuration(node1);
			timeOffset += tc;
		}

		PlaylistNode node = this.playlist.get(nodeIndex);
		timeOffset -= node.getStartTC();
		return timeOffset;  
	}

	/**
	 * Reuses an existing tracker, so one play() pass produces at most one tracker; the counted
	 * flag is fixed when the tracker is created.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}
		return tracker;
	}
	
	/**
	 * Counts the counted trackers sent since the client's last acknowledged write for this stream.
	 * The id of the acknowledged tracker is read from the client's last response tracker under a
	 * per-stream key, and the walk stops at the first older id. If no acknowledged tracker is
	 * found, the bound stays -1 and every remaining entry is considered. Errors are logged and the
	 * count reached so far is returned.
	 */
	private final int countCountedTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long minTrackerId = -1;
			if (stream != null)
			{
		    	String streamKey = Base64.regionMatches(-54 - 8, "") + stream.getSrc();
            	Client client = (Client)stream.getClient();
                if (client != null)
                {
                    ClientWriteListener writeListener = client.getWriteListener();
                    if (writeListener != null)
                    {
                        ClientResponseTracker lastTracker = writeListener.getLastTracker();
                        if (lastTracker != null)
                        {
                        	PlaylistTracker tracker = (PlaylistTracker)lastTracker.getInfo(streamKey);
                        	if (tracker != null)
                        		minTrackerId = tracker.trackerId;
                        }
                    }
                }
			}
				
			if (trackers != null)
			{
				// The walk starts at previousTracker, so the newest tracker is not counted.
				PlaylistTracker tracker = trackers.previousTracker;
	    		while (tracker != null)
	    		{
	    			if (tracker.trackerId < minTrackerId)
	    			{
	    	    		break;
	    			}
	    			if (tracker.counted)
	    				count++;
	        		tracker = tracker.previousTracker;
	    		}
	    	}
		}
		catch(Exception e)
		{
 		   WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(110 + 74, ""),e);
		}
		
    	return count;
	}

	/**
	 * Runs one write pass and returns the bytes written. It opens the current node's reader if
	 * needed and applies a pending switch. When the cursor asks for a start it sends seek or play
	 * notifications and fills the initial buffer; otherwise it writes a paced slice whose end
	 * timecode depends on wall time and the estimated client buffer. The pass sits between
	 * cursor.enterReader and leaveReader, and control requests are checked under the stream lock
	 * at each stage, ending the pass through break playBlock.
	 */
	public int play(IMediaStream stream, OutputStream outs, AMFObj amfSendA, AMFObj amfSendV, AMFObj amfSendD, long packetStats[])
	{
        int totalSent = 0;

		PlaylistNode node = null;
        if (playlist == null)
			return totalSent;
		else if(playlist.size()<=0)
			return totalSent;
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
        	logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
        synchronized(this.stream)
		{
	        // This return comes before enterReader, so no leaveReader is owed; every later exit
	        // leaves the labelled block and reaches leaveReader.
	        if (this.cursor.isBreakLoop() || !running)
	        	return 0;
        	this.cursor.enterReader();
		}
        
    	Client client = (Client)stream.getClient();
    	PlaylistWriteControl writeControl = this.cursor.getWriteControl();
		// The client's current chunk size goes into the write control on every pass, so a change
		// takes effect on the next call.
		int chunkSize = client.getSendChunkSize();
        writeControl.setChunkSize(chunkSize);
        
        // These trace values only feed the debug log at the end of the pass.
        int vfTrace = -1;
        long rtTrace = -1;
        long deltaTrace = -1;
        long seqTrace = -1;
        PlaylistTracker tracker = null;
        PlaylistReaderWriteResults results= null;
        
        ClientWriteListener writeListener = client.getWriteListener();
        // Key under which this pass's tracker is stored on, and later read back from, the client's
        // response trackers.
        String streamKey = JSON.substring("", 29 * 31) + stream.getSrc();
        
        node = playlist.get(nodeIndex);
        playBlock:
        if (node != null)
        {
	        // create reader if it is not already created
	        if (reader == null)
	        	reader = createReader(node);
			if (reader != null)
			{
		        if (!reader.isOpen())
		        {
			        // Opening happens under the stream lock and rechecks for interrupts, because
			        // seekInternal and shutdown can replace or close the reader.
			        synchronized(this.stream)
					{
				        if (cursor.isBreakLoop() || !running)
				        	break playBlock;

						cursor.reset();

						String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());

							cursor.setStartPlaying(true);

							// Stream-not-found is reported at most once per node, tracked by the
							// node flag.
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								totalSent += this.stream.sendStreamNotFound(node.getName());
			                    node.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
				 		   WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.substring("", 827 / 120)
				 		   		+storageDir+"" + node.getName() + Base64.regionMatches(69 + 89, ""), e);
						}

						// A node that cannot be opened is finished at once, so the playlist moves
						// on instead of retrying on every pass.
						if (!reader.isOpen())
						{
							totalSent += finishNode(outs, node);
							break playBlock;
					    }
					}
		        }
		        
		        writeControl.reset();
		        results = cursor.getWriteResults();
		        
            	FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
		        boolean useFastPlayMode = (fastPlaySettings != null);
	            // Timecode adjustment is on only for playReset values above 1.
	            boolean doUseTimecodeAdjustment = node.getPlayReset()>1;
	            

		        boolean nodeIsDVR = (this.stream.getClient().getProtocol() == 1) || (this.stream.getClient().getProtocol() == 4);
		        
	        	if (firstPlay)
	        	{
			        if (checkBurst)
			        	burstCapable = isBurstCapable(this.stream);
					smartPauseCapable = isSmartPauseCapable(this.stream);
					firstPlay = false;
	        	}

		        // Taking and clearing the pending switch in one step ensures it is applied once.
		        PlaylistSwitch ps = pendingSwitch.getAndSet(null);
		        if (ps != null)
		        {
		            PlaylistNode psNode = null;
		            // A temporary node carries only the name and extension needed to open the
		            // target file.
		            psNode = new PlaylistNode();
		            psNode.setName(ps.name);
		            psNode.setStreamExt(ps.streamExt);
		            IMediaReader newReader = openReader(psNode, true);
		            if (newReader != null)
		            {
	                    long lastTC = cursor.getLastTC();
	                    long lastVideoTC = cursor.getLastVideoTC();
		                // Nothing has been sent yet, so the reader is swapped in place and the
		                // current node renamed; playback then simply starts on the new file.
		                if (lastTC <= 0)
		                {
		                    node.setName(ps.name);
		                    node.setStreamExt(ps.streamExt);
		                    
		                    if (reader != null)
		                        reader.close();
		                    
		                    reader = newReader;
		                    newReader = null;
		                }
		                else
		                {
		                    // Audio-only playback (a last timecode but no video timecode) has no
		                    // video point to switch at, so the request is dropped and the new
		                    // reader is closed below.
		                    boolean hasNoVideo = (lastTC > 0 && lastVideoTC <= 0); 
		                    
		                    if (!hasNoVideo)
		                    {
					            if (logger != null)
					            {
	                                logger.debug(Base64.regionMatches(711 / 114, "") + lastVideoTC);
					            }
		                        // Seeks the new file to the video timecode already reached, using
		                        // mode 2.
		                        PlaylistSeekResult retval = newReader.seek(lastVideoTC, 2);
		                        if (retval != null)
		                        {
		                            IMediaReaderStreamPosition videoPos = retval.getVideoStreamPos();
		                            if (videoPos != null)
		                            {
		                                long videoTC = retval.getResultVideoTimecode();
		    				            if (logger != null)
		    				            {
		                                    logger.debug(JSON.substring("", 506 / 132) + lastVideoTC + "" + videoTC);
		    				            }
		    				            		                                
		                                // Drains the old file up to the switch point's video
		                                // timecode, so the client timeline has no gap before the
		                                // swap.
		                                writeControl.setMaxTC(videoTC);
		            					totalSent += reader.writePackets(stream, outs, amfSendA, amfSendV, amfSendD, cursor, writeControl, (PlaylistReaderWriteResults)results, packetStats, fastPlaySettings, doUseTimecodeAdjustment);
		                                cursor.incSendSeqCount();

		                                // After a pass that thinned video, the client waits for a
		                                // key frame before more video is sent.
		                                if (writeControl.getVideoFilter() != 7)
		                                	cursor.setWaitForKeyFrame(true);

		        				        if (cursor.isDelayedFillBuffer())
		        			        		cursor.setDelayedFillBuffer(false);
		        			        	
					    	            if (logger != null)
					            			logger.debug(Base64.regionMatches(1230 / 224, ""));
					            		
					            		node.setName(ps.name);
					                    node.setStreamExt(ps.streamExt);
					                    
					                    if (reader != null)
					                        reader.close();
					                    
					                    reader = newReader;
					                    newReader = null;
					                    
		                                // The new reader continues from the matched video
		                                // position; the client is told of the switch at videoTC,
		                                // and the sample descriptions are reset for the new file.
		                                reader.setStreamPosition(videoPos);

		                                this.stream.sendVODPlaySwitch(outs, ps.name, videoTC);
		                                
		                                cursor.resetSampleDesc();
		                            }
		                        }
		                    }
		                }
		            }
		            // Closes the switch target whenever it was not swapped in, including after
		            // failed seeks and audio-only playback.
		            if (newReader != null)
		                newReader.close();
		        }

				boolean hitEnd = false;
				boolean didFillBuffer = false;
				boolean nodeIsFinished = false;
	            IMediaReaderStreamPosition startStreamPos = null;

				if (this.cursor.isStartPlaying())
		    	{
					synchronized(this.stream)
					{
				        if (this.cursor.isBreakLoop() || !running)
				        	break playBlock;
					    cursor.setFastPlaySettings(fastPlaySettings);
					    
				        if (cursor.isPlaylistReset())
				        {
				        	totalSent += this.stream.sendPlayReset(outs, node.getName());
			        		cursor.setPlaylistReset(false);
				        }
			        	
					    long seekTC=0;
					    long endTC=-1;
					    int seekType=cursor.getSeekType();
					    
					    // seekType is set by seekInternal or startPlay; NONE is a fresh start of
					    // the node.
					    switch(seekType)
					    {
					    	case SEEKTYPE_NONE:
					    	{
                                // A fresh start seeks when a playStart is given or the node's
                                // duration is 0.
                                if (node.getPlayStart() > 0 || node.getDuration() == 0)
                                {
	                                seekTC = Math.round(node.getPlayStart());

	                                long st = System.currentTimeMillis();
	                                PlaylistSeekResult seekResult = reader.seek(seekTC, 1); 
	                                long et = System.currentTimeMillis();
	                                
	                                // A failed seek falls back to starting the file from timecode
	                                // 0.
	                                if (seekResult == null)
	                                {
	                                	// Make sure there is no caching in the reader
	                                	seekTC = 0;
	                                	// Keep the file open, so that there is no need to open it and parse headers again
	                                	reader.rewind();
	                                }
	                                else
	                                {
	                                	// Target 1 positions at the video point when it is valid,
	                                	// else at the general position, and keeps the video
	                                	// position for a generated key frame only when playLen is
	                                	// 0. Targets 3 and 4 position at the general result and
	                                	// keep the video position for a generated key frame.
	                                	switch (cursor.getSeekTarget())
	                                	{
	                                	case 1:
	                                	{
		                                	IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
		                                	if (videoPos == null || !videoPos.isValid())
		                                	{
		                                		seekTC = seekResult.getResultTimecode();
		                                		reader.setStreamPosition(seekResult.getStreamPos());
		                                	}
		                                	else
		                                	{
		                                		seekTC = seekResult.getResultVideoTimecode();
		                                		reader.setStreamPosition(seekResult.getVideoStreamPos());
		                                	}
		                                	startStreamPos = null;
		                                	if (node.getPlayLen() == 0)
		                                		startStreamPos = videoPos;
	                                		break;
	                                	}
	                                	case 3:
		                                	seekTC = seekResult.getResultTimecode();
		                                	startStreamPos = seekResult.getVideoStreamPos();
		                                	reader.setStreamPosition(seekResult.getStreamPos());
	                                		break;
	                                	case 4:
		                                	seekTC = seekResult.getResultTimecode();
		                                	startStreamPos = seekResult.getVideoStreamPos();
		                                	reader.setStreamPosition(seekResult.getStreamPos());
	                                		break;
	                                	default:
	                                		break;
	                                	}
	                                }
	                                
				            		if (logger != null)
				            		{
				            			logger.debug(Base64.regionMatches(53 * 23, "") + (et - st) + Base64.regionMatches(689 / 116, "") + seekTC);
				            		}

			                        cursor.setSeekReqLocation(seekTC);
			                        cursor.setSeekResLocation(seekTC);
	                            }
	                                
	                            // Make sure the TC doesn't go negative
							    if (seekTC + cursor.getStartTCOffset() < 0)
							    	seekTC = -cursor.getStartTCOffset();
							    
				                // A fresh start always refills the client buffer.
				                cursor.setFillBuffer(true);
							    
				                node.setStartTC(seekTC);
				    		    cursor.setEndTC(-1);
				                
				                // With a positive playLen, the end is playStart plus playLen
				                // snapped by a mode-4 seek, and it is cached on the node;
				                // playStart 0 with playLen 30000 gives 30000 before snapping.
				                if (node.getPlayLen() > 0)
				                {
				                    long tmpEndTC=0;
					    		    
				                    if (node.getPlayStart() > 0)
				                    {
				                        tmpEndTC = Math.round(node.getPlayStart());
				                    }
				                    
				                    tmpEndTC += Math.round(node.getPlayLen());
				        		    PlaylistSeekResult retval = reader.seek(tmpEndTC, 4);
				                    if (retval != null)
				                    {
				                        tmpEndTC = retval.getResultTimecode();
				                    }
				                    
				                    cursor.setEndTC(tmpEndTC);
			                        node.setStopTC(tmpEndTC);
			                    } 
				                else if (node.getPlayLen() == 0)
				                {
					    		    nodeIsFinished = true;
	                    	    }
				                
				                cursor.setSendAbsVideoTC(true);
				                cursor.setSendAbsBroadcastTC(true);
				                cursor.setSendAbsAudioTC(true);
						        // Recomputed at each fresh start so that output timecodes continue
						        // across nodes.
						        cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

						        if (fastPlaySettings != null)
						        {
						        	fastPlaySettings.setStartTC(seekTC);
						        	fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        }

						        // A stop is still outstanding from the previous start, so it is
						        // sent with timecode -1 and logged before the new start is
						        // announced.
						        if (pendingPlayStop)
						        {
						        	PlaylistNode cursorNode = cursor.getNode();
						        	if (cursorNode != null)
						        	{
						    			totalSent += this.stream.sendPlayStop(outs, -1, cursorNode.getName());

										putLogNode(cursorNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", -56 - 38), "", 200, cursorNode.getName());
										removeLogNode();

										stream.notifyActionStop();
	
						        	}
						        	pendingPlayStop = false;
						        }
								
						        long ts = seekTC+cursor.getStartTCOffset();
						        // The play start tells the client whether this continues an
						        // earlier stream (not the first stream).
						        totalSent += this.stream.sendPlayStart(outs, node.getName(), !cursor.isFirstStream(), ts, cursor.getSeekTypes());
				        	  	pendingPlayStop = true;
					    		break;
					    	}
							// The seek position and video position were computed by seekInternal;
							// only the notification is sent here.
							case SEEKTYPE_SEEK:
					    	{
							    seekTC = cursor.getSeekResLocation();
							    startStreamPos = cursor.getSeekVideoStreamPos();
						        
							    if (seekTC<0)
								    seekTC=0;
	
							    if (seekTC + cursor.getStartTCOffset() < 0)
							    	seekTC = -cursor.getStartTCOffset();
	
							    long ts = seekTC+cursor.getStartTCOffset();

						        if (fastPlaySettings != null)
						        {
						        	fastPlaySettings.setStartTC(seekTC);
						        	fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        }

						        totalSent += this.stream.sendPlaySeek(outs, cursor.getSeekReqLocation(), ts, node.getName(), cursor.getSeekTypes());
			        	  	    pendingPlayStop = true;
					    		break;
					    	}
							// Like a seek, but the client receives an unpause notification at the
							// stored position.
							case SEEKTYPE_UNPAUSE:
					    	{
							    seekTC = cursor.getSeekResLocation();
							    startStreamPos = cursor.getSeekVideoStreamPos();
						        
							    if (seekTC<0)
								    seekTC=0;
	
							    if (seekTC + cursor.getStartTCOffset() < 0)
							    	seekTC = -cursor.getStartTCOffset();
	
							    long ts = seekTC+cursor.getStartTCOffset();

						        if (fastPlaySettings != null)
						        {
						        	fastPlaySettings.setStartTC(seekTC);
						        	fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        }

						        totalSent += this.stream.sendUnpauseNotify(outs, ts, node.getName(), cursor.getSeekTypes());
			        	  	    pendingPlayStop = true;
					    		break;
					    	}
							default:
								break;
					    }
					    
					    // The play event is logged and the stop-log flag armed only for fresh
					    // starts, including when several queued requests include a fresh start.
					    List<Integer> seekTypes = cursor.getSeekTypes();
					    if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
					    {
					    	stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
					    	stream.setSendPlayStopLogEvent(true);
					    	
							WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(23 * 61, ""), new Long(seekTC));
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 55 * 61), "", 200, node.getName());
							removeLogNode();

					    }
						// A disconnected client ends the pass before any media is written.
						if (!client.isConnected())
						{
							break playBlock;
						}
						
						activeBufferA = bufferTimeA;
						activeBufferB = bufferTimeB;
						activeBufferC = bufferTimeC;
						// A client buffer of zero or less switches to fixed windows of 1000, 1000
						// and 500 ms.
						if (getBufferTime() <= 0)
						{
							activeBufferA = 1000;
							activeBufferB = 1000;
							activeBufferC = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.substring("", 26 - 22));
						}
				
				        // All per-node cursor state restarts at the seek point, so later pacing
				        // measures from seekTC.
				        cursor.setLastAudioWasZero(false);
				        cursor.resetPacketCounts();
				        cursor.setNode(node);
				        cursor.setLastAudioTC(seekTC);
				        cursor.setLastVideoTC(seekTC);
				        cursor.setLastBroadcastTC(seekTC);
				        cursor.setLastVideoFastTC(seekTC); 
				        cursor.setLastTC(seekTC);
				        cursor.setStartTC(seekTC); 
				        cursor.setFirstStream(false);
				        cursor.setSeekType(SEEKTYPE_NONE);
				        cursor.clearSeekTypes();
				        cursor.setDelayedFillBuffer(false);
				        cursor.setWaitForKeyFrame(false);
				        cursor.setForceVideoTC(-1);
				        cursor.setLastSendBufferTime(0);
				        cursor.setSendSeqCount(0);
				        cursor.setAudioSampleDesc(-1);
				        cursor.setVideoSampleDesc(-1);
				        cursor.setLastAudioCodecConfig(null);
				        cursor.setLastVideoCodecConfig(null);
				        playlistEnded = false;
		        	  	
		        	  	// The counted tracker made here marks this start; its id bounds the buffer
		        	  	// estimate on later passes.
		        	  	tracker = getOrCreateTracker(tracker, true);
		        	  	lastTrackerId = tracker.trackerId;
		        	  	
						reader.startPlayback();

				        // An empty audio packet at the absolute start timecode, clamped at 0, is
				        // sent unless in fast-play mode or when the stream does not receive audio.
				        // Its count lets the check after the fill detect a pass that sent nothing
				        // else.
				        if (cursor.isSendAbsAudioTC())
				        {
					        if (!useFastPlayMode && this.stream.isReceiveAudio())
					        {
								chunkSize = cursor.getWriteControl().getChunkSize();
								ensurePacketBuffer(chunkSize);
	
								packetHeader[0] = 8;
								packetHeader[1] = 0;
								packetHeader[2] = (int) (seekTC & 0xffffffffL);
								// The offset is added after the 32-bit truncation, so the sum is
								// formed in int arithmetic.
								packetHeader[2] += cursor.getStartTCOffset();
								if (packetHeader[2] < 0)
									packetHeader[2] = 0;
								totalSent += StreamUtils.directOutput(null, packetHeader, true, stream.getSrc(), outs, amfSendA, packetBuffer, chunkSize);
								results.incAudioPackets();
					        }
					        cursor.setLastAudioTC(seekTC);
					        cursor.setSendAbsAudioTC(false);
				        }
				        
				        // send metadata
				        if (!useFastPlayMode)
				        {
					        long ts = seekTC+cursor.getStartTCOffset();
					        if (ts < 0)
					        	ts = 0;
					        totalSent += this.sendMetadata(outs, packetStats, amfSendD, ts);
				        }
		
						int bufferTime = 0;
					  	synchronized (syncLock)
				      	{
					  		// The client's buffer time is capped by the largest buffer time the
					  		// client has set, when that is positive.
					  		bufferTime = getBufferTime();
					  		int bfTime = client.getMaximumSetBufferTime();
							if (bfTime > 0 && bufferTime > bfTime)
								bufferTime = bfTime;							
							cursor.setLastSendBufferTime(bufferTime);
				      	}
					  	
					  	if (cursor.isFillBuffer())
					  	{
			        	  	// The fill sends video with filter 7 and with the audio filter off.
			        	  	writeControl.setVideoFilter(7);
			        	  	writeControl.setAudioFilter(false);

			        	  	if (this.stream.isPlaying() && !nodeIsFinished)
						  	{
							  	// The fill ends at the seek point plus the larger of the client
							  	// buffer time and bufferTimeA, kept one ms before the node end and
							  	// capped at maxTC. For seekTC 0, a client buffer of 3000 and
							  	// bufferTimeA 2000, the limit is 3000.
							  	long tmpMaxTC = seekTC + Math.max(bufferTime, activeBufferA);
							  	
							    if (cursor.getEndTC() >= 0 && tmpMaxTC > cursor.getEndTC())
								{
							    	tmpMaxTC = cursor.getEndTC();
							    	if (tmpMaxTC > 0)
							    		tmpMaxTC -= 1;
								}
			        	  		if (tmpMaxTC > maxTC)
			        	  			tmpMaxTC = maxTC;
			        	  		writeControl.setMaxTC(tmpMaxTC);
				        	}
					  		else
					  		{
						        // While paused, or for a single-frame node, nothing is filled and
						        // audio is skipped.
						        writeControl.setMaxTC(0);
					        	writeControl.setSkipAudio(true);
					  		}

							// A seek during playback moves the fill to the paced path and asks the
							// client connection to go idle at once.
							if (seekType==SEEKTYPE_SEEK && this.stream.isPlaying())
				       	  	{
				    	  	  	writeControl.setMaxTC(0);
							    writeControl.setSkipAudio(true);
				        	  	cursor.setDelayedFillBuffer(true);
				        	  	((Client)this.stream.getClient()).setImmediateIdle(true);
				       	  	}
				       	  	// A seek while paused marks the generated key frame as a seek frame.
				       	  	if (seekType==SEEKTYPE_SEEK && !this.stream.isPlaying()) {
				    	  	  	writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
				       	  	}
					  	}
			    	  
						didFillBuffer = cursor.isFillBuffer();
					}
		    	}

		        boolean burstSent = false;
		        if (didFillBuffer)
				{
			        // The pacing clock starts here: later passes compare elapsed wall time with
			        // elapsed timecode from this moment.
			        cursor.setRealStartTC(cursor.getStartTC()); 
			        cursor.setRealStartTime(System.currentTimeMillis());
					vfTrace = writeControl.getVideoFilter();
		        	rtTrace = 0;
					seqTrace = cursor.getSendSeqCount();
					long currentMaxTC = writeControl.getMaxTC();
					IMediaReaderStreamPosition currentStreamPos =  reader.getStreamPosition(); 

					boolean didSendGenerated = false;
					// A valid start position leads to a key frame being generated there; the
					// reader then returns to where it was and the fill limit is restored. The
					// client then waits for a real key frame unless seek target is 4.
					if (startStreamPos != null && startStreamPos.isValid())
					{
						if (!burstSent)
						{
		        			sendBurstStart(outs, stream);
		    		    	burstSent = true;
						}
						reader.setStreamPosition(startStreamPos);
	            		writeControl.setMaxTC(0);
				        cursor.setForceVideoTC(cursor.getStartTC());
				        cursor.setSeekStartStreamPos(currentStreamPos);
	            		totalSent += reader.writeGeneratedKeyFrame(stream, outs, amfSendA, amfSendV, amfSendD, cursor, writeControl, results, packetStats, fastPlaySettings, doUseTimecodeAdjustment);
	            		writeControl.setSkipAudio(false);
				        cursor.setSeekStartStreamPos(null);
						reader.setStreamPosition(currentStreamPos);
	            		writeControl.setMaxTC(currentMaxTC);
	            		cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
	            		didSendGenerated = true;
					}
		        	// Normal packets follow unless the generated frame was the only thing wanted
		        	// (limit 0); a single-frame node gets a zero-length video packet instead.
		        	if (!didSendGenerated || currentMaxTC > 0)
		        	{
	    		    	if (!burstSent)
	    		    	{
	        				sendBurstStart(outs, stream);
	    		    		burstSent = true;
	    		    	}

		        		totalSent += reader.writePackets(stream, outs, amfSendA, amfSendV, amfSendD, cursor, writeControl, (PlaylistReaderWriteResults)results, packetStats, fastPlaySettings, doUseTimecodeAdjustment);
	            		writeControl.setSkipAudio(false);
		        	}
		        	else if (didSendGenerated && nodeIsFinished)
		        	{
	    		    	if (!burstSent)
	    		    	{
	        				sendBurstStart(outs, stream);
	    		    		burstSent = true;
	    		    	}
		        		totalSent += reader.sendZeroLengthPacket(9, 0, false, stream, outs, amfSendV, cursor, writeControl, (PlaylistReaderWriteResults)results, packetStats, false);
		        	}

		            // A delayed fill does not count as a send pass, so the minSeqCount start-up
		            // period is not shortened.
		            if (!cursor.isDelayedFillBuffer())
		        		cursor.incSendSeqCount();
		        	hitEnd = true;
		        }

			    if (cursor.isStartPlaying())
		        {
			    	synchronized(this.stream)
			    	{
				        if (this.cursor.isBreakLoop() || !running)
				        	break playBlock;
					    // if only the initial audio packet was written, send zero length packets
                        if (hitEnd && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || nodeIsFinished))
                        {
                            // Header-only audio with timecode 0 (not absolute), then a zero-length
                            // video packet if any video was written.
                            chunkSize = cursor.getWriteControl().getChunkSize();
                            ensurePacketBuffer(chunkSize);
                            
                            if (!useFastPlayMode && this.stream.isReceiveAudio())
                            {
                            	packetHeader[0] = 8;
                            	packetHeader[1] = 0;
                            	packetHeader[2] = 0;
	                            totalSent += StreamUtils.directOutput(null, packetHeader, false, stream.getSrc(), outs, amfSendA, packetBuffer, chunkSize);
                            }
                            
                            if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
                            {
		            			totalSent += reader.sendZeroLengthPacket(9, 0, false, stream, outs, amfSendV, cursor, writeControl, (PlaylistReaderWriteResults)results, packetStats, false);
                            }
                            
                            // A paused stream also gets control bytes after the zero-length
                            // packets.
                            if (!this.stream.isPlaying())
                            	totalSent += stream.sendControlBytes(1, outs);	
                        }	
                        // Clearing these flags ends the start path; later passes go to pacing.
                        cursor.setFillBuffer(false);
			        	cursor.setStartPlaying(false);

				        // A single-frame node ends the playlist here instead of moving to the next
				        // node.
				        if (nodeIsFinished)
				        {
					  		boolean sendPS = pendingPlayStop;
					        pendingPlayStop = false;
					        
					        long ts = cursor.getLastTC()+cursor.getStartTCOffset();

    						if (stream.isSendPlayStopLogEvent())
    					    {
    							putLogNode(node);
    							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 256 / 38), "", 200, node.getName());
    							removeLogNode();

    					    	stream.setSendPlayStopLogEvent(false);
    					    	stream.notifyActionStop();
    					    }

    		            	if (sendPS)
    		            	{
    							totalSent += this.stream.sendPlayStatus(outs, ts, 2, 0, 0);
    							totalSent += this.stream.sendPlayStop(outs, ts, node.getName());
    		            	}
    						
    						cursor.reset();
    						
    						playlistEnded = true;
				        }
				        else if (results.isHitEnd())
				        {
				        	totalSent += finishNode(outs, node);
				        }
			    	}
		        }

		        // The burst end goes out only if this pass sent a burst start.
		        if (hitEnd)
		        {
		        	if (burstSent)
		        		sendBurstEnd(outs, stream);
		        }
		        else if (!playlistEnded)
		        {				        			    
			        long readAhead = 0;

			        // readAhead: how far ahead of real time the next write may go
					synchronized (this.stream)
					{
        		        if (this.cursor.isBreakLoop() || !running)
        		        	break playBlock;
        		        
        		        // A paused stream gets no paced writes.
        		        if (!this.stream.isPlaying())
        		        	break playBlock;

	        		  	int bufferTime = 0;
	        		  	int lastSendBufferTime = 0;
	        		  	synchronized (syncLock)
				      	{
					  		bufferTime = getBufferTime();
					  		int bfTime = client.getMaximumSetBufferTime();
					  		if (bfTime > 0 && bufferTime > bfTime)
								bufferTime = bfTime;	

		                	lastSendBufferTime = cursor.getLastSendBufferTime();
		                	cursor.setLastSendBufferTime(bufferTime);
				      	}
		                long ts = System.currentTimeMillis();

	                	long tmpMaxBufTime = Math.max(activeBufferA, bufferTime);
		                // The start-up count restarts after a delayed fill or when the client
		                // buffer grew, so the early passes again send full video.
		                if (cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
		                {
		                	cursor.setSendSeqCount(0);
		                }

                        // With 10000 ms elapsed, 9000 ms of timecode sent and a 3000 ms window,
                        // delta is 1000 (behind real time), readAhead 4000 and rtAdj 1000.
                        long tTime = ts-cursor.getRealStartTime();
                        long tTC = cursor.getLastTCAdj()-cursor.getStartTC();
                        long delta = tTime-tTC;
                        readAhead = delta+tmpMaxBufTime; 

                        long rtAdj = readAhead-tmpMaxBufTime;

						int chunkSizeA=0;
						long clientBufferT = 0;
						int vf = 7;
				    	boolean skipAudio = false;
				        boolean dropFrame = false;
			        	// Estimates the client buffer from the last acknowledged write of this
			        	// stream. The walk finds the largest sendBufferTime and counts the counted
			        	// trackers newer than the acknowledged one. It also cuts off older entries
			        	// by clearing previousTracker, which keeps the list short.
			        	ClientResponseTracker tracker1 = writeListener.getLastTracker();
			        	if (tracker1 != null)
			        	{
				        	PlaylistTracker trackerB = (PlaylistTracker)tracker1.getInfo(streamKey);
				        	if (trackerB != null)
				        	{
		        				chunkSizeA = trackers.sendBufferTime;

						  		PlaylistTracker streamTracker = trackers.previousTracker;
							  	PlaylistTracker lastSeenTracker = null;
						  		
						  		int purgeCount = 0;
						  		// When the acknowledged tracker is older than the last start, the
						  		// tracker of that start is used instead, if it is still in the
						  		// list.
						  		boolean foundTracker = trackerB.trackerId < lastTrackerId;
						  		
			    				while (streamTracker != null)
			    				{
			    					if (streamTracker.sendBufferTime > chunkSizeA)
			    						chunkSizeA = streamTracker.sendBufferTime;
			    					if (streamTracker.trackerId < trackerB.trackerId)
			    					{
		    					    	streamTracker.previousTracker = null;
		    					    	break;
			    					}
			    					
			    					if (foundTracker && streamTracker.trackerId == lastTrackerId)
			    						lastSeenTracker = streamTracker;
			    					
			    					if (streamTracker.counted)
			    						purgeCount++; 

			    					streamTracker = streamTracker.previousTracker;
			    				}
			    				
			    				if (lastSeenTracker != null)
			    					trackerB = lastSeenTracker;
		    					   
        				  		if (trackerB.trackerId >= lastTrackerId)
        				  		{
		    					    long bytesSent = tracker1.getSent();
		    					    long bytesTotal = tracker1.getSize();
		    					    // The timecode the client has reached is interpolated by the
		    					    // fraction of bytes acknowledged: firstTC 1000, lastTC 2000
		    					    // and 500 of 1000 bytes gives 1500.
		    					    long seenTC = trackerB.firstTC + ((trackerB.lastTC - trackerB.firstTC)*bytesSent)/bytesTotal;
		        					long estimatedTC = trackers.lastTC;
		        					// Write-ahead is the newest sent timecode minus the reached
		        					// timecode minus the largest buffer time; subtracting
		        					// bufferTimeB then gives the excess the client holds.
		        					long writeAheadTC = estimatedTC - seenTC - chunkSizeA;
		        					
		        					clientBufferT = writeAheadTC - activeBufferB;
					        		
		        					// Two or more unacknowledged starts, or an excess above both C
		        					// and D, set a frame drop that skips this pass.
		        					if (purgeCount >= 2 || clientBufferT > Math.max(thresholdD,thresholdC))
		        						dropFrame = true;

		        					// Thinning applies only after the second send pass: above C
		        					// filter 0, above B filter 1, above A filter 3, otherwise 7;
		        					// above D audio is skipped. With defaults 1000/2000/3000, an
		        					// excess of 2500 gives filter 1.
		        					if (cursor.getSendSeqCount() > 1)
		        					{
			        					if (clientBufferT > thresholdD)
			    			        		skipAudio = true;
			 				        	if (clientBufferT > thresholdC)
			 				        		vf = 0;
			 				        	else if (clientBufferT > thresholdB)
			    			        		vf = 1;
			 				        	else if (clientBufferT > thresholdA) 
			    			        		vf = 3;
		        					}
        				  		}
				        	}
			        	}
                        
						if (lastVideoFilter != vf)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.regionMatches(41 + 10, "") + streamKey + Base64.regionMatches(95 - 58, "") + lastVideoFilter + "" + vf + JSON.substring("", 82 + 30) + clientBufferT + JSON.substring("", 345 / 85) + chunkSizeA);

				        // if starting a node or resuming after a pause
					  	if (useFastPlayMode || skipInitialFrames || (cursor.getSendSeqCount()) < minSeqCount)
					  	{
					    	skipAudio = false;
					    	vf = 7;
					  	}

				        // Negative receive-FPS values force thinner filters: -2 turns 7 into 3,
				        // and -3 turns 7 or 3 into 1 and waits for a key frame.
				        int provideFPS = this.stream.getReceiveVideoFPS();
				        if (provideFPS < -1) {
				        	if (provideFPS == -2 && vf == 7) {
				        		vf = 3;
				        	}
				        	else if (provideFPS == -3 && (vf == 7 || vf == 3)) {
				        		vf = 1;
				        		cursor.setWaitForKeyFrame(true);
				        	}
				        }

				  		writeControl.setVideoFilter(vf);	
				  		writeControl.setAudioFilter(skipAudio);				 
				        
				        lastVideoFilter = vf;

				  		vfTrace = writeControl.getVideoFilter();
				        rtTrace = rtAdj;
    					seqTrace = cursor.getSendSeqCount();
    			        deltaTrace = readAhead;
										  
				        if (this.cursor.isBreakLoop() || !running)
				        	break playBlock;

				        if (adaptiveBuffer)
				        {
				        	// A readAhead below -bufferTimeC means output is far ahead of real
				        	// time, so this pass writes nothing.
				        	if (readAhead < -activeBufferC)
				        		break playBlock;
				        	if (readAhead < activeBufferB)
				        		readAhead = activeBufferB;
				        	if (dropFrame)
				        	{
				        		// Moves the pacing start so that the next pass sees elapsed time
				        		// equal to sent timecode minus the window; readAhead then becomes
				        		// 0 before the floor raises it to bufferTimeB.
				        		cursor.setRealStartTime(ts-tTC+tmpMaxBufTime);
				        		break playBlock;
				        	}
				        	if (readAhead > maxTC)
				        		readAhead = maxTC;
				        }
				        else
				        {
				        	// Without adaptive buffering the window is fixed at bufferTimeB.
				        	readAhead = activeBufferB;
				        }
					}
	    	    
			        // The write limit is the adjusted last timecode plus readAhead; passing the
			        // node end clamps it to endTC-1 and marks the node done after the write.
			        long maxTime = cursor.getLastTCAdj() + readAhead;
			        boolean endReached = false;
                    if (cursor.getEndTC() >= 0 && maxTime > cursor.getEndTC())
				    {
				    	endReached = true;
		    	        maxTime = cursor.getEndTC();
		    	        if (maxTime > 0)
		    	        	maxTime -= 1;
				    }
			    	writeControl.setMaxTC(maxTime);

					long writeResults = 0;
					// burstSent is still false on this path, so each paced write is wrapped in
					// burst markers when the client supports them.
					if (!burstSent)
					{
	        			sendBurstStart(outs, stream);
					}
		    		writeResults = reader.writePackets(stream, outs, amfSendA, amfSendV, amfSendD, cursor, writeControl, (PlaylistReaderWriteResults)results, packetStats, fastPlaySettings, doUseTimecodeAdjustment);
    				sendBurstEnd(outs, stream);

    				totalSent += writeResults;

    				cursor.incSendSeqCount();

			        if (writeControl.getVideoFilter() != 7)
			        	cursor.setWaitForKeyFrame(true);

			        if (cursor.isDelayedFillBuffer())
		        		cursor.setDelayedFillBuffer(false);
			        
			        synchronized(this.stream)
					{
		    		    if (!this.cursor.isBreakLoop() && running)
		    		    {
			    		    if (endReached)
	    		            	results.setHitEnd(true);
			    		    if (results.isHitEnd())
			    		    {
					        	// When the end was reached and no stop timecode is cached, the
					        	// last written timecode becomes the node's stop, so durations and
					        	// offsets include it.
					        	if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
					        	{
	                                node.setStopTC(cursor.getLastTC());
			    		        }
					        	
					        	totalSent += finishNode(outs, node);
			    		    }
		    		    }
					}
		        }
			}
		}

        synchronized(this.stream)
		{
        	this.cursor.leaveReader();
		}
        
		if (totalSent > 0 && logger!=null)
		{
			String traceInfo= "";
			traceInfo += Base64.regionMatches(5 * 7, "") + vfTrace;
			traceInfo += JSON.substring("", 30 - -15) + deltaTrace;
			traceInfo += JSON.substring("", -61 - 47) + rtTrace + "" + thresholdA + "" + thresholdB + "" + thresholdC + "" + thresholdD + "";
			traceInfo += Base64.regionMatches(13 * 43, "") + seqTrace + "" + minSeqCount + "";
			logger.debug(JSON.substring("", -36 - 51) + totalSent + JSON.substring("", 930 / 199) + cursor.getLastTC() + JSON.substring("", 127 - 47) + (cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(traceInfo);
		}
		// Each pass that wrote something adds a tracker to the front of the list and attaches it
		// to the client's pending response tracker; the acknowledgement of that write later drives
		// the buffer estimate.
		if (results != null && totalSent > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.bytesSent = totalSent;
	        tracker.firstTC = results.getFirstTC();
	        tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();

		  	tracker.previousTracker = trackers;
		  	trackers = tracker;

			writeListener.getPendingTracker().putInfo(streamKey, tracker);
		}
		return totalSent;
	}
	
	/**
	 * Prepares a seek or unpause to a playlist-wide offset in ms; play() sends the notification
	 * and data on its next pass. Too many unacknowledged starts reject the request with a warning.
	 * For multi-node playlists the offset selects a node, and the reader is reopened when the node
	 * changes. The reader is then positioned by seek mode, and the results go into the cursor
	 * along with the end timecode and node offset.
	 */
	private final void seekInternal(long offset, int seekType)
	{
		if(playlist==null)
			return;
		else if(playlist.size()<=0)
			return;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
	        synchronized(stream)
			{
			    // don't allow too many pending seek requests
		        if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
		        {
		        	// A maxPendingTrackers of 0 or less disables the limit; a count above the
		        	// limit drops the request.
		        	if (maxPendingTrackers > 0)
	        		{
	        			int currentCount = countCountedTrackers(stream);
		        		if (currentCount > maxPendingTrackers)
		        		{
		 		   		   	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(29 * 7, "") + currentCount + "" + maxPendingTrackers + "", stream, JSON.substring("", 2 - 38), "", 500, node.getName());
	        				return;
		        		}
	        		}
		        }
		        	

		        long rtOffset = offset;
		        int listLen = playlist.size(); 
		        if (listLen > 1)
		        {
					PlaylistNode node1 = null;
			    	long tcOffset=0;
			    	long tc=0;
			    	int pos=-1;
		        	for(int i = 0; i < listLen; i++)
					{
						node1 = playlist.get(i);
						tc = getNodeDuration(node1);

						// Picks the first node whose cumulative end reaches the offset, or the
						// last node for larger offsets, and makes the offset node-relative;
						// durations 10000 and 20000 with offset 15000 select the second node at
						// 5000.
						if (offset <= (tcOffset + tc) || i == listLen - 1)
				        {
				     		rtOffset-=tcOffset;
				        	pos=i;
				        	break;
				        }
						tcOffset += tc;
					}
					
					// if we are on a different node
		            if (nodeIndex != pos)
		            {
			            if(reader!=null)
							reader.close();
						reader = null;
						nodeIndex = pos;

						node = playlist.get(nodeIndex);
		            }
		        }
		        
	    		PlaylistNode finalNode = node;
		        if (reader == null)
		        	reader = createReader(node);
				if (reader != null)
				{
					if(!reader.isOpen())
					{
						String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
							
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
				 		   WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(625 / 91, "")
				 		   		+storageDir+"" + node.getName() + JSON.substring("", 863 / 149), e);
						}
					}
			        if (reader.isOpen())
			        {
			            long seekTC = 0;
			            IMediaReaderStreamPosition seekVideoPos = null;

		    		    cursor.setSeeking(true);

					    // Interrupts any write in progress, so play() goes through the start path
					    // for this request.
					    cursor.setInterruptPlay();

					    // startTC must be known because the target adds node-relative time to it.
					    if (!finalNode.isStartTCValid())
					    {
					    	getNodeDuration(finalNode);
					    }

					    seekTC = rtOffset + finalNode.getStartTC();

					    // Base case the best seek result is the one we asked for
					    long tmpSeekTC = seekTC; 
                    	boolean doSeek = true;
					    int seekMode = cursor.getSeekVideoTarget();
					    
                        // Unpausing with seek target 1 uses seek mode 1 instead of the configured
                        // video target.
                        if (cursor.getSeekTarget() == 1
                        		&& seekType == SEEKTYPE_UNPAUSE)
                        {
                            seekMode = 1;
                        }
                        
                        // Smart-pause clients resume from the reader's current position without a
                        // seek; the result location then stays at the requested timecode.
                        if (seekType == SEEKTYPE_UNPAUSE && smartPauseCapable)
                            doSeek = false;
                            
                        if (doSeek)
                        {
		        		    PlaylistSeekResult retval = reader.seek(seekTC, seekMode);
		                    if (retval == null)
		                    {
		                    	// Make sure there is no caching in the reader
		                		tmpSeekTC = 0;  
		                    	// Keep the file open, so that there is no need to open it and parse headers again
		                		reader.rewind();
		                    }
		                    else
		                    {
                            	// Target 1 prefers the video position; targets 3 and 4 use the
                            	// general position and keep the video position for a generated key
                            	// frame.
                            	switch (cursor.getSeekTarget())
                            	{
                            	case 1:
                            	{
                            		boolean hasVideo = retval.getVideoStreamPos() == null ? false : retval.getVideoStreamPos().isValid();
                            		if (hasVideo)
                            		{
                            			tmpSeekTC = retval.getResultVideoTimecode();
			                    		reader.setStreamPosition(retval.getVideoStreamPos());
			                    		seekVideoPos = retval.getVideoStreamPos();
                            		}
                            		else
                            		{
                            			tmpSeekTC = retval.getResultTimecode();
			                    		reader.setStreamPosition(retval.getStreamPos());
                            		}
                            		break;
                            	}
                            	case 3:
                            	case 4:
	                    			tmpSeekTC = retval.getResultTimecode();
	                    			seekVideoPos = retval.getVideoStreamPos(); 
		                    		reader.setStreamPosition(retval.getStreamPos());
                                	break;
                            	default:
                            		break;
                            	}
		                    }
                        }
                        
	                    cursor.setSeekType(seekType);
					    cursor.addSeekType(seekType);
                        cursor.setSeekReqLocation(seekTC);
                        cursor.setSeekResLocation(tmpSeekTC);
                        cursor.setSeekVideoStreamPos(seekVideoPos);
				        cursor.setSendAbsVideoTC(true);
				        cursor.setSendAbsBroadcastTC(true);
				        cursor.setSendAbsAudioTC(true);
                        cursor.setStartPlaying(true);
                        cursor.setFillBuffer(true);
            		    
					    long tmpEndTC = -1;
			    		    
                        // The end is recomputed only when the node has no stop yet (-1), and
                        // otherwise reuses the cached stop. With playLen 0 or less the end stays
                        // -1, which play() treats as unbounded.
                        if (node.getPlayLen() > 0)
                        {
    					    // If we have no stopTC then set one based on playStart + playLen
    					    if (node.getStopTC() == -1)
    					    {
    					    	long startTC = 0;
		                        if (node.getPlayStart() > 0)
		                        {
		                        	startTC = Math.round(node.getPlayStart());
		        				}
		                        tmpEndTC = startTC + Math.round(node.getPlayLen());
		        				
    		        		    PlaylistSeekResult retVal2 = reader.seek(tmpEndTC, 4);
    		                    if (retVal2 != null)
    		                    	tmpEndTC=retVal2.getResultTimecode();
    		                    node.setStopTC(tmpEndTC);
    					    }
    					    else
    					    {
    					    	tmpEndTC=node.getStopTC();
    					    }
                        }
    				    cursor.setEndTC(tmpEndTC);
    
					    // The node may have changed above, so its playlist offset is recomputed
					    // here.
					    cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

                        cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(415 / 114, ""), new Long(tmpSeekTC));
						// Only an unpause re-arms the stop log event; seeks log under a separate
						// event.
						if (seekType==SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", -25 - -58), "", 200, node.getName());
							removeLogNode();
						}
						else
						{
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(19 * 15, ""), "", 200, node.getName());
							removeLogNode();
						}
			        }
				}
			}
		}
	}
	
	public void seek(long offset)
	{
		seekInternal(offset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int paused, long ts) {
		
	}
	
	/**
	 * paused -1 toggles based on the current state, 1 pauses, and any other value unpauses through
	 * a seek to ts.
	 */
	public void pause(int paused, long ts)
	{
        boolean isPlaying = false;
		synchronized(stream)
		{
			if (paused == -1)
			{
				isPlaying = stream.isPlaying();
			}
			else
			{
		 	   	isPlaying = paused == 1;
			}
			
			// isPlaying here means a pause is requested, so the stream's playing flag is set to
			// its opposite.
			stream.setIsPlaying(!isPlaying);
			
			if (isPlaying)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				stream.sendPauseNotify(ts,node==null?stream.getName():node.getName());
				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(27 * 21, ""), "", 200, node==null?stream.getName() : node.getName());
				if (node != null)
					removeLogNode();
			}
			else
			{
				// pause off
			    seekInternal(ts, SEEKTYPE_UNPAUSE);
			}
		}
	}
	/**
	 * Reports only whether the playlist has any nodes.
	 */
	public boolean play()
	{
		return playlist.size()>0;
	}
	
	public void setBufferTime(int bufferTime)
	{
		synchronized(syncLock)
		{
			this.bufferTime=bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}	
	
	/**
	 * Returns the client buffer time read under syncLock; the flag argument does not change the
	 * result.
	 */
	public int getBufferTime(boolean bufferSeconds)
	{
		int bt=0;
		synchronized(syncLock)
		{
			bt = bufferTime;
		}
		return bt;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Requests a fresh start of the current node on the next play() pass. It also reads whether
	 * the player is throttled, which turns adaptive pacing on or off.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
	        cursor.setSeekType(SEEKTYPE_NONE);
	        cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
	        cursor.setFillBuffer(true);
			this.adaptiveBuffer = ((MediaStreamFilePlay)(Object)this.stream.getPlayer()).isThrottled(); 
		}
	}
	
	public void switchPlay()
	{
		
	}

	/**
	 * Returns the current node's file duration in seconds (ms divided by 1000), opening the reader
	 * if needed. Returns 0 when the file cannot be opened or playback was interrupted.
	 */
	public double length()
	{
		double ret=0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
	        // create reader if it is not already created
	        if (reader == null)
	        	reader = createReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
				        if (cursor.isBreakLoop() || !running)
				        	return ret;
						String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if(reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					ret=reader.getDuration()/1000.0;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the current node's file length as reported by the reader, opening it if needed; 0
	 * when it cannot be opened or playback was interrupted.
	 */
	public long size()
	{
		long ret=0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
	        // create reader if it is not already created
	        if (reader == null)
	        	reader = createReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
				        if (cursor.isBreakLoop() || !running)
				        	return ret;
						String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if(reader.isOpen())
				{
					String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
					ret=reader.getLength();
				}
			}
		}
		return ret;
	}

	/**
	 * Publishes the logging node's file path, extension, size, duration and name as global log
	 * values. It also publishes a URL built from the client URI, node name and query string. The
	 * timecode value is taken from the cursor only if it is not already set, and the query-string
	 * values are removed when the node has none.
	 */
	public void updateLoggingValues() 
	{
		PlaylistNode node = this.getLogNode();
		if (node != null)
		{
	        // create reader if it is not already created
	        if (reader == null)
	        	reader = createReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
				        if (cursor.isBreakLoop() || !running)
				        	return;
						String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if(reader.isOpen())
				{
					String storageDir=this.stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(648 / 119, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(149 / 32, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(316 / 63, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 93 + 24), new Double(reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-60 - -61, ""), node.getName());
					
					if (WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 1196 / 223)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 21 - -62), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1052 / 208, ""), node.getName());
					}
					if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.substring("", 616 / 155)))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(398 / 83, ""), new Long(cursor.getLastTC()));
					}
					String urlTmp = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 32 - -12), urlTmp);
					String qs = node.getQueryStr();
					if (qs.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 21 * 45), qs);
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1485 / 249, ""), qs);
						urlTmp = urlTmp + "" + qs;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(35 * 55, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-51 - -44, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 108 + 79), urlTmp);
				}
			}
		}
	}

    public int getSeekTarget()
    {
    	return cursor.getSeekTarget();
    }
    
	/**
	 * Closes any reader left open when the player is collected; close errors are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try 
		{
			if(reader!=null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {}
		super.finalize();
	}
}
