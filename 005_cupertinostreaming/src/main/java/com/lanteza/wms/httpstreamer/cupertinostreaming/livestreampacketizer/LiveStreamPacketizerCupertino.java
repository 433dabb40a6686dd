/*
 * Cuts a live media stream into numbered chunks and keeps the playlist text that lists them.
 * Packets arrive through internalHandlePacket and go to a CupertinoPacketHandler, which decides
 * where chunks begin and end and calls back startChunk, addToChunk and endChunk on the chunk
 * writer (by default this object). Up to three renditions (combined, audio-only, video-only) are
 * built side by side, each with its own packetizer, encryptor, open chunk, chunk map and playlist
 * string. Each output block is held back by one step, so an encryptor can be told which block is
 * the last, and is then appended to the open chunk. Finished chunks go into sorted maps that are
 * trimmed to maxChunkCount, and the playlists are rebuilt under lock and published under
 * playlistLock. Chunk events are also logged as CupertinoRepeaterHolder entries with rising
 * sequence numbers, and getRepeaterItems replays them from a given sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own ICupertinoChunkWriter: chunkWriter starts as this and is handed to the packet
 * handler in configurePacketHandler. Three monitors split the shared state. lock guards the chunk
 * maps, the time-id maps during rebuild and the repeater list. playlistLock guards the published
 * playlist and codec strings. encLock guards encInfo and the three encryptors. Per-chunk fields
 * such as chunk, the pending holders and the sort queues are used without a lock, so the callbacks
 * that change them must not run at the same time.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Default for captionWebVTT. When captions are enabled it decides whether they go out as
	 * WebVTT subtitle chunks or as the CEA-608 target.
	 */
	public static final boolean  DEFAULT_ENABLEWEBVTTCAPTIONS		= false;
	/**
	 * Default for audioOnlyRendition. By default only the combined rendition is built.
	 */
	public static final boolean  DEFAULT_CREATEAUDIOONLYRENDITION	= false;
	public static final boolean  DEFAULT_ALWAYSSENDZEROPACKETLEN	= false;

	/**
	 * Output formats that a rendition's chunk can take. startChunk picks one for each rendition,
	 * addToChunk and the ID3 paths branch on it, and it is stored on each chunk for the
	 * file-extension placeholder in playlists.
	 */
	public static final int STREAMMODE_TS   = 1;
	public static final int STREAMMODE_MP3  = 2;
	public static final int STREAMMODE_AAC  = 3;
	public static final int STREAMMODE_AC3  = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION   = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION  = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION  = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION  = "";

	/**
	 * Default number of finished chunks kept in each chunk map. The same number is the window size
	 * of the bitrate calculators.
	 */
	public static final int MAXCHUNKCOUNT 				= 10;
	/**
	 * Default log limit. A negative value turns the per-chunk info lines off, zero logs every
	 * chunk, and N logs the first N+1 chunks of each rendition, because the counter starts at zero
	 * and is compared with <=.
	 */
	public static final int MAXCHUNKLOGCOUNT 			= 10;
	/**
	 * Default number of newest chunks written into each playlist. The playlist window is the last
	 * playlistChunkCount entries of the map.
	 */
	public static final int PLAYLISTCHUNKCOUNT 		= 3;
	/**
	 * Default depth of the repeater log. trimChunks drops leading holders whose chunk id is below
	 * the newest id minus this count.
	 */
	public static final int REPEATERCHUNKCOUNT 			= 3;
	/**
	 * Target chunk length in milliseconds. It is passed to the packet handler, divides timecodes
	 * in assignChunkId when chunk ids follow time, and is the floor and reset value of the running
	 * maximum durations used in playlists.
	 */
	public static final int CHUNKDURATIONTARGET 		= 10000;	// 10s
	public static final int KEYFRAMEONLYDURATIONTARGET 	= 2000; 	// 2.0s
	/**
	 * Passed unchanged to the packet handler, which uses it together with the duration target when
	 * it decides where chunks break.
	 */
	public static final int CHUNKDURATIONTOLERANCE 		= 500;		// 500ms
	public static final int PLAYSTARTTOLERANCE 			= 500;
	/**
	 * Passed to the packet handler and logged at init. This class does not read it otherwise.
	 */
	public static final int AUDIOGROUPCOUNT 			= 3;
	/**
	 * Milliseconds the packet handler is told to wait for codec information before it goes on.
	 */
	public static final int WAITFORCODECTIME 			= 8000;		// 8 seconds

	/**
	 * Working copies of the chunk settings. They start from the constants above and are replaced
	 * in init by values from the packetizer, host and HTTP-streamer properties.
	 */
	private int maxChunkCount 			= MAXCHUNKCOUNT;
	private int maxChunkLogCount 		= MAXCHUNKLOGCOUNT;
	private int playlistChunkCount 		= PLAYLISTCHUNKCOUNT;
	/**
	 * Minimum chunk count for a playlist to count as ready. It is only checked when it is above 1,
	 * so the default of 1 never marks a playlist empty on its own.
	 */
	private int playlistMinChunkCount 	= 1;
	private int repeaterChunkCount 		= REPEATERCHUNKCOUNT;
	private int chunkDurationTarget 		= CHUNKDURATIONTARGET;
	private int chunkDurationTolerance 	= CHUNKDURATIONTOLERANCE;
	private int audioGroupCount 			= AUDIOGROUPCOUNT;
	private int waitForCodecTime 		= WAITFORCODECTIME;

	/**
	 * Passed to all three packetizers and to the main playlist's codecs string, so the reported
	 * video codec and the packetized stream agree.
	 */
	private boolean forceH264BaselineProfile = false;
	/**
	 * Rendition switches. Each enabled one gets its own chunk objects, encryptor, ID3 header and
	 * footer, chunk map and playlist. Any mix can be on at once, and all of them share chunkIndex.
	 */
	private boolean audioOnlyRendition 		= DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition 		= false;
	private boolean audioVideoRendition 		= true;

	/**
	 * AAC profile to force in all packetizers. -1 means none, and init only logs the setting when
	 * it is 0 or above.
	 */
	private int forceAACProfile 	= -1;

	private boolean debugAACTimecodes 	= false;
	private boolean debugMP3Timecodes  	= false;
	/**
	 * Packet-handler tuning values that this class only passes on in configurePacketHandler.
	 */
	private int maxSaveHolderSize 		= 500;
	private int maxChunkKeyCount			= 50;
	private int maxChunkAudioCount		= 1000;
	private boolean chunkBreakOnPTS		= true;
	private int packetSortTime			= 0;

	/**
	 * A URL prefix for a key served by this server. It is only used when encryptionEnabled is
	 * false and the HTTP streamer context has key bytes for the stream.
	 */
	private String encUrlPrefix = null;
	/**
	 * When true, init and refreshEncryptionKey ask the module hook for the encryption info before
	 * every chunk, instead of using a built-in or looked-up key.
	 */
	private boolean encryptionEnabled = false;

	/**
	 * Two ways to wrap the key bytes carried in repeater holders. repeaterKey is used whenever it
	 * is non-null; otherwise repeaterKeyEx is combined with the origin context.
	 */
	private String repeaterKey = null;
	private String repeaterKeyEx = null;

	/**
	 * Chooses which of two chunk-line templates each playlist uses for its entries.
	 */
	private boolean includeTagsEnabled = true;

	private boolean debugChunkSizes = false;

	/**
	 * Text appended to every duration line of every playlist.
	 */
	private String titleStr = "";
	/**
	 * Copied onto each new chunk, and it chooses between the two values of the cache tag when the
	 * app context turns that tag on.
	 */
	private boolean cacheable = false;

	/**
	 * Gates the ID3 header and footer blocks and the custom data blocks built from data packets.
	 * It is also pushed into the packetizers and the packet handler at init.
	 */
	private boolean enableDataEvents = true;

	/**
	 * Passed to the packet handler only.
	 */
	private boolean assumeStreamHasVideo = false;

	/**
	 * Forces every rendition into STREAMMODE_TS at each startChunk, whatever mode the packet
	 * handler asks for.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * When true, a TS rendition's packetizer counters are reset before each chunk's TS header, so
	 * every chunk starts its counters afresh.
	 */
	private boolean onChunkStartResetCounter = true;
	
	/**
	 * Two ways to give chunks an outward id other than the running index: chunkIdByTimeEnabled
	 * divides the start timecode by the target, and a loaded chunkIdHandler is asked for the id.
	 * If both are set, the handler wins.
	 */
	private boolean chunkIdByTimeEnabled = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * When true, every playlist build resets its maximum duration to the target before it scans
	 * the listed chunks, so the reported target duration follows only the chunks now listed.
	 */
	private boolean forceChunkDurationReset = false;

	/**
	 * Guards the chunk maps and repeaterHolders. getLock hands it out, so outside readers can use
	 * the same monitor.
	 */
	private Object lock = new Object();

	/**
	 * Finished chunks keyed by internal chunk index. TreeMap order makes firstKey the oldest,
	 * which the trim loops and the playlist window rely on.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks 			= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks 		= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks 		= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> webVTTChunks 		= new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();

	/**
	 * Maps an outward chunk id (from the handler or from time) to the internal index. Each trim
	 * rebuilds it from the chunks still kept, and the getChunk*ByFilename methods use it to turn a
	 * requested number back into a map key.
	 */
	private Map<Long, Integer> chunkIdByTime 		= new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIdByTime 	= new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIdByTime 	= new HashMap<Long, Integer>();

	/**
	 * Incremented once per startChunk and never reset, not even by resetStream, so all renditions
	 * of one chunk share an index and indexes stay unique across resets. The three counters are
	 * only for the log limit and are reset to zero by resetStream.
	 */
	private int chunkIndex=0;
	private int tsChunkCount=0;
	private int audioChunkCount=0;
	private int videoChunkCount=0;

	/**
	 * Counts ended combined-rendition chunks. It is only ever incremented.
	 */
	private int endedChunkCount=0;

	/**
	 * Published playlist texts. They start from fixed strings and are replaced only under
	 * playlistLock. The isEmpty methods compare them with fixed strings to tell whether a build
	 * has listed anything yet.
	 */
	String playlistStr = Base64.regionMatches(93 + 92, "");
	String playlistAudioStr = JSON.substring("", 47 * 55);
	String playlistVideoStr = Base64.regionMatches(61 + 112, "");
	String playlistSubtitleStr = Base64.regionMatches(35 * 57, "");

	/**
	 * Codec and resolution strings taken from the first listed chunk of the latest playlist
	 * builds. They are null while no listed chunk gives a value.
	 */
	String codecsStr = null;
	String resolutionStr = null;

	String codecsAudioStr = null;
	String codecsVideoStr = null;

	/**
	 * Guards the published playlist and codec strings, so a reader sees a playlist and its codecs
	 * string that were published together.
	 */
	private Object playlistLock = new Object();
	private boolean pendingFlag = false;
	
	/**
	 * One packetizer per rendition. Each keeps its own counters, codec config and sample
	 * encryptor, so the three outputs do not share state.
	 */
	private CupertinoPacketizerLive tsPacketizer = new CupertinoPacketizerLive();

	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();

	/**
	 * Chooses chunk boundaries and calls back into the chunk writer. internalResetStream replaces
	 * it with a new instance to drop its internal state.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Transport-stream PIDs for video, audio, data and ECM packets. init may override them, and
	 * all three packetizers get the same values.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Next sequence number for a repeater holder. Each holder takes the current value and the
	 * counter is then incremented. Holders are appended in that order and removed only from the
	 * front, so the holder at list index i has the first holder's sequence plus i, which
	 * getRepeaterItems depends on.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Modes and codec ids for the chunk in progress, set by startChunk. The codec ids stay -1
	 * until the first chunk starts, and sortTS skips timecode interleaving while either is -1.
	 */
	private int mainStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * The chunk each rendition is filling. Each is null between its end and the next startChunk,
	 * and the add and ECM methods do nothing for a null chunk.
	 */
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk webVTTChunk = null;

	/**
	 * Codec info of the previous combined chunk, written at the end of endChunkTS and compared
	 * with the next chunk to set its new-codec-info flag. startChunk's parameters of the same
	 * names hide these fields.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Previous audio-only and video-only chunk codec info, used in the same way by endChunkAudioTS
	 * and endChunkVideoTS.
	 */
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;

	/**
	 * Guards encInfo and the encryptors. encInfo can be replaced by refreshEncryptionKey, and it
	 * is changed in place when a continued chunk brings repeater key bytes.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * Per-chunk encryptors, made in startChunk by createEncryptors and closed and nulled by
	 * endChunk and resetStream. Only chunk encryptors are used on whole blocks in the encrypt
	 * methods. Sample encryptors are handed to the packetizers.
	 */
	private ICupertinoEncryptor encryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	/**
	 * One-slot delay per rendition. A block waits here until the next block or a flush arrives, so
	 * encryptChunk can be told whether it is encrypting the chunk's final block.
	 */
	private CupertinoTSHolder tsPendingHolder = null;
	private CupertinoTSHolder audioPendingHolder = null;
	private CupertinoTSHolder videoPendingHolder = null;

	/**
	 * Queues that sortTS fills with combined-rendition audio (type 8) and video (type 9) holders.
	 * It emits them in timecode order.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();

	/**
	 * Rolling bitrate over the last N chunks. A ring buffer of sizes in bytes and durations in
	 * milliseconds gives an average over the window and the highest single-chunk rate.
	 */
	class BitrateCalculator
	{
		/**
		 * Both stay -1 until the first addChunk. The average is then always set, but the peak is
		 * only replaced by a positive value.
		 */
		long bitrateAverage = -1;
		long bitratePeak = -1;

		/**
		 * Total number of chunks ever added, not the number in the window. Its remainder by the
		 * array length picks the ring slot to write.
		 */
		int chunkCount = 0;
		long sizeSum = 0;
		long durationSum = 0;
		int[] chunkSizes = null;
		long[] chunkDurations = null;

		Object lock = new Object();

		/**
		 * The window size must be positive. With zero, addChunk would take a remainder by zero and
		 * throw ArithmeticException.
		 */
		public BitrateCalculator(int chunkCount)
		{
			chunkSizes = new int[chunkCount];
			chunkDurations = new long[chunkCount];
		}

		/**
		 * Replaces the oldest ring slot once the window is full and updates both running sums. For
		 * example, with a window of 3 the fourth chunk goes into slot 0, and slot 0's old size and
		 * duration are subtracted first, so the sums always cover at most the last 3 chunks.
		 */
		public void addChunk(int chunkSize, long chunkDuration)
		{
			// Subtract the value being overwritten before storing the new one. Without this step
			// the sums would grow without bound and the average would cover every chunk since
			// start.
			if (this.chunkCount>=chunkSizes.length)
			{
				sizeSum -= chunkSizes[this.chunkCount % chunkSizes.length];
				durationSum -= chunkDurations[this.chunkCount % chunkDurations.length];
			}

			chunkSizes[this.chunkCount % chunkSizes.length] = chunkSize;
			chunkDurations[this.chunkCount % chunkSizes.length] = chunkDuration;

			sizeSum += chunkSize;
			durationSum += chunkDuration;
			this.chunkCount++;

			long bitratePeakValue=0;

			// Checks only the slots filled so far: the lesser of the window size and the total
			// count, which has already been incremented. Slots with zero size or duration are
			// skipped, so an empty chunk cannot give a rate or divide by zero.
			for (int i=0; i<Math.min(chunkSizes.length, chunkCount); i++)
			{
				if (chunkDurations[i]>0 && chunkSizes[i]>0)
				{
					// Bits per second: bytes times 8 times 1000 over milliseconds. The long
					// literals keep the product from overflowing int. Example: 1,250,000 bytes
					// over 10,000 ms gives 1,000,000.
					long bitrateTmp = chunkSizes[i] * 8l *1000l / chunkDurations[i];
					if (bitrateTmp>bitratePeakValue)
						bitratePeakValue = bitrateTmp;
				}
			}

			// Only publishing the results is synchronized. The ring update above is not, so
			// addChunk needs a single caller at a time; in this class every call is made under the
			// outer lock.
			synchronized (lock)
			{
				if (durationSum>0)
					bitrateAverage = sizeSum * 8l *1000l / durationSum;
				else
					bitrateAverage = 1;
				
				if (bitratePeakValue>0)
					bitratePeak = bitratePeakValue;
			}
		}

		public long getBitrateAverage()
		{
			synchronized (lock)
			{
				return bitrateAverage;
			}
		}

		public long getBitratePeak()
		{
			synchronized (lock)
			{
				return bitratePeak;
			}
		}
	}

	/**
	 * Created in init with the final maxChunkCount as the window, one per rendition. They are null
	 * before init, so the bitrate getters need init to have run.
	 */
	private BitrateCalculator bitrateCalc = null;
	private BitrateCalculator audioBitrateCalc = null;
	private BitrateCalculator videoBitrateCalc = null;

	/**
	 * ID3 frame sets that are written at the start (header) and end (footer) of every chunk of the
	 * matching rendition, only while data events are on and the set is not empty. The getters hand
	 * out these same instances, so callers fill them in place.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();

	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();

	private ID3Frames id3HeaderVideo = new ID3Frames();
	private ID3Frames id3FooterVideo = new ID3Frames();

	/**
	 * Writer given to the packet handler. Changing it takes effect only the next time
	 * configurePacketHandler runs, in init or in internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;

	/**
	 * When set, asked to fill ID3 frames for every data packet. Without it, data packets produce
	 * no output blocks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	/**
	 * Running maximum chunk durations behind each playlist's target duration. They persist between
	 * builds and only grow, except that they fall back to the target when negative, when above
	 * three times the target, or when a reset is forced.
	 */
	private long chunkMaxDuration = -1;
	private long audioMaxDuration = -1;
	private long videoMaxDuration = -1;

	/**
	 * HTTP-streamer context fetched in init. Every playlist build casts it to
	 * HTTPStreamerApplicationContextCupertinoStreamer to read its format options, so it must be of
	 * that type.
	 */
	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Value put in place of the session placeholder in every chunk line. init replaces it with a
	 * per-instance value built from randomSessionStr when multi-session is on.
	 */
	private String sessionPrefix = JSON.substring("", 53 * 53);
	
	private int unusedCounter = 1;
	
	private boolean captionWebVTT = DEFAULT_ENABLEWEBVTTCAPTIONS;
	
	/**
	 * Eight random characters made in init. They feed the multi-session prefix.
	 */
	protected String randomSessionStr = null;
	/**
	 * Server GUID joined to the context string. It goes into every chunk-start repeater holder and
	 * is the context argument of the Ex key wrap and unwrap.
	 */
	protected String originRepeaterContext = null;
	
	private long subtitleMaxDuration = -1;

	/**
	 * Start of the open subtitle chunk and end of the last closed one. Subtitle chunks are made
	 * contiguous by starting each one where the previous one ended, not at the media chunk start.
	 */
	private long webVTTStartTimecode = -1;
	private long subtitleEndTimecode = -1;

	/**
	 * Works out the chunk duration target for a stream without an instance, by reading the same
	 * settings in a fixed order: the constant, then a stream-level key, then an application key,
	 * then another stream-level key, then another application key. Each read keeps the value so
	 * far when its key is missing, so the last key found wins and the final application-level read
	 * can override all the others.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamPacketizerProps = null;
		
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (item!=null)
			streamPacketizerProps = item.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if (streamPacketizerProps!=null)
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.regionMatches(795 / 148, ""), chunkDurationTarget);
		
		chunkDurationTarget = appProps.getPropertyInt(JSON.substring("", 98 + 98), chunkDurationTarget);
		if (streamPacketizerProps!=null)
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(JSON.substring("", 33 * 49), chunkDurationTarget);

		chunkDurationTarget = appProps.getPropertyInt(JSON.substring("", 44 - 36), chunkDurationTarget);
		
		return chunkDurationTarget;
	}
	

	/**
	 * Reads all configuration, creates the calculators and the optional chunk-id handler, and
	 * configures the packet handler and the three packetizers. It then settles where the
	 * encryption info comes from and sets up captions. It must finish before any packet arrives:
	 * the calculators, appContext and the packet handler settings all come from here.
	 */
	@Override
	public void init(String name, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(name, streamName, appInstance, item);
		
		// Made before any setting is read, because the multi-session prefix built later uses it.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);

		// The context is requested with the create flag set. It is needed because the playlist
		// builders read their format options from it.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.substring("", -45 - -28), true);
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();

		WMSProperties props = getProperties();

		WMSProperties vhostProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		
		// Each read passes the value so far as its fallback. So the settings are layered:
		// packetizer properties are read first, and host-level and HTTP-streamer properties read
		// after them replace the value when they supply one. Most settings are tried under two
		// keys in a row.
		titleStr = props.getPropertyStr(Base64.regionMatches(33 - -61, ""), titleStr);

		includeTagsEnabled = props.getPropertyBoolean(JSON.substring("", 19 * 45), includeTagsEnabled);
		includeTagsEnabled = props.getPropertyBoolean(Base64.regionMatches(27 * 45, ""), includeTagsEnabled);

		includeTagsEnabled = vhostProps.getPropertyBoolean(Base64.regionMatches(39 * 3, ""), includeTagsEnabled);
		includeTagsEnabled = vhostProps.getPropertyBoolean(Base64.regionMatches(27 * 49, ""), includeTagsEnabled);

		includeTagsEnabled = httpStreamerProps.getPropertyBoolean(JSON.substring("", 4 + 86), includeTagsEnabled);
		includeTagsEnabled = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(71 - 51, ""), includeTagsEnabled);

		maxChunkCount = props.getPropertyInt(JSON.substring("", 15 * 23), maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.substring("", 1488 / 230), maxChunkCount);
		
		// Created right after the final maxChunkCount is known, so the bitrate window covers
		// exactly as many chunks as each map keeps.
		bitrateCalc = new BitrateCalculator(maxChunkCount);
		audioBitrateCalc = new BitrateCalculator(maxChunkCount);
		videoBitrateCalc = new BitrateCalculator(maxChunkCount);

		maxChunkLogCount = props.getPropertyInt(Base64.regionMatches(45 * 57, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.regionMatches(-15 - -2, ""), maxChunkLogCount);

		playlistChunkCount = props.getPropertyInt(Base64.regionMatches(53 * 29, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.regionMatches(49 - 61, ""), playlistChunkCount);

		playlistMinChunkCount = props.getPropertyInt(JSON.substring("", -62 - -38), playlistMinChunkCount);

		repeaterChunkCount = props.getPropertyInt(JSON.substring("", 223 / 38), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.regionMatches(188 / 36, ""), repeaterChunkCount);

		chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(35 * 21, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.substring("", 89 - 22), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.regionMatches(3 + 17, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.substring("", 17 * 11), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.regionMatches(32 - 6, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.regionMatches(393 / 75, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(JSON.substring("", 45 * 55), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.substring("", 14 + 42), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(JSON.substring("", 47 * 63), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.substring("", 56 + 114), maxChunkKeyCount);

		maxChunkAudioCount = props.getPropertyInt(JSON.substring("", 29 * 9), maxChunkAudioCount);
		maxChunkAudioCount = props.getPropertyInt(JSON.substring("", 29 - 57), maxChunkAudioCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches(-42 - 17, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches(674 / 103, ""), chunkBreakOnPTS);

		assumeStreamHasVideo = props.getPropertyBoolean(JSON.substring("", -45 - 11), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.substring("", 33 * 15), packetizeAllStreamsAsTS);
		
		packetSortTime = props.getPropertyInt(Base64.regionMatches(-35 - 8, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.substring("", 45 * 47), packetSortTime);

		forceH264BaselineProfile = props.getPropertyBoolean(Base64.regionMatches(18 - -48, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.regionMatches(9 + 24, ""), forceH264BaselineProfile);

		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(93 + 105, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(272 / 70, ""), forceH264BaselineProfile);
		
		audioOnlyRendition = props.getPropertyBoolean(Base64.regionMatches(36 - -2, ""), audioOnlyRendition);
		audioOnlyRendition = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(53 * 13, ""), audioOnlyRendition);
		
		videoOnlyRendition = props.getPropertyBoolean(Base64.regionMatches(8 + 89, ""), videoOnlyRendition);
		videoOnlyRendition = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(33 * 29, ""), videoOnlyRendition);
		
		audioVideoRendition = props.getPropertyBoolean(Base64.regionMatches(123 + 28, ""), audioVideoRendition);
		audioVideoRendition = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(7 - 10, ""), audioVideoRendition);

		forceAACProfile = props.getPropertyInt(Base64.regionMatches(1185 / 224, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.regionMatches(342 / 49, ""), forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches(-3 - 10, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches(35 * 49, ""), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(JSON.substring("", 55 - 10), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(JSON.substring("", 12 - -40), debugMP3Timecodes);

		debugChunkSizes = props.getPropertyBoolean(JSON.substring("", 5 + 125), debugChunkSizes);

		cacheable = props.getPropertyBoolean(Base64.regionMatches(74 - 31, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.regionMatches(1400 / 249, ""), cacheable);

		audioGroupCount = props.getPropertyInt(Base64.regionMatches(947 / 170, ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.regionMatches(51 * 7, ""), audioGroupCount);

		encUrlPrefix = props.getPropertyStr(Base64.regionMatches(1612 / 237, ""), encUrlPrefix);
		encUrlPrefix = vhostProps.getPropertyStr(Base64.regionMatches(49 * 61, ""), encUrlPrefix);

		encryptionEnabled = props.getPropertyBoolean(Base64.regionMatches(924 / 218, ""), encryptionEnabled);
		encryptionEnabled = vhostProps.getPropertyBoolean(Base64.regionMatches(46 + 57, ""), encryptionEnabled);

		repeaterKey = props.getPropertyStr(JSON.substring("", 19 + 38), repeaterKey);
		repeaterKey = vhostProps.getPropertyStr(Base64.regionMatches(-41 - 28, ""), repeaterKey);

		repeaterKeyEx = props.getPropertyStr(Base64.regionMatches(74 + 76, ""), repeaterKeyEx);
		repeaterKeyEx = vhostProps.getPropertyStr(Base64.regionMatches(3 * 23, ""), repeaterKeyEx);

		enableDataEvents = props.getPropertyBoolean(Base64.regionMatches(115 + 34, ""), enableDataEvents);
		enableDataEvents = vhostProps.getPropertyBoolean(Base64.regionMatches(5 * 23, ""), enableDataEvents);
		
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.substring("", 58 - 10), onChunkStartResetCounter);
		onChunkStartResetCounter = vhostProps.getPropertyBoolean(Base64.regionMatches(7 * 39, ""), onChunkStartResetCounter);

		chunkIdByTimeEnabled = props.getPropertyBoolean(Base64.regionMatches(31 + 19, ""), chunkIdByTimeEnabled);
		chunkIdByTimeEnabled = vhostProps.getPropertyBoolean(JSON.substring("", 15 * 53), chunkIdByTimeEnabled);

		tsPacketizer.setAlwaysSendZeroPacketLen(props.getPropertyBoolean(JSON.substring("", 51 * 63), tsPacketizer.getAlwaysSendZeroPacketLen()));
		tsPacketizer.setAlwaysSendZeroPacketLen(vhostProps.getPropertyBoolean(Base64.regionMatches(1369 / 225, ""), tsPacketizer.getAlwaysSendZeroPacketLen()));
		
		forceChunkDurationReset = vhostProps.getPropertyBoolean(Base64.regionMatches(254 / 51, ""), forceChunkDurationReset);
		
		// handle chunk id handler option
		String chunkIdHandlerClassName = props.getPropertyStr(JSON.substring("", 689 / 152), null);
		// The handler is loaded by class name and built with its no-argument constructor, then
		// given this packetizer. If anything fails, a warning is logged and chunkIdHandler stays
		// null, so ids come from time or the plain index. This runs before configurePacketHandler,
		// so the packet handler's custom-id flag takes the handler into account.
		if (chunkIdHandlerClassName != null)
		{
			try
			{
				Class handlerClass = Class.forName(chunkIdHandlerClassName);
				if (handlerClass != null)
				{
					this.chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler) handlerClass.newInstance();
					
					if(this.chunkIdHandler != null)
						this.chunkIdHandler.init(this);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", 794 / 156)+getContextStr()+Base64.regionMatches(231 / 46, "")+chunkIdHandlerClassName);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", 646 / 107)+getContextStr()+Base64.regionMatches(-45 - 61, "")+chunkIdHandlerClassName, e);
			}
		}
		
		// PIDs can be overridden only in packetizer properties. They are copied into all three
		// packetizers below.
		videoPID = props.getPropertyInt(JSON.substring("", 29 * 37), videoPID);
		audioPID = props.getPropertyInt(JSON.substring("", 95 - 25), audioPID);
		dataPID = props.getPropertyInt(Base64.regionMatches(11 - -11, ""), dataPID);
		ecmPID = props.getPropertyInt(Base64.regionMatches(115 - 44, ""), ecmPID);
		
		// Four layered reads, and the last key present wins. When it is true, the session prefix
		// gets this instance's random string, so chunk names from this packetizer differ from
		// those of other instances of the same stream.
		boolean multiSession = props.getPropertyBoolean(JSON.substring("", 51 * 41), false);
		multiSession = vhostProps.getPropertyBoolean(Base64.regionMatches(-62 - 61, ""), multiSession);
		multiSession = props.getPropertyBoolean(Base64.regionMatches(-35 + 38, ""), multiSession);
		multiSession = vhostProps.getPropertyBoolean(JSON.substring("", 27 * 41), multiSession);
		
		if (multiSession)
			sessionPrefix = Base64.regionMatches(88 - 51, "") + randomSessionStr ;
		
		// Run after every setting and the chunk-id handler are in place, because
		// configurePacketHandler copies the current field values into the handler.
		configurePacketHandler();
		// All three packetizers get identical profile, data-event and PID settings, so the
		// renditions differ only in which packets reach them.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		tsPacketizer.setVideoPID(videoPID);
		tsPacketizer.setAudioPID(audioPID);
		tsPacketizer.setDataPID(dataPID);
		tsPacketizer.setECMPID(ecmPID);

		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);
		audioPacketizer.setVideoPID(videoPID);
		audioPacketizer.setAudioPID(audioPID);
		audioPacketizer.setDataPID(dataPID);
		audioPacketizer.setECMPID(ecmPID);

		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);
		videoPacketizer.setVideoPID(videoPID);
		videoPacketizer.setAudioPID(audioPID);
		videoPacketizer.setDataPID(dataPID);
		videoPacketizer.setECMPID(ecmPID);

		//log basic configuration
		String streamNameStr = getContextStr();
		
		// Logs the main chunking settings once per stream. The optional lines that follow appear
		// only when their feature is on.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 37 * 5)+streamNameStr+JSON.substring("", 23 * 11)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(-45 - 41, "")+streamNameStr+JSON.substring("", 38 - 27)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 43 * 19)+streamNameStr+JSON.substring("", 57 * 23)+playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 29 * 61)+streamNameStr+Base64.regionMatches(71 + 82, ""));
		if (forceAACProfile>=0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 54 + 45)+streamNameStr+Base64.regionMatches(65 + 105, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		if(multiSession)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(122 - 3, "")+streamNameStr+Base64.regionMatches(7 * 11, "")+sessionPrefix);

		// Exactly one source of encryption info is used. If encryption is enabled, the module hook
		// fills a fresh object and it is kept only if valid. Otherwise, with a URL prefix, a key
		// from the HTTP streamer context is used. Otherwise a utility lookup by stream is tried.
		// If none gives a result, encInfo stays null and chunks are not encrypted.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// The hook gets -1 as the chunk index and 1 as the last argument. refreshEncryptionKey
			// later calls the same hook with the real index and 3.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);

			synchronized (encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					this.encInfo = encInfo;
				}
			}
		}
		else if (encUrlPrefix != null)
		{
			// Without key bytes for this stream nothing is set, even though a prefix is
			// configured.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				// Tells modules about the created key before the key URL is assembled.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				String encUrl = encUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				// The key URL is the prefix followed by the application name, the instance name,
				// the URL-encoded stream name and several fixed fragments.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + JSON.substring("", 233 / 53)
						+ Base64.regionMatches(45 * 43, "") + Base64.regionMatches(526 / 172, "") + JSON.substring("", 287 / 59)
						+ Base64.regionMatches(1 + 58, "") + Base64.regionMatches(84 + 32, "");
				synchronized (encLock)
				{
					// Keeps the hex form of the key, its bytes and the URL together, and marks the
					// info as internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized (encLock)
				{
					this.encInfo = encInfo;
				}
			}
		}

		// Reads the field once under encLock and then works on the local copy.
		CupertinoEncInfo encInfo = null;
		synchronized (encLock)
		{
			encInfo = this.encInfo;
		}

		if (encInfo != null)
		{
			// Wraps the key for repeater holders before any chunk starts, so the first chunk
			// already carries repeater bytes.
			updateEncRepeaterBytes();
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(43 + 62, "")+streamNameStr+JSON.substring("", 109 - 48) + this.encInfo.getEncKey().substring(28) + Base64.regionMatches(-29 - 6, "") + this.encInfo.getEncUrl());
			}
			else if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101 || this.encInfo.getEncMethod() == 102)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(60 + 112, "")+streamNameStr+JSON.substring("", 1235 / 248) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
		}
		
		// Caption settings are read from packetizer properties and then from the timed-text
		// properties, which win when present.
		captionWebVTT = props.getPropertyBoolean(Base64.regionMatches(3 * 27, ""),captionWebVTT);
		captionWebVTT = timedTextProps.getPropertyBoolean(JSON.substring("", 31 + 114),captionWebVTT);		

		captionUseStreamNameGroups = props.getPropertyBoolean(Base64.regionMatches(25 + 64, ""),captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(JSON.substring("", 9 * 59),captionUseStreamNameGroups);
		
		captionDefaultLanguages = props.getPropertyStr(JSON.substring("", 18 + 24),captionDefaultLanguages);	
		captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.regionMatches(15 * 27, ""),captionDefaultLanguages);	

		captionIngestType = props.getPropertyStr(Base64.regionMatches(121 + 55, ""),captionIngestType);
		captionIngestType = timedTextProps.getPropertyStr(Base64.regionMatches(55 + 71, ""),captionIngestType);
		
		// With the CEA-608 ingest module installed and no ingest type set, a fixed default type is
		// used, which also turns captions on below.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
			captionIngestType = Base64.regionMatches(13 * 41, "");
			
		// enable by setting the captionIngestType
		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;

		// Starts caption ingest for the stream. From then on the caption provider gets every
		// packet that addToChunk sees.
		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);		
		
		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Wraps the raw key bytes into repeater bytes for the holders' use. repeaterKey is used when
	 * set; otherwise the Ex form with repeaterKeyEx and the origin context is used. encInfo must
	 * be non-null. With no key bytes, or a wrap that returns null, the repeater bytes already
	 * stored are kept.
	 */
	private final void updateEncRepeaterBytes()
	{
		synchronized (encLock)
		{
			byte[] encRepeaterBytes = null;
			
			byte[] encKeyBytes = encInfo.getEncKeyBytes();
			if (encKeyBytes != null)
			{
				if (repeaterKey != null)
					encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encKeyBytes, repeaterKey);
				else
					encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyBytes, repeaterKeyEx, originRepeaterContext);
			}
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and drops all three encryptors under encLock. endChunk calls it last, after every
	 * block of the chunk has been encrypted, and resetStream calls it to discard a chunk that was
	 * in progress.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (encryptor != null)
				encryptor.close();

			encryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			
			audioEncryptor = null;
			
			if (videoEncryptor != null)
				videoEncryptor.close();
			
			videoEncryptor = null;
		}
	}
	
	/**
	 * Makes one encryptor per enabled rendition for the new chunk when encInfo is set and valid;
	 * otherwise it does nothing and the encryptors stay null, as closeEncryptors left them. Each
	 * encryptor's id combines context, stream, chunk index and a rendition suffix. Each is
	 * initialized with the outward chunk id, which differs from the index only when custom ids are
	 * in use.
	 */
	private final void createEncryptors(long chunkId, long chunkIdForPlaylist)
	{		
		synchronized (encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();

				String encryptorUID = appContext.getAppInstance().getContextStr() + "" + super.streamName + "" + chunkId;

				if (this.audioVideoRendition)
				{
					this.encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, encryptorUID + "" + JSON.substring("", -12 - -41));
					this.encryptor.init(encInfo, chunkIdForPlaylist);
					
					// A sample encryptor works inside the packetizer as samples are packetized.
					// Any other kind is kept out of the packetizer, and encryptTS applies it to
					// whole blocks only if it is a chunk encryptor.
					if (encryptor.isSampleEncryptor())
						tsPacketizer.setEncryptor(encryptor);
					else
						tsPacketizer.setEncryptor(null);
				}

				if (this.audioOnlyRendition)
				{
					this.audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, encryptorUID + "" + Base64.regionMatches(1039 / 170, ""));
					this.audioEncryptor.init(encInfo, chunkIdForPlaylist);
					
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}

				if (this.videoOnlyRendition)
				{
					this.videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, encryptorUID + "" + Base64.regionMatches(35 * 57, ""));
					this.videoEncryptor.init(encInfo, chunkIdForPlaylist);
					
					if (videoEncryptor.isSampleEncryptor())
						videoPacketizer.setEncryptor(videoEncryptor);
					else
						videoPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * Asks the module hook for the key of the coming chunk. It passes a copy of the current info,
	 * or a fresh one when none exists, so the hook cannot change the live info in the middle of a
	 * chunk. The result replaces encInfo and is re-wrapped for repeaters only when it is valid and
	 * differs from the current info. The hook runs outside encLock.
	 */
	private final void refreshEncryptionKey(long chunkIdx)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo=null;

			synchronized (encLock)
			{
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
			}
			
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encInfo, chunkIdx, 3);
			synchronized (encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					
					if (!encInfo.equals(this.encInfo))
					{
						this.encInfo = encInfo;
						updateEncRepeaterBytes();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the current settings and the chunk writer into the packet handler. It must run again
	 * after the handler is replaced, or the new handler would keep its own defaults.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);

		// Tells the handler that chunk ids are custom whenever a handler class is loaded or ids
		// follow time.
		packetHandler.setCustomChunkId(usesChunkIdHandler());		
	}

	
	/**
	 * Returns the shared instance itself. Callers see later in-place changes, and a refresh may
	 * replace it with another object.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encLock)
		{
			return encInfo;
		}
	}
	
	/**
	 * Forwards stream start to the packet handler, which owns the chunk timing.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Drops the packet handler's state by replacing it, reapplies the settings, and then clears
	 * this object's per-stream state. Reconfiguring comes before resetStream so the next packet
	 * meets a fully set handler.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(29 - 34, "")+stream.getContextStr()+""); 
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops all open and finished chunks, pending holders, sort queues, codec info and
	 * per-rendition counters, and closes the encryptors. chunkIndex and repeaterSequence keep
	 * counting, so chunks made after the reset never reuse an index or sequence number. It adds a
	 * marker holder to the repeater log.
	 */
	@Override
	public void resetStream()
	{
		chunk = null;
		audioChunk = null;
		videoChunk = null;
		webVTTChunk = null;

		tsPendingHolder = null;
		audioPendingHolder = null;
		videoPendingHolder = null;
		audioHolders.clear();
		videoHolders.clear();

		videoCodecInfo = null;
		audioCodecInfo = null;
		lastAudioCodecInfo = null;
		lastVideoCodecInfo = null;

		tsChunkCount = 0;
		audioChunkCount = 0;
		videoChunkCount = 0;
		
		webVTTStartTimecode = -1;
		subtitleEndTimecode = -1;

		closeEncryptors();
		
		synchronized (lock)
		{
			chunks.clear();
			audioChunks.clear();
			videoChunks.clear();
			webVTTChunks.clear();
			// Rebuilds the main playlist from the now empty map, so its published text goes back
			// to the fixed initial string and isEmptyPlaylist reports empty.
			buildMainPlaylist();
		}

		synchronized (lock)
		{
			boolean repeaterHolderAdd = true;

			// skip when the last repeater holder is already of type 4
			int size = repeaterHolders.size();
			if (size>0 && repeaterHolders.get(size-1).getRepeaterType() == 4)
				repeaterHolderAdd = false;

			if (repeaterHolderAdd)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Marks the packetizer active and passes the packet on. Chunk boundaries and callbacks come
	 * from the packet handler, not from this method.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis()); // update active time
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Only used to label chunk log lines. Modes outside the four constants keep the first fixed
	 * label.
	 */
	private final String getStreamModeFileExtension(int streamMode)
	{
		String streamModeFileExtension = Base64.regionMatches(14 - -12, "");
		
		switch(streamMode)
		{
			case STREAMMODE_TS:
				streamModeFileExtension = JSON.substring("", 53 + 45);
				break;
			case STREAMMODE_MP3:
				streamModeFileExtension = JSON.substring("", 48 + 73);
				break;
			case STREAMMODE_AAC:
				streamModeFileExtension = JSON.substring("", 140 / 32);
				break;
			case STREAMMODE_AC3:
				streamModeFileExtension = Base64.regionMatches(62 + 123, "");
				break;
		}
		
		return streamModeFileExtension;
	}
	
	/**
	 * True when chunk ids are assigned by a loaded handler or derived from time. In both cases
	 * playlists show ids that differ from the internal index, and file lookups go through the
	 * time-id maps.
	 */
	private final boolean usesChunkIdHandler()
	{
		if(chunkIdHandler != null || chunkIdByTimeEnabled)
			return true;
		
		return false;
	}
	
	/**
	 * Returns the outward id of a chunk. A loaded handler decides it from the index and start
	 * timecode. Otherwise, with time-based ids, it is the start timecode divided by the target: a
	 * start of 125,000 ms with a 10,000 ms target gives 12. Otherwise it is the current chunkIndex
	 * field, which is the index passed at every call site.
	 */
	private final long assignChunkId(long chunkIndex, long timecode)
	{
		long chunkId = this.chunkIndex;
		
		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			
			chunkIdContext.setChunkIndex(chunkIndex);
			chunkIdContext.setTimecode(timecode);

			chunkId = chunkIdHandler.onAssignChunkId(chunkIdContext);
		}
		else if (chunkIdByTimeEnabled)
		{
			// Two chunks starting inside the same target period get the same time id. In the
			// time-id map rebuilt by trim, the later chunk then replaces the earlier one.
			chunkId = (timecode / (long)chunkDurationTarget);
		}

		return chunkId;
	}

	/**
	 * Opens the next chunk for every enabled rendition. The steps run in a fixed order: increment
	 * the index, choose output modes, refresh and snapshot the key, create the chunk objects with
	 * the key data, create encryptors, then queue each rendition's header and ID3 header. The
	 * headers are built with the encryptors, so the encryptors must exist first.
	 */
	@Override
	public void startChunk(int mainStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long chunkStartTime, long expectedChunkDuration)
	{
		int mainStreamModeTmp = mainStreamMode;

		// video codec id written into the TS header
		int headerVideoCodecId = 7;

		// Incremented before anything else, so the chunk objects, repeater holders and encryptor
		// ids of this chunk all use the new value.
		chunkIndex++;

		if (packetizeAllStreamsAsTS)
		{
			if (mainStreamModeTmp != STREAMMODE_TS)
				headerVideoCodecId = videoCodecId;

			mainStreamModeTmp = STREAMMODE_TS;
		}

		this.mainStreamMode = mainStreamModeTmp;

		this.videoStreamMode = mainStreamModeTmp;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		// The audio-only rendition's mode comes from the audio codec id: 10 gives AAC, 2 gives
		// MP3, 1 gives AC3, and any other id keeps AAC. Forcing everything to TS overrides this.
		if (this.audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;

			switch(audioCodecId)
			{
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
			}

			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}

		// The key is refreshed before it is read, so the new chunk records the key that will
		// actually encrypt it.
		refreshEncryptionKey(chunkIndex);
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;

		// Copies every key field under encLock into locals, so all renditions of this chunk get
		// the same consistent set even if encInfo is replaced meanwhile.
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();

				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion  = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader  = encInfo.getEncPlayReadyHeader();
			}
		}

		// Each enabled rendition gets its chunk object before any block is queued, because the add
		// methods drop blocks while the chunk is null.
		if (this.audioVideoRendition)
			startChunkTS(chunkIndex, false, mainStreamModeTmp, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		if (this.audioOnlyRendition)
		{
			int streamMode = STREAMMODE_AAC;

			switch(this.audioCodecId)
			{
				case 10:
					streamMode = STREAMMODE_AAC;
					break;
				case 2:
					streamMode = STREAMMODE_MP3;
					break;
				case 1:
					streamMode = STREAMMODE_AC3;
					break;
			}

			if (packetizeAllStreamsAsTS)
				streamMode = STREAMMODE_TS;

			startChunkAudioTS(chunkIndex, false, streamMode, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		if (this.videoOnlyRendition)
			startChunkVideoTS(chunkIndex, false, this.videoStreamMode, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);

		// Encryptors are made after the chunk objects and before the headers. The outward chunk id
		// is passed so each encryptor is initialized for the id the playlist shows.
		createEncryptors(chunkIndex, assignChunkId(chunkIndex,chunkStartTime));
		
		if (this.audioVideoRendition)
		{
			// A TS chunk starts with the packetizer's TS header. Its holder is type 18, so sortTS
			// passes it straight on instead of queueing it with the media. Its timecode in 90
			// ticks per millisecond is the start time times 90, so a start of 2,000 ms gives
			// 180,000.
			if (mainStreamModeTmp == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					tsPacketizer.resetCounters();
				
				byte[] tsHeader = tsPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, this.audioCodecId, audioCodecInfo, encryptor);
				CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkStartTime, chunkStartTime * 90L);
				sortTS(pendingTSHolder, false);
			}
			else if (mainStreamModeTmp == STREAMMODE_AAC || (mainStreamModeTmp == STREAMMODE_MP3 || mainStreamModeTmp == STREAMMODE_AC3))
			{
				byte[] audioHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(expectedChunkDuration, audioCodecId, audioCodecInfo, encryptor);
				CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, audioHeader, 0, audioHeader.length, chunkStartTime, chunkStartTime * 90L);
				sortTS(pendingTSHolder, false);
			}

			// The caller-filled ID3 header frames are converted for the rendition's output mode
			// and queued right after the header. Modes outside the four constants give no block.
			if (enableDataEvents && !id3Header.isEmpty())
			{
				byte[] byteStreamData = null;

				if (mainStreamModeTmp == STREAMMODE_TS)
					byteStreamData = tsPacketizer.dataPacketsToTS(id3Header, chunkStartTime * 90L);
				else if (this.mainStreamMode == STREAMMODE_MP3)
					byteStreamData = tsPacketizer.dataPacketsToMP3(id3Header);
				else if (this.mainStreamMode == STREAMMODE_AAC)
					byteStreamData = tsPacketizer.dataPacketsToAAC(id3Header);
				else if (this.mainStreamMode == STREAMMODE_AC3)
					byteStreamData = tsPacketizer.dataPacketsToAC3(id3Header);

				if (byteStreamData != null)
				{
					CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkStartTime, chunkStartTime * 90L);
					sortTS(pendingTSHolder, false);
				}
			}
		}

		// The audio-only rendition's TS header declares no video: -1 and null are passed for the
		// video codec.
		if (this.audioOnlyRendition)
		{
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();
				
				byte[] tsHeader = audioPacketizer.getTSHeader(-1, null, audioCodecId, audioCodecInfo, audioEncryptor);
				CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkStartTime, chunkStartTime * 90L);
				sortAudioTS(pendingTSHolder, false);
			}
			else
			{
				byte[] audioHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(chunkStartTime * 90L, audioCodecId, audioCodecInfo, audioEncryptor);
				CupertinoTSHolder audioPendingTSHolder = new CupertinoTSHolder(18, -1, audioHeader, 0, audioHeader.length, chunkStartTime, chunkStartTime * 90L);
				sortAudioTS(audioPendingTSHolder, false);
			}

			if (enableDataEvents && !id3HeaderAudio.isEmpty())
			{
				byte[] byteStreamData = null;

				if (audioStreamMode == STREAMMODE_TS)
					byteStreamData = audioPacketizer.dataPacketsToTS(id3HeaderAudio, chunkStartTime * 90L);
				else if (audioStreamMode == STREAMMODE_MP3)
					byteStreamData = audioPacketizer.dataPacketsToMP3(id3HeaderAudio);
				else if (audioStreamMode == STREAMMODE_AAC)
					byteStreamData = audioPacketizer.dataPacketsToAAC(id3HeaderAudio);
				else if (audioStreamMode == STREAMMODE_AC3)
					byteStreamData = audioPacketizer.dataPacketsToAC3(id3HeaderAudio);

				if (byteStreamData != null)
				{
					CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkStartTime, chunkStartTime * 90L);
					sortAudioTS(pendingTSHolder, false);
				}
			}
		}

		// The video-only rendition gets a header only in TS mode. Other modes start directly with
		// media or ID3 blocks.
		if (this.videoOnlyRendition)
		{
			if (videoStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					videoPacketizer.resetCounters();
				
				byte[] tsHeader = videoPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, -1, null, videoEncryptor);
				CupertinoTSHolder videoPendingTSHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkStartTime, chunkStartTime * 90L);
				sortVideoTS(videoPendingTSHolder, false);
			}

			if (enableDataEvents && !id3HeaderVideo.isEmpty())
			{
				byte[] byteStreamData = null;

				if (videoStreamMode == STREAMMODE_TS)
					byteStreamData = videoPacketizer.dataPacketsToTS(id3HeaderVideo, chunkStartTime * 90L);
				else if (videoStreamMode == STREAMMODE_MP3)
					byteStreamData = videoPacketizer.dataPacketsToMP3(id3HeaderVideo);
				else if (videoStreamMode == STREAMMODE_AAC)
					byteStreamData = videoPacketizer.dataPacketsToAAC(id3HeaderVideo);
				else if (videoStreamMode == STREAMMODE_AC3)
					byteStreamData = videoPacketizer.dataPacketsToAC3(id3HeaderVideo);

				if (byteStreamData != null)
				{
					CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkStartTime, chunkStartTime * 90L);
					sortVideoTS(pendingTSHolder, false);
				}
			}
		}

		// A subtitle chunk with the same index is opened only when captions target WebVTT.
		if(isCaptionTargetWebVTT())
			startWebVTTChunk(chunkIndex, chunkStartTime);		
	}

	/**
	 * Records the ECM packets in the repeater log and inserts them into the open combined chunk.
	 * They go in starting at index 2 and moving up one per packet, keeping their order. endChunk
	 * calls this after the flush, so the packets reflect the whole chunk. With no open chunk
	 * nothing happens.
	 */
	public void sendECMBytesTS(List<CupertinoTSHolder> ecmPackets)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (chunk != null)
			{
				// Only holder creation and logging are guarded. An exception there is logged and
				// the packets are still inserted into the chunk below.
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunk.getChunkIndex(), ecmPackets);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 420 / 99)+getContextStr()+JSON.substring("", 46 - -48), e);
		}

		if (chunk != null)
		{
			int offset = 1;
			for (CupertinoTSHolder tsHolder : ecmPackets)
				chunk.insertBlock(++offset, tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		}
	}
	
	/**
	 * Same as sendECMBytesTS for the audio-only chunk, with the repeater holder marked type 22.
	 */
	public void sendECMBytesAudioTS(List<CupertinoTSHolder> ecmPackets)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), ecmPackets);
				repeaterHolder.setRepeaterType(22);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(19 * 3, "")+getContextStr()+Base64.regionMatches(71 - 58, ""), e);
		}

		if (audioChunk != null)
		{
			int offset = 1;
			for (CupertinoTSHolder tsHolder : ecmPackets)
				audioChunk.insertBlock(++offset, tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		}
	}
	
	/**
	 * Same as sendECMBytesTS for the video-only chunk, with the repeater holder marked type 23.
	 */
	public void sendECMBytesVideoTS(List<CupertinoTSHolder> ecmPackets)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), ecmPackets);
				repeaterHolder.setRepeaterType(23);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(31 + 10, "")+getContextStr()+JSON.substring("", 23 * 59), e);
		}

		if (videoChunk != null)
		{
			int offset = 1;
			for (CupertinoTSHolder tsHolder : ecmPackets)
				videoChunk.insertBlock(++offset, tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		}
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Wraps each packet fragment's buffer, offset and length as a type 18 holder with zero
	 * timecodes, the form the ECM senders and repeater holders take.
	 */
	private final List<CupertinoTSHolder> toTSHolders(List<PacketFragment> packets)
	{
		List<CupertinoTSHolder> tsHolders = new ArrayList<CupertinoTSHolder>();
		for (PacketFragment tsPacket : packets)
			tsHolders.add(new CupertinoTSHolder(18, -1, tsPacket.getBuffer(), tsPacket.getOffset(), tsPacket.getLen(), 0, 0));
		return tsHolders;
	}

	/**
	 * Closes the current chunk of every enabled rendition. Footer ID3 blocks are queued first.
	 * Then each rendition is flushed, which releases its sort queues and its last pending block
	 * with the final flag. ECM packets are computed only after all data, then the chunks are
	 * finished and published, subtitles are closed, and finally the encryptors are closed once
	 * nothing is left to encrypt.
	 */
	@Override
	public void endChunk(long chunkEndTime)
	{
		if (enableDataEvents && this.audioVideoRendition && !id3Footer.isEmpty())
		{
			byte[] byteStreamData = null;

			if (mainStreamMode == STREAMMODE_TS)
				byteStreamData = tsPacketizer.dataPacketsToTS(id3Footer, chunkEndTime * 90L);
			else if (mainStreamMode == STREAMMODE_MP3)
				byteStreamData = tsPacketizer.dataPacketsToMP3(id3Footer);
			else if (mainStreamMode == STREAMMODE_AAC)
				byteStreamData = tsPacketizer.dataPacketsToAAC(id3Footer);
			else if (mainStreamMode == STREAMMODE_AC3)
				byteStreamData = tsPacketizer.dataPacketsToAC3(id3Footer);

			if (byteStreamData != null)
			{
				CupertinoTSHolder pendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkEndTime, chunkEndTime * 90L);
				sortTS(pendingTSHolder, false);
			}
		}

		if (enableDataEvents && this.audioOnlyRendition && !id3FooterAudio.isEmpty())
		{
			byte[] byteStreamData = null;

			if (audioStreamMode == STREAMMODE_TS)
				byteStreamData = audioPacketizer.dataPacketsToTS(id3FooterAudio, chunkEndTime * 90L);
			else if (audioStreamMode == STREAMMODE_MP3)
				byteStreamData = audioPacketizer.dataPacketsToMP3(id3FooterAudio);
			else if (audioStreamMode == STREAMMODE_AAC)
				byteStreamData = audioPacketizer.dataPacketsToAAC(id3FooterAudio);
			else if (audioStreamMode == STREAMMODE_AC3)
				byteStreamData = audioPacketizer.dataPacketsToAC3(id3FooterAudio);

			if (byteStreamData != null)
			{
				CupertinoTSHolder audioPendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkEndTime, chunkEndTime * 90L);
				sortAudioTS(audioPendingTSHolder, false);
			}
		}

		if (enableDataEvents && this.videoOnlyRendition && !id3FooterVideo.isEmpty())
		{
			byte[] byteStreamData = null;

			if (videoStreamMode == STREAMMODE_TS)
				byteStreamData = videoPacketizer.dataPacketsToTS(id3FooterVideo, chunkEndTime * 90L);
			else if (videoStreamMode == STREAMMODE_MP3)
				byteStreamData = videoPacketizer.dataPacketsToMP3(id3FooterVideo);
			else if (videoStreamMode == STREAMMODE_AAC)
				byteStreamData = videoPacketizer.dataPacketsToAAC(id3FooterVideo);
			else if (videoStreamMode == STREAMMODE_AC3)
				byteStreamData = videoPacketizer.dataPacketsToAC3(id3FooterVideo);

			if (byteStreamData != null)
			{
				CupertinoTSHolder videoPendingTSHolder = new CupertinoTSHolder(18, -1, byteStreamData, 0, byteStreamData.length, chunkEndTime, chunkEndTime * 90L);
				sortVideoTS(videoPendingTSHolder, false);
			}
		}

		// Flushing with a null holder drains the interleave queues and then pushes the last
		// pending block, so nothing from this chunk can spill into the next one.
		if (this.audioVideoRendition)
			sortTS(null, true);
		
		if (this.audioOnlyRendition)
			sortAudioTS(null, true);
		
		if (this.videoOnlyRendition)
			sortVideoTS(null, true);
		
		// ECM packets exist only for TS output with an encryptor, and they are inserted after the
		// flush so they reflect the packetizer's state at the end of the chunk.
		if (this.audioVideoRendition && (mainStreamMode == STREAMMODE_TS && encryptor != null))
		{
			List<PacketFragment> ecmPESPackets = tsPacketizer.getECMPESBytes(encryptor);
			if (ecmPESPackets != null)
				sendECMBytesTS(toTSHolders(ecmPESPackets));
		}
		
		if (this.audioOnlyRendition && (audioStreamMode == STREAMMODE_TS && audioEncryptor != null))
		{
			List<PacketFragment> ecmPESPackets = audioPacketizer.getECMPESBytes(audioEncryptor);
			if (ecmPESPackets != null)
				sendECMBytesAudioTS(toTSHolders(ecmPESPackets));
		}

		if (this.videoOnlyRendition && (videoStreamMode == STREAMMODE_TS && videoEncryptor != null))
		{
			List<PacketFragment> ecmPESPackets = videoPacketizer.getECMPESBytes(videoEncryptor);
			if (ecmPESPackets != null)
				sendECMBytesVideoTS(toTSHolders(ecmPESPackets));
		}
		
		if (this.audioVideoRendition)
			endChunkTS(chunkEndTime);
		
		if (this.audioOnlyRendition)
			endChunkAudioTS(chunkEndTime);
		
		if (this.videoOnlyRendition)
			endChunkVideoTS(chunkEndTime);
		
		if(isCaptionTargetWebVTT())
			endChunkSubtitles(chunkEndTime);		
		
		closeEncryptors();
	}
	
	
	/**
	 * The audio-only rendition needs no interleaving. Each holder goes through the one-slot delay,
	 * and a flush pushes null to release the last block with the final flag.
	 */
	public void sortAudioTS(CupertinoTSHolder newTsHolder, boolean flushAll)
	{
		if (newTsHolder != null)
			encryptAudioTS(newTsHolder);		
		
		if (flushAll)
			encryptAudioTS(null);
	}

	/**
	 * Same as sortAudioTS for the video-only rendition.
	 */
	public void sortVideoTS(CupertinoTSHolder newTsHolder, boolean flushAll)
	{
		if (newTsHolder != null)
			encryptVideoTS(newTsHolder);		
		
		if (flushAll)
			encryptVideoTS(null);
	}
	
	/**
	 * Puts the combined rendition's audio and video blocks in timecode order before they reach the
	 * chunk. Other holder types skip the queues and go straight to encryptTS. If either codec id
	 * is still -1, nothing is queued and every holder passes straight through. Otherwise, holders
	 * are queued by type and the earlier queue head is emitted while both queues hold something,
	 * with ties going to audio; a flush drains both queues completely. Example: audio [100, 123]
	 * and video [90] emit video 90 and then stop, because the video queue is empty.
	 */
	public void sortTS(CupertinoTSHolder newTsHolder, boolean flushAll)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (newTsHolder != null)
				encryptTS(newTsHolder);
		}
		else if (flushAll)
		{
			if (newTsHolder != null)
			{
				switch (newTsHolder.getType())
				{
					case 8:
						audioHolders.add(newTsHolder);
						break;

					case 9:
						videoHolders.add(newTsHolder);
						break;
	
					default:
						encryptTS(newTsHolder);
						break;
				}
			}
			
			// In the flush branch the loop goes on while either queue is non-empty. An empty
			// queue's head counts as Long.MAX_VALUE, so the other queue drains fully.
			boolean sort =  (audioHolders.size()>0 || videoHolders.size()>0);

			while (sort)
			{
				long audioTimecode = Long.MAX_VALUE;
				if (audioHolders.size()>0)
					audioTimecode = audioHolders.get(0).getTimecode();

				long videoTimecode = Long.MAX_VALUE;
				if (videoHolders.size()>0)
					videoTimecode = videoHolders.get(0).getTimecode();

				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));

				if (flushAll)
					sort = (audioHolders.size()>0 || videoHolders.size()>0);
				else
					sort = (audioHolders.size()>0 && videoHolders.size()>0);
			}
		}
		else
		{
			if (newTsHolder != null)
			{			
				switch (newTsHolder.getType())
				{
					case 8:
						audioHolders.add(newTsHolder);
						break;
		
					case 9:
						videoHolders.add(newTsHolder);
						break; 

					default:
						encryptTS(newTsHolder);
						break;
				}
			}

			// Without a flush, emitting stops as soon as one queue is empty. The next block of
			// that kind may have an earlier timecode than the waiting ones.
			boolean sort =  (audioHolders.size()>0 && videoHolders.size()>0);

			while (sort)
			{
				long audioTimecode = audioHolders.get(0).getTimecode();
				long videoTimecode = videoHolders.get(0).getTimecode();

				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));

				if (flushAll)
					sort = (audioHolders.size()>0 || videoHolders.size()>0);
				else
					sort = (audioHolders.size()>0 && videoHolders.size()>0);
			}
		}
		
		// After the queues drain, null is pushed into the delay slot, so the last block is
		// encrypted with the final flag and added to the chunk.
		if (flushAll)
			encryptTS(null);
	}
	
	/**
	 * One-slot delay for the combined rendition. The block already waiting is encrypted and added
	 * when the next block arrives, and the new block takes its place. A null argument marks the
	 * waiting block as the chunk's last. Example: A, then B, then null: A is encrypted as not
	 * final when B arrives, and B is encrypted as final on the flush.
	 */
	public void encryptTS(CupertinoTSHolder newTsHolder)
	{
		if (tsPendingHolder != null)
		{
			synchronized(encLock)
			{
				if (encryptor != null && encryptor.isChunkEncryptor())
				{
					byte[] block = tsPendingHolder.getBlock();
					int offset = tsPendingHolder.getOffset();
					int len = tsPendingHolder.getLen();
					
					// A chunk encryptor may return a new buffer. When it does, the holder is
					// pointed at the whole new buffer; when it returns null, the original bytes
					// are added unchanged.
					byte[] newBlock = encryptor.encryptChunk(block, offset, len, newTsHolder == null);
					if (newBlock != null)
					{
						tsPendingHolder.setBlock(newBlock);
						tsPendingHolder.setOffset(0);
						tsPendingHolder.setLen(newBlock.length);
					}
				}
			}
			addToChunkTS(tsPendingHolder);
			tsPendingHolder = null;
		}

		tsPendingHolder = newTsHolder;
	}
	
	
	/**
	 * Same one-slot delay as encryptTS for the audio-only rendition, using its own encryptor and
	 * chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder newTsHolder)
	{
		if (audioPendingHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = audioPendingHolder.getBlock();
					int offset = audioPendingHolder.getOffset();
					int len = audioPendingHolder.getLen();
					
					byte[] newBlock = audioEncryptor.encryptChunk(block, offset, len, newTsHolder == null);
					if (newBlock != null)
					{
						audioPendingHolder.setBlock(newBlock);
						audioPendingHolder.setOffset(0);
						audioPendingHolder.setLen(newBlock.length);
					}
				}
			}
			
			addToChunkAudioTS(audioPendingHolder);
			audioPendingHolder = null;
		}

		audioPendingHolder = newTsHolder;
	}

	/**
	 * Same one-slot delay as encryptTS for the video-only rendition, using its own encryptor and
	 * chunk.
	 */
	public void encryptVideoTS(CupertinoTSHolder newTsHolder)
	{
		if (videoPendingHolder != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = videoPendingHolder.getBlock();
					int offset = videoPendingHolder.getOffset();
					int len = videoPendingHolder.getLen();
					
					byte[] newBlock = videoEncryptor.encryptChunk(block, offset, len, newTsHolder == null);
					if (newBlock != null)
					{
						videoPendingHolder.setBlock(newBlock);
						videoPendingHolder.setOffset(0);
						videoPendingHolder.setLen(newBlock.length);
					}
				}
			}			

			addToChunkVideoTS(videoPendingHolder);
			videoPendingHolder = null;
		}

		videoPendingHolder = newTsHolder;
	}
	

	/**
	 * Converts one packet group from the packet handler into output blocks for each enabled
	 * rendition and sorts them into the chunks. Type 8 is audio and goes to the combined and
	 * audio-only renditions. Type 9 is video and goes to the combined and video-only renditions.
	 * Types 18 and 15 are data. The caption provider sees every audio, video and data packet,
	 * whichever renditions are on.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder audioPendingTSHolder = null;
		CupertinoTSHolder videoPendingTSHolder = null;
		CupertinoTSHolder pendingTSHolder = null;
		
		byte[] packetTSData = null;

		if (packetHolder.getType() == 8)
		{
			if (this.audioVideoRendition)
			{
				// The audio packetizing call follows the combined rendition's mode. Any mode other
				// than MP3, AAC or AC3 packetizes into TS.
				if (mainStreamMode == STREAMMODE_MP3)
					packetTSData = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (mainStreamMode == STREAMMODE_AAC)
					packetTSData = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (mainStreamMode == STREAMMODE_AC3)
					packetTSData = tsPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					packetTSData = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());

				if (packetTSData != null)
				{
					pendingTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder.getTimecode(),
							packetHolder.getTimecode90());
					// The payload length is kept separately from the block length. The chunk adds
					// it to its data size, which the chunk-size debug log compares with the summed
					// block lengths.
					pendingTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}

			if (this.audioOnlyRendition)
			{
				packetTSData = null;

				if (audioStreamMode == STREAMMODE_MP3)
					packetTSData = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					packetTSData = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					packetTSData = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					packetTSData = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());

				if (packetTSData != null)
				{
					audioPendingTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder.getTimecode(),
							packetHolder.getTimecode90());
					audioPendingTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 9)
		{
			if (this.audioVideoRendition)
			{
				// Codec-config video packets produce no block. They only update the packetizer's
				// codec state for the video packets that follow.
				if (packetHolder.isCodecConfig())
					tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				else
				{
					packetTSData = tsPacketizer.videoPacketToTS(packetHolder);
					if (packetTSData != null)
					{
						pendingTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder
								.getTimecode(), packetHolder.getTimecode90());
						pendingTSHolder.setDataLen(packetHolder.getDataLen());
						
						// The key flag lets addToChunkTS count key frames in the chunk.
						pendingTSHolder.setKey(packetHolder.isKey());
					}
				}
			}

			if (this.videoOnlyRendition)
			{
				if (packetHolder.isCodecConfig())
					videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				else
				{
					packetTSData = videoPacketizer.videoPacketToTS(packetHolder);
					if (packetTSData != null)
					{
						videoPendingTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder
								.getTimecode(), packetHolder.getTimecode90());
						videoPendingTSHolder.setDataLen(packetHolder.getDataLen());
						
						videoPendingTSHolder.setKey(packetHolder.isKey());
					}
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (enableDataEvents)
			{
				ID3Frames customID3Frames = null;
				// Reads the handler field once, so a concurrent setDataHandler cannot change it
				// between the null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					customID3Frames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), customID3Frames);
					// An empty frame set counts as no data, so a handler that adds nothing causes
					// no block to be written.
					if (customID3Frames.getSize() <= 0)
						customID3Frames = null;
				}

				if (customID3Frames != null)
				{
					if (this.audioVideoRendition)
					{
						packetTSData = null;

						if (mainStreamMode == STREAMMODE_MP3)
							packetTSData = tsPacketizer.dataPacketsToMP3(customID3Frames);
						else if (mainStreamMode == STREAMMODE_AAC)
							packetTSData = tsPacketizer.dataPacketsToAAC(customID3Frames);
						else if (mainStreamMode == STREAMMODE_AC3)
							packetTSData = tsPacketizer.dataPacketsToAC3(customID3Frames);
						else
							packetTSData = tsPacketizer.dataPacketsToTS(customID3Frames, packetHolder.getTimecode90());

						if (packetTSData != null)
						{
							pendingTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder
									.getTimecode(), packetHolder.getTimecode90());
							pendingTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}

					if (this.audioOnlyRendition)
					{
						packetTSData = null;

						if (audioStreamMode == STREAMMODE_MP3)
							packetTSData = audioPacketizer.dataPacketsToMP3(customID3Frames);
						else if (audioStreamMode == STREAMMODE_AAC)
							packetTSData = audioPacketizer.dataPacketsToAAC(customID3Frames);
						else if (audioStreamMode == STREAMMODE_AC3)
							packetTSData = audioPacketizer.dataPacketsToAC3(customID3Frames);
						else
							packetTSData = audioPacketizer.dataPacketsToTS(customID3Frames, packetHolder.getTimecode90());

						if (packetTSData != null)
						{
							audioPendingTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder
									.getTimecode(), packetHolder.getTimecode90());
							audioPendingTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}

					if (this.videoOnlyRendition)
					{
						// The video-only rendition always packetizes data as TS, whatever its
						// mode.
						packetTSData = videoPacketizer.dataPacketsToTS(customID3Frames, packetHolder.getTimecode90());

						if (packetTSData != null)
						{
							videoPendingTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetTSData, 0, packetTSData.length, packetHolder
									.getTimecode(), packetHolder.getTimecode90());
							videoPendingTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}
		
		// Sorting happens after all conversions, always in the order combined, audio-only,
		// video-only.
		if (pendingTSHolder != null)
			sortTS(pendingTSHolder, false);
		
		if (audioPendingTSHolder != null)
			sortAudioTS(audioPendingTSHolder, false);

		if (videoPendingTSHolder != null)
			sortVideoTS(videoPendingTSHolder, false);		
	}

	/**
	 * Applies the new audio codec info to every open chunk and logs it in the repeater list as a
	 * type 6 holder. The endChunk methods later compare each chunk's info with the previous
	 * chunk's to set the new-codec-info flag.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis()); // update active time

		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(codecInfoAudio);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(codecInfoAudio);
		if (chunk != null)
			chunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Same as setCodecInfoAudio for video, with a type 5 holder.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis()); // update active time

		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(codecInfoVideo);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(codecInfoVideo);
		if (chunk != null)
			chunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Opens the audio-only chunk and logs a type 11 holder carrying every start argument. When
	 * isContinuedChunk is true, the given repeater bytes are first unwrapped, using the same
	 * repeaterKey-first rule as the wrap and the given origin context, into encInfo's key, but
	 * only when encInfo exists. startChunk always passes false.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean isContinuedChunk, int mainStreamMode, int videoCodecId, int audioCodecId, long chunkStartTime, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis()); // update active time

		if (isContinuedChunk)
		{
			synchronized (encLock)
			{
				byte[] encKeyBytes = null;
				if (encRepeaterBytes != null && encInfo != null)
				{
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(chunkStartTime);
		audioChunk.setCacheable(cacheable);
		
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);		
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(mainStreamMode);
		
		// With custom ids, the outward id is stored on the chunk, so playlists show it and trim
		// can map it back to the index.
		if (usesChunkIdHandler())
			audioChunk.setChunkIndexByTime(assignChunkId(chunkIndex, chunkStartTime));

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, mainStreamMode, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		repeaterHolder.setRepeaterType(11);
		
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Same as startChunkAudioTS for the video-only chunk, with a type 14 holder.
	 */
	public void startChunkVideoTS(int chunkIndex, boolean isContinuedChunk, int mainStreamMode, int videoCodecId, int audioCodecId, long chunkStartTime, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis()); // update active time

		if (isContinuedChunk)
		{
			synchronized (encLock)
			{
				byte[] encKeyBytes = null;
				if (encRepeaterBytes != null && encInfo != null)
				{
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(chunkStartTime);
		videoChunk.setCacheable(cacheable);
		
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);		
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(mainStreamMode);
		
		if (usesChunkIdHandler())
			videoChunk.setChunkIndexByTime(assignChunkId(chunkIndex, chunkStartTime));

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, mainStreamMode, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		repeaterHolder.setRepeaterType(14);
		
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Same as startChunkAudioTS for the combined chunk. Its holder keeps the default repeater
	 * type.
	 */
	public void startChunkTS(int chunkIndex, boolean isContinuedChunk, int mainStreamMode, int videoCodecId, int audioCodecId, long chunkStartTime, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis()); // update active time

		if (isContinuedChunk)
		{
			synchronized (encLock)
			{
				byte[] encKeyBytes = null;
				if (encRepeaterBytes != null && encInfo != null)
				{
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		chunk.setStartTimecode(chunkStartTime);
		chunk.setCacheable(cacheable);
		
		chunk.setEncMethod(encMethod);
		chunk.setEncIVBytes(encIVBytes);		
		chunk.setEncKeyFormat(encKeyFormat);
		chunk.setEncKeyFormatVersion(encKeyFormatVersion);
		chunk.setEncPlayReadyHeader(encPlayReadyHeader);
		chunk.setEncUrl(encUrl);
		chunk.setEncRepeaterBytes(encRepeaterBytes);
		chunk.setStreamMode(mainStreamMode);
		
		if (usesChunkIdHandler())
			chunk.setChunkIndexByTime(assignChunkId(chunkIndex, chunkStartTime));

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, mainStreamMode, videoCodecId, audioCodecId, chunkStartTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);

		repeaterSequence++;

		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Opens a subtitle chunk with the media chunk's index. It starts where the last subtitle chunk
	 * ended, or at the media chunk start when none has ended since the last reset, so subtitle
	 * chunks have no gaps.
	 */
	private final void startWebVTTChunk(int chunkIndex, long chunkStartTime)
	{
		touch(System.currentTimeMillis()); // update active time

		if (subtitleEndTimecode == -1)
			webVTTStartTimecode = chunkStartTime;
		else
			webVTTStartTimecode = subtitleEndTimecode;
		
		//NOTE: WebVTT is not encrypted

		webVTTChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		webVTTChunk.setStartTimecode(webVTTStartTimecode);	
	}


	/**
	 * Closes the audio-only chunk in three separately guarded steps: log the end holder (type 12),
	 * then fill in duration and codec flag and log, then store, trim and rebuild the audio
	 * playlist under lock. A failure in one step is logged and does not stop the later ones.
	 * audioChunk is cleared at the end in every case.
	 */
	public void endChunkAudioTS(long chunkEndTime)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), chunkEndTime);
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 13 * 39)+getContextStr()+Base64.regionMatches(578 / 169, ""), e);
		}

		long chunkDuration = 0;

		try
		{
			if (audioChunk != null)
			{
				chunkDuration = chunkEndTime - audioChunk.getStartTimecode();

				// The flag is set only when both the previous and current info exist and differ.
				// The first chunk after a reset, or a chunk without info, is never flagged.
				boolean newCodecInfo = false;
				if (lastAudioCodecInfo != null)
				{
					if (audioChunk.getCodecInfoAudio() != null && !lastAudioCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				
				lastAudioCodecInfo = audioChunk.getCodecInfoAudio();
				
				audioChunk.setNewCodecInfo(newCodecInfo);
				audioChunk.setDuration(chunkDuration);
							

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 ||  audioChunkCount <= maxChunkLogCount) )
				{
					String streamModeStr = getStreamModeFileExtension(this.audioStreamMode);
					if (this.audioStreamMode == STREAMMODE_TS)
					{
						streamModeStr += "";
						if (audioCodecId == -1)
							streamModeStr += JSON.substring("", 40 - 26);
						else
							streamModeStr += FLVUtils.audioCodecToString(audioCodecId);
						streamModeStr += "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 21 * 51)+getContextStr()+Base64.regionMatches(119 / 34, "") + 
							Base64.regionMatches(5 - 2, "")+audioChunk.getChunkIndex()+(usesChunkIdHandler()?""+audioChunk.getChunkIndexForPlaylist()+"" : "")+JSON.substring("", -21 - -19)+streamModeStr+JSON.substring("", 1120 / 243)+audioChunk.getAudioCount()+JSON.substring("", 32 + 80)+chunkDuration);
				}

				audioChunkCount++;

				if (debugChunkSizes)
				{
					long normalUnencryptedSize = 0;
					long actualEncryptedSize = audioChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						normalUnencryptedSize += block.getLen();

					// Percentage difference with two decimals: block bytes minus data bytes, times
					// 10,000, integer-divided by data bytes, then divided by 100.0. Example: 1,100
					// block bytes over 1,000 data bytes gives 1,000,000 / 1,000 = 1,000, then
					// 10.0. A data size of zero throws here, and the surrounding catch logs it.
					double overhead = (normalUnencryptedSize - actualEncryptedSize) * 10000L / actualEncryptedSize / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(124 - 67, "")+getContextStr()+JSON.substring("", 19 * 33)+audioChunk.getChunkIndex()+(usesChunkIdHandler()?""+audioChunk.getChunkIndexForPlaylist()+"" : "")+Base64.regionMatches(38 - -3, "") + normalUnencryptedSize + "" + actualEncryptedSize + Base64.regionMatches(94 + 19, "") + overhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(720 / 114, "")+getContextStr()+JSON.substring("", 64 + 86), e);
		}

		try
		{
  			// When there is no chunk, the current chunkIndex is used as the newest id for
  			// trimming.
  			int audioChunkId = chunkIndex;

			synchronized (lock)
			{
				if (audioChunk != null)
				{
					// Adding to the bitrate window, storing, trimming and rebuilding run under one
					// hold of lock, so a reader holding lock never sees a map that disagrees with
					// the trim.
					audioBitrateCalc.addChunk(audioChunk.getSize(), chunkDuration);

					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					audioChunkId = audioChunk.getChunkIndex();
				}
				
				this.trimAudioChunks(audioChunkId);

				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 2 - 48)+getContextStr()+JSON.substring("", 63 * 63), e);
		}
		
		audioChunk = null;		
	}
	
	/**
	 * Same three steps as endChunkAudioTS for the video-only chunk, with a type 15 end holder,
	 * video and key-frame counts in the log, and the video playlist rebuilt.
	 */
	public void endChunkVideoTS(long chunkEndTime)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), chunkEndTime);
				repeaterHolder.setRepeaterType(15);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(27 * 9, "")+getContextStr()+Base64.regionMatches(516 / 115, ""), e);
		}

		long chunkDuration = 0;

		try
		{
			if (videoChunk != null)
			{
				chunkDuration = chunkEndTime - videoChunk.getStartTimecode();

				boolean newCodecInfo = false;
				if (lastVideoCodecInfo != null)
				{
					if (videoChunk.getCodecInfoVideo() != null && !lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(newCodecInfo);
				videoChunk.setDuration(chunkDuration);
							

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 ||  videoChunkCount <= maxChunkLogCount) )
				{
					String streamModeStr = getStreamModeFileExtension(this.videoStreamMode);
					if (this.mainStreamMode == STREAMMODE_TS)
					{
						streamModeStr += "";
						if (videoCodecId == -1)
							streamModeStr += Base64.regionMatches(-10 - -61, "");
						else
							streamModeStr += FLVUtils.videoCodecToString(videoCodecId);
						streamModeStr += "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(517 / 112, "")+getContextStr()+Base64.regionMatches(-26 - -61, "") + 
							Base64.regionMatches(15 * 23, "")+videoChunk.getChunkIndex()+(usesChunkIdHandler()?""+videoChunk.getChunkIndexForPlaylist()+"" : "")+Base64.regionMatches(-2 - -51, "")+streamModeStr+JSON.substring("", -51 - -5)+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+Base64.regionMatches(133 / 41, "")+chunkDuration);
				}

				videoChunkCount++;

				if (debugChunkSizes)
				{
					long normalUnencryptedSize = 0;
					long actualEncryptedSize = videoChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						normalUnencryptedSize += block.getLen();

					double overhead = (normalUnencryptedSize - actualEncryptedSize) * 10000L / actualEncryptedSize / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 57 - -14)+getContextStr()+Base64.regionMatches(9 * 55, "")+videoChunk.getChunkIndex()+(usesChunkIdHandler()?""+videoChunk.getChunkIndexForPlaylist()+"" : "")+JSON.substring("", 21 - -29) + normalUnencryptedSize + "" + actualEncryptedSize + JSON.substring("", 45 - 37) + overhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(55 * 45, "")+getContextStr()+JSON.substring("", -36 - -21), e);
		}

		try
		{
			int videoChunkId = chunkIndex;

			synchronized (lock)
			{
				if (videoChunk != null)
				{
					videoBitrateCalc.addChunk(videoChunk.getSize(), chunkDuration);

					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					videoChunkId = videoChunk.getChunkIndex();
				}
				
				this.trimVideoChunks(videoChunkId);

				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 1216 / 175)+getContextStr()+JSON.substring("", 45 * 37), e);
		}
		
		audioChunk = null;		
	}

	/**
	 * Same three steps for the combined chunk, with a default-type end holder. The new-codec-info
	 * flag is set when either the audio or the video info differs from the previous combined
	 * chunk's. The final step also trims the repeater log and purges captions, and only this
	 * rendition's end does that.
	 */
	public void endChunkTS(long chunkEndTime)
	{
		touch(System.currentTimeMillis()); // update active time

		try
		{
			if (chunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunk.getChunkIndex(), chunkEndTime);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 15 * 15)+getContextStr()+Base64.regionMatches(-44 - -62, ""), e);
		}

		long chunkDuration = 0;

		try
		{
			if (chunk != null)
			{
				chunkDuration = chunkEndTime - chunk.getStartTimecode();

				boolean newCodecInfo = false;
				if (audioCodecInfo != null)
				{
					if (chunk.getCodecInfoAudio() != null && !audioCodecInfo.equals(chunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				if (videoCodecInfo != null)
				{
					if (chunk.getCodecInfoVideo() != null && !videoCodecInfo.equals(chunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				// Saved after the comparison, so the next chunk is compared with this one.
				audioCodecInfo = chunk.getCodecInfoAudio();
				videoCodecInfo = chunk.getCodecInfoVideo();
				chunk.setNewCodecInfo(newCodecInfo);

				chunk.setDuration(chunkDuration);
							

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || tsChunkCount <= maxChunkLogCount) )
				{
					String streamModeStr = getStreamModeFileExtension(this.mainStreamMode);
					if (this.mainStreamMode == STREAMMODE_TS)
					{
						streamModeStr += "";
						if (videoCodecId == -1)
							streamModeStr += Base64.regionMatches(242 / 54, "");
						else
							streamModeStr += FLVUtils.videoCodecToString(videoCodecId);
						streamModeStr += "";

						if (audioCodecId == -1)
							streamModeStr += Base64.regionMatches(13 - -29, "");
						else
							streamModeStr += FLVUtils.audioCodecToString(audioCodecId);
						streamModeStr += "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 103 + 54)+getContextStr()+JSON.substring("", 110 - 63) + 
							JSON.substring("", 29 + 11)+chunk.getChunkIndex()+(usesChunkIdHandler()?""+chunk.getChunkIndexForPlaylist()+"" : "")+JSON.substring("", 72 - 46)+streamModeStr+JSON.substring("", 8 + 113)+chunk.getAudioCount()+""+chunk.getVideoCount()+"" +
									chunk.getVideoKeyCount()+JSON.substring("", 59 * 21)+chunkDuration);
				}

				tsChunkCount++;

				if (debugChunkSizes)
				{
					long normalUnencryptedSize = 0;
					long actualEncryptedSize = chunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
						normalUnencryptedSize += block.getLen();

					double overhead = (normalUnencryptedSize - actualEncryptedSize) * 10000L / actualEncryptedSize / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 202 / 47)+getContextStr()+JSON.substring("", 7 * 61)+chunk.getChunkIndex()+(usesChunkIdHandler()?""+chunk.getChunkIndexForPlaylist()+"" : "")+JSON.substring("", 49 - 36) + normalUnencryptedSize + "" + actualEncryptedSize + JSON.substring("", 842 / 175) + overhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(31 * 27, "")+getContextStr()+Base64.regionMatches(1480 / 241, ""), e);
		}

		try
		{
			int chunkId = chunkIndex;

			synchronized (lock)
			{
				if (chunk != null)
				{
					bitrateCalc.addChunk(chunk.getSize(), chunkDuration);

					chunks.put(chunk.getChunkIndex(), chunk);

					chunkId = chunk.getChunkIndex();
				}
				
				// trimChunks also shortens repeaterHolders. No other method removes repeater
				// entries, so the log stays bounded only when the combined rendition is on.
				this.trimChunks(chunkId);

				buildMainPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 17 - 3)+getContextStr()+JSON.substring("", 61 * 55), e);
		}

		endedChunkCount++;
		chunk = null;
	}
	
	/**
	 * Collects, for each caption language, the WebVTT entries between the subtitle start and the
	 * media chunk end, and records the latest start and end among them. The subtitle chunk ends at
	 * the chunk end when there are no entries; otherwise it ends at the later of the last entry's
	 * start plus 1 and the chunk end minus 5,000. Example: last start 30,000 and chunk end 50,000
	 * give 45,000; last start 48,000 gives 48,001.
	 */
	public void endChunkSubtitles(long chunkEndTime)
	{
		touch(System.currentTimeMillis()); // update active time

		long lastEntryEndTime = -1;
		long lastEntryStartTime = -1;

		try
		{
			ILiveTimedTextProvider captionProvider = this.getCaptionProvider();
			if(captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
				long startTime = webVTTStartTimecode;
				long endTime = chunkEndTime;
	
				// The provider's collections are untyped, so they are cast through raw types to
				// get typed loops.
				for(String language : (List<String>) (List) webVTTProvider.getTimedTextRepresentation().getLanguageKeys())
				{	
	    			TimedTextWebVTTDataSet tmpTextTrack = webVTTProvider.getTimedTextWebVTT(language,startTime, endTime);
	    			webVTTChunk.addRendition(language, tmpTextTrack);
	    				    			
	    			for(TimedTextWebVTT tmpTestEntry : (Collection<TimedTextWebVTT>) (Collection) tmpTextTrack.getTimedTextMap().values())
	    			{
	        			if(tmpTestEntry.getEndTime()>lastEntryEndTime)
	        				lastEntryEndTime = tmpTestEntry.getEndTime();
	        			
	        			if(tmpTestEntry.getStartTime()>lastEntryStartTime)
	        				lastEntryStartTime = tmpTestEntry.getStartTime();
	    			}        			
				}			
			}
			
			if(lastEntryEndTime == -1)
				subtitleEndTimecode = chunkEndTime;
			else
			{
				subtitleEndTimecode = Math.max(lastEntryStartTime + 1,  chunkEndTime - 5000); // always past the start of the last entry
			}
			
			// The duration runs from the subtitle start to the chosen end, not to the media chunk
			// end, so it can be shorter than the media chunk.
			long subtitleDuration = subtitleEndTimecode - webVTTStartTimecode;
			webVTTChunk.setDuration(subtitleDuration);
			
			endChunkSubtitlesRepeater(webVTTChunk);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 815 / 172)+getContextStr()+JSON.substring("", 37 - -62), e);
		}
	}
	
	/**
	 * Logs the subtitle chunk as a type 20 holder, stores it under its index and trims the
	 * subtitle map to maxChunkCount. Subtitle chunks have no playlist string; getSubtitlelistStr
	 * builds one on demand.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk webVTTChunk)
	{
		if (webVTTChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, webVTTChunk);
			repeaterHolder.setRepeaterType(20);
			repeaterSequence++;

			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	
		try
		{
			int chunkId = chunkIndex;

			synchronized (lock)
			{
				if (webVTTChunk != null)
				{
					webVTTChunks.put(webVTTChunk.getChunkIndex(), webVTTChunk);
					chunkId = webVTTChunk.getChunkIndex();
				}
				
				this.trimWebVTTChunks(chunkId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 35 * 27)+getContextStr()+JSON.substring("", 49 + 95), e);
		}
		
		audioChunk = null;
	}
	
	/**
	 * Appends one block to the audio-only chunk after logging it as a type 13 holder. It counts
	 * audio, video and key-frame holders and adds the payload length. With no open audio chunk the
	 * block is dropped without a holder.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis()); // update active time

		if (audioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(13);
			repeaterSequence++;

			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.incAudioCount();
					break;
				case 9:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
				default:
					break;
			}

			audioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Same as addToChunkAudioTS for the video-only chunk, with type 16 holders.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis()); // update active time

		if (videoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(16);
			repeaterSequence++;

			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
				case 9:
					videoChunk.incVideoCount();
					if (tsHolder.isKey())
						videoChunk.incVideoKeyCount();
				default:
					break;
			}

			videoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Appends one block to the combined chunk and updates its counts and its audio or video
	 * timecode. The same timecodes are also given to the open audio-only and video-only chunks.
	 * Those chunks therefore track timecodes only through this method, that is, only while the
	 * combined rendition is on.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis()); // update active time

		if (chunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunk.getChunkIndex(), tsHolder);
			repeaterSequence++;

			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					chunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					chunk.newVideoTimecode(tsHolder.getTimecode());
				default:
					break;
			}

			chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}

		if (audioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					audioChunk.newVideoTimecode(tsHolder.getTimecode());
				default:
					break;
			}
		}

		if (videoChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					videoChunk.newVideoTimecode(tsHolder.getTimecode());
				default:
					break;
			}
		}
	}

	/**
	 * Sequence of the newest repeater holder, or -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			long result = -1;

			int size = repeaterHolders.size();

			if (size > 0)
				result = repeaterHolders.get(size - 1).getSequence();

			return result;
		}
	}

	/**
	 * Appends holders to the caller's list, which is not cleared first. A negative sequence means
	 * the whole log. Otherwise the start index is the requested sequence minus the first holder's
	 * sequence: with the first at 100, a request for 105 starts at index 5. A sequence already
	 * trimmed away gives a negative offset and nothing is added, and one past the end also adds
	 * nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					int offset = (int) (sequence - repeaterHolders.get(0).getSequence());
					if (offset >= 0)
					{
						for (int i = offset; i < size; i++)
						{
							list.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio chunks until at most maxChunkCount remain. With custom ids it then
	 * rebuilds the time-id map from the chunks left, skipping chunks whose outward id is negative.
	 */
	private final void trimAudioChunks(int newestChunkId)
	{
		while (audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
		
		if (usesChunkIdHandler())
		{
			audioChunkIdByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk tmpChunk : audioChunks.values())
			{
				long timecode = tmpChunk.getChunkIndexByTime();
				if (timecode >= 0)
					audioChunkIdByTime.put(new Long(timecode), new Integer(tmpChunk.getChunkIndex()));
			}
		}
	}

	/**
	 * Same trimming and map rebuild as trimAudioChunks for the video-only map.
	 */
	private final void trimVideoChunks(int newestChunkId)
	{
		while (videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());
		
		if (usesChunkIdHandler())
		{
			videoChunkIdByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk tmpChunk : videoChunks.values())
			{
				long timecode = tmpChunk.getChunkIndexByTime();
				if (timecode >= 0)
					videoChunkIdByTime.put(new Long(timecode), new Integer(tmpChunk.getChunkIndex()));
			}
		}
	}
	
	/**
	 * Keeps at most maxChunkCount subtitle chunks. Subtitle chunks have no time-id map.
	 */
	private final void trimWebVTTChunks(int newestChunkId)
	{
		while (webVTTChunks.size() > maxChunkCount)
			webVTTChunks.remove(webVTTChunks.firstKey());
	}

	
	/**
	 * Drops the oldest combined chunks beyond maxChunkCount, rebuilds the time-id map, purges
	 * captions up to the latest start among the dropped chunks, and removes old repeater holders
	 * from the front.
	 */
	private final void trimChunks(int newestChunkId)
	{
		long lastChunkTimecode = -1;
		while (chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerCupertinoChunk oldestChunk = chunks.remove(chunks.firstKey());
			if (oldestChunk!=null)
				lastChunkTimecode = Math.max(lastChunkTimecode, oldestChunk.getStartTimecode());
		}

		if (usesChunkIdHandler())
		{
			chunkIdByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk tmpChunk : chunks.values())
			{
				long timecode = tmpChunk.getChunkIndexByTime();
				if (timecode >= 0)
					chunkIdByTime.put(new Long(timecode), new Integer(tmpChunk.getChunkIndex()));
			}
		}

		// purge caption entries up to the start of the latest removed chunk
		if (liveTimedTextProvider != null && lastChunkTimecode >= 0)
			liveTimedTextProvider.purgeCaptions(lastChunkTimecode);
		
		int repeaterSize = repeaterHolders.size();
		// Removes leading holders whose chunk id is below the newest id minus repeaterChunkCount.
		// With newest 20 and count 3, holders of chunks below 17 go. The loop stops at the first
		// holder that is kept, so removal happens only from the front and sequences stay
		// consecutive for getRepeaterItems.
		while (repeaterSize > 0 && repeaterHolders.get(0).getChunkId() < newestChunkId - repeaterChunkCount)
        {
			repeaterHolders.remove(0);
			repeaterSize--;
        }
	}


	/**
	 * Turns a requested chunk file name into a combined chunk. With custom ids, the parsed number
	 * is looked up as an outward id; if the map has no entry, the number is used directly as the
	 * internal index. A negative result, or a parse that throws, gives null, and the exception is
	 * logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFileName)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
			
			if (usesChunkIdHandler())
			{
				Integer chunkInt = chunkIdByTime.get(new Long(chunkId));
				if (chunkInt!=null)
					chunkId = chunkInt.intValue();
			}
			
			if (chunkId>=0)
			{
				synchronized(lock)
				{
					chunkById = chunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(-64 - -22, ""), e);
		}

		return chunkById;
	}

	/**
	 * Same lookup as getChunkByFilename against the audio-only time-id map and chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFileName)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
			
			if (usesChunkIdHandler())
			{
				Integer chunkInt = audioChunkIdByTime.get(new Long(chunkId));
				if (chunkInt!=null)
					chunkId = chunkInt.intValue();
			}
			
			if (chunkId>=0)
			{
				synchronized(lock)
				{
					chunkById = audioChunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(27 - -48, ""), e);
		}

		return chunkById;
	}

	/**
	 * Same lookup as getChunkByFilename against the video-only time-id map and chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String chunkFileName)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
			
			if (usesChunkIdHandler())
			{
				Integer chunkInt = videoChunkIdByTime.get(new Long(chunkId));
				if (chunkInt!=null)
					chunkId = chunkInt.intValue();
			}
			
			if (chunkId>=0)
			{
				synchronized(lock)
				{
					chunkById = videoChunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 59 * 11), e);
		}

		return chunkById;
	}

	

	/**
	 * Hands out the monitor that guards the chunk maps and repeater log, so outside code can hold
	 * it while it reads several of them.
	 */
	public Object getLock()
	{
		return lock;
	}

	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	/**
	 * The published-string getters read under playlistLock, so each returns the value of one
	 * complete build.
	 */
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}
	
	public String getCodecsStr(int greaterThanBandwidth)
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}

	
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}
	
	public String getCodecsAudioStr(int greaterThanBandwidth)
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}
	
	
	public String getPlaylistVideoStr()
	{
		synchronized(playlistLock)
		{
			return playlistVideoStr;
		}
	}

	public String getCodecsVideoStr(int greaterThanBandwidth)
	{
		synchronized(playlistLock)
		{
			return codecsVideoStr;
		}
	}
	
	/**
	 * True only when all three playlists count as empty. Re-entering playlistLock in the called
	 * methods is allowed because Java monitors are reentrant.
	 */
	public boolean isEmptyAllPlaylist()
	{
		synchronized(playlistLock)
		{
			return (isEmptyPlaylist() && isEmptyAudioPlaylist() && isEmptyVideoPlaylist());
		}		
	}
	
	/**
	 * Checks the newest chunk, by lastKey, of the combined, audio-only and video-only maps in that
	 * order. It returns the first one's header whose encryption method is 102, or null when none
	 * matches or the maps are empty.
	 */
	public String getPlayReadySampleEncHeaderFromEarliestChunk()
	{
		synchronized(playlistLock)
		{
			String playReadySampleEncHeader = null;
			
			if (playReadySampleEncHeader == null)
			{
				if(chunks.size() > 0)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(chunks.lastKey());
					if (chunk.getEncMethod()==102)
						playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
				}
				
				if (playReadySampleEncHeader == null)
				{
					if(audioChunks.size() > 0)
					{
						LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(audioChunks.lastKey());
						if (chunk.getEncMethod()==102)
							playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
					}

					if (playReadySampleEncHeader == null)
					{
						if(videoChunks.size() > 0)
						{
							LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(videoChunks.lastKey());
							if (chunk.getEncMethod()==102)
								playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
						}
					}
				}
			}
			return playReadySampleEncHeader;
		}		
	}

	/**
	 * Empty when the published text is still the initial fixed string, or when a minimum above 1
	 * is set and fewer combined chunks exist. Example: a minimum of 3 with 2 chunks stored reports
	 * empty.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean empty = playlistStr.equals(JSON.substring("", 3 + 29));
			
			if (!empty && playlistMinChunkCount>1)
			{
				if (chunks.size()<playlistMinChunkCount)
					empty = true;
			}
			
			return empty;
		}
	}
	

	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean empty = playlistAudioStr.equals(Base64.regionMatches(-60 - -18, ""));
			
			if (!empty && playlistMinChunkCount>1)
			{
				if (chunks.size()<playlistMinChunkCount)
					empty = true;
			}
			
			return empty;
		}
	}

	public boolean isEmptyVideoPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean empty = playlistVideoStr.equals(Base64.regionMatches(21 * 17, ""));
			
			if (!empty && playlistMinChunkCount>1)
			{
				if (chunks.size()<playlistMinChunkCount)
					empty = true;
			}
			
			return empty;
		}
	}
	
	/**
	 * Builds the key line or lines for one chunk, or returns null when its method is not reported
	 * in playlists. Key-header methods need a key URL, else null, and add IV, key format and
	 * version parameters when present. For a PlayReady-header method with a header, the result is
	 * replaced by an optional IV line plus the header line. The builders write a tag only when it
	 * differs from the previous one.
	 */
	private final String buildEncKeyTag(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String result = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return result;
				
				String encParms = "";
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes!=null)
					encParms+=Base64.regionMatches(1234 / 249, "")+BufferUtils.encodeHexString(encIVBytes);
				
				if (chunk.getEncKeyFormat()!=null)
					encParms+=JSON.substring("", 40 - 35)+chunk.getEncKeyFormat()+"";
				if (chunk.getEncKeyFormatVersion()!=null)
					encParms+=Base64.regionMatches(148 / 41, "")+chunk.getEncKeyFormatVersion()+"";
				
				result = Base64.regionMatches(59 * 45, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + encParms + "\n"; 
				String prefix = "";
				if (encUrl.indexOf("")>= 0)
					prefix = "";
				
				result = result.replace(JSON.substring("", 1508 / 226), encUrl + prefix + Base64.regionMatches(1272 / 219, "") + "" + JSON.substring("", 46 + 43));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String encParms = "";
					byte[] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes!=null)
						encParms+=Base64.regionMatches(126 + 23, "")+BufferUtils.encodeHexString(encIVBytes)+"\n";
					
					result = encParms + JSON.substring("", 628 / 187).replace("", encPlayReadyHeader)+"\n";
				}
			}
		}
		
		return result;		
	}
	
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks. Entries are
	 * looked up as the first index plus an offset, which needs consecutive indexes; one index per
	 * startChunk provides them. Example: indexes 41 to 50 with a window of 3 list 48, 49 and 50,
	 * and the sequence line uses chunk 48's outward id. With no chunks the buffer keeps its
	 * initial text. Any exception is logged and the text built so far is published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		playlistBuffer.append(JSON.substring("", -10 - 45));
		
		String codecsAudioStr=null;
		
		try
		{
			int totalChunkCount = audioChunks.size();
			if (totalChunkCount>0)
			{
				int startChunkInd = totalChunkCount - playlistChunkCount;
				if (startChunkInd<0)
					startChunkInd=0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXIndependentSegments();

				playlistBuffer.setLength(0);
				
				int firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk startChunk = audioChunks.get(new Integer(firstChunkIndex+startChunkInd));

				playlistBuffer.append(JSON.substring("", 114 + 54));

				if (extXVersion > 0)
					playlistBuffer.append(JSON.substring("", 1305 / 219).replace("",extXVersion+"")+"\n");

				// The reported target duration is a running maximum that persists between builds.
				// Example: with a 10,000 ms target, an earlier 12,000 ms chunk keeps it at 12,000
				// until some value goes above 30,000 or a reset is forced, and then it returns to
				// 10,000.
				if (forceChunkDurationReset || (audioMaxDuration < 0 || audioMaxDuration > 3 * chunkDurationTarget))
					audioMaxDuration = (long) chunkDurationTarget;

				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex+i));
					if (chunk.getDuration() > audioMaxDuration)
						audioMaxDuration = chunk.getDuration();
				}

				if (enableExtXAllowCache)
					playlistBuffer.append(Base64.regionMatches(1283 / 214, "")
							+ (cacheable ? Base64.regionMatches(37 - 27, "") : Base64.regionMatches(221 / 42, "")) + "\n");
				
				if (livePlaylistType!=null)
					playlistBuffer.append(JSON.substring("", 320 / 49) + livePlaylistType + "\n");

				if (enableExtXIndependentSegments)
					playlistBuffer.append(JSON.substring("", 17 * 7));

				// Written in seconds rounded up, so no listed chunk is longer than the reported
				// target.
				playlistBuffer.append(JSON.substring("", 21 - 49) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxDuration) + "\n");
				playlistBuffer.append(Base64.regionMatches(59 * 51, "") + startChunk.getChunkIndexForPlaylist() + "\n");


				String encKeyTagLast="";
				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex+i));

					// The codecs string comes from the first listed chunk that gives a non-null
					// value.
					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String encKeyTag = buildEncKeyTag(chunk);
					
					if (encKeyTag != null && !encKeyTag.equals(encKeyTagLast))
					{
						playlistBuffer.append(encKeyTag);
						encKeyTagLast = encKeyTag;
					}

					// The chosen template's placeholders are replaced with the session prefix, the
					// chunk's outward id and the file extension for the chunk's stream mode.
					String chunkStr = (includeTagsEnabled ? Base64.regionMatches(628 / 178, "") : JSON.substring("", -10 + 34));
					
					
					String chunkDuration = "";
					// Durations are shown either as milliseconds divided by 1000.0 or through the
					// utility's whole-second form, as the app context chooses.
					if (floatingPointDurations)
						chunkDuration = chunk.getDuration()/1000.0 + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					playlistBuffer.append(JSON.substring("", 273 / 56) + chunkDuration + ""+titleStr+"\n");
					playlistBuffer.append(chunkStr
							.replace(JSON.substring("", 867 / 140), ""
									.replace(Base64.regionMatches(1039 / 250, ""), sessionPrefix)
									.replace(Base64.regionMatches(33 - 29, ""), chunk.getChunkIndexForPlaylist()+""))
							.replace(Base64.regionMatches(11 * 27, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", -59 - 34), e);
		}

		// Codecs and text are swapped in together under playlistLock, so readers never pair a new
		// playlist with old codecs.
		synchronized(playlistLock)
		{
			this.codecsAudioStr = codecsAudioStr;			
			this.playlistAudioStr = playlistBuffer.toString();
		}
	}
	
	/**
	 * Same window, target-duration and entry logic as buildAudioPlaylist for the video-only map.
	 * It also records the codecs and resolution strings from the first listed chunk that gives
	 * them.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer playlistBuffer = new StringBuffer();

		playlistBuffer.append(Base64.regionMatches(25 * 5, ""));

		String codecsVideoStr = null;
		String resolutionStr = null;

		try
		{
			int totalChunkCount = videoChunks.size();
			if (totalChunkCount>0)
			{
				int startChunkInd = totalChunkCount - playlistChunkCount;
				if (startChunkInd<0)
					startChunkInd=0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXIndependentSegments();

				playlistBuffer.setLength(0);
				
				int firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk startChunk = videoChunks.get(new Integer(firstChunkIndex+startChunkInd));

				playlistBuffer.append(JSON.substring("", 48 + 81));

				if (extXVersion > 0)
					playlistBuffer.append(Base64.regionMatches(109 + 114, "").replace("",extXVersion+"")+"\n");

				if (forceChunkDurationReset || (videoMaxDuration < 0 || videoMaxDuration > 3 * chunkDurationTarget))
					videoMaxDuration = (long) chunkDurationTarget;

				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex+i));
					if (chunk.getDuration() > videoMaxDuration)
						videoMaxDuration = chunk.getDuration();
				}

				if (enableExtXAllowCache)
					playlistBuffer.append(JSON.substring("", 11 * 21)
							+ (cacheable ? Base64.regionMatches(685 / 136, "") : Base64.regionMatches(11 + 119, "")) + "\n");
				
				if (livePlaylistType!=null)
					playlistBuffer.append(Base64.regionMatches(657 / 211, "") + livePlaylistType + "\n");

				if (enableExtXIndependentSegments)
					playlistBuffer.append(JSON.substring("", 1190 / 181));

				playlistBuffer.append(Base64.regionMatches(5 * 53, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxDuration) + "\n");
				playlistBuffer.append(JSON.substring("", -22 - 8) + startChunk.getChunkIndexForPlaylist() + "\n");


				String encKeyTagLast="";
				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex+i));

					if (codecsVideoStr == null)
						codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encKeyTag = buildEncKeyTag(chunk);
					
					if (encKeyTag != null && !encKeyTag.equals(encKeyTagLast))
					{
						playlistBuffer.append(encKeyTag);
						encKeyTagLast = encKeyTag;
					}

					String chunkStr = (includeTagsEnabled ? JSON.substring("", 45 * 43) : Base64.regionMatches(11 * 3, ""));
					
					String chunkDuration = "";
					if (floatingPointDurations)
						chunkDuration = chunk.getDuration()/1000.0 + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					playlistBuffer.append(Base64.regionMatches(31 - -20, "") + chunkDuration + ""+titleStr+"\n");
					playlistBuffer.append(chunkStr
							.replace(Base64.regionMatches(803 / 126, ""), ""
									.replace(JSON.substring("", 64 + 29), sessionPrefix)
									.replace(Base64.regionMatches(31 * 41, ""), chunk.getChunkIndexForPlaylist()+""))
							.replace(JSON.substring("", 37 * 3), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", -4 - -60), e);
		}

		synchronized(playlistLock)
		{
			this.codecsVideoStr = codecsVideoStr;			
			this.resolutionStr = resolutionStr;			
			this.playlistVideoStr = playlistBuffer.toString();
		}
	}
	
	
	/**
	 * Same window, target-duration and entry logic as buildAudioPlaylist for the combined map. It
	 * adds a marker line before every chunk flagged with new codec info, and joins video and audio
	 * codecs into one string.
	 */
	private final void buildMainPlaylist()
	{
		StringBuffer playlistBuffer = new StringBuffer();

		playlistBuffer.append(JSON.substring("", 113 + 123));

		String codecsAudioStr = null;
		String codecsVideoStr = null;
		String resolutionStr = null;
		try
		{
			int totalChunkCount = chunks.size();
			if (totalChunkCount>0)
			{
				int startChunkInd = totalChunkCount - playlistChunkCount;
				if (startChunkInd<0)
					startChunkInd=0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXIndependentSegments();

				playlistBuffer.setLength(0);
				
				int firstChunkIndex = chunks.get(chunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk startChunk = chunks.get(new Integer(firstChunkIndex+startChunkInd));

				playlistBuffer.append(Base64.regionMatches(11 - 27, ""));

				if (extXVersion > 0)
					playlistBuffer.append(Base64.regionMatches(52 - 11, "").replace("",extXVersion+"")+"\n");

				if (forceChunkDurationReset || (chunkMaxDuration < 0 || chunkMaxDuration > 3 * chunkDurationTarget))
					chunkMaxDuration = (long) chunkDurationTarget;

				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(firstChunkIndex+i));

					// The null check keeps a missing index from throwing while the maximum is
					// computed. The entry loop below has no such check.
					if (chunk!=null && chunk.getDuration() > chunkMaxDuration)
						chunkMaxDuration = chunk.getDuration();
				}

				if (enableExtXAllowCache)
					playlistBuffer.append(Base64.regionMatches(547 / 93, "")
							+ (cacheable ? JSON.substring("", 216 / 62) : Base64.regionMatches(820 / 121, "")) + "\n");
				
				if (livePlaylistType!=null)
					playlistBuffer.append(Base64.regionMatches(16 - -14, "") + livePlaylistType + "\n");

				if (enableExtXIndependentSegments)
					playlistBuffer.append(Base64.regionMatches(19 * 29, ""));

				playlistBuffer.append(JSON.substring("", 563 / 158) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(chunkMaxDuration) + "\n");
				playlistBuffer.append(JSON.substring("", 26 + 50) + startChunk.getChunkIndexForPlaylist() + "\n");

				String encKeyTagLast="";
				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(firstChunkIndex+i));

					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					// The forced baseline setting goes into the codec string, so the playlist
					// reports what the packetizer produced.
					if (codecsVideoStr == null)
						codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encKeyTag = buildEncKeyTag(chunk);
					
					if (encKeyTag != null && !encKeyTag.equals(encKeyTagLast))
					{
						playlistBuffer.append(encKeyTag);
						encKeyTagLast = encKeyTag;
					}
					

					String chunkStr = (includeTagsEnabled ? Base64.regionMatches(68 + 65, "") : Base64.regionMatches(34 - 39, ""));
					
					if (chunk.isNewCodecInfo())
						playlistBuffer.append(Base64.regionMatches(1503 / 240, ""));
					
					String chunkDuration = "";
					if (floatingPointDurations)
						chunkDuration = chunk.getDuration()/1000.0 + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					playlistBuffer.append(Base64.regionMatches(1349 / 199, "") + chunkDuration + ""+titleStr+"\n");
					playlistBuffer.append(chunkStr
							.replace(Base64.regionMatches(-49 - -19, ""), ""
									.replace(Base64.regionMatches(57 * 5, ""), sessionPrefix)
									.replace(Base64.regionMatches(42 - 18, ""), chunk.getChunkIndexForPlaylist()+""))
							.replace(Base64.regionMatches(43 + 121, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(48 - 53, ""), e);
		}

		synchronized(playlistLock)
		{
			// Video and audio codecs are joined when both are known, either one alone is used
			// otherwise, and the result is null when neither is known.
			if (codecsVideoStr!=null && codecsAudioStr!=null)
				this.codecsStr = codecsVideoStr + ""+codecsAudioStr;
			else if (codecsVideoStr!=null)
				this.codecsStr = codecsVideoStr;
			else if (codecsAudioStr!=null)
				this.codecsStr = codecsAudioStr;
			else
				this.codecsStr = null;
			
			this.resolutionStr = resolutionStr;			
			this.playlistStr = playlistBuffer.toString();
		}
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
	 * These two are mutually exclusive, and both are false while captions are disabled.
	 */
	public boolean isCaptionTargetCEA608()
	{
		return (captionsEnabled && !captionWebVTT); 
	}
	
	public boolean isCaptionTargetWebVTT()
	{
		return (captionsEnabled && captionWebVTT); 
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}

	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}	
	
	/**
	 * Each read goes through lock and then the calculator's own lock. The values are -1 before the
	 * first chunk of that rendition ends.
	 */
	public long getCalculatedBitrateAverage()
	{
		synchronized(lock)
		{
			return bitrateCalc.getBitrateAverage();
		}
	}
	
	public long getCalculatedAudioBitrateAverage()
	{
		synchronized(lock)
		{
			return audioBitrateCalc.getBitrateAverage();
		}
	}
	
	public long getCalculatedVideoBitrateAverage()
	{
		synchronized(lock)
		{
			return videoBitrateCalc.getBitrateAverage();
		}
	}
	
	public long getCalculatedBitratePeak()
	{
		synchronized(lock)
		{
			return bitrateCalc.getBitratePeak();
		}
	}
	
	public long getCalculatedAudioBitratePeak()
	{
		synchronized(lock)
		{
			return audioBitrateCalc.getBitratePeak();
		}
	}

	public long getCalculatedVideoBitratePeak()
	{
		synchronized(lock)
		{
			return videoBitrateCalc.getBitratePeak();
		}
	}
	
	/**
	 * These return the live frame sets. Frames put in a header set are written at the next chunk
	 * start, and footer frames at the next chunk end, of the matching rendition.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
	
	public ID3Frames getID3FramesHeaderVideo()
	{
		return id3HeaderVideo;
	}

	public ID3Frames getID3FramesFooterVideo()
	{
		return id3FooterVideo;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return this.chunkWriter;
	}
	
	/**
	 * The packet handler keeps the writer it was given until configurePacketHandler runs again, in
	 * init or internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}
	
	/**
	 * Read fresh for every data packet, so a change applies from the next data packet on.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * This class's own checks follow the change at once, but the packetizers and packet handler
	 * keep the value they got at init or at the last reset.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at every startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
	
	/**
	 * Builds a subtitle playlist for one rendition on each call instead of caching it. It uses the
	 * same window and running-maximum target as the media playlists, with no cache or
	 * independent-segment lines. Chunk names come from the context's subtitle list name plus the
	 * rendition, and the other placeholders are replaced with empty text. With no subtitle chunks
	 * it returns an empty string.
	 */
	public String getSubtitlelistStr(String rendition)
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		String subtitleChunkListName = null;
		
		try
		{
			int totalChunkCount = webVTTChunks.size();
			if (totalChunkCount>0)
			{
				int startChunkInd = totalChunkCount - playlistChunkCount;
				if (startChunkInd<0)
					startChunkInd=0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();

				subtitleChunkListName = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName();
				subtitleChunkListName += ""; 
				subtitleChunkListName += "" + rendition;
				
				playlistBuffer.setLength(0);
				
				int firstChunkIndex = webVTTChunks.get(webVTTChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerWebVTTChunk startChunk = webVTTChunks.get(new Integer(firstChunkIndex+startChunkInd));

				playlistBuffer.append(JSON.substring("", 33 * 61));

				if (extXVersion > 0)
					playlistBuffer.append(JSON.substring("", 54 - 33).replace("",extXVersion+"")+"\n");

				if (forceChunkDurationReset || (subtitleMaxDuration < 0 || subtitleMaxDuration > 3 * chunkDurationTarget))
					subtitleMaxDuration = (long) chunkDurationTarget;

				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = webVTTChunks.get(new Integer(firstChunkIndex+i));
					
					if (chunk!=null && chunk.getDuration() > subtitleMaxDuration)
						subtitleMaxDuration = chunk.getDuration();
				}

				
				if (livePlaylistType!=null)
					playlistBuffer.append(Base64.regionMatches(-12 - 61, "") + livePlaylistType + "\n");

				playlistBuffer.append(Base64.regionMatches(846 / 221, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(subtitleMaxDuration) + "\n");
				playlistBuffer.append(Base64.regionMatches(-39 - -9, "") + startChunk.getChunkIndexForPlaylist() + "\n");
				
				for (int i = startChunkInd; i < totalChunkCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = webVTTChunks.get(new Integer(firstChunkIndex+i));
					
					String chunkStr = (includeTagsEnabled ? Base64.regionMatches(17 * 57, "") : JSON.substring("", 981 / 232));
					
					String chunkDuration = "";
					if (floatingPointDurations)
						chunkDuration = chunk.getDuration()/1000.0 + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					playlistBuffer.append(Base64.regionMatches(33 * 33, "") + chunkDuration + ""+titleStr+"\n");
					playlistBuffer.append(chunkStr
							.replace(JSON.substring("", -45 - 56), ""
									.replace(JSON.substring("", 957 / 247), subtitleChunkListName)
									.replace(Base64.regionMatches(4 - -27, ""), chunk.getChunkIndexForPlaylist()+""))
							.replace(Base64.regionMatches(948 / 225, ""), "")
							.replace(JSON.substring("", 55 - -49), "")
							.replace(Base64.regionMatches(19 * 59, ""), "") +"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(492 / 98, ""), e);
		}
		return playlistBuffer.toString();
	}
	
	/**
	 * Returns the WebVTT body of one subtitle chunk for a language: the formatted cues, preceded
	 * by a time-map header taken from the chunk start. When the chunk exists but has no cues, a
	 * single empty cue from one millisecond before its end to 200 after is written. Example: start
	 * 40,000 and duration 10,000 give a cue from 49,999 to 50,200. When the chunk is not found,
	 * the header is built from -1 and the body is empty.
	 */
	public String getSubtitleChunk(String subChunkInfo,String language,boolean outputTimeMap) 
	{
		String captionChunkStr = "";

		long lastVTTEndTime = -1;
		long lastVTTStartTime = -1;
		
		try
		{
			int chunkId = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(subChunkInfo); 

			if (chunkId>=0 )
			{
				LiveStreamPacketizerWebVTTChunk chunk = webVTTChunks.get(new Integer(chunkId));

				if (chunk != null)
				{
					int startOffset = 0;
					if (chunkId < 0)
						startOffset = 0;
	
					StringBuffer playlistBuffer = new StringBuffer();
	
					long chunkStartTime = chunk.getStartTimecode();
					lastVTTEndTime = chunkStartTime + chunk.getDuration();
					
					if(lastVTTStartTime == -1)
						lastVTTStartTime = chunkStartTime;
					
					TimedTextWebVTTDataSet captionRenditionEntries = chunk.getRendition(language);
					
					if(captionRenditionEntries != null)
					{
						for(TimedTextWebVTT webVTTRecord : (Collection<TimedTextWebVTT>) (Collection) captionRenditionEntries.getTimedTextMap().values())
						{
							String webVTTStr = TimedTextConversionUtils.formatWebVTTCaption(webVTTRecord);
							if(webVTTStr != null)
								captionChunkStr += webVTTStr;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(51 * 23, ""), ex);
		}
		
		try
		{
			if (StringUtils.isEmpty(captionChunkStr) && lastVTTEndTime != -1)
			{
				if(lastVTTStartTime == -1)
					lastVTTStartTime = lastVTTEndTime - 1;
				TimedTextWebVTT webVTTRecord = new TimedTextWebVTT(lastVTTEndTime - 1, lastVTTEndTime + 200, "");
				
				String webVTTStr = TimedTextConversionUtils.formatWebVTTCaption(webVTTRecord);
				if(webVTTStr != null)
					captionChunkStr += webVTTStr;					
			}
			
			captionChunkStr = Base64.regionMatches(465 / 92, "") + TimedTextConversionUtils.getWebVTTTimeMap(lastVTTStartTime) + JSON.substring("", 31 * 11) + captionChunkStr;			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 57 * 9), ex);
		}
		
		return captionChunkStr;
	}

	/**
	 * Newest and oldest internal indexes in the combined map, or -1 when it is empty. These are
	 * map keys, not outward ids.
	 */
	public int getLastChunkId()
	{
		synchronized(lock)
		{
			if (chunks.isEmpty())
				return -1;
			return chunks.lastKey();
		}
	}
	
	public int getFirstChunkId()
	{
		synchronized(lock)
		{
			if (chunks.isEmpty())
				return -1;
			return chunks.firstKey();
		}
	}
	
	public int getChunkCount()
	{
		synchronized(lock)
		{
			return chunks.size(); 
		}
	}
	
	/**
	 * Looks up by internal index only, with no translation through the time-id map, unlike the
	 * file-name lookups.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		synchronized(lock)
		{
			chunkById = this.chunks.get(new Integer(chunkId)); 
		}

		return chunkById;		
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		synchronized(lock)
		{
			chunkById = this.audioChunks.get(new Integer(chunkId)); 
		}

		return chunkById;		
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunkById = null;
		
		synchronized(lock)
		{
			chunkById = this.videoChunks.get(new Integer(chunkId)); 
		}

		return chunkById;		
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}	

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}
	
	/**
	 * usesChunkIdHandler and assignChunkId follow a new handler at once. The packet handler's
	 * custom-id flag changes only on the next configurePacketHandler.
	 */
	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	/**
	 * True once any subtitle chunk is stored and not yet trimmed away.
	 */
	public boolean hasCaptionChunks()
	{
		return !webVTTChunks.isEmpty();
	}
}
