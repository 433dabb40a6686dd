package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	// Shared by all of the LiveReceiver objects
	public static final boolean DEFAULT_SORTPACKETS = false;
	/**
	 * Default for sortBufferSize, which flushPackets passes to the sorter together with the
	 * current wall-clock time.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	
	/**
	 * Timing diagnostics for one stream. During the first 30 packets of each type the wall-clock
	 * time and timecode are refreshed, so the 30th packet becomes the anchor. Each later packet
	 * logs diff = (anchorTime + (tc - anchorTc)) - now. For example, with an anchor at time 1000
	 * and tc 0, a packet with tc 500 that arrives at time 1600 gives 1000 + 500 - 1600 = -100, so
	 * it arrived 100 ms later than its timecode predicts. lastTc holds the wall-clock time of the
	 * previous flush.
	 */
	private class PacketTimecodeDebug {
		long videoTime = -1;
		long videoTc = -1;
		int videoCount = 0;
		long audioTime = -1;
		long audioTc = -1;
		int audioCount = 0;
		long dataTime = -1;
		long dataTc = -1;
		int dataCount = 0;
		long lastTc = -1;
	}
	
	/**
	 * One deferred runner call, recorded while the stream still has no name. flushDelayedHolders
	 * replays these in insertion order, choosing the runner method by type.
	 */
	private class PacketizerDelayHolder
	{
		private static final int METADATA = 1;
		private static final int PACKET = 2;
		private static final int RESET_TIMECODE = 3;
		private static final int CLOSE = 4;
		private static final int SHUTDOWN = 5;
		
		/**
		 * One of the five constants above; stays -1 only if a holder were built without a type,
		 * which no constructor here allows.
		 */
		private int type = -1;
		private AMFPacket packet = null;
		/**
		 * Used only by METADATA holders; it carries the metadata timecode, and flag carries the
		 * isFirst value for handleOnMetadata.
		 */
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		
		/**
		 * Form used for METADATA holders; PACKET holders use the two-argument form, and
		 * RESET_TIMECODE, CLOSE and SHUTDOWN need only the type.
		 */
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off. flushPackets appends them
	 * to the play list and clears this list.
	 */
	private List packetList = new ArrayList();
	/**
	 * Newest key frame seen since the last unsorted flush; flushPackets publishes it into
	 * lastKeyFrame and then clears it.
	 */
	private AMFPacket keyFramePacket = null;
	/**
	 * Video packet currently being assembled from chunks. It is null between messages, created on
	 * the first chunk by createVideoPacket and cleared once the message is complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented for every accepted audio, video or data packet. It serves as the packet sequence
	 * number when sorting is off and measures how long ago maxTimecode was last updated. Only
	 * close resets it.
	 */
	private long seqCounter = 0;
	/**
	 * Sequence numbers for packets released by the sorter, assigned in flushPackets in the order
	 * they are released.
	 */
	private long sorterSeqCounter = 0;
	/**
	 * Milliseconds of timecode kept in the play list. trim drops packets older than the newest
	 * packet's timecode minus this value.
	 */
	private int maxLatency = 8000;
	/**
	 * Together with maxLatency this caps the play-list length in trim: 200 * 8000 / 1000 = 1600
	 * packets with the defaults. A value of 0 or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source argument to every AMFPacket created for incoming audio, video and data.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio timecode (videoOffset does the same for video) to
	 * shift one track against the other. Data timecodes are not shifted.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Absolute timecode of the last accepted packet of each type, or -1 before the first one. The
	 * next packet's delta is measured from it, and the first packet gets a delta of 0.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	/**
	 * Snapshot of the lastFlush values, taken whenever getPlayPackets hands out the play list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Copies of the lastReceived values, taken at each flush, so they describe what the published
	 * list contains.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a wake-up pass that runs doIdle on every play client and RTP
	 * play session of this stream.
	 */
	private boolean idleNotifyEnabled = false;
	/**
	 * When true, packets go through packetSorter and are released by it at flush time instead of
	 * being appended in arrival order.
	 */
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE; 
	/**
	 * Created in init only when sorting is on, and recreated unconditionally by resetTimecodes.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds that either the stream timecode or the wall clock must advance past the last
	 * flush before audio or video triggers another flush.
	 */
	private int flushThreshold = 50;
	/**
	 * Highest audio or video timecode passed to flushIfDue; it is never lowered except by a reset
	 * or close.
	 */
	private long latestTimecode = -1;
	/**
	 * Value of latestTimecode at the last threshold-triggered flush.
	 */
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock time of the most recent audio or video call to flushIfDue.
	 */
	private long currentFlushTime = -1;
	/**
	 * Wall-clock time of the last threshold-triggered flush; together with lastFlushTimecode it
	 * makes up the two flush anchors.
	 */
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * latestTimecode at the first flush; together with firstFlushTime it anchors the
	 * timecodeOffset calculation.
	 */
	private long timecodeBase = -1;
	/**
	 * Wall-clock time of the first flush after init, reset or close; -1 until then.
	 */
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * How far the wall clock has run ahead of the stream timecode since the first flush,
	 * recomputed at every flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trims in which the front-trim step removed nothing. At 3 the deeper
	 * scan in trim runs and the counter restarts.
	 */
	private int trimCounter = 0;
	private boolean trimmed = false;
	/**
	 * Highest recent audio or video timecode. It normally only rises, but it is replaced by the
	 * current timecode after more than 10 packets without an update, so a stream whose timecodes
	 * jump backwards is followed.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	/**
	 * Value of seqCounter when maxTimecode was last set; used for the more-than-10-packets test.
	 */
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * The list players read. This class replaces it with a new list on every flush, reset and
	 * close instead of changing the published list in place.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest key frame in the published list, kept so callers can start playback from it.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Last rebuilt metadata packet. New players get it first through onStreamStart, and the next
	 * metadata message can merge with it.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by a video start marker and cleared after an end marker. While it is set, video packets
	 * are not timestamped, buffered or forwarded.
	 */
	private boolean videoFrameOpen = false;
	private boolean videoFrameClosed = false;
	/**
	 * Audio codec config packets keyed by absolute timecode. A null value marks the point from
	 * which a codec without config packets is in use. This map's monitor also guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Size of audioCodecConfigs, updated after each change so trim can test it without taking the
	 * lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info for the audio track has been announced; cleared once a config packet
	 * or a codec without config has been reported.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Most recently stored audio config, or null after a switch to a codec without config. It
	 * decides whether a null marker still has to be written.
	 */
	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Each runner exists only when at least one configured packetizer, transcoder or DVR recorder
	 * applies to this stream; null means nothing is forwarded to that kind.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag lets initPacketizers build its runner at most once. transcoderPending is set back
	 * to true when close shuts the transcoder down, so a later packet creates a new one.
	 */
	private boolean packetizerPending = true;
	private boolean dvrPending = true;
	private boolean transcoderPending = true;
	/**
	 * Runner calls queued while delaying; replayed and cleared by flushDelayedHolders.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * True until the stream has a name or more than 100 calls have been queued. Once cleared it
	 * never becomes true again in this class.
	 */
	private boolean delaying = true;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logAbsTimecode = false;
	/**
	 * Queue and task that wake idle players after flushes; built in init for the stream given
	 * there.
	 */
	private ThreadedNotify threadedNotify = null;
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	/**
	 * Mode passed to H264Utils.fixH264VideoNALLenStartcodeMix when fixNalLength is on.
	 */
	private int nalFixMode = 0x3;
	private boolean rebuildNalUnits = false;
	/**
	 * License obtained on the first chunk of any type. While it reports invalid, every later chunk
	 * is dropped before a packet is built.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * True means the license has not been requested yet. The first add call under licenseLock sets
	 * it to false, so only one caller requests it.
	 */
	private boolean licenseChecked = true;
	/**
	 * Guards licenseChecked so that concurrent audio, video and data chunks request the license
	 * only once.
	 */
	private Object licenseLock = new Object();
	/**
	 * Serialises flushIfDue, so the flush anchors and the publishing of playPackets are not run by
	 * two threads at once.
	 */
	private Object timecodeLock = new Object();
	/**
	 * Non-null only when timecode debugging was switched on in init; replaced with a fresh
	 * instance on reset and close.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * When set, timecode debug output is limited to the stream with this name; null means every
	 * stream that uses this receiver.
	 */
	private String debugStreamName = null;
	/**
	 * When true, a metadata message in the wrapped form is still stored as a data packet after
	 * being rebuilt; otherwise only the rebuilt metadata goes out.
	 */
	private boolean keepDataFirst=false;
	/**
	 * When true, a stored metadata data packet has its bytes replaced by the rebuilt, merged
	 * metadata, and the packet is kept even in the wrapped form.
	 */
	private boolean rewriteMetadata=false;
	private boolean logDataPackets=false;
	/**
	 * Extra data waiting for the next packet of each type. The create methods attach it to the
	 * next packet they build and then drop it, so each batch goes to exactly one packet.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	private boolean logVideoFrames=false;
	/**
	 * When true, close also shuts the transcoder runner down. It defaults from the client's
	 * referrer and can be overridden by a stream property in initPacketizers.
	 */
	private boolean shutdownOnClose = false;
	/**
	 * Lets shutdown and close shut the transcoder down only once; getAndSet(false) takes the flag,
	 * and initPacketizers sets it back when it builds a transcoder.
	 */
	private AtomicBoolean shutdownFlag = new AtomicBoolean(true);
	
	
	/**
	 * Background task that wakes play clients after flushes. Each queue entry is a placeholder for
	 * one wake-up pass. processingCompleted tells notifyIdleClients whether a task is already
	 * draining the queue, so at most one runs at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		/**
		 * Entries are placeholders; only their count matters. Guarded by its own monitor, which
		 * notifyIdleClients also takes.
		 */
		public List notifyQueue = new ArrayList();
		/**
		 * Set to true under the queue lock at the moment the queue is found empty, so a producer
		 * adding an entry afterwards knows it must schedule a new run.
		 */
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					// Setting the flag and leaving happen under the lock; otherwise an entry added
					// between the check and the exit could be left without a task to process it.
					if (notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
	                // One entry is consumed per pass; the wake-up itself runs outside the lock so
	                // producers are not held up while clients are woken.
	                notifyQueue.remove(0);
				}

				// Players are looked up again on every pass because they can join or leave between
				// flushes.
				List playStreams = appInstance.getPlayStreamsByName(this.stream.getName());
				if (playStreams != null)
				{
					Iterator it = playStreams.iterator();
					while(it.hasNext())
					{
						// Every play stream is assumed to belong to a Client; the cast lets doIdle
						// be called on it.
						IMediaStream tmpStream = (IMediaStream)it.next();
						((Client)tmpStream.getClient()).doIdle();
					}
				}
				
				// RTSP/RTP players are woken separately: only sessions that have a stream, are in
				// play mode and carry this stream's name are included.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = this.stream.getName();
					Iterator itrtp = rtpSessions.iterator();
					while(itrtp.hasNext())
					{
						RTPSession session = (RTPSession)itrtp.next();
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream == null)
							continue;
						
						if (!rtpStream.isModePlay())
							continue;
						
						String rtpStreamName = rtpStream.getStreamName();
						if (rtpStreamName == null || !rtpStreamName.equals(streamName))
							continue;
						
						session.doIdle();
					}
				}
			}
		}
		
	}
	
	/**
	 * Builds the transcoder runner from the stream's list of transcoder names. Each name that the
	 * application's transcoder control accepts and that has a definition is created through the
	 * factory, goes through the license counter, is registered with the server and is stored on
	 * the stream and in the map. The runner is created only when at least one transcoder was
	 * added, and it uses the vhost handler thread pool.
	 */
	private final void createTranscoderRunner()
	{
		int runnerCount = 0;
		IVHost vhost = null;
        Map liveTranscoders = new HashMap();        

        // A null or empty list leaves transcoderRunner null, so nothing is transcoded.
        String liveTranscoderNames = this.stream.getLiveStreamTranscoderList();
		if(liveTranscoderNames != null && liveTranscoderNames.length()>0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				String streamName = this.stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				liveTranscoderNames = liveTranscoderNames.replace("", "");
				liveTranscoderNames = liveTranscoderNames.replace("", "");
				String[] liveTranscoderNamesArr = liveTranscoderNames.split(JSON.substring("", 29 * 13));
				for(int t=0;t<liveTranscoderNamesArr.length; t++)
				{
					String transcodeName = liveTranscoderNamesArr[t].trim();
					// Blank entries and names that the application control rejects for this stream
					// are skipped.
					if(transcodeName.length()<=0 || !appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcodeName,stream))
						continue;
					
					LiveStreamTranscoderItem transCoderDef = transcoderList.getLiveStreamTranscoderDef(transcodeName);
					// Requires both a definition for the name and an available transcoder
					// implementation.
					if(transCoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
					{
						// The factory may return null; the name is then skipped without affecting
						// the others.
						ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transCoderDef, 1);
				        if (liveTranscoder != null) 
				        { 
							// Only transcoders that supply a license holder go on to the license
							// and registration steps.
							LicenseHolder newLicHolder = liveTranscoder.getLicenseHolder();
							if(newLicHolder != null)
							{
					        	// Stays false unless the template is loaded and the license
					        	// counter accepts the holder; when it is false the transcoder is
					        	// shut down below.
					        	boolean keepTrans = false;
					        	if (liveTranscoder.isTemplateLoaded()) 
					        	{
						        	try {
							        	// License slot 1 is used both for the server-wide counter
							        	// and for the application instance's counter.
							        	int slot = 1;
							        	
							        	BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-55 - 18, ""));
							        	BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(908 / 217, ""));
							        	byte[] q1 = i1.toByteArray();
							        	byte[] q2 = i2.toByteArray();
							        	
							        	byte[] lcCopy = new byte[ModuleConnect.lc.length];
							        	byte[] lcCopy2 = new byte[ModuleConnect.lc.length];
							        	System.arraycopy(ModuleConnect.lc, 0, lcCopy, 0, ModuleConnect.lc.length);
							        	System.arraycopy(ModuleConnect.lc, 0, lcCopy2, 0, ModuleConnect.lc.length);
							        	for(int r=0;r<lcCopy2.length;r++)
							        		lcCopy2[r] = (byte)(lcCopy2[r] ^ q1[(r+11) % q1.length]);
							        	
							        	boolean licenseValid = false;
							        	// Copies of ModuleConnect.lc, one of them combined with
							        	// bytes from MediaStreamBase.sinfo, are passed to the
							        	// counter calls below.
							        	LicenseCounter lcNew = Server.getInstance().getLicenseCounter(slot);
							        	LicenseCounter lcAppInstance = ((ApplicationInstance)appInstance).getLicenseCounter(slot);
							        	
						        		// The server-wide counter is locked so that validating the
						        		// holder and then accepting or rejecting it happen as one
						        		// step across application instances.
						        		synchronized (lcNew) {
								        	licenseValid = lcAppInstance.validateNewConnection(newLicHolder, lcCopy);
								        	if (licenseValid) 
								        	{
								        		// An accepted holder is counted against the
								        		// application instance; a rejected one is recorded
								        		// with reason 0.
								        		lcAppInstance.acceptConnection(newLicHolder, lcCopy2);
								        		keepTrans = true;
								        	}
								        	else
								        	{
								        		lcAppInstance.rejectConnection(newLicHolder, 0, lcCopy2);
								        	}
							        	}
							        	
							        	// Rebuilds the array from ModuleConnect.lc and compares it
							        	// byte by byte with the copy handed to the counter; any
							        	// difference is logged and the JVM is stopped with
							        	// System.exit(1).
							        	if (lcCopy != null) {
								        	byte[] lx = new byte[ModuleConnect.lc.length];
								        	System.arraycopy(ModuleConnect.lc, 0, lx, 0, ModuleConnect.lc.length);
								        	for(int r=0;r<ModuleConnect.lc.length;r++)
								        	{
								        		lx[r] = (byte)(lx[r] ^ q2[(r+3) % q2.length]);
								        		lx[r] = (byte)(lx[r] ^ q1[(r+8) % q1.length]);
								        		lx[r] = (byte)(lx[r] ^ q2[(r+2) % q2.length]);
								        		lx[r] = (byte)(lx[r] ^ q1[(r+1) % q1.length]);
								        		if (lx[r] != lcCopy[r])
								        		{
								        			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches(53 * 7, "") + lcCopy[r] + "" + lx[r]);
									        		System.exit(1);
								        		}
								        	}
							        	}
							        	// Same kind of byte-by-byte check for the second copy,
							        	// logging the position and the bytes involved before
							        	// System.exit(1).
							        	if (lcCopy2 != null) {
								        	byte[] lx = new byte[ModuleConnect.lc.length];
								        	System.arraycopy(ModuleConnect.lc, 0, lx, 0, ModuleConnect.lc.length);
								        	for(int r=0;r<ModuleConnect.lc.length;r++)
								        	{
								        		byte v1 = lx[r];
								        		byte v2 = lx[r] = (byte)(lx[r] ^ q1[(r+11) % q1.length]);
								        		byte v3 = lx[r] = (byte)(lx[r] ^ q2[(r+8) % q2.length]);
								        		
								        		if (lcCopy2[r] != lx[r])
								        		{
								        			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 787 / 133) + r + Base64.regionMatches(10 + 50, "") + lcCopy2[r] + JSON.substring("", 21 * 35) + lx[r] + JSON.substring("", 22 - 42) + v1 + "" + v2 + "" + v3 + "" + JSON.substring("", 117 + 6) + q1.length + "" + q2.length + JSON.substring("", 17 - 42) + lcCopy2.length + "" + ModuleConnect.lc.length + "" + lx.length + "");
								        			System.exit(1);
								        		}
								        	}
							        	}
							        	
							        	// A rejected license is logged as a warning with the
							        	// application context and the stream name.
							        	if (licenseValid)
							        	{
								        	keepTrans = true;
							        	}
							        	else
							        	{
							        		// Any exception in this license block is swallowed; if
							        		// it is thrown before acceptance, keepTrans stays
							        		// false.
							        		WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.substring("", 61 - -45), appInstance.getContextStr() + "" + stream.getName()));
							        	}
						        	} catch (Exception exq) {
						        		// ignore
						        	}
					        	}
					        	// Transcoders that were not kept are shut down and the application
					        	// is told they were destroyed; errors in either call are ignored.
					        	if (!keepTrans) {
					        		try {
					        			liveTranscoder.shutdown(stream);
					        			stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveTranscoder,stream);
					        		} catch (Exception exx) {
					        			// ignore
					        		}
					        	}

					        	// Registers the transcoder with the server along with another
					        	// array derived from ModuleConnect.lc and sinfo, then checks that
					        	// array the same way as above.
					        	try {
						        	BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(772 / 112, ""));
						        	BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(15 * 29, ""));
						        	byte[] q1 = i1.toByteArray();
						        	byte[] q2 = i2.toByteArray();
						        	
						        	byte[] lc1 = new byte[ModuleConnect.lc.length];
						        	System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
						        	for(int r=0;r<lc1.length;r++)
						        	{
						        		lc1[r] = (byte)(lc1[r] ^ q1[(r+11) % q1.length]);
						        	}

						        	Server serverInstance = Server.getInstance();
						        	serverInstance.registerLiveStreamTranscoder(liveTranscoder, lc1);
						        	
						        	if (lc1 != null) {
							        	byte[] lx = new byte[ModuleConnect.lc.length];
							        	System.arraycopy(ModuleConnect.lc, 0, lx, 0, ModuleConnect.lc.length);
							        	for(int r=0;r<ModuleConnect.lc.length;r++)
							        	{
							        		lx[r] = (byte)(lx[r] ^ q1[(r+11) % q1.length]);
							        		lx[r] = (byte)(lx[r] ^ q2[(r+13) % q2.length]);
							        		if (lx[r] != lc1[r])
							        		{
							        			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches(89 + 77, "") + lc1[r] + "" + lx[r]);
								        		System.exit(1);
							        		}
							        	}
						        	}
					        	} catch (Exception ex) {
					        		// ignore
					        	}
								// The transcoder is stored both in the map for the runner and on
								// the stream under its name.
								liveTranscoders.put(transcodeName, liveTranscoder);
								this.stream.putLiveStreamTranscoder(transcodeName, liveTranscoder);
								runnerCount++;
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here because runnerCount can only grow inside the branch that sets it.
		if(runnerCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(this.stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveTranscoders);
		}
	}
	
	/**
	 * Builds the packetizer runner from the stream's list of packetizer names. Names the
	 * application control accepts and whose definition is neither a repeater nor has a certain
	 * boolean property set are collected. The runner receives only these names, each mapped to
	 * null, and no packetizer instances.
	 */
	private final void createPacketizerRunner()
	{
		int runnerCount = 0;
		IVHost vhost = null;
        Map liveStreamPacketizers = new HashMap();        

        String liveStreamPacketizerNames = this.stream.getLiveStreamPacketizerList();
		if(liveStreamPacketizerNames != null && liveStreamPacketizerNames.length()>0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				String streamName = this.stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
				liveStreamPacketizerNames = liveStreamPacketizerNames.replace("", "");
				liveStreamPacketizerNames = liveStreamPacketizerNames.replace("", "");
				// The comma-style split yields empty or padded pieces, which the trim and length
				// check below discard.
				String[] liveStreamPacketizerNamesArr = liveStreamPacketizerNames.split(Base64.regionMatches(-40 - 14, ""));
				for(int t=0;t<liveStreamPacketizerNamesArr.length; t++)
				{
					String packetizerName = liveStreamPacketizerNamesArr[t].trim();
					if(packetizerName.length()<=0 || !appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName,stream))
						continue;
					
					LiveStreamPacketizerItem packetizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
					// Repeater definitions are excluded, and so are definitions whose boolean
					// property is true (it defaults to false when absent).
					if(packetizerDef != null && !packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(Base64.regionMatches(1247 / 254, ""), false))
					{
						// The value is null on purpose; only the key is handed to
						// setLiveStreamPacketizers.
						liveStreamPacketizers.put(packetizerName, null);
						runnerCount++;
					}
				}
			}
		}
		
		// As with transcoders, no runner is created when no name qualified.
		if(runnerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(this.stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}
	
	/**
	 * Builds the DVR runner from the stream's list of recorder names. For each name that the
	 * application's DVR control accepts and that has a definition, the recorder is fetched from
	 * the stream collection, passing true, and stored on the stream and in the runner's map.
	 */
	private final void createDvrRunner()
	{
		int runnerCount = 0;
		IVHost vhost = null;
        Map liveStreamDvrs = new HashMap();        

        String dvrRecorderNames = this.stream.getDvrRecorderList();
		if(dvrRecorderNames != null && dvrRecorderNames.length()>0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				dvrRecorderNames = dvrRecorderNames.replace("", "");
				dvrRecorderNames = dvrRecorderNames.replace("", "");
				String[] dvrRecorderNamesArr = dvrRecorderNames.split(Base64.regionMatches(53 - -38, ""));
				for(int t=0;t<dvrRecorderNamesArr.length; t++)
				{
					String dvrRecorderName = dvrRecorderNamesArr[t].trim();
					// Blank names and names the DVR control rejects for this stream are skipped.
					if(dvrRecorderName.length()<=0 || !appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName,stream))
						continue;
					
					if(dvrRecorderList.getDvrRecorderDef(dvrRecorderName) != null)
					{
						// A null recorder skips the name without stopping the loop.
						ILiveStreamDvrRecorder liveStreamDvr = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName, true);
						if(liveStreamDvr != null)
						{
							this.stream.putDvrRecorder(dvrRecorderName, liveStreamDvr);
							liveStreamDvrs.put(dvrRecorderName, liveStreamDvr);
							runnerCount++;
						}
					}
				}
			}
		}
		
		// The runner is created only for a non-empty set of recorders and uses the vhost handler
		// thread pool.
		if(runnerCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(this.stream,vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrs);
		}
	}
	
	/**
	 * Queues one wake-up pass and schedules ThreadedNotify only when no run is active, so bursts
	 * of flushes produce queued passes and never parallel tasks. With debug on it also logs the
	 * play-list size and the milliseconds since the previous call.
	 */
	private final void notifyIdleClients()
	{
		// notify idle clients
		boolean startNotify = false;
		// The add and the processingCompleted check share the queue lock that run uses, so an
		// entry can never be added after the task has decided to stop without a new task being
		// started.
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				startNotify = true;
			}
		}
		// The task is started outside the lock so the thread pool call does not hold up the
		// running task.
		if(startNotify)
		{
			threadPool.execute(threadedNotify);
		}
		if (debugEnabled)
		{
			// This local copy shadows the field; the first call logs a gap of 0, later calls log
			// the milliseconds since the previous call.
			long lastDebugTime = LiveReceiver.this.lastDebugTime;
			long timeNow = System.currentTimeMillis();
			if (lastDebugTime == -1)
			{
				lastDebugTime = 0;
			}
			else
			{
				lastDebugTime = timeNow - lastDebugTime;
			}
			LiveReceiver.this.lastDebugTime = timeNow;
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 9 * 39) + stream.getContextStr() + JSON.substring("", 39 * 3) + playPackets.get().size() + JSON.substring("", 645 / 156) + lastDebugTime);
		}			
	}
	
	/**
	 * Must be called before any chunk arrives, because it sets the stream, the thread pool and the
	 * notify task that the add methods rely on. Each property that is not set keeps the field's
	 * current default. The sorter is created only when sorting is on; otherwise packetSorter stays
	 * null until resetTimecodes creates one.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(stream);
		// The general vhost pool runs the idle-notify task; the runners use the handler pool
		// instead.
		this.threadPool = stream.getStreams().getVHost().getThreadPool();
		// Read once here; changing the log level later does not change the debug output of this
		// receiver.
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		// Without stream properties every field keeps its built-in default and only the debug
		// summary below is logged.
		WMSProperties produceProperties = stream.getProperties();
		if(produceProperties != null)
		{
			this.idleNotifyEnabled = produceProperties.getPropertyBoolean(Base64.regionMatches(-36 - 11, ""), this.idleNotifyEnabled);
			this.flushThreshold = produceProperties.getPropertyInt(JSON.substring("", 249 / 50), this.flushThreshold);
			this.debugTimecodes = produceProperties.getPropertyBoolean(JSON.substring("", 43 * 27), this.debugTimecodes);
			this.sortPackets = produceProperties.getPropertyBoolean(JSON.substring("", 1282 / 199), this.sortPackets);
			this.sortBufferSize = produceProperties.getPropertyInt(JSON.substring("", 7 + 90), this.sortBufferSize);
			this.audioOffset = produceProperties.getPropertyInt(Base64.regionMatches(38 + 33, ""), this.audioOffset);
			this.videoOffset = produceProperties.getPropertyInt(Base64.regionMatches(13 * 35, ""), this.videoOffset);
			this.logAbsTimecode = produceProperties.getPropertyBoolean(JSON.substring("", -18 - 14), this.logAbsTimecode);
			this.fixFrameType = produceProperties.getPropertyBoolean(Base64.regionMatches(464 / 138, ""), this.fixFrameType);
			this.fixNalLength = produceProperties.getPropertyBoolean(JSON.substring("", 63 * 21), this.fixNalLength);
			this.nalFixMode = produceProperties.getPropertyInt(Base64.regionMatches(7 * 7, ""), this.nalFixMode);
			this.rebuildNalUnits = produceProperties.getPropertyBoolean(JSON.substring("", 19 + 4), this.rebuildNalUnits);
			this.keepDataFirst = produceProperties.getPropertyBoolean(Base64.regionMatches(21 - 50, ""), this.keepDataFirst);
			this.rewriteMetadata = produceProperties.getPropertyBoolean(JSON.substring("", 888 / 243), this.rewriteMetadata);
			this.logDataPackets = produceProperties.getPropertyBoolean(JSON.substring("", 118 + 114), this.logDataPackets);
			this.logVideoFrames = produceProperties.getPropertyBoolean(Base64.regionMatches(62 + 119, ""), this.logVideoFrames);
			// Timecode debugging is on when a dedicated property is set, or when debug logging and
			// debugTimecodes are both on.
			if (produceProperties.getPropertyBoolean(JSON.substring("", 26 + 116), false) || (this.debugEnabled && this.debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
				// Limits debug output to one stream name; null, the default, means the output is
				// not limited.
				this.debugStreamName = produceProperties.getPropertyStr(Base64.regionMatches(101 - 37, ""), null);
			}
			// Non-zero track offsets are logged at info level together with the stream source, so
			// shifted timecodes can be traced later.
			if (this.audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.regionMatches(93 - 54, "") + stream.getSrc() + JSON.substring("", 1176 / 170) + this.audioOffset);
			if (this.videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.regionMatches(-3 - -42, "") + stream.getSrc() + Base64.regionMatches(5 - -59, "") + this.videoOffset);
			// Sorting replaces packetList with the sorter for every packet type, so the two must
			// not be mixed on one receiver.
			if (this.sortPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.substring("", 747 / 109) + stream.getSrc() + JSON.substring("", -66 - 6) + this.sortBufferSize);
			}
		}
		// These three settings are logged only at debug level.
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.substring("", 57 * 55) + stream.getContextStr() + JSON.substring("", 3 + 65) + idleNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.substring("", -33 - -37) + stream.getContextStr() + JSON.substring("", 1311 / 209) + flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.substring("", 527 / 157) + stream.getContextStr() + JSON.substring("", 24 - -41) + debugTimecodes);			
		}	
	}
	
	/**
	 * Lazily creates the packetizer, DVR and transcoder runners the first time something is
	 * forwarded. The pending flags make repeated calls cheap. Before the transcoder is built,
	 * shutdownOnClose is set from the client's referrer and can then be overridden by a stream
	 * property. shutdownFlag is re-armed for each new transcoder runner.
	 */
	protected void initPacketizers()
	{
		// Runner creation needs the stream name, which is why forwarding is delayed until the name
		// is known.
		if (packetizerPending)
		{
			createPacketizerRunner();
			packetizerPending = false;
		}
		if (dvrPending)
		{
			createDvrRunner();
			dvrPending = false;
		}
		// Only this block can run again, after close set transcoderPending back to true.
		if (transcoderPending)
		{
			if (this.stream != null)
			{
				// shutdownOnClose is set to true only when the referrer equals one fixed value;
				// otherwise it keeps its previous value.
				IClient client = this.stream.getClient();
				if (client != null)
				{
					String referrer = client.getReferrer();
					if (referrer != null && Base64.regionMatches(1227 / 248, "").equals(referrer))
						shutdownOnClose = true;
				}
			}
			if (this.stream != null)
			{
				WMSProperties produceProperties = this.stream.getProperties();
				if (produceProperties != null)
				{
					// A property, when present, overrides the value derived from the referrer.
					shutdownOnClose = produceProperties.getPropertyBoolean(Base64.regionMatches(13 * 7, ""), shutdownOnClose);
				}
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 29 + 90) + stream.getContextStr() + Base64.regionMatches(854 / 227, "") + shutdownOnClose);
			}
			// createTranscoderRunner always builds a new runner when at least one transcoder
			// qualifies, replacing the previous reference.
			createTranscoderRunner();
			// Re-arms the one-time shutdown for the runner just created.
			shutdownFlag.set(true);
			transcoderPending = false;
		}
	}
	
	/**
	 * Holders are only added while delaying; the callers enforce that.
	 */
	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays every queued runner call in order, then empties the queue. A failure in one holder
	 * is logged with its type and the rest still run. Runners that do not exist are skipped, so
	 * queued calls for them are dropped.
	 */
	private final void flushDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			Iterator<PacketizerDelayHolder> it = delayedHolders.iterator();
			while(it.hasNext()) {
				// Order matters: a queued reset must reach the runners between the packets that
				// came before and after it.
				PacketizerDelayHolder holder = it.next();
				
				try {
					switch(holder.type)
					{
						// Metadata is forwarded to the transcoder runner only; packetizers and DVR
						// get metadata through the data packets themselves.
						case PacketizerDelayHolder.METADATA:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							break;
						// Packets go to all three runner kinds, in the same order as in newPacket.
						case PacketizerDelayHolder.PACKET:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
							break;
						case PacketizerDelayHolder.RESET_TIMECODE:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						// CLOSE and SHUTDOWN affect only the transcoder runner.
						case PacketizerDelayHolder.CLOSE:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case PacketizerDelayHolder.SHUTDOWN:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception ex) {
					// Logged with the stream context and the holder type so a failing replay can
					// be traced.
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(38 + 3, "") + stream.getContextStr() + "" + holder.type + JSON.substring("", 1507 / 216), ex);
				}
			}
			// Clearing after the loop empties the queue even when some entries failed.
			delayedHolders.clear();
		}
	}
	
	/**
	 * Forwards rebuilt metadata to the transcoder runner, using the delay pattern that newPacket,
	 * resetTimecodePacketizer, shutdown and close share. While delaying and the stream name is
	 * empty the call is queued. Once a name exists, or more than 100 calls are queued, the runners
	 * are built, the queue is replayed and delaying ends; the current call then runs directly,
	 * after everything queued before it.
	 */
	protected void newOnMetadata(AMFPacket metadataPacket, long timecode, boolean isFirst)
	{
		boolean doThis = true;
		// The delay check runs on every call, but after delaying ends this branch is skipped for
		// good.
		if (delaying)
		{
			// A stream that never gets a name is forced out of delaying: with 101 holders queued
			// the next call sees 101 > 100, warns and flushes.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 102 + 81) + stream.getContextStr() + JSON.substring("", 8 + 25));
				}
				// An empty queue needs no runners yet; they are created by initPacketizers in the
				// direct path below.
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				// From here on calls go straight to the runners.
				delaying = false;
			}
			else
			{
				// The metadata timecode and isFirst are kept so the replay calls handleOnMetadata
				// with the original arguments.
				addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.METADATA, metadataPacket, timecode, isFirst));
				doThis = false;
			}
		}
		// Direct path: the runners are created first, because a runner that does not exist would
		// silently drop the call.
		if (doThis)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metadataPacket, timecode, isFirst);
		}
	}
	
	/**
	 * Announces the packet to stream listeners, then forwards it to the runners using the same
	 * delay pattern as newOnMetadata.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doThis = true;
		// Listeners are told about every packet at once, even while the runners are still waiting
		// for a stream name.
		stream.notifyLivePacket(packet);
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", -66 - -1) + stream.getContextStr() + JSON.substring("", 45 - -32));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				// The packet object itself is queued, so the replay forwards the same instance.
				addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.PACKET, packet));
				doThis = false;
			}
		}
		if (doThis)
		{
			// Runners are created before the first forwarded packet; the three runner kinds
			// receive it in a fixed order.
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Tells the runners that timecodes were reset, using the same delay pattern as newOnMetadata
	 * so the reset keeps its place relative to queued packets.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doThis = true;
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 356 / 103) + stream.getContextStr() + Base64.regionMatches(779 / 226, ""));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				// A queued reset carries no data; only its position in the queue matters.
				addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.RESET_TIMECODE));
				doThis = false;
			}
		}
		if (doThis)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Restarts timing for a stream whose timecodes start over. Pending packets are flushed first,
	 * then the buffers, the timing anchors, the codec configs and the codec ids are wiped, and
	 * finally the reset is passed to the runners. seqCounter and sorterSeqCounter are left alone,
	 * so sequence numbers keep rising across the reset, unlike after close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(641 / 119, "") + stream.getContextStr() + Base64.regionMatches(11 + 3, ""));
		// Passing isData true forces a flush, so packets still in packetList reach the old play
		// list before it is replaced.
		flushIfDue(0, true);
		// Anything the forced flush did not release, such as packets still held by a sorter, is
		// discarded here.
		packetList.clear();
		// A new sorter is created even when sorting is off; it then stays unused.
		packetSorter = new LiveReceiverPacketSorter();
		keyFramePacket = null;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		currentFlushTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		// With firstFlushTime also cleared, the next flush sets new anchors and the offset starts
		// again at 0.
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimCounter = 0;
		trimmed = false;
		videoFrameOpen = false;
		videoFrameClosed = false;
		// Codec ids go back to -1, so isPublishStreamReady reports not ready until new media
		// packets arrive.
		videoCodecId = -1;
		audioCodecId = -1;
		timecodeBase = -1;
		firstFlushTime = -1;
		// Readers still holding the old list keep their copy; new reads get the empty list.
		playPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoConfig.set(null);
		audioCodecConfigs.clear();		
		audioCodecConfigCount = 0;
		lastAudioConfig.set(null);
		// Both tracks announce codec info again for codecs without config packets.
		audioConfigPending = true;
		videoConfigPending = true;
		// A fresh debug object makes the first 30 packets after the reset refresh the anchors
		// again.
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		// Runs last, after local state is clean, so the runners see the reset after the final
		// flushed packets.
		resetTimecodePacketizer();
	}
	
	/**
	 * Returns getMissing() of the video packet under assembly, or the caller's delta when no video
	 * message is in progress; the audio and data versions work the same way.
	 */
	public int getVideoMissing(int delta)
	{
		AMFPacket packet = videoPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return delta;
	}
	
	public int getDataMissing(int delta)
	{
		AMFPacket packet = dataPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return delta;
	}
	
	public int getAudioMissing(int delta)
	{
		AMFPacket packet = audioPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return delta;
	}
	
	/**
	 * Creates the audio packet only if none is in progress, so later chunks of the same message go
	 * into the same packet.
	 */
	private final void createAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			// Packet type 8 is the FLV audio tag type; video uses 9.
			audioPacket = new AMFPacket(8, src, size);
			// Pending extra data is attached to this packet only and then dropped, so it never
			// reaches a second packet.
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}
	
	private final void createVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}
	
	private final void createDataPacket(int size)
	{
		if (dataPacket == null)
		{
			// The data packet type comes from the stream instead of being fixed like audio and
			// video.
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}
	
	/**
	 * Drops an unfinished video packet with a warning, so a new message never gets appended to
	 * leftover chunks.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 45 * 15) + stream.getContextStr() + JSON.substring("", 1557 / 242));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends one chunk of a video message. The first chunk of any type requests the license, and
	 * an invalid license drops all chunks. When the packet is complete it goes through marker
	 * handling, codec config tracking, optional NAL repairs and SEI processing, timestamping,
	 * buffering, forwarding and a possible flush. In the first byte the low nibble is the codec id
	 * and the high nibble the frame type; for AVC and HEVC the second byte is 0 for a config
	 * packet and 1 for NAL units.
	 */
	public void addVideoData(byte data[], int dataOffset, int dataSize, int size, long timecode)
	{
		// licenseLock makes the check-and-clear atomic, so of all the threads feeding audio, video
		// and data, only one requests the license.
		boolean doLic = false;
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				doLic = true;
				licenseChecked = false;
			}
		}
		// The license request runs outside the lock; chunks arriving meanwhile see licenseHolder
		// still null and are processed.
		if (doLic)
		{
			// transcoded streams that pass the stream signature check get license mode 0x08
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			int extraMode = 0;
			// Only streams produced by a transcoder can get the extra mode bit, and only when the
			// computed hash equals the stream's getTss() value.
			if (this.stream.isTranscodeResult())
			{
				BigInteger cipher = (BigInteger)MediaStreamBase.sinfo.get("");
				byte qc[] = cipher.toByteArray();
				String key = "";
				key += stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(qc) + JSON.substring("", 38 - 63);
				byte qx[] = key.getBytes();
                // The hash starts at Integer.MAX_VALUE and folds in each byte of the key with
                // shifted copies of itself; int overflow wraps as Java defines.
                int h = Integer.MAX_VALUE;
                for (int u=0; u<qx.length; u++) {
                	int q = h + ((h<<1)+(h<<4)+(h<<7)+(h<<8)+(h<<24)) ^ qx[u];
                	h = q;
                }
                // Masking clears the sign bit so the result is non-negative, like the value it is
                // compared with.
                h = h & Integer.MAX_VALUE;
				long lc = ((MediaStream)stream).getTss();
				if (h == lc)
					extraMode |= 0x08;
			}
			// addLicense receives the mode; 0x08 is set only by a matching hash.
			licenseHolder = this.stream.getStreams().addLicense(this.stream,extraMode);
			// An invalid license is logged once, here; later chunks are then dropped silently by
			// the check below.
			if(licenseHolder != null && !licenseHolder.isValid()) 
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(0x91)).replace(JSON.substring("", 43 + 57), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		// A null holder lets media through; only a holder that reports invalid blocks it.
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}
		createVideoPacket(size);
		// The processing below runs only when addData returns 0; any other value means the message
		// is still waiting for more chunks.
		if (videoPacket.addData(data, dataOffset, dataSize) == 0)
		{
			try {
				boolean packetValid = true;
				boolean discardMessage = false;
				// For example, timecode 1000 with a videoOffset of 200 gives absTC 1200, which is
				// used for the config lookups, the delta and the stored timecode.
				long absTC = timecode + videoOffset;
				int packetType = -1;
				int messageType = 0;
				
				// Empty messages keep packetType -1 and skip codec handling entirely.
				if (size >= 1)
				{
					messageType = videoPacket.getFirstByte();
					packetType = messageType & 0x0F;
				}
				int packetType2 = 0;
				if (size >= 2)
				{
					packetType2 = videoPacket.getSecondByte();
				}
				// Two-byte messages whose high nibble has the 0x50 bits set and whose second byte
				// is 0 or 1 are frame start and end markers; they take no part in codec handling.
				if (size == 2 && (messageType & 0x50) == 0x50 && (packetType2 == 0x00 || packetType2 == 0x01))
				{
					discardMessage = true;
					// Second byte 0 opens a frame and 1 closes it.
					boolean isStart = (packetType2 == 0x00);
					boolean isEnd = (packetType2 == 0x01);
					if (isStart)
					{
						videoFrameOpen = true;
						videoFrameClosed = false;
					}
					else if (isEnd)
					{
						videoFrameClosed = true;
					}
				}
				
				// A start marker, everything after it and the end marker itself are all invalid:
				// the end marker only sets videoFrameClosed, so videoFrameOpen is still true at
				// this check.
				if (videoFrameOpen)
					packetValid = false;
				// Once an end marker has been seen, open is cleared on every later packet until
				// the next start marker.
				if (videoFrameClosed)
					videoFrameOpen = false;
					
				
				if (packetType != -1)
				{
					// The codec id is written under the video config lock, which getVideoCodecId
					// also takes.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = packetType;
					}
				}
				
				if (packetType != -1 && size >= 2)
				{
					// this may be a codec config packet
					if (packetType == 7 || packetType == 12)
					{
						// The length-field size comes from the config in force at absTC and
						// defaults to 4 when none can be decoded.
						int nalUnitSizeLength = getNALUnitSizeLength(absTC, packetType);
						// For NAL-unit packets longer than 13 bytes this handles the case where a
						// single length field wraps data that is actually in start-code form.
						if (discardMessage == false && packetType2 == 0x01 && size > 13)
						{
							byte rawData[] = videoPacket.getData();
							int dataPos = 5;
							// Reads the length field right after the 5-byte header; dataPos then
							// points at the first payload byte.
							int chunkSize = BufferUtils.byteArrayToInt(rawData, dataPos, nalUnitSizeLength);
							dataPos += nalUnitSizeLength;
							// For example, with 4-byte lengths and size 100 the field must hold 91
							// (100 - 9), and bytes 9 to 12 must be 00 00 00 01.
							if (chunkSize == (size - dataPos) && rawData[dataPos+0] == 0x00 && rawData[dataPos+1] == 0x00 && rawData[dataPos+2] == 0x00 && rawData[dataPos+3] == 0x01)
							{
								// allocate a new chunk of memory since the packet size has changed
								int newSize = size - nalUnitSizeLength;
								// Drops the outer length field: in the example the new buffer has
								// 100 - 4 = 96 bytes, with the 5 header bytes copied first.
								byte newData[] = new byte[newSize];
								System.arraycopy(rawData, 0, newData, 0, 5);
								System.arraycopy(rawData,  5 +  nalUnitSizeLength, newData, 5, size - (5 + nalUnitSizeLength));
								videoPacket.setDataBuffer(newData);
								// The start codes are rewritten as 4-byte lengths, whatever the
								// length-field size in the config.
								int addrType = 4;
								int markPos = 5;
								// Scans for the next 00 00 00 01 from byte 9, just past the first
								// start code at byte 5.
								for(int u=9; u<newData.length-addrType; u++)
								{
									// Start codes are recognised only in the 4-byte form; 3-byte
									// start codes are not split.
									if (newData[u+0] != 0x00 || newData[u+1] != 0x00 || newData[u+2] != 0x00 || newData[u+3] != 0x01)
										continue;
									int nalType = newData[u+4] & 0x1F;
									// Length of the unit between the previous start code and this
									// one: start codes at 5 and 20 give 20 - 5 - 4 = 11, written
									// over bytes 5 to 8.
									int frameSize = u - markPos - 4;		
									BufferUtils.intToByteArray(frameSize, newData, markPos, addrType);
									markPos = u;
									// Scanning stops at the first slice unit (type 1 or 5), so
									// everything after it counts as one unit and start codes
									// inside slice data are not split.
									if (nalType == 0x01 || nalType == 0x05)
										break;
								}
								// The last unit runs to the end of the buffer.
								int frameSize = newData.length - markPos - 4;
								BufferUtils.intToByteArray(frameSize, newData, markPos, addrType);
							}
							
							// Sizes from here on are read from the packet, because the buffer may
							// just have been replaced.
							int dataSize2 = videoPacket.getSize();
							// The length/start-code repair applies only to 4-byte length fields
							// and only when fixNalLength is on.
							if (nalUnitSizeLength == 4 && fixNalLength == true)
							{
								if (dataSize2 > 5)
								{
									// A failed repair is logged and the packet keeps its previous
									// data.
									try {
										// verify NAL units
										byte fixedData[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixMode);
										videoPacket.setDataBuffer(fixedData);
									} catch(Exception ex2) {
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(28 + 68, ""), ex2);
									}
									dataSize2 = videoPacket.getSize();
								}
							}
							
							// Corrects the FLV frame type from the NAL contents, but only when
							// both the declared and the detected type are 1 to 3 (key, inter,
							// disposable inter).
							if (fixFrameType == true)
							{
								if (dataSize2 > 5)
								{
									int frameType = -1;
									try {
										frameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitSizeLength);
									} catch(Exception ex) {
										WMSLoggerFactory.getLogger(null).error(JSON.substring("", 76 - 65), ex);
									}
									// A failed extraction leaves frameType at -1, so the types
									// differ but the range check prevents any change.
									int currentFrameType = FLVUtils.getFrameType(messageType);
									if (currentFrameType != frameType)
									{
										if ((currentFrameType >= 1 && currentFrameType <= 3) && (frameType >= 1 && frameType <= 3))
										{
											// replace frame type
											byte videoData[] = videoPacket.getData();
											// Only the high nibble changes; the codec id in the
											// low nibble is kept.
											videoData[0] = (byte)(videoData[0] & 0x0F | (frameType << 4));
											// messageType is updated so the NAL rebuild below uses
											// the corrected frame type.
											messageType = videoData[0];
										}
									}
								}
							}
							// Rebuilds the frame so that it starts with an access unit delimiter
							// and, for key frames, carries SPS and PPS, taking them from the codec
							// config when the frame lacks them.
							if (rebuildNalUnits == true)
							{
								if (dataSize2 > 5)
								{
									// rebuild frame with new NAL units
									int frameType = FLVUtils.getFrameType(messageType);
									// Units are read from rawData, the buffer taken before the
									// repairs above.
									byte totalBytes[] = rawData;
									int markPos = 5;
									int audPos = -1;
									int spsPos = -1;
									int ppsPos = -1;
									List nalPtrs = new ArrayList();
									class TmpNalPtr {
										byte nalData[] = null;
										int pos = 0;
										int len = 0;
										public TmpNalPtr(byte nalData[], int pos, int len) {
											this.nalData = nalData;
											this.pos = pos;
											this.len = len;
										}
									}
									// A unit is read only when its length field and type byte fit
									// within the packet size.
									while(markPos+nalUnitSizeLength+1<=dataSize2)
									{
										// Only the low 5 bits of the unit header are the H.264 NAL
										// type.
										int nalSize = BufferUtils.byteArrayToInt(totalBytes, markPos, nalUnitSizeLength);
										byte nalType = totalBytes[markPos+nalUnitSizeLength];
										nalType = (byte)(nalType & 0x1F);
										
										// 9 is the access unit delimiter, 7 SPS and 8 PPS; the
										// positions matter only as found or not found.
										if (nalType == 0x09)
											audPos = markPos;
										else if (nalType == 0x07)
											spsPos = markPos;
										else if (nalType == 0x08)
											ppsPos = markPos;
										
										// Each entry points into the original buffer, covering the
										// length field and the payload.
										nalPtrs.add(new TmpNalPtr(totalBytes, markPos, nalSize + nalUnitSizeLength));
										
										// The loop also stops when a length field points past the
										// end of the data.
										markPos += nalUnitSizeLength + nalSize;
										if (markPos < dataSize2)
											continue;
										break;
									}
									
									boolean rebuildData = false;
	
									// Without a delimiter, one is built and put first.
									if (audPos < 0)
									{
										// insert access unit delimiter
										byte audData[] = new byte[nalUnitSizeLength+2];
										// Writing only the last byte of the length field works for
										// any field size: 2 is the length of the delimiter's
										// header and payload bytes.
										audData[nalUnitSizeLength-1] = 2;
										// The payload byte is H.264 primary_pic_type followed by a
										// stop bit: 0x10 for key frames (type 0), 0x50 for
										// disposable frames (type 2) and 0x30 for all others (type
										// 1).
										audData[nalUnitSizeLength+0] = 0x09;
										audData[nalUnitSizeLength+1] = 0x30;
										if (frameType == 0x01)
											audData[nalUnitSizeLength+1] = 0x10;
										else if (frameType == 0x03)
											audData[nalUnitSizeLength+1] = 0x50;
										// Index 0 puts the delimiter in front of all original
										// units.
										nalPtrs.add(0, new TmpNalPtr(audData, 0, audData.length));
										rebuildData = true;
									}
									// Parameter sets are added only to key frames (frame type 1).
									if (frameType == 0x01)
									{
										// The config is looked up only when at least one of SPS
										// and PPS is missing from the frame.
										if (spsPos < 0 || ppsPos < 0)
										{
											// get video codec config original
											AMFPacket ccPacket = getVideoCodecConfigPacket(absTC);
											// Without a config at or near absTC nothing is
											// inserted and the frame keeps just the delimiter
											// change.
											if (ccPacket != null)
											{
												byte videoCC[] = ccPacket.getData();
												if (videoCC != null)
												{
													int dataCC = ccPacket.getSize();
													if (dataCC > 5)
													{
														// may contain sps/pps
														H264CodecConfigParts h264cfg = H264Utils.breakApartAVCC(videoCC, 5, dataCC - 5);
														// Both SPS and at least one PPS must be present in
														// the config before either one is inserted.
														if (h264cfg.sps != null && h264cfg.ppss != null)
														{
															if (spsPos < 0)
															{
																// insert SPS
																int spsLen = h264cfg.sps.length + nalUnitSizeLength;
																// The new unit is the length field followed by the
																// SPS bytes, which include their own header byte.
																byte spsData[] = new byte[spsLen];
																BufferUtils.intToByteArray(h264cfg.sps.length, spsData, 0, nalUnitSizeLength);
																spsData[nalUnitSizeLength] = 0x07;
																System.arraycopy(h264cfg.sps, 0, spsData, nalUnitSizeLength, h264cfg.sps.length);
																// Index 1 places the SPS right after the first
																// entry, which is the delimiter when one was
																// inserted.
																nalPtrs.add(1, new TmpNalPtr(spsData, 0, spsData.length));
																rebuildData = true;	
															}
															if (ppsPos < 0)
															{
																// insert PPS
																byte tmpPPS[] = (byte[])h264cfg.ppss.get(0);
																// Only the first PPS in the config is used.
																int ppsLen = tmpPPS.length + nalUnitSizeLength;
																byte ppsData[] = new byte[ppsLen];
																BufferUtils.intToByteArray(tmpPPS.length, ppsData, 0, nalUnitSizeLength);
																ppsData[nalUnitSizeLength] = 0x08;
																System.arraycopy(tmpPPS, 0, ppsData, nalUnitSizeLength, tmpPPS.length);
																// Index 2 places the PPS after the SPS entry.
																nalPtrs.add(2, new TmpNalPtr(ppsData, 0, ppsData.length));
																rebuildData = true;	
															}
														}
													}
												}
											}
										}
									}
									// The frame is rewritten only when something was inserted, so
									// intact frames keep their original buffer.
									if (rebuildData)
									{
										// The new size is the 5-byte header plus every unit with
										// its length field.
										int dataLen = 5;
										Iterator itnal = nalPtrs.iterator();
										while(itnal.hasNext())
										{
											TmpNalPtr ptr = (TmpNalPtr)itnal.next();
											dataLen += ptr.len;
										}
										byte videoData[] = new byte[dataLen];
										videoPacket.setDataBuffer(videoData);
										dataSize2 = videoPacket.getSize();
										int dataPos2 = 0;
										// The 5 header bytes, including frame type and composition
										// time, are copied from the original buffer.
										System.arraycopy(totalBytes, 0, videoData, dataPos2, 5);
										dataPos2 += 5;
										itnal = nalPtrs.iterator();
										while(itnal.hasNext())
										{
											TmpNalPtr ptr = (TmpNalPtr)itnal.next();
											System.arraycopy(ptr.nalData, ptr.pos, videoData, dataPos2, ptr.len);
											dataPos2 += ptr.len;
										}
									}
								}
							}
							// SEI messages are extracted only when listeners are registered,
							// because the extraction costs time.
							if (stream.isVideoH264SEIListenerEmpty() == false)
							{
								// process SEI messages
								videoPacket.setTimecodes(lastReceivedVideoTC == -1 ? 0L : absTC - lastReceivedVideoTC, absTC);
								// Timecodes are set early so listeners see the packet with its
								// final times; modified messages are written back into the packet.
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitSizeLength);
								if (seiMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, seiMessages);
									if (seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, nalUnitSizeLength);
									}
								}
							}
						}
						// A config packet (second byte 0) is stored under absTC and announced to
						// codec-info listeners.
						if (discardMessage == false && packetType2 == 0x00)
						{
							// AVC/HEVC codec config packet
							addVideoCodecConfigPacket(absTC, videoPacket);
							notifyCodecInfoVideo(packetType, videoPacket);
						}
					}
					else if (packetType == 11)
					{
						// Codec id 11 has its config packets stored and announced just like AVC
						// and HEVC, but without the NAL handling.
						if (discardMessage == false && packetType2 == 0x00)
						{
							// codec config packet
							addVideoCodecConfigPacket(absTC, videoPacket);
							notifyCodecInfoVideo(packetType, videoPacket);
						}
					}
					else if (packetType == 8)
					{
						if (discardMessage == false && packetType2 == 0x00)
						{
							// codec config packet
							addVideoCodecConfigPacket(absTC, videoPacket);
							notifyCodecInfoVideo(packetType, videoPacket);
						}
					}
					else if (packetType == 10)
					{
						if (discardMessage == false && packetType2 == 0x00)
						{
							// codec config packet
							addVideoCodecConfigPacket(absTC, videoPacket);
							notifyCodecInfoVideo(packetType, videoPacket);
						}
					}
					else
					{
						// codec without config packets, so release the codec configuration packet
						if (lastVideoConfig.get() != null)
						{
							// A null entry at absTC marks that no config applies from here on; it
							// is written only when a real config was last stored, so there is one
							// marker per codec switch.
							addVideoCodecConfigPacket(absTC, null);
						}
						// Codecs without config packets are announced once, on their first packet.
						if (videoConfigPending)
						{
							// For codecs that don't have codec config packets, notify the codec info listeners about the video codec
							notifyCodecInfoVideo(packetType, videoPacket);
							videoConfigPending = false;
						}
					}
				}
		
				// The delta is measured against the previous accepted video packet; the first gets
				// 0, for example absTC 1240 after 1200 gives 40.
				long deltaTC = (lastReceivedVideoTC == -1)?0:(absTC - lastReceivedVideoTC);
				// Marker packets and packets inside an open frame stop here: they are not
				// timestamped, buffered or forwarded.
				if (packetValid)
				{
					seqCounter++;
					lastReceivedVideoTC = absTC;
					// With max 5000 set at seq 100, later packets with lower timecodes leave it
					// alone until seq 111, where 111 - 100 > 10 and that packet's timecode becomes
					// the new maximum.
					if (seqCounter - maxTimecodeSeq.get() > 10 || absTC > maxTimecode.get())
					{
						maxTimecode.set(absTC);
						maxTimecodeSeq.set(seqCounter);
					}
					// Delta and absolute timecode are set before buffering, so the sorter and the
					// runners see final times.
					videoPacket.setTimecodes(deltaTC, absTC);
					// Debug output is limited to the configured stream name when one is set.
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long timeNow = System.currentTimeMillis();
						// The first 30 video packets only refresh the anchor; drift is logged from
						// the 31st on.
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoTime = timeNow;
							timecodeDebug.videoTc = absTC;
							timecodeDebug.videoCount++;
						}
						else
						{
							int firstByte = videoPacket.getFirstByte()&0x0FF; 
							String debugHeader= StringUtils.intToHexStr(firstByte, 2);
							String sizeStr = StringUtils.intToStr(size, 5);
							// A negative diff means the packet arrived later than its timecode
							// predicts relative to the anchor.
							long diff = (timecodeDebug.videoTime + (absTC - timecodeDebug.videoTc)) - timeNow;
							String diffStr="" + diff;
							if (diff>0)
								diffStr=" " + diff;
							// The composition time offset of the frame is included in the debug
							// line next to absTC.
							int tcOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							String message = Base64.regionMatches(-60 - -56, "") + stream.getContextStr() + JSON.substring("", 98 + 55) + debugHeader + Base64.regionMatches(29 - -35, "") + sizeStr + JSON.substring("", 3 * 59) + absTC+""+tcOffset + Base64.regionMatches(-17 - -29, "") + deltaTC + Base64.regionMatches(63 * 27, "") + timeNow + "" + diffStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(message);
							else
								WMSLoggerFactory.getLogger(null).info(message);
						}
					}
					// In sorted mode the sorter gets the packet with its arrival time and the
					// sequence number is assigned at release; otherwise arrival order is the
					// sequence.
					if (sortPackets == true)
					{
						packetSorter.addVideo(videoPacket,System.currentTimeMillis());
					}
					else
					{
						// The sequence number is assigned before the packet is appended, so the
						// list stays in seq order.
						videoPacket.setSeq(seqCounter);
						packetList.add(videoPacket);
					}
					if (logVideoFrames)
					{
						if (packetType == 7)
						{
							WMSLoggerFactory.getLogger(null).info(JSON.substring("", 374 / 110) + FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte())) + Base64.regionMatches(17 * 25, "") + absTC + "" + deltaTC);
							byte rawData[] = videoPacket.getData();
							H264Utils.debugNALUntits(rawData, 5, rawData.length - 5);
						}
					}
					// The key frame is kept so the next flush publishes it as lastKeyFrame.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						keyFramePacket = videoPacket;
						// find absolute timecode
						if (logAbsTimecode)
						{
							// Logs the absolute timecode of the key frame and, for AVC or HEVC,
							// that value plus the 3-byte composition offset from bytes 2 to 4.
							long offsetDelta = videoPacket.getAbsTimecode();
							long frameAbsTcInc = offsetDelta;
							// Composition offsets exist only for AVC and HEVC packets of at least
							// 5 bytes.
							if ((packetType == 7 || packetType == 12) && size >= 5)
							{
								frameAbsTcInc += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(JSON.substring("", 61 - -20) + stream.getContextStr() + JSON.substring("", 16 + 116) + offsetDelta + JSON.substring("", -13 - 15) + frameAbsTcInc);
						}
					}
					// The runners get the packet before the flush check, so they are never behind
					// the play list.
					newPacket(videoPacket);
					// isData false means this call flushes only when flushThreshold has passed in
					// stream time or wall time.
					flushIfDue(absTC, false);
				}
			} catch (Exception ex) {
				// Any exception stops this packet's remaining steps and is logged only at debug
				// level.
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 778 / 165) + stream.getContextStr() + Base64.regionMatches(593 / 190, "") + ex.toString());
			}
			// The packet is cleared even after a failure, so the next chunk starts a new message.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds a MediaCodecInfoAudio for the codec and passes it to the stream's listeners. AAC (10)
	 * is decoded from the config starting at byte 2, MP3 (2) from the frame header at byte 1, and
	 * codec 9 from a WebM track starting at byte 2. Any other id is announced with only its codec
	 * id. A failed or empty decode sends no notification, and listener exceptions are logged.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio cfgAudio = null;
		switch(codecId)
		{
			case 10:
				try {
					byte audioData[] = packet.getData();
					// A null frame means the config could not be decoded, and no info is sent.
					AACFrame frame = AACUtils.decodeAACCodecConfig(audioData, 2);
					if (frame != null)
					{
						// The stored codec config excludes the two FLV audio header bytes.
						byte codecConfig[] = new byte[audioData.length - 2];
						System.arraycopy(audioData, 2, codecConfig, 0, codecConfig.length);
						cfgAudio = new MediaCodecInfoAudio();
						cfgAudio.setCodecId(codecId);
						cfgAudio.setAudioObjectType(frame.getProfileObjectType());
						cfgAudio.setAudioSamplesPerFrame(frame.getSampleCount());
						cfgAudio.setAudioChannels(frame.getChannels());
						cfgAudio.setAudioSampleFrequency(frame.getSampleRate());
						cfgAudio.setCodecConfig(codecConfig);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 100 - 64) + stream.getContextStr() + Base64.regionMatches(32 + 93, ""), ex);
				}
				break;
			case 2:
				try {
					byte audioData[] = packet.getData();
					// The MP3 frame header starts after the single FLV audio header byte; the
					// packet must be longer than 5 bytes.
					int offset = 1;
					if (audioData.length > (4 + offset))
					{
						MP3HeaderData mp3fh = new MP3HeaderData();
						byte header[] = new byte[4];
						System.arraycopy(audioData, offset, header, 0, header.length);
						// The sync search runs over only the 4 copied header bytes.
						int headerPos = MP3BufferedDecoder.syncHeader((byte)0, header, mp3fh);
						// Position 0 means no frame sync was found; the break leaves cfgAudio
						// null, so nothing is announced.
						if (headerPos == 0)
							break;
						MP3BufferedDecoder.decodeHeader(headerPos, 0, mp3fh);
						int numChannels = 2;
						// MPEG audio mode 3 is single channel; modes 0 to 2 all carry two
						// channels.
						switch(mp3fh.h_mode)
						{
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
						cfgAudio = new MediaCodecInfoAudio();
						cfgAudio.setCodecId(2);
						// The object type is derived from the MPEG layer.
						cfgAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3fh.h_layer));
						cfgAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3fh));
						cfgAudio.setAudioChannels(numChannels);
						cfgAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3fh));
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 7 * 21) + stream.getContextStr() + JSON.substring("", 598 / 95), ex);
				}
				break;
			case 9:
				try {
					byte audioData[] = packet.getData();
					// The WebM track description follows the two audio header bytes.
					cfgAudio = WebMUtils.webmTrackToAudioCodecConfig(audioData, 2, audioData.length - 2);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 838 / 158) + stream.getContextStr() + Base64.regionMatches(45 * 31, ""), ex);
				}
				break;
			// Any other codec id is announced with only the id set.
			default:
				cfgAudio = new MediaCodecInfoAudio();
				cfgAudio.setCodecId(codecId);
				break;
		}
		// Listener failures are caught so a faulty listener cannot abort packet handling.
		if (cfgAudio != null)
		{
			try {
				stream.notifyActionOnCodecInfoAudio(cfgAudio);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-46 - -45, "") + stream.getContextStr() + JSON.substring("", 41 * 55), ex);
			}
		}
	}

	/**
	 * Builds a MediaCodecInfoVideo from a config packet and passes it to the stream's listeners.
	 * Config bytes start after the 5-byte FLV video header: codec 8 is read as a WebM track, 7 as
	 * AVC, 10 as MPEG-4 and 11 as MPEG-2 config. Codec 12 is accepted when its HEVC config
	 * decodes. Any other id is announced with only its codec id. Failed decodes send nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo cfgVideo = null;
		switch(codecId)
		{
			case 8:
				try {
					byte data[] = packet.getData();
					// The WebM track description follows the 5-byte video header.
					cfgVideo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length - 5);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 55 - -27) + stream.getContextStr() + Base64.regionMatches(20 + 67, ""), ex);
				}
				break;
			case 7:
				try {
					byte videoData[] = packet.getData();
					// A null result means the AVC config could not be decoded, so no info is sent.
					H264CodecConfigInfo h264cfg = H264Utils.decodeAVCC(videoData, 5);
					if (h264cfg != null)
					{
						// The stored config excludes the 5-byte video header, as in the other
						// cases.
						byte lastConfigBytes[] = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, lastConfigBytes, 0, lastConfigBytes.length);
						cfgVideo = new MediaCodecInfoVideo();
						cfgVideo.setCodecId(codecId);
						cfgVideo.setVideoLevel(h264cfg.levelIDC);
						cfgVideo.setVideoProfile(h264cfg.profileIDC);
						cfgVideo.setVideoWidth(h264cfg.width);
						cfgVideo.setVideoHeight(h264cfg.height);
						cfgVideo.setDisplayWidth(h264cfg.displayWidth);
						cfgVideo.setDisplayHeight(h264cfg.displayHeight);
						cfgVideo.setFrameRate(h264cfg.frameRate);
						cfgVideo.setCodecConfig(lastConfigBytes);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1055 / 198, "") + stream.getContextStr() + Base64.regionMatches(108 - 70, ""), ex);
				}
				break;
			case 10:
				try {
					byte videoData[] = packet.getData();
					// Profile, level, sizes and frame rate are copied from the decoded MPEG-4
					// config.
					MPEG4CodecConfigInfo mpeg4cfg = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);
					if (mpeg4cfg != null)
					{
						byte lastConfigBytes[] = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, lastConfigBytes, 0, lastConfigBytes.length);
						cfgVideo = new MediaCodecInfoVideo();
						cfgVideo.setCodecId(codecId);
						cfgVideo.setVideoLevel(mpeg4cfg.level);
						cfgVideo.setVideoProfile(mpeg4cfg.profile);
						cfgVideo.setVideoWidth(mpeg4cfg.frameWidth);
						cfgVideo.setVideoHeight(mpeg4cfg.frameHeight);
						cfgVideo.setDisplayWidth(mpeg4cfg.displayWidth);
						cfgVideo.setDisplayHeight(mpeg4cfg.displayHeight);
						cfgVideo.setFrameRate(mpeg4cfg.frameRate);
						cfgVideo.setCodecConfig(lastConfigBytes);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 21 * 31) + stream.getContextStr() + Base64.regionMatches(-50 - 54, ""), ex);
				}
				break;
			case 11:
				try {
					byte videoData[] = packet.getData();
					// MPEG-2 uses the same fields as MPEG-4, taken from its own decoder.
					MPEG2CodecConfigInfo mpeg2cfg = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);
					if (mpeg2cfg != null)
					{
						byte lastConfigBytes[] = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, lastConfigBytes, 0, lastConfigBytes.length);
						cfgVideo = new MediaCodecInfoVideo();
						cfgVideo.setCodecId(codecId);
						cfgVideo.setVideoLevel(mpeg2cfg.level);
						cfgVideo.setVideoProfile(mpeg2cfg.profile);
						cfgVideo.setVideoWidth(mpeg2cfg.frameWidth);
						cfgVideo.setVideoHeight(mpeg2cfg.frameHeight);
						cfgVideo.setDisplayWidth(mpeg2cfg.displayWidth);
						cfgVideo.setDisplayHeight(mpeg2cfg.displayHeight);
						cfgVideo.setFrameRate(mpeg2cfg.frameRate);
						cfgVideo.setCodecConfig(lastConfigBytes);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 29 * 3) + stream.getContextStr() + Base64.regionMatches(49 * 47, ""), ex);
				}
				break;
			case 12:
				try {
					byte videoData[] = packet.getData();
					// A successful HEVC decode gates the creation of the info object; the config
					// bytes are the packet data after the header.
					if (H265Utils.decodeHVCC(videoData, 5) != null)
					{
						byte lastConfigBytes[] = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, lastConfigBytes, 0, lastConfigBytes.length);
						cfgVideo = new MediaCodecInfoVideo();
						cfgVideo.setCodecId(codecId);
						cfgVideo.setVideoLevel(cfgVideo.getLevel());
						cfgVideo.setVideoProfile(cfgVideo.getProfile());
						cfgVideo.setVideoWidth(cfgVideo.getFrameWidth());
						cfgVideo.setVideoHeight(cfgVideo.getFrameHeight());
						cfgVideo.setDisplayWidth(cfgVideo.getDisplayWidth());
						cfgVideo.setDisplayHeight(cfgVideo.getDisplayHeight());
						cfgVideo.setFrameRate(cfgVideo.getFrameRate());
						cfgVideo.setCodecConfig(lastConfigBytes);
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-66 - -5, "") + stream.getContextStr() + Base64.regionMatches(-33 - -15, ""), ex);
				}
				break;
			// Codecs without config parsing are announced with only the codec id.
			default:
				cfgVideo = new MediaCodecInfoVideo();
				cfgVideo.setCodecId(codecId);
				break;
		}
		// Listener failures are logged so they do not stop the video path.
		if (cfgVideo != null)
		{
			try {
				stream.notifyActionOnCodecInfoVideo(cfgVideo);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(104 + 74, "") + stream.getContextStr() + JSON.substring("", 121 + 14), ex);
			}
		}
	}
	
	/**
	 * Drops an unfinished data packet with a warning, so a new message never gets appended to
	 * leftover chunks.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.substring("", -47 - 33) + stream.getContextStr() + JSON.substring("", -9 - 55));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends one chunk of a data message. After the license check the completed message is parsed
	 * as an AMF list. When it carries metadata, the object is merged with the previous metadata if
	 * needed, rebuilt, announced to the stream and the transcoder, and stored for new players.
	 * Kept data packets get their timecodes, are buffered and forwarded, and always force a flush.
	 * Data timecodes get no offset.
	 */
	public void addDataData(byte data[], int dataOffset, int dataSize, int size, long timecode)
	{
		boolean doLic = false;
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				doLic = true;
				licenseChecked = false;
			}
		}
		if (doLic)
		{
			// transcoded streams that pass the stream signature check get license mode 0x08
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			int extraMode = 0;
			if (this.stream.isTranscodeResult())
			{
				BigInteger cipher = (BigInteger)MediaStreamBase.sinfo.get("");
				byte qc[] = cipher.toByteArray();
				String key = "";
				key += stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(qc) + JSON.substring("", 691 / 185);
				byte qx[] = key.getBytes();
                int h = Integer.MAX_VALUE;
                for (int u=0; u<qx.length; u++) {
                	int q = h + ((h<<1)+(h<<4)+(h<<7)+(h<<8)+(h<<24)) ^ qx[u];
                	h = q;
                }
                h = h & Integer.MAX_VALUE;
				long lc = ((MediaStream)stream).getTss();
				if (h == lc)
					extraMode |= 0x08;
			}
			licenseHolder = this.stream.getStreams().addLicense(this.stream,extraMode);
			if(licenseHolder != null && !licenseHolder.isValid()) 
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(0x91)).replace(JSON.substring("", 432 / 138), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		// As with video, a holder that reports invalid drops the chunk before a packet is built.
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}
		createDataPacket(size);
		// The processing below runs only when addData returns 0, as for video.
		if (dataPacket.addData(data, dataOffset, dataSize) == 0)
		{
			if (logDataPackets)
				WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(702 / 201, "") + stream.getContextStr() + Base64.regionMatches(61 + 37, "") + timecode + Base64.regionMatches(-57 - 16, "") + dataPacket.getSize());
			// Cleared for the wrapped metadata form unless keepDataFirst or rewriteMetadata keeps
			// the packet.
			boolean keepData = true;
			// Set when the list starts with the wrapper name; passed on to newOnMetadata as
			// isFirst.
			boolean isFirst=false;
			// Rebuild metadata packets and notify listeners
			try {
				byte[] packetBytes = dataPacket.getData();
				if(packetBytes != null && packetBytes.length > 0)
				{
					int offset = 0;
					// A leading zero byte is skipped before the AMF data is parsed.
					if(packetBytes[0] == 0)
						offset = 1;
					AMFDataList dataList = new AMFDataList(packetBytes, offset, packetBytes.length-offset);
					// Lists with fewer than two items cannot carry a name and a value and are kept
					// as they are.
					if(dataList.size()>1)
					{
						// AMF type 2 is a string, which the name must be.
						if(dataList.get(0).getType() == 2)
						{
							String dataStr = dataList.getString(0);
							boolean mergeOnMetadata = stream.isMergeOnMetadata();
							int metadataStart = 0;
							// When the first string is the wrapper name, the metadata name is
							// expected at index 1 instead of index 0.
							if(dataStr.equals(JSON.substring("", 67 - 18)))
							{
								isFirst = true;
								metadataStart = 1;
							}
							if (logDataPackets)
								WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(18 - 15, "") + stream.getContextStr() + Base64.regionMatches(108 - 8, "") + isFirst + Base64.regionMatches(2 + 64, "") + timecode + Base64.regionMatches(955 / 188, "") + dataPacket.getSize());
							
							// The name is compared without regard to case.
							if(dataList.size()>1 && dataList.get(metadataStart).getType() == 2 && dataList.getString(metadataStart).equalsIgnoreCase(Base64.regionMatches(19 * 63, "")))
							{
								if (isFirst)
								{
									// The wrapped message itself is dropped unless keepDataFirst
									// is set; only the rebuilt metadata goes out.
									if (!keepDataFirst)
										keepData = false;
									// Wrapped metadata is always merged with the previous
									// metadata, whatever the stream's merge setting.
									mergeOnMetadata = true;
									// Removing the wrapper name moves the metadata name to index 0
									// and its value to index 1.
									dataList.remove(0);
								}
								// AMF type 3 is an object and 8 an ECMA array; any other value
								// type is left as it is.
								int amfType = dataList.get(1).getType();
								if(amfType == 3 || amfType == 8)
								{
									AMFDataObj mixObj = new AMFDataObj();
									// Keys of the previous metadata are copied first, so new keys
									// with the same name overwrite them.
									if (mergeOnMetadata)
									{
										AMFPacket lastMetadata = metadataPacket.get();
										if (lastMetadata != null)
										{
											AMFDataList lastDataList = null;
											try {
												// Previous metadata that fails to parse is skipped
												// and no merge happens.
												lastDataList = new AMFDataList(lastMetadata.getData());
											} catch(Exception ex) {
											}
											if (lastDataList != null && lastDataList.size() > 1)
											{
												// The previous value is read as an object or as an
												// array, depending on its AMF type.
												int tmpType = lastDataList.get(1).getType();
												if (tmpType == 3)
												{
													AMFDataObj mixObj1 = (AMFDataObj)lastDataList.get(1);
													List keys = mixObj1.getKeys();
													Iterator it = keys.iterator();
													while(it.hasNext())
													{
														String key = (String)it.next();
														mixObj.put(key, mixObj1.get(key));
													}
												}
												else if (tmpType == 8)
												{
													AMFDataMixedArray mixObj1 = (AMFDataMixedArray)lastDataList.get(1);
													List keys = mixObj1.getKeys();
													Iterator it = keys.iterator();
													while(it.hasNext())
													{
														String key = (String)it.next();
														mixObj.put(key, mixObj1.get(key));
													}
												}
											}
										}
									}
									// The new message's keys are copied last, so they win over
									// merged ones.
									if(amfType == 3)
									{
										AMFDataObj mixObj1 = (AMFDataObj)dataList.get(1);
										List keys = mixObj1.getKeys();
										Iterator it = keys.iterator();
										while(it.hasNext())
										{
											String key = (String)it.next();
											mixObj.put(key, mixObj1.get(key));
										}
									}
									else if(amfType == 8)
									{
										AMFDataMixedArray mixObj1 = (AMFDataMixedArray)dataList.get(1);
										List keys = mixObj1.getKeys();
										Iterator it = keys.iterator();
										while(it.hasNext())
										{
											String key = (String)it.next();
											mixObj.put(key, mixObj1.get(key));
										}
									}
									// The result is always the metadata name followed by an
									// object, even when the input used an ECMA array.
									AMFDataList metaData = new AMFDataList();
									// The item created here carries the metadata name.
									metaData.add(new AMFDataItem(Base64.regionMatches(-20 - -49, "")));
									metaData.add(mixObj);
									
									// With rewriteMetadata the packet is kept even in the wrapped
									// form, and its bytes are replaced below.
									if (this.rewriteMetadata)
										keepData = true;
									
									// notify listeners
									byte metaBytes[] = metaData.serialize();
									// Type 18 is the FLV script data type; source 0 and a delta of
									// 0 are used.
									AMFPacket metaPacket = new AMFPacket(18,0,metaBytes.length);
									metaPacket.addData(metaBytes, 0, metaBytes.length);
									metaPacket.setTimecodes(0, timecode);
									// Stream listeners are told before the transcoder gets the
									// metadata through newOnMetadata.
									stream.notifyActionOnMetaData(metaPacket);	
									// newOnMetadata applies the same delay pattern as packets, so
									// metadata keeps its place in the runner order.
									newOnMetadata(metaPacket, timecode, isFirst);
									// Stored after the merge, so the next message merges with this
									// result and new players get it through onStreamStart.
									metadataPacket.set(metaPacket);

									if (this.rewriteMetadata)
									{
										// The stored data packet now carries the merged metadata
										// instead of the original bytes.
										dataPacket.setDataBuffer(metaBytes);
									}
									
									if (logDataPackets)
										WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-55 - -42, "") + stream.getContextStr() + JSON.substring("", 175 / 42) + timecode + Base64.regionMatches(47 * 43, "") + dataPacket.getSize());
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				// A parse failure is logged as a warning; the packet is still stored when keepData
				// was still true.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.regionMatches(1246 / 249, ""), ex);
			}
			try {
				// The delta is measured against the last kept data packet; the first gets 0.
				long timecode2 = (lastReceivedDataTC==-1) ? 0 : (timecode - lastReceivedDataTC);
				if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
				{
					long timeNow = System.currentTimeMillis();
					if (timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataTime = timeNow;
						timecodeDebug.dataTc = timecode;
						timecodeDebug.dataCount++;
					}
					else
					{
						int firstByte = dataPacket.getFirstByte()&0x0FF; 
						String debugHeader= StringUtils.intToHexStr(firstByte, 2);
						String sizeStr = StringUtils.intToStr(size, 5);
						long diff = (timecodeDebug.dataTime + (timecode - timecodeDebug.dataTc)) - timeNow;
						String diffStr="" + diff;
						if (diff>0)
							diffStr=" " + diff;
						String message = JSON.substring("", 7 + 112) + stream.getContextStr() + Base64.regionMatches(55 - 15, "") + debugHeader + Base64.regionMatches(47 * 51, "") + sizeStr + JSON.substring("", 302 / 74) + timecode + "" + timecode2 + Base64.regionMatches(58 - -13, "") + timeNow + "" + diffStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(message);
						else
							WMSLoggerFactory.getLogger(null).info(message);
					}
				}
				// Dropped data packets leave lastReceivedDataTC and the sequence counter
				// unchanged.
				if (keepData == true)
				{
					if (logDataPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.substring("", 5 * 53) + stream.getContextStr() + Base64.regionMatches(400 / 109, "") + timecode2 + "" + timecode + JSON.substring("", 755 / 222) + dataPacket.getSize());
					// Data timecodes are stored without an offset, unlike audio and video.
					lastReceivedDataTC = timecode;
					seqCounter++;
					// Delta and absolute time are set before buffering, as for audio and video.
					dataPacket.setTimecodes(timecode2, timecode);
					// Sorting applies to data packets the same way as to audio and video.
					if (sortPackets == true)
					{
						packetSorter.addData(dataPacket,System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(seqCounter);
						packetList.add(dataPacket);
					}
					newPacket(dataPacket);
					// isData true forces a flush, so data goes out immediately and does not wait
					// for flushThreshold.
					flushIfDue(timecode, true);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 108 + 85) + stream.getContextStr() + JSON.substring("", 383 / 86) + ex.toString());
			}
			// The packet is cleared in every case, so the next chunk starts a new message.
			dataPacket = null;
		}
	}
	
	/**
	 * The high nibble of the FLV audio header is the sound format; 0xA (10) is AAC.
	 */
	public boolean isAAC(int g)
	{
		if ((g & 0xF0) == 0xA0)
			return true;
		return false;
	}
	
	/**
	 * The low nibble of the FLV video header is the codec id; 7 is AVC/H.264.
	 */
	public boolean isH264(int g)
	{
		if ((g & 0x0F) == 0x07)
			return true;
		return false;
	}
	
	/**
	 * Drops an unfinished audio packet with a warning, so a new message never gets appended to
	 * leftover chunks.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-13 - -46, "") + stream.getContextStr() + Base64.regionMatches(83 + 103, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Appends one chunk of an audio message. The completed packet's codec id comes from the high
	 * nibble of its first byte. For codecs 10 and 9, a second byte of 0 marks a config packet,
	 * which is stored under absTC and announced. Other codecs write a null config marker after a
	 * real config and are announced once. Every complete audio packet is then timestamped,
	 * buffered, forwarded and offered to flushIfDue.
	 */
	public void addAudioData(byte data[], int dataOffset, int dataSize, int size, long timecode)
	{
		boolean doLic = false;
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				doLic = true;
				licenseChecked = false;
			}
		}
		if (doLic)
		{
			// transcoded streams that pass the stream signature check get license mode 0x08
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			int extraMode = 0;
			if (this.stream.isTranscodeResult())
			{
				BigInteger cipher = (BigInteger)MediaStreamBase.sinfo.get("");
				byte qc[] = cipher.toByteArray();
				String key = "";
				key += stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(qc) + Base64.regionMatches(25 * 55, "");
				byte qx[] = key.getBytes();
                int h = Integer.MAX_VALUE;
                for (int u=0; u<qx.length; u++) {
                	int q = h + ((h<<1)+(h<<4)+(h<<7)+(h<<8)+(h<<24)) ^ qx[u];
                	h = q;
                }
                h = h & Integer.MAX_VALUE;
				long lc = ((MediaStream)stream).getTss();
				if (h == lc)
					extraMode |= 0x08;
			}
			licenseHolder = this.stream.getStreams().addLicense(this.stream,extraMode);
			if(licenseHolder != null && !licenseHolder.isValid()) 
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(0x91)).replace(JSON.substring("", 45 - -1), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		// A holder that reports invalid blocks audio exactly as it blocks video and data.
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}
		// Creates the packet only on the first chunk of a message.
		createAudioPacket(size);
		if (audioPacket.addData(data, dataOffset, dataSize) == 0)
		{
			try {
				boolean packetValid = true;
				// For example, timecode 2000 with an audioOffset of -100 gives absTC 1900.
				long absTC = timecode + audioOffset;
				int packetType = -1;
				int packetType2 = 0;
				
				if (size >= 1)
				{
					int messageType = audioPacket.getFirstByte();
					// The shift and mask take the high nibble, so 0xAF gives 10 (AAC).
					packetType = (messageType >> 4) & 0x0F;
				}
				if (size >= 2)
				{
					packetType2 = audioPacket.getSecondByte();
				}
				
				if (packetType != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = packetType;
					}
				}
					
				// Messages under two bytes skip config tracking but are still timestamped and
				// buffered below.
				if (packetType != -1 && size >= 2)
				{
					// For AAC a second byte of 0 is the config packet; 1 would be raw frames.
					if (packetType == 10)
					{
						// AAC codec config packets...
						if (packetType2 == 0x00)
						{
			        		synchronized(audioCodecConfigs)
			        		{
			        			// A second config at the same absTC replaces the first; the count
			        			// follows the map size.
			        			audioCodecConfigs.put(new Long(absTC), audioPacket);
			        			lastAudioConfig.set(audioPacket);
			        			audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(packetType, audioPacket);
							audioConfigPending = false;
						}
					}
					else if (packetType == 9)
					{
						// codec config packets...
						if (packetType2 == 0x00)
						{
			        		// Codec 9 config packets are handled just like AAC configs.
			        		synchronized(audioCodecConfigs)
			        		{
			        			audioCodecConfigs.put(new Long(absTC), audioPacket);
			        			lastAudioConfig.set(audioPacket);
			        			audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(packetType, audioPacket);
							audioConfigPending = false;
						}
					}
					else
					{
						// Only the first packet after a real config writes the null marker, which
						// makes later lookups return null.
						if (lastAudioConfig.get() != null)
						{
			        		synchronized(audioCodecConfigs)
			        		{
			        			// A null value at absTC means no config applies from this time on.
			        			audioCodecConfigs.put(new Long(absTC), null);
			        			lastAudioConfig.set(null);
			        			audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						// Codecs without config packets are announced once, on their first packet.
						if (audioConfigPending)
						{
							// For codecs that don't have codec config packets, notify the codec info listeners about the audio codec
							notifyCodecInfoAudio(packetType, audioPacket);
							audioConfigPending = false;
						}
					}
				}
		
				// The delta is measured against the previous audio packet; the first gets 0.
				long lastReceivedAudioTC2 = (lastReceivedAudioTC==-1)?0:(absTC - lastReceivedAudioTC);
				if (packetValid)
				{
					seqCounter++;
					lastReceivedAudioTC = absTC;
					// Same backwards-jump rule as for video: after more than 10 packets without an
					// update, the current timecode becomes maxTimecode.
					if (seqCounter - maxTimecodeSeq.get() > 10 || absTC > maxTimecode.get())
					{
						maxTimecode.set(absTC);
						maxTimecodeSeq.set(seqCounter);
					}
					audioPacket.setTimecodes(lastReceivedAudioTC2, absTC);
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long timeNow = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioTime = timeNow;
							timecodeDebug.audioTc = absTC;
							timecodeDebug.audioCount++;
						}
						else
						{
							int firstByte = audioPacket.getFirstByte()&0x0FF; 
							String debugHeader= StringUtils.intToHexStr(firstByte, 2);
							String sizeStr = StringUtils.intToStr(size, 5);
							long diff = (timecodeDebug.audioTime + (absTC - timecodeDebug.audioTc)) - timeNow;
							String diffStr="" + diff;
							if (diff>0)
								diffStr=" " + diff;
							String message = Base64.regionMatches(37 * 55, "") + stream.getContextStr() + Base64.regionMatches(49 * 25, "") + debugHeader + JSON.substring("", 49 - 12) + sizeStr + JSON.substring("", 17 - 6) + absTC + "" + lastReceivedAudioTC2 + JSON.substring("", -22 + 84) + timeNow + "" + diffStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(message);
							else
								WMSLoggerFactory.getLogger(null).info(message);
						}
					}
					// Audio uses the sorter or packetList just like video.
					if (sortPackets == true)
					{
						packetSorter.addAudio(audioPacket,System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(seqCounter);
						packetList.add(audioPacket);
					}
					// The runners see the packet before the flush check.
					newPacket(audioPacket);
					// isData false, so audio flushes only when flushThreshold has passed.
					flushIfDue(absTC, false);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 27 - 13) + stream.getContextStr() + Base64.regionMatches(60 - 53, "") + ex.toString());
			}
			// The packet is cleared even after a failure, so the next chunk starts a new message.
			audioPacket = null;
		}
	}

	/**
	 * Counts the currently published list, which may be replaced right after the call returns.
	 */
	public int getPacketCount()
	{
		List playPacketsList = playPackets.get();
		return playPacketsList.size();
	}
	
	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long timecode = -1;
		List playPacketsList = playPackets.get();
		int packetCounter = playPacketsList.size();
		if (packetCounter > 0)
		{
			AMFPacket lastPacket = (AMFPacket)playPacketsList.get(packetCounter - 1);
			timecode = lastPacket.getAbsTimecode();
		}
		return timecode;
	}
	
	/**
	 * Absolute timecode of the oldest published packet, or -1 when the list is empty.
	 */
	public long getFirstPacketTC()
	{
		long timecode = -1;
		List playPacketsList = playPackets.get();
		int packetCounter = playPacketsList.size();
		if (packetCounter > 0)
		{
			AMFPacket firstPacket = (AMFPacket)playPacketsList.get(0);
			timecode = firstPacket.getAbsTimecode();
		}
		return timecode;
	}
	
	/**
	 * Reads the list once, so the size and the element come from the same list.
	 */
	public AMFPacket getLastPacket()
	{
		List playPacketsList = playPackets.get();
		int packetCounter = playPacketsList.size();
		if (packetCounter > 0)
		{
			AMFPacket lastPacket = (AMFPacket)playPacketsList.get(packetCounter - 1);
			return lastPacket;
		}
		return null;
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		// track the last timecode sent
		lastSentAudioTC = lastFlushAudioTC;
		// Copies the lastFlush values into lastSent, so getLastSent reports what the caller
		// received.
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}
	
	/**
	 * Builds the next play list from a copy of the published one plus the packets released now,
	 * trims it and swaps it in, so readers never see a half-built list. In sorted mode the sorter
	 * releases packets according to the current time and sortBufferSize and each gets the next
	 * sorter sequence number; otherwise packetList is moved over in arrival order. It also records
	 * the lastFlush timecodes and updates timecodeOffset, and when enabled it queues a wake-up for
	 * idle clients.
	 */
	private final void flushPackets(long timecode, boolean isData, long currentTimeMillis)
	{
		// Copy-on-write: the published list is never changed, so readers can go through it without
		// locking.
		List playPacketsNew = new ArrayList();
		playPacketsNew.addAll(playPackets.get());
		int playPacketsAdded = 0;
		if (sortPackets == true)
		{
			// get packets from packet sorter
			List tmpPackets = packetSorter.getPackets(currentTimeMillis,sortBufferSize);
			// The newest key frame among the released packets becomes lastKeyFrame; if none was
			// released, the previous one stays.
			Iterator itTmp = tmpPackets.iterator();
			AMFPacket tmpLastPacket = null;
			while(itTmp.hasNext())
			{
				AMFPacket packet = (AMFPacket)itTmp.next();
				// Sorted packets are numbered in release order, not in arrival order.
				sorterSeqCounter++;
				packet.setSeq(sorterSeqCounter);
				if (FLVUtils.isVideoKeyFrame(packet))
					tmpLastPacket = packet;
				playPacketsNew.add(packet);				
				playPacketsAdded++;
			}
			if (tmpLastPacket != null)
				lastKeyFrame.set(tmpLastPacket);
		}
		else
		{
			// The pending packets are moved, and the list is cleared for the next flush.
			playPacketsNew.addAll(packetList);
			playPacketsAdded = packetList.size();
			packetList.clear();
			// Published only when a key frame arrived since the last flush.
			if (keyFramePacket != null)
			{
				lastKeyFrame.set(keyFramePacket);
				keyFramePacket = null;
			}
		}
		// Trimming works on the new list before it is published, so readers never see packets
		// older than maxLatency allows.
		trim(playPacketsNew);
		int playPacketsLength = playPacketsNew.size();
		
		// track the last timecode received
		lastFlushAudioTC = lastReceivedAudioTC;
		// The lastFlush values record what the list now covers; getPlayPackets copies them to
		// lastSent.
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		// swap packet lists
		playPackets.set(playPacketsNew);
		
		// notify idle clients if enabled
		if(idleNotifyEnabled)
		{
			// Wakes idle clients only after the new list has been published, so they find the new
			// packets.
			notifyIdleClients();
		}
		// Offset is 0 at the first flush.
		long timecodeAdj = 0;
		// The first flush sets the wall-clock and timecode anchors.
		if (firstFlushTime == -1)
		{
			firstFlushTime = currentTimeMillis;
			timecodeBase = latestTimecode;
		}
		else
		{
			// For example, first flush at wall 10000 with latestTimecode 0, later flush at 12000
			// with latestTimecode 1900: (12000 - 10000) - (1900 - 0) = 100, so the wall clock is
			// 100 ms ahead.
			timecodeAdj = (currentTimeMillis - firstFlushTime) - (latestTimecode - timecodeBase);
		}
		// The offset is recomputed on every flush and not accumulated.
		timecodeOffset = timecodeAdj;
		// The debug line records how many packets were added, the list size, the offset, the
		// interval since the last flush and the last sequence number.
		if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		{
			long lastPacketSeq = 0;
			int ppLen = playPacketsNew.size();
			if (playPacketsNew.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)playPacketsNew.get(ppLen - 1);
				lastPacketSeq = lastPacket.getSeq();
			}
			long lastDiff = 0;
			// The first debug flush reports an interval of 0.
			if (timecodeDebug.lastTc >= 0)
			{
				lastDiff = currentTimeMillis - timecodeDebug.lastTc;
			}
			timecodeDebug.lastTc = currentTimeMillis;
			String message = Base64.regionMatches(776 / 174, "") + stream.getContextStr() + Base64.regionMatches(103 + 109, "") + idleNotifyEnabled + Base64.regionMatches(57 * 59, "") + playPacketsAdded + JSON.substring("", 4 + 63) + playPacketsLength + JSON.substring("", 51 + 111) + timecodeAdj + JSON.substring("", 392 / 66) + currentTimeMillis + "" + lastDiff + JSON.substring("", 101 - 81) + lastPacketSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(message);
			else
				WMSLoggerFactory.getLogger(null).info(message);
		}			
	}
	
	/**
	 * Decides whether pending packets are published now. Data calls (isData true) always flush and
	 * leave the flush anchors alone. Audio and video calls raise latestTimecode and flush when the
	 * stream timecode or the wall clock has moved at least flushThreshold past the last flush. The
	 * whole check and flush run under timecodeLock.
	 */
	private final void flushIfDue(long timecode, boolean isData)
	{
		long currentTimeMillis = System.currentTimeMillis();
		// Holding the lock through flushPackets means two threads can never build and publish play
		// lists at the same time.
		synchronized(timecodeLock)
		{
			// Data and forced flushes skip the threshold logic entirely.
			boolean shouldFlush = isData;
			if (!isData)
			{
				// latestTimecode only rises here, so an older timecode cannot move the anchor
				// back.
				latestTimecode = (timecode > latestTimecode)?timecode:latestTimecode;
				// The first audio or video call sets the anchors to the current values, so it
				// flushes only when flushThreshold is 0 or less.
				lastFlushTimecode = (lastFlushTimecode==-1)?latestTimecode:lastFlushTimecode;
				currentFlushTime = currentTimeMillis;
				// The wall-clock anchor is set the same way on the first call.
				lastFlushRTTimecode = (lastFlushRTTimecode==-1)?currentFlushTime:lastFlushRTTimecode;
				// With threshold 50, last flush at timecode 1000 and wall 5000: a packet at 1040
				// arriving at 5030 does not flush; one at 1060 does, or any packet once the wall
				// clock reaches 5050.
				shouldFlush = (latestTimecode >= (lastFlushTimecode + flushThreshold) || currentFlushTime >= (lastFlushRTTimecode + flushThreshold));
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 13 * 43) + stream.getContextStr() + Base64.regionMatches(57 + 42, "") + shouldFlush + "" + idleNotifyEnabled + "" + flushThreshold + Base64.regionMatches(34 + 19, "") + latestTimecode + "" + (lastFlushTimecode+flushThreshold) + JSON.substring("", 41 + 38) + currentFlushTime + "" + (lastFlushRTTimecode+flushThreshold));
				}
				// Both anchors move together, so stream time and wall time are measured from the
				// same flush.
				if (shouldFlush)
				{
					lastFlushTimecode = latestTimecode;
					lastFlushRTTimecode = currentFlushTime;
				}
			}
			// Data flushes do not move the anchors, so the threshold timing is not disturbed by
			// data.
			if (shouldFlush)
			{
				// The timecode and isData arguments are passed through to flushPackets.
				flushPackets(timecode, isData, currentTimeMillis);
			}
		}
	}
	
	/**
	 * Returns the key frame published by the latest flush that contained one.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}
	
	/**
	 * Trims a play list that is about to be published. Packets older than the newest packet's
	 * timecode minus maxLatency are removed from the front. After three trims in a row that
	 * removed nothing, a deeper pass also catches old packets sitting behind newer ones and caps
	 * the list length. Finally, codec config maps with more than 10 entries drop configs too old
	 * for any packet still in the list.
	 */
	public void trim(List<AMFPacket> playPacketList)
	{
		int packetCounter = playPacketList.size();
		// An empty list is left as is and does not change the trim counter.
		if (packetCounter == 0)
			return;
		int count = 0;
		// For example, maxLatency 8000 and newest timecode 20000 give a limit of 12000.
		long limitTimecode = ((AMFPacket)playPacketList.get(packetCounter - 1)).getAbsTimecode() - maxLatency;
		// Packets are removed from the front only while they are older than the limit; the first
		// packet at or above 12000 stops the loop.
		while(packetCounter > 0)
		{
			AMFPacket firstPacket = (AMFPacket)playPacketList.get(0);
			long firstPacketTc = firstPacket.getAbsTimecode();
			// Packets that are not in timecode order can stop this loop early; the deeper pass
			// below handles them.
			if (firstPacketTc < limitTimecode)
			{
				playPacketList.remove(0);
				packetCounter--;
				count++;
			}
			else
			{
				break;
			}
		}
		// Latency check
		if (count == 0)
		{
			// Counts trims that removed nothing.
			trimCounter++;
		}
		else
		{
			// Any removal restarts the count.
			trimCounter = 0;
			trimmed = true;
		}
		// After three trims that removed nothing, the whole list is checked once.
		if (trimCounter >= 3 && packetCounter > 0)
		{
			// Adjust latency
			int last = packetCounter - 1;
			// Scans back from the newest packet to the last one below the limit.
			while(last >= 0)
			{
				AMFPacket lastPacket = (AMFPacket)playPacketList.get(last);
				long lastPacketTc = lastPacket.getAbsTimecode();
				// Packets at or above the limit are skipped while scanning back.
				if (lastPacketTc >= limitTimecode)
				{
					last--;
				}
				else
				{
					break;
				}
			}
			// Removes everything up to and including that packet, including newer packets that sit
			// before it.
			for(int i=0; i<=last; i++)
			{
				playPacketList.remove(0);
				packetCounter--;
				count++;
			}
			// The list is capped at maxPacketsPerSecond * maxLatency / 1000 packets, 1600 with the
			// defaults, by dropping the oldest.
			if (maxPacketsPerSecond > 0)
			{
				// Max packets trim
				int maxPackets = (maxPacketsPerSecond * maxLatency) / 1000;
				// Only a list over the cap is shortened.
				if (packetCounter > maxPackets)
				{
					while(packetCounter > maxPackets)
					{
						playPacketList.remove(0);
						packetCounter--;
						count++;
					}
				}
			}
			// The count restarts after the deeper pass.
			trimCounter = 0;
		}
		
		// Config pruning starts only after more than 10 audio configs have collected.
		if (audioCodecConfigCount > 10)
		{
			// Trim old codec configs
			try {
				// The oldest packet still in the list sets the cutoff time.
				if (playPacketList.size() > 0)
				{
					AMFPacket tmpPacket = (AMFPacket)playPacketList.get(0);
					long startTimecode = tmpPacket.getAbsTimecode();
					int cutCount = 0;
					// The map lock keeps codec-config readers away while entries are removed.
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> tcit = audioCodecConfigs.keySet().iterator();
						while(tcit.hasNext())
						{
							Long cfgTc = (Long)tcit.next();
							// Keys are sorted, so counting stops at the first config at or after
							// the oldest packet.
							if (cfgTc < startTimecode)
							{
								cutCount++;
							}
							else
							{
								break;
							}
						}
						// keep two configs older than the first packet
						cutCount -= 2;
						// Keeps the two newest configs older than the cutoff: 15 configs with 12
						// before the cutoff lose 10, leaving 2 older and 3 newer ones.
						for(int i=0; i<cutCount; i++)
						{
							Long cutTcKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(cutTcKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						// The cached count is updated, so pruning stops once 10 or fewer remain.
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(null).error(JSON.substring("", 32 - -44), ex);
			}
		}
		
		// Video configs are pruned by the same rule as audio configs.
		if (videoCodecConfigCount > 10)
		{
			// Trim old codec configs
			try {
				if (playPacketList.size() > 0)
				{
					AMFPacket tmpPacket = (AMFPacket)playPacketList.get(0);
					long startTimecode = tmpPacket.getAbsTimecode();
					int cutCount = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> tcit = videoCodecConfigs.keySet().iterator();
						while(tcit.hasNext())
						{
							Long cfgTc = (Long)tcit.next();
							if (cfgTc < startTimecode)
							{
								cutCount++;
							}
							else
							{
								break;
							}
						}
						// keep two configs older than the first packet
						cutCount -= 2;
						for(int i=0; i<cutCount; i++)
						{
							Long cutTcKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(cutTcKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(47 * 39, ""), ex);
			}
		}
	}
	
	/**
	 * The no-argument form does nothing; trimming happens on each flush through trim(List).
	 */
	public void trim() {
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}
	
	/**
	 * Takes effect at the next trim, and also changes the packet cap derived from it.
	 */
	public void setMaximumLiveLatency(int newMaxLatency)
	{
		this.maxLatency = newMaxLatency;
	}
	
	public int getSrc() {
		return src;
	}

	/**
	 * Applies only to packets created after the call.
	 */
	public void setSrc(int src) {
		this.src = src;
	}

    /**
     * Shuts the transcoder runner down, using the delay pattern shared with newPacket.
     * shutdownFlag allows only one shutdown until initPacketizers builds a new transcoder, whether
     * the shutdown is queued or direct.
     */
    public void shutdown()
    {
		boolean doThis = true;
		// While delaying, the shutdown is queued; after delaying ends it goes straight to the
		// runner.
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(89 + 101, "") + stream.getContextStr() + JSON.substring("", -1 - -4));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				// The flag is taken when the shutdown is queued, so a second call before the
				// replay adds nothing.
				if (shutdownFlag.getAndSet(false))
					addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.SHUTDOWN));
				// The direct path is skipped because the shutdown is now queued.
				doThis = false;
			}
		}
		if (doThis)
		{
			// Without a transcoder runner there is nothing to shut down and the flag is left as it
			// is.
			if (transcoderRunner != null)
			{
				// getAndSet(false) makes sure only one of shutdown and close actually shuts the
				// runner down.
				if (shutdownFlag.getAndSet(false))
				{
					transcoderRunner.shutdown();
				}
			}
			
		}
    }
	
	/**
	 * Ends the current publishing session. The close is forwarded to the transcoder runner,
	 * directly or queued, and with shutdownOnClose the runner is also shut down and marked for
	 * re-creation. Then the pending packets are flushed once, and the play list, codec configs,
	 * sequence counters and timing state are cleared. The codec ids and the pending config flags
	 * are not reset, and the packetizer and DVR runners are not closed here.
	 */
	public void close()
	{
		boolean doThis = true;
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 9 - 40) + stream.getContextStr() + JSON.substring("", 171 / 55));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				// CLOSE is queued before SHUTDOWN, so the replay closes the transcoder before
				// shutting it down.
				addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.CLOSE));
				// With shutdownOnClose the queued shutdown uses the same one-time flag as
				// shutdown.
				if (shutdownOnClose)
				{
					if (shutdownFlag.getAndSet(false))
					{
						addDelayedHolder(new PacketizerDelayHolder(PacketizerDelayHolder.SHUTDOWN));
						// Marks the transcoder for re-creation, so a later publish gets a new one
						// from initPacketizers.
						transcoderPending = true;
					}
				}
				doThis = false;
			}
		}
		if (doThis)
		{
			// The direct path runs only when a transcoder runner exists.
			if (transcoderRunner != null)
			{
				// close is always forwarded; shutdown only when shutdownOnClose is set and the
				// flag is still armed.
				transcoderRunner.close();
				if (shutdownOnClose)
				{
					if (shutdownFlag.getAndSet(false))
					{
						transcoderRunner.shutdown();
						// After the shutdown the next initPacketizers builds a new transcoder
						// runner.
						transcoderPending = true;
					}
				}
			}
			
		}
		// Forced flush: pending packets are published once before the list is emptied below.
		flushIfDue(0, true);
		// Readers still holding the old list keep it; new reads get an empty list.
		playPackets.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoConfig.set(null);
		audioCodecConfigs.clear();		
		audioCodecConfigCount = 0;
		lastAudioConfig.set(null);
		keyFramePacket = null;
		packetList.clear();
		// Unlike resetTimecodes, close restarts the sequence numbers.
		seqCounter = 0;
		sorterSeqCounter = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		videoFrameOpen = false;
		videoFrameClosed = false;
		timecodeBase = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimCounter = 0;
		trimmed = false;
		// A fresh debug object makes the first 30 packets of the next session refresh the anchors.
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	/**
	 * Highest recent audio or video timecode, following backwards jumps as described at the field.
	 */
	public long getMaxTimecode() {
		return maxTimecode.get();
	}

	/**
	 * Wall-clock lead over the stream timecode computed at the last flush.
	 */
	public long getTimecodeOffset() {
		return timecodeOffset;
	}

	/**
	 * Publishes the greatest timecode received on any track as a global logging value, but only if
	 * that value has not been set yet.
	 */
	public void updateLoggingValues()
	{
		// The greatest of the three tracks; with nothing received all are -1 and the value becomes
		// 0.
		long originalTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (originalTC < 0)
			originalTC = 0;
		// An existing global value is never replaced, so the first receiver to call this wins.
		if(!WMSLoggerFactory.isGlobalLogValueSet(JSON.substring("", 100 - 8)))
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 454 / 124), new Long(originalTC));
		}	
	}
	
	public long getLastReceivedAudioTC()
	{
		return this.lastReceivedAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return this.lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return this.lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}
	
	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Finds the audio config in force at absTC: an exact key match first, otherwise the newest
	 * config before absTC, otherwise the earliest config even though it lies after absTC. With
	 * keys 1000 and 5000, a query for 5000 returns the 5000 entry, 3000 and 500 both return the
	 * 1000 entry. A null marker entry makes the result null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTC)
	{
		AMFPacket ccPacket = null;
		Long absTCObj = new Long(absTC);
		synchronized(audioCodecConfigs)
		{
			// Returns null when no audio config was ever stored.
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap nextTcMap = audioCodecConfigs.tailMap(absTCObj);
				Long nextTCObj = null;
				// tailMap starts at absTC, so its first key equals absTC only on an exact match.
				if (nextTcMap.size() > 0 && (nextTCObj = (Long)nextTcMap.firstKey()).longValue() == absTC)
				{
					ccPacket = (AMFPacket)nextTcMap.get(nextTCObj);
				}
				else
				{
					// headMap holds only keys below absTC; its last key is the nearest older
					// config.
					SortedMap prevTcMap = audioCodecConfigs.headMap(absTCObj);
					if (prevTcMap.size() > 0)
					{
						ccPacket = (AMFPacket)prevTcMap.get(prevTcMap.lastKey());
					}
					else
					{
						// No older config exists, so the earliest one is used.
						ccPacket = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}
		return ccPacket;
	}
	
	/**
	 * Stores a config at absTC and makes it the last config; a null packet acts as a no-config
	 * marker.
	 */
	public void addAudioCodecConfigPacket(long absTC, AMFPacket packet) {
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(absTC), packet);
			lastAudioConfig.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Reads the NAL length-field size (1, 2 or 4 bytes in AVC/HEVC configs) from the video config
	 * in force at absTC, decoding AVC for codec 7 and HEVC for codec 12. It returns 4 when there
	 * is no config, the config has no data after the 5-byte header, the decode fails or the codec
	 * is neither of the two.
	 */
	public int getNALUnitSizeLength(long absTC, int packetType)
	{
		// 4 is the default when no config can be used.
		int nalUnitSizeLength = 4;
		AMFPacket ccPacket = getVideoCodecConfigPacket(absTC);
		if (ccPacket != null)
		{
			byte videoCC[] = ccPacket.getData();
			int dataCC = ccPacket.getSize();
			if (videoCC != null && dataCC > 5)
			{
				// Only AVC and HEVC configs carry a length size; other codecs keep the default.
				if (packetType == 7)
				{
					H264CodecConfigInfo h264cfg = H264Utils.decodeAVCC(videoCC, 5);
					if (h264cfg != null)
					{
						nalUnitSizeLength = h264cfg.getNALUnitLen();
					}
				}
				else if (packetType == 12)
				{
					H265CodecConfigInfo h265cfg = H265Utils.decodeHVCC(videoCC, 5, videoCC.length - 5);
					if (h265cfg != null)
					{
						nalUnitSizeLength = h265cfg.getNALUnitLen();
					}
				}
			}
		}
		return nalUnitSizeLength;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to video configs: exact match, else
	 * newest older, else earliest.
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTC) {
		AMFPacket ccPacket = null;
		Long absTCObj = new Long(absTC);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap nextTcMap = videoCodecConfigs.tailMap(absTCObj);
				Long nextTCObj = null;
				if (nextTcMap.size() > 0 && (nextTCObj = (Long)nextTcMap.firstKey()).longValue() == absTC)
				{
					ccPacket = (AMFPacket)nextTcMap.get(nextTCObj);
				}
				else
				{
					SortedMap prevTcMap = videoCodecConfigs.headMap(absTCObj);
					if (prevTcMap.size() > 0)
					{
						ccPacket = (AMFPacket)prevTcMap.get(prevTcMap.lastKey());
					}
					else
					{
						ccPacket = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}
		return ccPacket;
	}
	
	/**
	 * Stores a video config at absTC; a null packet is the marker for a codec without configs and
	 * makes later lookups return null.
	 */
	public void addVideoCodecConfigPacket(long absTC, AMFPacket packet) {
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(absTC), packet);
			lastVideoConfig.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Starts a new player's list with the last rebuilt metadata, if there is any.
	 */
	public void onStreamStart(List playPacketList, long timecode)
	{
		AMFPacket lastMetadata = metadataPacket.get();
		if (lastMetadata != null)
		{
			playPacketList.add(lastMetadata);
		}
	}
	
	/**
	 * Forces a flush only when unsorted packets are pending; in sorted mode packetList stays
	 * empty, so this never flushes.
	 */
	public void flush()
	{
		// isData true makes the flush unconditional.
		if(packetList.size()>0)
		{
			flushIfDue(0, true);
		}
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), id, false);
	}
	
	/**
	 * Read under the video config lock, which addVideoData also takes when it writes the id.
	 */
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}
	
	/**
	 * Takes the audio config lock, while getVideoCodecId reads under the video lock.
	 */
	public void setVideoCodecId(int id)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = id;
		}
	}

	public void setAudioCodecId(int id)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = id;
		}
	}
	
	/**
	 * Reports whether a player could start now. The published list is scanned from newest to
	 * oldest for the latest audio and video packets that are at least 2 bytes and are not codec
	 * configs. Each enabled track needs a known codec id, an AAC track at least one stored audio
	 * config, an AVC or HEVC track at least one stored video config, and a media packet in the
	 * list.
	 */
	public boolean isPublishStreamReady(boolean isAudioEnabled, boolean isVideoEnabled)
	{
		boolean isStreamReady = true;
		
		AMFPacket audioKeyFrame = null;
		AMFPacket videoKeyFrame = null;
		// getPlayPackets also copies the lastFlush values into lastSent as a side effect.
		List ppl = getPlayPackets();
		if (ppl != null && ppl.size() > 0)
		{
			// Stops early once both tracks have a media packet.
			for(int i=(ppl.size()-1); i>=0; i--)
			{
				AMFPacket tmpPacket = (AMFPacket)ppl.get(i);
				int packetType = tmpPacket.getType();
				if (packetType == 8)
				{
					if (audioKeyFrame == null)
					{
						// Packets under 2 bytes cannot be told apart from configs and are ignored.
						if (tmpPacket.getSize() >= 2)
						{
							// Any audio media packet counts here, not only key frames.
							if (!FLVUtils.isAudioCodecConfig(tmpPacket))
							{
								audioKeyFrame = tmpPacket;
							}
						}
					}	
				}
				else if (packetType == 9)
				{
					if (videoKeyFrame == null)
					{
						if (tmpPacket.getSize() >= 2)
						{
							if (!FLVUtils.isVideoCodecConfig(tmpPacket))
							{
								videoKeyFrame = tmpPacket;
							}
						}
					}	
				}
				if (audioKeyFrame != null && videoKeyFrame != null)
				{
					break;
				}
			}
		}
		
		// A disabled track is not checked.
		if (isAudioEnabled)
		{
			int audioId = getAudioCodecId();
			if (audioId != -1)
			{
				// Only AAC requires a stored config; other audio codecs are ready once their id is
				// known.
				if (audioId == 10)
				{
					int ccSize = 0;
					synchronized(audioCodecConfigs)
					{
						ccSize = audioCodecConfigs.size();
					}
					if (ccSize <= 0)
					{
						isStreamReady = false;
					}
				}
			}
			else
			{
				// An id of -1 means no audio packet has arrived yet.
				isStreamReady = false;
			}
			// Even with a config, the list must hold at least one audio media packet.
			if (audioKeyFrame == null)
			{
				isStreamReady = false;
			}
		}

		if (isVideoEnabled)
		{
			int videoId = getVideoCodecId();
			if (videoId != -1)
			{
				// AVC and HEVC cannot be decoded without their config, so one must be stored.
				if (videoId == 7 || videoId == 12)
				{
					int ccSize = 0;
					synchronized(videoCodecConfigs)
					{
						ccSize = videoCodecConfigs.size();
					}
					if (ccSize <= 0)
					{
						isStreamReady = false;
					}
				}
			}
			else
			{
				isStreamReady = false;
			}
			// The list must also hold at least one video media packet.
			if (videoKeyFrame == null)
			{
				isStreamReady = false;
			}
		}
		
		return isStreamReady;
	}

	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	/**
	 * Takes effect at the next deeper trim pass; 0 or less disables the cap.
	 */
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecondIn) {
		this.maxPacketsPerSecond = maxPacketsPerSecondIn;
	}
	
    /**
     * Collects extra data for the next audio packet. Repeated calls merge, with later keys
     * replacing earlier ones, and a null map is ignored.
     */
    public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
    	if (extraData != null)
    	{
	    	// The map is created on demand and dropped once it has been attached, so each audio
	    	// packet starts without extra data.
	    	if (audioExtraData == null)
	    		audioExtraData = new HashMap<String, IAMFPacketExtraData>();
	    	// The entries are copied into this class's own map.
	    	audioExtraData.putAll(extraData);
    	}
    }
    
    /**
     * Same merge rule for the next video packet.
     */
    public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
    	if (extraData != null)
    	{
	    	if (videoExtraData == null)
	    		videoExtraData = new HashMap<String, IAMFPacketExtraData>();
	    	videoExtraData.putAll(extraData);
    	}
    }
    
    /**
     * Same merge rule for the next data packet.
     */
    public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
    	if (extraData != null)
    	{
	    	if (dataExtraData == null)
	    		dataExtraData = new HashMap<String, IAMFPacketExtraData>();
	    	dataExtraData.putAll(extraData);
    	}
    }
}
