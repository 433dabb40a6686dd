/*
 * Records and serves DVR chunks for one stream, keeping a manifest of timed entries and a mapping
 * from incoming packet timecodes to a continuous DVR timeline. Initialization merges properties,
 * builds storage, cache, packet converter, purge controller, chunker and manifest, then seeds the
 * time mapper from the manifest's latest DVR time. On the write path, storeChunks validates one
 * chunk each of audio, video and data, rebuilds the time map when timecodes jump, persists each
 * chunk as a file artifact, caches it and publishes the new manifest entries through the stream
 * manager. On the read path, a chunk is looked up by time, index or nearest start and fetched from
 * the memory cache, subclass storage, an optional media cache or a repeater origin, in that order.
 * Recording state flags gate every write, and chunk listeners are told before and after each add
 * and purge.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Abstract base that holds the shared recording, timing and retrieval logic; subclasses supply the
 * storage system, purge controller, manifest, reads from their own store and artifact removal.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{

	/**
	 * Class handed to WMSLoggerFactory for every log call in this class.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
    
    /**
     * Gates logState; when false, state changes are not logged at all. Loaded from properties in
     * initProperties.
     */
    private boolean logStateEnabled = false;
    
    /**
     * When set, every successful chunk lookup and each source that answers it is logged at info
     * level.
     */
    private boolean logRetrievals = false;
    /**
     * When set, a lookup that no source can answer is logged together with the first and last
     * recorded entries of that type.
     */
    private boolean logFailedRetrievals = false;
    
    /**
     * Turns packet holders into DvrChunk objects; when it is null, every store call logs a warning
     * and stores nothing.
     */
    protected IDvrPacketConverter packetConverter;
    /**
     * Null until the end of init; resetTimeMap returns early while it is null, and storeChunks
     * needs it to be set.
     */
    private DvrTimeMapper timeMapper;
    
	/**
	 * Largest allowed difference between audio and video start timecodes, and between audio and
	 * video durations, before a chunk pair is rejected; compared directly with packet timecodes.
	 * Reloaded in initProperties with the same default.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Any audio or video chunk longer than this, in packet-timecode units, is rejected; 120 * 1000
	 * = 120000.
	 */
	protected int allowableMaximumChunkDuration = 120 * 1000;
	
	/**
	 * Invalid-chunk detail logging is capped at maxInvalidChunksLogged entries; a cap of 0 means
	 * no limit, and reset() restarts the count.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	
	/**
	 * Same capped logging scheme as the invalid-chunk fields, applied to accepted chunks at info
	 * level.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
    protected int numValidChunksLogged = 0;
	
	/**
	 * A gap above packetDeltaToTriggerTimeReset between expected and actual start timecode
	 * rebuilds the time map; the manager is told only when the gap also exceeds
	 * packetDeltaToNotify, because that test sits inside the first one.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
    /**
     * 30 * 60 * 60 = 108000 seconds; this class only loads it, and the
     * stopIfMaximumRecordingReached hook is where subclasses can act on it.
     */
    protected long maxRecordingLengthSeconds = 30*60*60;
	
    /**
     * Optional hook created from a configured class name; when present it has the last word on the
     * base UTC time in determineUtcTimes.
     */
    protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Values put here before init take precedence over the manager's properties, because
	 * initProperties layers them on top.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected String streamName;
    protected IDvrManifest manifest; 
   
    /**
     * Seconds of DVR time grouped into one storage container by the chunker; 10 * 60 = 600.
     */
    protected int chunkGroupingSeconds = 10 * 60;

	/**
	 * Replaced in initProperties by a property value (empty by default) before initChunkCaching
	 * passes it to the cache factory.
	 */
	protected String chunkMemoryCacheClass = Base64.regionMatches(-43 - -25, "");
	protected String purgeControlClass = JSON.substring("", 66 + 25); 
    /**
     * Set by the subclass in initPurgeController; changeCurrentTime only ever moves its current
     * time forward.
     */
    protected IDvrPurgeController purgeController;

    /**
     * Maps a DVR time to the container name that holds its chunk files; built in init after
     * chunkGroupingSeconds is loaded.
     */
    protected DvrArtifactChunker chunker;

	/**
	 * Set by initializeStorageSystem; createChunkArtifact needs it for every chunk written.
	 */
	protected IDvrFileSystem fileSystem;

	protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass;
	
	/**
	 * Recording state flags; startRecording, pauseRecording, resumeRecording and stopRecording
	 * change them and send a snapshot to the manager.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	/**
	 * Manager context plus stream name, used as a prefix in log messages; set at the start of
	 * init.
	 */
	protected String contextString = "";
	
	/**
	 * Guarded by its own monitor rather than by this store, so listener changes never wait on the
	 * store lock.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	//used to see if the packet stream has the next packet
	protected long vNextExpectedPacketTime = -1;
	/**
	 * Start timecode expected for the next chunk of each kind, that is the last start plus its
	 * duration; -1 means none has been stored yet, which forces a new time map.
	 */
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * Optional in-memory chunk cache; every store and retrieve path checks it for null before use.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;

    /**
     * Origin used for repeater and media-cache fetches; taken from the application DVR context,
     * with the application instance's repeater origin as fallback.
     */
    protected String repeaterChunkOriginUrl;
    /**
     * Ensures the repeater failure warning is logged at most once per store instance.
     */
    private boolean repeaterWarned = false;
    
    /**
     * Same once-only warning flag for the media cache path.
     */
    private boolean mediaCacheWarned = false;
    
    /**
     * Despite its name, when true and audio is present, determineUtcTimes takes audio's UTC as the
     * base and derives video and data from it.
     */
    private boolean preferVideoTimecode = true;
    /**
     * When true, the UTC time carried by the first DvrAMFPacket of a holder is used instead of the
     * holder's own UTC timecode.
     */
    private boolean useAmfUtcTime = false;
    
    /**
     * The media cache is only tried when this is true; readerType selects the random access reader
     * implementation used to read it.
     */
    private boolean mediaCacheEnabled = false;
    private String readerType = Base64.regionMatches(428/69, "");
    
    /**
     * Replaced in initProperties by a fixed prefix plus eight random characters when the matching
     * support property is enabled.
     */
    String cupertinoMediaName = Base64.regionMatches(51*27, "");
    
    /**
     * Stay empty unless their support property is enabled, in which case initProperties fills them
     * with a prefix plus random characters.
     */
    String smoothRandomString = ""; 
    String sanJoseRandomString = ""; 
    
    /**
     * Defaults of 256, 257, 258 and 512 in decimal; each can be overridden by a property and is
     * exposed through a getter.
     */
    private int videoPID = 0x0100;
    private int audioPID = 0x0101;
    private int dataPID = 0x0102;
    private int ecmPID = 0x0200;
        
	/**
	 * Starts from the manager's storage window and can be overridden by a property; also settable
	 * at run time.
	 */
	protected int dvrWindowSeconds = 0;
    
    /**
     * Both are handed to DvrRawChunksHolder.deserialize when decoding chunks fetched from a
     * repeater or media cache.
     */
    private String encryptionSharedSecret = null;
    private String repeaterPassphrase = null;
	
	/**
	 * Only stores its arguments; init must run before any chunk is stored or read, because the
	 * converter, chunker, manifest and time mapper are all created there.
	 */
	public DvrStreamStoreBase(IDvrStreamManager DvrManager, String streamName)
	{
		this.dvrManager = DvrManager;
		this.streamName = streamName;
	}

	/**
	 * Steps run in dependency order under the store lock: properties first, since storage, caching
	 * and the chunker read values loaded there; the manifest before the time mapper, because the
	 * mapper is seeded from the manifest's latest DVR time.
	 */
	public void init()
	{
		
		synchronized(this)
		{
			this.contextString = dvrManager.getContextStr() + ""+this.streamName;
			logState(Base64.regionMatches(59*23, ""));
			    		    
			initProperties();
		    	
			initializeStorageSystem();
		    
            initChunkCaching();
						
            initPacketConverter();
                        		
            initPurgeController();

			// Built after initProperties so it receives the configured grouping length.
			this.chunker = new DvrArtifactChunker(this,chunkGroupingSeconds);
		    	
			createManifest();
				
			// Seeding from the manifest makes new recordings continue after whatever the loaded
			// manifest already holds instead of restarting at zero.
			long time = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(time);
			
		}
	}
	
	/**
	 * Must set fileSystem; createChunkArtifact uses it for every chunk written.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Must set purgeController if purging is wanted; changeCurrentTime skips it when it is null.
	 */
	protected abstract void initPurgeController();

	/**
	 * Default converter; subclasses may override to supply another one.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}

    /**
     * Created after initProperties has loaded chunkMemoryCacheClass, which names the
     * implementation for the factory.
     */
    protected void initChunkCaching()
    {
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this,this.chunkMemoryCacheClass);
    }
	
	/**
	 * Builds the effective property set, then reads each setting, keeping the field's current
	 * value or a fixed default when a key is absent.
	 */
	protected void initProperties()
	{
		DvrApplicationContext context = getApplicationContext();
		
		// Copies the store's own values aside, loads the manager's, then puts the copy back on
		// top, so a key set in both keeps the store's value; for example manager 1 and store 2
		// gives 2.
		WMSProperties copy = new WMSProperties();
		copy.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(copy);

		// Default 30 * 20 = 600 seconds, the same as the field's initial value.
		this.chunkGroupingSeconds = properties.getPropertyInt(Base64.regionMatches(9*23, ""),30 * 20);
		
		this.allowableAVPacketDelta = properties.getPropertyInt(JSON.substring("", 41 + 60),2000);
		// Default 2 * 60 * 1000 = 120000.
		this.allowableMaximumChunkDuration = properties.getPropertyInt(JSON.substring("", 1381/217),2 * 60 * 1000);
		
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.substring("", 7*33),200);
		this.packetDeltaToNotify = properties.getPropertyInt(JSON.substring("", 450/65),200);
		
		// The per-stream filter below can only turn detail logging off for non-matching streams,
		// never turn it on.
		this.maxInvalidChunksLogged = properties.getPropertyInt(JSON.substring("", 63*37),10);
		this.logInvalidChunkDetails = properties.getPropertyBoolean(JSON.substring("", 1479/254),logInvalidChunkDetails);
        String logInvalidForStream = properties.getPropertyStr(Base64.regionMatches(22+71, ""),null);
        if (logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidForStream))
        {
        	logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),logInvalidForStream);
        }

        this.maxValidChunksLogged = properties.getPropertyInt(JSON.substring("", 21*11),10);
        this.logValidChunkDetails = properties.getPropertyBoolean(JSON.substring("", 91+65),logValidChunkDetails);
        String logValidForStream = properties.getPropertyStr(JSON.substring("", 1206/193),null);
        if (logValidChunkDetails && !StringUtils.isEmpty(logValidForStream))
        {
        	logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),logValidForStream);
        }
        
		// An empty or null context value falls back to the application instance's repeater origin,
		// which may still be null.
		this.repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
        if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
        {
        	this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl(); 
        }
        
        // Both default to an empty string when the property is absent.
        this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.regionMatches(115+56, ""),"");
        this.manifestPersisterClass = properties.getPropertyStr(JSON.substring("", 455/104),"");
        
   	 	this.preferVideoTimecode = properties.getPropertyBoolean(Base64.regionMatches(62 - -8, ""),this.preferVideoTimecode);
   	 	this.useAmfUtcTime = properties.getPropertyBoolean(JSON.substring("", 59-38),this.useAmfUtcTime);
   	 	// The delegate is created only when a class name is configured; otherwise utcDelegate
   	 	// stays null.
   	 	String utcDelegateClass = properties.getPropertyStr(JSON.substring("", 25+100),"");
   	 	if(!StringUtils.isEmpty(utcDelegateClass))
   	 	{
   	 		this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this,utcDelegateClass);
   	 	}
        
        mediaCacheEnabled = properties.getPropertyBoolean(JSON.substring("", 1+49),mediaCacheEnabled);
        readerType = properties.getPropertyStr(Base64.regionMatches(63 - 2, ""),readerType);
        
        this.logStateEnabled = properties.getPropertyBoolean(Base64.regionMatches(79 + 22, ""),this.logStateEnabled);
        
        this.logRetrievals = properties.getPropertyBoolean(JSON.substring("", 99+101),this.logRetrievals);
        this.logFailedRetrievals = properties.getPropertyBoolean(Base64.regionMatches(492/88, ""),this.logFailedRetrievals);
        
        // The manager's window is the default and a store property overrides it.
        this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
        this.dvrWindowSeconds = properties.getPropertyInt(Base64.regionMatches(1290/199, ""),this.dvrWindowSeconds);
        
        this.maxRecordingLengthSeconds = properties.getPropertyLong(Base64.regionMatches(11*25, ""),this.maxRecordingLengthSeconds);
        
        // Two keys are read in turn with the first as default for the second, so the second key
        // wins when present; for example first true and second absent gives true.
        boolean enableCupertinoSupport = properties.getPropertyBoolean(JSON.substring("", 41+29),false);
        enableCupertinoSupport = properties.getPropertyBoolean(Base64.regionMatches(121+34, ""),enableCupertinoSupport);
      	if (enableCupertinoSupport)
        {
      		// A fixed prefix plus eight random characters, drawn once at initialization.
      		cupertinoMediaName = Base64.regionMatches(780/236, "")+HTTPStreamerUtils.getRandomString(8);
        }
        
        // Each identifier keeps its current value unless a property overrides it.
        videoPID = properties.getPropertyInt(JSON.substring("", 17+28), videoPID);
        audioPID = properties.getPropertyInt(Base64.regionMatches(26+18, ""), audioPID);
        dataPID = properties.getPropertyInt(Base64.regionMatches(63*19, ""), dataPID);
        ecmPID = properties.getPropertyInt(Base64.regionMatches(25*25, ""), ecmPID);
        
        boolean enableSmoothSupport = properties.getPropertyBoolean(JSON.substring("", 9*27),false);
        enableSmoothSupport = properties.getPropertyBoolean(JSON.substring("", 3*19),enableSmoothSupport);
      	if (enableSmoothSupport)
        {
      		smoothRandomString = Base64.regionMatches(29*63, "")+HTTPStreamerUtils.getRandomString(8)+"";
        }

        boolean enableSanJoseSupport = properties.getPropertyBoolean(JSON.substring("", 48 - -7),false);
        enableSanJoseSupport = properties.getPropertyBoolean(JSON.substring("", 39*19),enableSanJoseSupport);
      	if (enableSanJoseSupport)
        {
      		sanJoseRandomString = JSON.substring("", 39*37)+HTTPStreamerUtils.getRandomString(8);
        }
        
      	// Secret and passphrase are read here once and used later for every repeater or media
      	// cache decode.
      	encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();

    	// The passphrase is read only when an application instance with properties exists;
    	// otherwise it stays null.
    	if(dvrManager.getApplicationInstance()!=null && dvrManager.getApplicationInstance().getProperties()!=null)
        	repeaterPassphrase = dvrManager.getApplicationInstance().getProperties().getPropertyStr(Base64.regionMatches(21*39, ""), null);
      	
      	WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
      				if(repeaterChunkOriginUrl!=null) logger.info(String.format(Base64.regionMatches(1251/233, ""), JSON.substring("", 23*7),getContextStr(),repeaterChunkOriginUrl));
        // The summary list is only built when info logging is on.
        if (logger.isInfoEnabled())
        {
        	List<String> propsList = new ArrayList<String>();
            propsList.add(String.format(JSON.substring("", 1072/221), Base64.regionMatches(-45 - -42, ""),dvrWindowSeconds));
            propsList.add(String.format(JSON.substring("", 39*25), Base64.regionMatches(15 - 9, ""),chunkGroupingSeconds));
            propsList.add(String.format(JSON.substring("", 26+24), Base64.regionMatches(-47 - 7, ""),allowableAVPacketDelta));
            propsList.add(String.format(JSON.substring("", 35*11), JSON.substring("", 373/58),packetDeltaToTriggerTimeReset));
            propsList.add(String.format(JSON.substring("", 3 - 32),JSON.substring("", 436/133), packetDeltaToNotify));
            
            if (enableCupertinoSupport)
            {
            	propsList.add(String.format(JSON.substring("", 16+111), cupertinoMediaName));
            }
            
            if (enableSmoothSupport)
            {
            	propsList.add(String.format(Base64.regionMatches(65+42, ""), smoothRandomString));
            }
            
            if (enableSanJoseSupport)
            {
            	propsList.add(String.format(Base64.regionMatches(80 - 16, ""), sanJoseRandomString));
            }
            
            logger.info(String.format(JSON.substring("", 954/178), Base64.regionMatches(55 - 49, ""),getContextStr(),propsList));
        }
	}
	
	/**
	 * Matches on empty pattern, exact equality or a full String.matches match; an invalid pattern
	 * or a null base name throws inside the try and yields false. For example base live1 with
	 * pattern live.* gives true.
	 */
	private final boolean streamNameMatches(String streamBaseName, String regex)
	{
		boolean result = false;
		
		if (StringUtils.isEmpty(regex))
			return true;
			
		// Exact equality lets a plain stream name that contains regex metacharacters still match
		// itself.
		if (regex.equals(streamBaseName))
			return true;
		
		try
		{
			result = streamBaseName.matches(regex); 
		}
		catch(Exception e){}
		
		return result;
	}
	
	/**
	 * Without an application instance an empty context built from null is returned, so callers
	 * never get null here.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		DvrApplicationContext context = null;
		
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
			context = new DvrApplicationContext(null);
		else
			context = appInstance.getDvrApplicationContext();
		
		return context;
	}
	
	/**
	 * No work in the base class.
	 */
	public void shutdown()
	{
	
	}

	/**
	 * Returns the larger DVR time of manifest channels 8 and 9, or 0 when there is no manifest or
	 * neither channel exists. For example 5000 and 4980 give 5000.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long vTime = 0;
		long aTime = 0;
		long dataTime = 0;
		
		if (this.manifest != null)
		{
			DvrChannelManifest channel = this.manifest.getManifestChannel(8);
			if (channel != null)
			{
				vTime = channel.getDvrTime();
			}
			DvrChannelManifest dataChannel = this.manifest.getManifestChannel(9);
			if (dataChannel != null)
			{
				aTime = dataChannel.getDvrTime();
			}		
			
		}
		
		//we want the latest time
		long time = aTime;
		if (vTime > aTime)
		{
			time = vTime;
		}
		
		return time;
		
	}

	public abstract void createManifest();
	
	/**
	 * Removes every match of a fixed regular expression from the name.
	 */
	protected String normalizeStreamName(String originalName)
	{
		return originalName.replaceAll(JSON.substring("", 45*23), "");
	}
	
	/**
	 * Each has-check below returns false while no manifest exists and otherwise asks the manifest.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
		{
			return manifest.hasVideo();
		}
		return false;
	}
	
	public boolean hasAudio()
	{
		if (manifest != null)
		{
			return manifest.hasAudio();
		}
		return false;
	}
	
	public boolean hasData()
	{
		if (manifest != null)
		{
			return manifest.hasData();
		}
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
		{
			return manifest.hasOnMetadata();
		}
		return false;
	}
	
	public boolean canRecord() 
	{	
		return canRecord;
	}

	/**
	 * The change is refused with a warning while recording is active, so recording cannot be
	 * disabled mid-stream; the manifest must already exist for the refresh.
	 */
	public void setCanRecord(boolean canRecord) 
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(53 + 67, ""), Base64.regionMatches(27 * 23, ""),getContextStr()));
		}		
		logState(JSON.substring("", -20 - -46));
	}
	
	public boolean canPlay() 
	{	
		return canPlay;
	}
	
	/**
	 * Unlike setCanRecord, this applies even during recording and always refreshes the manifest.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;	
		manifest.refreshManifest();		
		logState(JSON.substring("", -17 - 6));
	}
	
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	/**
	 * Requires a manifest, since it is refreshed after each change.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(JSON.substring("", 494/76));
	}
	
	public boolean isRecordingPaused() 
	{
		return isRecordingPaused;
	}
	
	public boolean isRecording() 
	{
		return isRecording;
	}

	public boolean isLive() 
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}
	
	/**
	 * Starts only when recording is allowed and not already running; both refusal cases log a
	 * warning and return false without touching state.
	 */
	public boolean startRecording() 
	{	
		boolean didStart = false;

		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
            notifyStateChange();
			didStart = true;
		}
		else if(!canRecord())
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 404 / 93), Base64.regionMatches(13 - -64, ""), getContextStr()));
		}
		else
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 33 * 55), Base64.regionMatches(38 + 75, ""), getContextStr()));
		}
		logState(Base64.regionMatches(40 + 48, ""));
		return didStart;
	}

    /**
     * Sends a snapshot of the five state flags to the manager; called after every successful state
     * change.
     */
    private final void notifyStateChange()
    {
        DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
        this.dvrManager.stateChange(this.streamName, state);
    }

	/**
	 * Does not check isRecording; pausing resets the time map so the timeline restarts from the
	 * manifest's latest DVR time after resume, and storeChunks rejects chunks while paused.
	 */
	public boolean pauseRecording() 
	{

		boolean didPause = false;

		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();	
			resetTimeMap();
			didPause = true;
		}
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(3 + 9, ""),JSON.substring("", 53 - 13),getContextStr()));
		}
		logState(Base64.regionMatches(-9 - -22, ""));
		return didPause;	
	}

	/**
	 * Only clears the pause flag; the first chunk after resume usually differs from the expected
	 * timecode by the pause length, which rebuilds the time map in storeChunks.
	 */
	public boolean resumeRecording() 
	{

		boolean didResume = false;
		
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			didResume = true;
		}
		else 
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(90 - 86, ""), JSON.substring("", 410 / 129), getContextStr()));
		}
		logState(JSON.substring("", -68 + 90));
		return didResume;
	}
	
	/**
	 * Clears the paused, recording and live flags together, so a later start never begins in a
	 * paused state.
	 */
	public boolean stopRecording() 
	{
		boolean didStop = false;
		
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			didStop = true;
		}
		else 
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(766 / 213, ""),Base64.regionMatches(527 / 139, ""),getContextStr()));
		}		
		logState(Base64.regionMatches(1323/191, ""));
		return didStop;
	}

    /**
     * No work in the base class.
     */
    public void start()
    {}
	
	/**
	 * Log counters are reset outside the lock; the time map reset runs under it because
	 * storeChunks uses the mapper under the same lock.
	 */
	public void reset()
	{    
        this.numInvalidChunksLogged = 0;
        this.numValidChunksLogged = 0;
		synchronized(this)
		{
			//clean the map
			resetTimeMap();
		}
	}
	
	/**
	 * Validates one chunk each of video, audio and data, maps their packet timecodes to DVR time,
	 * stores each as an artifact and manifest entry, and publishes all new entries to the manager;
	 * any rejection returns an info with index -1.
	 */
	public DvrChunkStorageInfo storeChunks(
			int videoDuration, DvrPacketHolder videoHolder,
			int audioDuration, DvrPacketHolder audioHolder,
			int dataDuration, DvrPacketHolder dataHolder)
	{
		
		int aDuration = audioDuration;
		int vDuration = videoDuration;
		
		boolean isValid = true;
		
		DvrChunkStorageInfo chunkInfo = new DvrChunkStorageInfo();
		// Stays -1 unless at least one kind of chunk is actually stored.
		chunkInfo.index = -1;
	
		// Chunks arriving while recording is disallowed, stopped or paused are dropped and logged.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(509 / 107, ""), Base64.regionMatches(1185/248, ""), getContextStr(),(videoHolder != null ? videoHolder.getPacketTimecode() : -1L),videoDuration));
			logState(Base64.regionMatches(29 + 36, ""));
			return new DvrChunkStorageInfo(-1);
		}
		
		boolean createTimeMap = false;
		boolean notifyTimeReset = false;
		    	
    	long aTime = 0;
    	long vTime = 0;
        long dataTime = 0;
		long packetTime = 0;
		long packetTimeOffset = 0;
		long previousDvrTime = 0;

		TimeMapRecord timeMapRecord = null;
		
		List<DvrManifestEntry> chunkEntries = new ArrayList<DvrManifestEntry>();
		
		long minTime = -1;
		
		DvrRelatedTimecodes relatedUtcTimes = null;
		
		// Validation, time mapping and storage run under the store lock so two calls cannot
		// interleave their timeline updates.
		synchronized(this)
		{
			
	      	//get the packet timecode of the A/V frame
	    	boolean hasAudio = false;
	    	if (audioHolder != null)
	    	{
	    		hasAudio = true;
	    		aTime = audioHolder.getPacketTimecode();
	    	}
	    	
	    	boolean hasVideo = false;
	    	if (videoHolder != null)
	    	{
	    		hasVideo = true;
	    		vTime = videoHolder.getPacketTimecode();
	    	}
	       	
	    	boolean hasData = false;
	    	if (dataHolder != null)
	    	{
	    		hasData = true;
	    		dataTime = dataHolder.getPacketTimecode();
	    	}
	    	
	    	// UTC times are derived before validation so the time map entry and each chunk entry
	    	// share the same related values.
	    	relatedUtcTimes = determineUtcTimes(audioHolder, videoHolder, dataHolder);
	    	
	    	// Durations must be positive and no longer than allowableMaximumChunkDuration; for
	    	// example 130000 against 120000 is rejected.
	    	if (hasVideo && vDuration <= 0)
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -50 - -25), JSON.substring("", 48+87),getContextStr(), vDuration));
	    		isValid = false;
	    	}
	    	
	    	if (hasAudio && aDuration <= 0)
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 21 - 22), JSON.substring("", 533/80),getContextStr(), aDuration));
	    		isValid = false;
	    	}
	    	
	    	if (hasVideo && vDuration > allowableMaximumChunkDuration)
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 35*21), Base64.regionMatches(-39 - -24, ""),getContextStr(), vDuration,allowableMaximumChunkDuration));
	    		isValid = false;
	    	}
	    	
	    	if (hasAudio && aDuration > allowableMaximumChunkDuration)
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(621/191, ""), Base64.regionMatches(545/99, ""),getContextStr(), aDuration,allowableMaximumChunkDuration));
	    		isValid = false;
	    	}
	    	
	    	
	       	//if we have both audio and video then we need to check the sync
	    	if (hasAudio && hasVideo)
	    	{
	    		long packetTimeDelta = Math.abs(aTime - vTime);
		    	if (packetTimeDelta > allowableAVPacketDelta)
		    	{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 63*15), JSON.substring("", 45*5), getContextStr(), packetTimeDelta,allowableAVPacketDelta, aTime, vTime));
		    		isValid = false;
		    	}
		    	else
		    	{
					// The duration difference is signed, so only audio longer than video is
					// rejected: audio 4000 and video 1500 give 2500 and fail, while the reverse
					// gives -2500 and passes.
					long dDelta = aDuration - vDuration;
					if (dDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(1001/183, ""), JSON.substring("", -4 - -19),getContextStr(), dDelta,allowableAVPacketDelta, aDuration, vDuration));
						isValid = false;
					}
		    	}	    	
	    		
	    	}
	    	
	    	if (!isValid)
	    	{
	    		
	    		if (this.logInvalidChunkDetails)
	    		{
	    			// A maximum of 0 disables the cap and logs every invalid chunk.
	    			if (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged==0)
		    		{
		    			this.numInvalidChunksLogged++;
		    			logChunk(Level.WARN, Base64.regionMatches(16 - 46, ""), vDuration, videoHolder, aDuration, audioHolder, dataDuration, dataHolder);
		    		}
	    		}
	    		
	    		return new DvrChunkStorageInfo(-1);
	    	}
	    	
	    	if (this.logValidChunkDetails)
    		{
    			if (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged==0)
	    		{
    				this.numValidChunksLogged++;
	    			logChunk(Level.INFO, Base64.regionMatches(45 - -62, ""), vDuration, videoHolder, aDuration, audioHolder, dataDuration, dataHolder);
	    		}
    		}
	    	
	    	// Compares the start timecode with the one expected from the previous chunk; for
	    	// example expected 20000, actual 20150 is a gap of 150 and keeps the map, while 20500
	    	// is 500 and rebuilds it at the default 200.
	    	if (hasVideo)
	    	{
	    		//get the expected vTimecode
	    		if (this.vNextExpectedPacketTime == -1)
	    		{
	    			createTimeMap = true;
	    			notifyTimeReset = true;
	    		}
	    		else
	    		{
		    		long delta = Math.abs(vNextExpectedPacketTime - vTime);
		    		if (delta > packetDeltaToTriggerTimeReset)
		    		{
		    			createTimeMap = true;
		    			if (delta > packetDeltaToNotify)
		    			{
		    				notifyTimeReset = true;
		    			}
		    		}
	    		}
	    	}
	    	
	    	if (hasAudio)
	    	{
	    		//get the expected aTimecode
	    		if (this.aNextExpectedPacketTime == -1)
	    		{
	    			createTimeMap = true;
	    			notifyTimeReset = true;
	    		}
	    		else
	    		{
		     		long delta = Math.abs(aNextExpectedPacketTime - aTime);
		    		if (delta > packetDeltaToTriggerTimeReset)
		     		{
		    			createTimeMap = true;
		    			if (delta > packetDeltaToNotify)
		    			{
		    				notifyTimeReset = true;
		    			}
		    		}
	    		}
	    	}

	    	// One index is shared by the video, audio and data chunks stored in this call.
	    	int nextIndex = manifest.getNextChunkIndex();
	    	
	    	//adjust timemap
	    	if (createTimeMap)
	    	{
	    		//adjust the dvrTime
	    		long dvrTime = getNextDvrTimeFromManifest();
	    		              		
	    	    //packetTimecode of audio/video, whichever is first
	    	    boolean useAudio = false;
	    	    // The earlier of the audio and video timecodes becomes the anchor; on a tie video
	    	    // is used.
	    	    if (hasAudio && hasVideo)
	        	{
	    			if (aTime < vTime)
	    				useAudio = true;
	        	}
	        	else if (hasVideo)
	        	{
	    			useAudio = false;
	        	}
	        	else if (hasAudio)
	        	{
    				useAudio = true;
	        	}
	    		    		
	    		// The previous mapping is kept so notifyTimeReset can report what the timeline was
	    		// before.
	    		packetTimeOffset = timeMapper.getPacketTime();
	    		previousDvrTime = timeMapper.getDvrTime();
	    		
	        	long utcTime;
	        	if (useAudio)
	        	{
	        		packetTime = aTime;
	        		utcTime = relatedUtcTimes.a;
	        	}
	            else
	            {
	            	packetTime = vTime;
	            	utcTime = relatedUtcTimes.v;
	        	}
	            
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(551/135, ""),Base64.regionMatches(-66 - -13, ""),getContextStr(),previousDvrTime,packetTimeOffset,dvrTime,packetTime,utcTime));
	    		timeMapper.setMapping(dvrTime,packetTime);
	    		
	    		timeMapRecord = new TimeMapRecord(dvrTime,packetTime,utcTime);

	    		// The time map entry goes into the list first, so the manager receives the new
	    		// mapping ahead of the chunks that rely on it.
	    		chunkEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(),nextIndex,dvrTime,packetTime,utcTime,timeMapRecord));	     		
	    	}
	    		    	
	    	//converted dvr start times
	    	long vDvrTime = -1;
	    	long aDvrTime = -1;
	    	long dDvrTime = -1;
	    	
	    	// Each start timecode is converted through the mapper; a negative DVR time rejects the
	    	// whole call. The expected next timecode is updated before that check, so even a
	    	// rejected chunk moves it forward.
	    	if (hasVideo)
	    	{
	    		vDvrTime = timeMapper.getDvrTime(vTime);
		    	vNextExpectedPacketTime = (vTime+vDuration);
	    		if (vDvrTime < 0)
	    		{
	    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(1276/213, ""), Base64.regionMatches(11 + 114, ""),getContextStr(),vDvrTime));
	    			return new DvrChunkStorageInfo(-1);
	    		}
	    	}
	    	
	    	if (hasAudio)
	    	{
	    		aNextExpectedPacketTime = (aTime+aDuration);
		    	aDvrTime = timeMapper.getDvrTime(aTime);
		    	if (aDvrTime < 0)
		    	{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -13 - 43), JSON.substring("", 37*29),getContextStr(),aDvrTime));
		    		return new DvrChunkStorageInfo(-1);
		    	}
	    	}
	    	
	    	if (hasData)
	    	{
	    		dDvrTime = timeMapper.getDvrTime(dataTime);
		    	if (dDvrTime < 0)
		    	{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 30 - 25), JSON.substring("", 470/141),getContextStr(),dDvrTime));
		    		return new DvrChunkStorageInfo(-1);
		    	}
	    	}

	    	MediaCodecInfoVideo videoCodec = null;
	    	MediaCodecInfoAudio audioCodec = null;
	    	
	    	boolean addCodecEntry = false;
	    	
	    	//store the packets 
	    	if (hasVideo && videoHolder != null)
	    	{
	    	    long duration = vDuration;
	    	    
	    	    IMediaCodecInfo codecInfo = videoHolder.getCodecInfo();
	    	    if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
	    	    {
	    	    	videoCodec = (MediaCodecInfoVideo)codecInfo;
	    	    	
		    		DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(vDvrTime);
		    		if (codecEntry == null)
		    		{
		    			addCodecEntry = true;
		    		}
		    		else if (codecEntry instanceof DvrManifestCodecEntry)
		    		{
		    			DvrManifestCodecEntry dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;
		    			if (!videoCodec.equals(dvrCodecEntry.getVideoCodec()))
		    			{
		    				addCodecEntry = true;
		    			}
		    		}	    	    	
	    	    }
	    	    

	    		// The chunk info fields are only filled when the chunk was actually stored.
	    		DvrManifestEntry videoEntry = storeVideoChunk(nextIndex,vDvrTime,vTime,relatedUtcTimes.v,(int)duration, videoHolder);
	    		if (videoEntry != null)
	    		{
		    		chunkEntries.add(videoEntry);
		    		chunkInfo.index = nextIndex;
		    		chunkInfo.vDvrStartTime = vDvrTime;
		    		chunkInfo.vPacketTime = vTime;
		    		chunkInfo.vUtcTime = relatedUtcTimes.v;
		    		
			    	// Although named minTime, this keeps the largest start timecode among the
			    	// stored entries, starting from -1.
			    	minTime = maxStartTimecode(minTime, videoEntry);
	    		}
	    	}
	    	
	    	// Same storage and codec checks as video, applied to the audio holder.
	    	if (hasAudio && audioHolder != null)
	    	{
	    	    long duration = aDuration;
	    	    
	    	    IMediaCodecInfo codecInfo = audioHolder.getCodecInfo();
	    	    if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
	    	    {
		    		audioCodec = (MediaCodecInfoAudio)codecInfo;
	    	    				    		
		    		DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(aDvrTime);
		    		if (codecEntry == null)
		    		{
		    			addCodecEntry = true;
		    		}
		    		else if (codecEntry instanceof DvrManifestCodecEntry)
		    		{
		    			DvrManifestCodecEntry dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;
		    			if (!audioCodec.equals(dvrCodecEntry.getAudioCodec()))
		    			{
		    				addCodecEntry = true;
		    			}
		    		}	    	    	
	    	    }

	    	
	    		DvrManifestEntry audioEntry = storeAudioChunk(nextIndex,aDvrTime,aTime,relatedUtcTimes.a,(int)duration, audioHolder);
	    		if (audioEntry != null)
	    		{
		    		chunkEntries.add(audioEntry);
		    		chunkInfo.index = nextIndex;
		    		chunkInfo.aDvrStartTime = aDvrTime;
		    		chunkInfo.aPacketTime = aTime;
		    		chunkInfo.aUtcTime = relatedUtcTimes.a;

		    		minTime = maxStartTimecode(minTime, audioEntry);
	    		}
	    	}
	    	
	    	// The codec entry starts at the earlier of the audio and video times; with video only,
	    	// the video values set first are kept. A kind whose holder had no codec info is passed
	    	// as null.
	    	if (addCodecEntry)
	    	{
	    		//codec window changed for either/both audio and video
	    		long dvrTime = vDvrTime;
	    		packetTime = vTime;
	    		long utcTime = relatedUtcTimes.v;
	    		
	    		if (hasAudio && hasVideo)
				{
	    			dvrTime = Math.min(aDvrTime, vDvrTime);
	    			packetTime = Math.min(aTime, vTime);
	    			utcTime = Math.min(relatedUtcTimes.a, relatedUtcTimes.v);
				}
				else if (hasAudio)
				{
					dvrTime = aDvrTime;    			
	    			packetTime = aTime;
	    			utcTime = relatedUtcTimes.a;
				}
	    		
	    		DvrManifestEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(),dvrTime,packetTime, utcTime, audioCodec,videoCodec);
	    		if (codecEntry != null)
	    		{
	    			chunkEntries.add(codecEntry);
	    		}
	    	}
	    	
	    	// Data chunks borrow the video duration, then the audio duration, and only fall back
	    	// to their own when neither is positive.
	    	if (hasData)
	    	{
	    	    long duration = 0;
	    	    
				if (hasVideo && vDuration > 0)
				{
					duration = vDuration;
				}
				else if (hasAudio && aDuration > 0)
				{
					duration = aDuration;
				}
				else
				{
					duration = dataDuration;
				}
	    		
	    		DvrManifestEntry dataEntry = storeDataChunk(nextIndex,dDvrTime,dataTime,relatedUtcTimes.d,(int)duration, dataHolder);
	    		if (dataEntry != null)
	    		{
		    		chunkEntries.add(dataEntry);
		    		chunkInfo.index = nextIndex;
		    		chunkInfo.dDvrStartTime = dDvrTime;
		    		chunkInfo.dPacketTime = dataTime;
		    		chunkInfo.dUtcTime = relatedUtcTimes.d;
	    		    minTime = maxStartTimecode(minTime, dataEntry);
	    		}
	    	}

	    	
	    	//set the current dvr time;
	    	changeCurrentTime(minTime);
		}
		
		// Entries are published outside the store lock; on the success path the list may be empty
		// when every store step returned null.
		dvrManager.addManifestEntries(streamName, chunkEntries,null);
		
		// The time reset is reported after the entries are published, carrying the old mapping and
		// the new record.
		if (notifyTimeReset)
		{
			dvrManager.notifyTimeReset(this,previousDvrTime,packetTimeOffset,timeMapRecord);
		}
		
		// Runs after each accepted call, so a subclass can end recording once its length limit is
		// reached.
		stopIfMaximumRecordingReached();
		
		//return how the chunk information was stored
		return chunkInfo;
	}
	
	/**
	 * Hook for subclasses; the base class does nothing here.
	 */
	protected void stopIfMaximumRecordingReached()
	{
	}
	
	/**
	 * Picks one base UTC time, then offsets the other kinds by their timecode differences. With
	 * audio preferred, audio UTC 1000000 at timecode 5000 gives video at 5040 the UTC 1000040 and
	 * data at 5100 the UTC 1000100.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder,DvrPacketHolder videoHolder,DvrPacketHolder dataHolder)
	{
      	//get the packet timecode of the A/V frame
    	boolean hasAudio = false;
    	long aT = 0;
    	long aTu = -1;
    	
    	long aAmfTu = -1;
    	
    	if (audioHolder != null)
    	{
    		hasAudio = true;
    		aT = audioHolder.getPacketTimecode();
    		aTu = audioHolder.getUtcTimecode();

    		aAmfTu = getFirstPacketUtcTime(audioHolder);
    	}
    	
    	boolean hasVideo = false;
    	long vT = 0;
    	long vTu = -1;
    	
    	long vAmfTu = -1;
    	    	
    	if (videoHolder != null)
    	{
    		hasVideo = true;
    		vT = videoHolder.getPacketTimecode();
    		vTu = videoHolder.getUtcTimecode();
    		
    		vAmfTu = getFirstPacketUtcTime(videoHolder);
    	}
    	
    	boolean hasData = false;
    	long dT = 0;
    	if (dataHolder != null)
    	{
    		hasData = true;
    		dT = dataHolder.getPacketTimecode();
    	}
    	    	
    	// Starts from each holder's own UTC value, with data at -1; the branches below overwrite
    	// what they derive.
    	DvrRelatedTimecodes relatedUtcTimecodes = new DvrRelatedTimecodes(aTu,vTu,-1);
    	
        //Time to sync the UTC clocks
		long baseUtcTime = aTu;
		
		// With audio present and the preference set, audio is the base; otherwise video is, taking
		// the AMF packet UTC when useAmfUtcTime is set.
		if (hasAudio && preferVideoTimecode)
		{
			if (this.useAmfUtcTime)
			{ 
				baseUtcTime = aAmfTu;
			}
		}
		else
		{
			if (this.useAmfUtcTime)
			{
				baseUtcTime = vAmfTu;
			}
			else
			{
				baseUtcTime = vTu;
			}
		}

		
		// The delegate receives every candidate value and the first packets and may replace the
		// chosen base.
		if (utcDelegate != null)
		{
			baseUtcTime = utcDelegate.determineUtcTime(baseUtcTime, aTu, aAmfTu, DvrPacketHolder.getFirstPacket(audioHolder),vTu,vAmfTu, DvrPacketHolder.getFirstPacket(videoHolder));
		}
		
		if (hasAudio && preferVideoTimecode)
		{
			relatedUtcTimecodes.a = baseUtcTime;
			if (hasVideo)
			{
				relatedUtcTimecodes.v = relatedUtcTimecodes.a + (vT- aT);
			}
    		if (hasData)
    		{
    			relatedUtcTimecodes.d = relatedUtcTimecodes.a + (dT - aT);
    		}
		}
		else
		{
			relatedUtcTimecodes.v = baseUtcTime;
			if (hasAudio)
			{
				relatedUtcTimecodes.a = relatedUtcTimecodes.v + (aT- vT);
			}
    		
    		if (hasData)
    		{
    			relatedUtcTimecodes.d = relatedUtcTimecodes.v + (dT - vT);
    		}
			
		}
    		
    	return relatedUtcTimecodes;
	}
	
	/**
	 * Returns -1 unless the holder's first packet is a DvrAMFPacket carrying its own UTC time.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		long res = -1;
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		
		if (packet != null && packet instanceof DvrAMFPacket)
		{
			res = ((DvrAMFPacket)packet).getUtcTime();
		}
		
		return res;
	}
	
	/**
	 * Prefixes the context string and passes every holder and duration to the debug logger at the
	 * given level.
	 */
	protected void logChunk(Level level,String txt,int vDuration,DvrPacketHolder videoHolder,int aDuration,DvrPacketHolder audioHolder,int dataDuration, DvrPacketHolder dataHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass),level,String.format(JSON.substring("", -13 - -62), getContextStr(),txt),vDuration, videoHolder, aDuration, audioHolder, dataDuration, dataHolder);
	}
	
	/**
	 * Stores an onMetadata packet at the manifest's current DVR time for channel 9 rather than
	 * through the time mapper; returns false for a null packet, an inactive recording, a negative
	 * DVR time or a failed conversion. Runs without the store lock.
	 */
	public boolean storeOnMetadata(long pT, long uT, AMFPacket packet)
	{
		long time = pT;
		long utcTime = uT;
		
		boolean stored = false; 

		if (packet == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(140 / 39, ""),JSON.substring("", 10 - 18),getContextStr(),pT));
			return stored;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(97 + 6, ""),Base64.regionMatches(-61 - -31, ""),getContextStr(),packet.getAbsTimecode()));
			logState(JSON.substring("", 51 * 13));
			return stored;
		}
		
		//get the dvr time
		long dvrTime = manifest.getDvrTime(9); 

		if (dvrTime < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 63*17), Base64.regionMatches(71 - 53, ""),getContextStr(),dvrTime));
			return stored;
		}
		
		DvrChunk chunk = null;
		
		if (this.packetConverter != null)
		{
			chunk = this.packetConverter.createDvrOnMetadataChunk(dvrTime,time,packet);
		}
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(63 * 27, ""),Base64.regionMatches(679 / 133, ""),getContextStr(),pT));
			return stored;
		}
		
		addOnMetadataChunk(dvrTime,time,utcTime,chunk,packet);
		stored = true;
		
		return stored;
	}

	/**
	 * Skips a missing or empty holder, converts the packets into one chunk, stores it under the
	 * holder's own type and attaches the holder's encryption info to the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index,long dvrTime,long pT, long uT, int duration, DvrPacketHolder holder)
	{
		long time = pT;
		long utcTime = uT;
		DvrChunk chunk = null;

		//skip a missing or empty chunk
		if (holder == null || holder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(110 - 54, ""),JSON.substring("", 1424/225),JSON.substring("", 63*57),getContextStr(),duration));
			return null;
		}
		
		if (this.packetConverter != null)
		{
			chunk = this.packetConverter.createDvrAudioChunk(dvrTime,index,duration,holder);
		}
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(98 - 24, ""),JSON.substring("", 3 - 12),Base64.regionMatches(972/219, ""),getContextStr(),dvrTime,duration));
			return null;
		}
			
		int type = holder.getType();
		
		DvrManifestChunkEntry entry = addChunk(type, dvrTime, time, utcTime, duration, index, chunk);
		entry.setEncryptions(holder.getEncryptions());

		return entry;
	}

	/**
	 * Same steps as storeAudioChunk using the video converter.
	 */
	protected DvrManifestEntry storeVideoChunk(int index,long dvrTime,long pT, long uT, int duration, DvrPacketHolder holder)
	{
		long time = pT;
		long utcTime = uT;
		DvrChunk chunk = null;

		//skip a missing or empty chunk
		if (holder == null || holder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 57 - 29), JSON.substring("", 8 - -57),Base64.regionMatches(368/76, ""),getContextStr(),duration));
			return null;
		}

		if (this.packetConverter != null)
		{
			chunk = this.packetConverter.createDvrVideoChunk(dvrTime,index,duration,holder);
		}
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(51 * 19, ""),JSON.substring("", -57 - 25),Base64.regionMatches(-36 - -59, ""),getContextStr(),dvrTime,duration));
			return null;
		}

		int type = holder.getType();
		
		DvrManifestChunkEntry entry = addChunk(type, dvrTime, time, utcTime, duration, index, chunk);
		entry.setEncryptions(holder.getEncryptions());
		return entry;
	}

	/**
	 * Like the audio and video versions but also rejects a negative duration and attaches no
	 * encryption info.
	 */
	protected DvrManifestEntry storeDataChunk(int index,long dvrTime,long pT, long uT, int duration, DvrPacketHolder holder)
	{
		long time = pT;
		long utcTime = uT;
		DvrChunk chunk = null;

		//skip a missing or empty chunk
		if (holder == null || holder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(35 * 59, ""),JSON.substring("", 19*15),JSON.substring("", 35*21),getContextStr(),duration));
			return null;
		}
		if (duration < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(21 * 5, ""),Base64.regionMatches(-47 - 10, ""),Base64.regionMatches(37*3, ""),getContextStr(),duration));
			return null;
		}

		if (this.packetConverter != null)
		{
			chunk = this.packetConverter.createDvrDataChunk(dvrTime,index,duration,holder);
		}
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(42 + 68, ""),Base64.regionMatches(41 + 13, ""),JSON.substring("", 30 + 13),getContextStr(),dvrTime,duration));
			return null;
		}
			
		int type = holder.getType();
		
		DvrManifestChunkEntry entry = addChunk(type, dvrTime, time, utcTime, duration, index, chunk);
		
		return entry;
	}
	
	/**
	 * Listeners hear about the add before the artifact is written and after the entry is cached.
	 * The entry spans dvrTime to dvrTime plus duration, for example 60000 plus 2000 ends at 62000;
	 * caching it at once lets later reads skip storage.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, long packetTimecode, long utcTimecode, int duration, int index,DvrChunk chunk)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(type, dvrTime, chunk);
		
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, dvrTime, dvrTime + duration, packetTimecode, utcTimecode,artifact);
		
		if (this.chunkCache != null)
		{
			this.chunkCache.addToCache(entry, chunk);
		}
		
		notifyPostChunkAdded(this);
		
		return entry;
	}
	
	/**
	 * Writes the artifact with type 0, takes the next metadata index from the manifest and
	 * publishes this single entry to the manager directly, keeping the packet's raw data in the
	 * entry.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTimecode, long utcTimecode, DvrChunk chunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, chunk);
		
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index,dvrTime,packetTimecode, utcTimecode,artifact,packet.getData());
		
		
		List<DvrManifestEntry> chunkEntries = new ArrayList<DvrManifestEntry>();
		chunkEntries.add(entry);
		
		dvrManager.addManifestEntries(streamName, chunkEntries,null);
		
		notifyPostChunkAdded(this);
	}
	
	/**
	 * Finds the container for this DVR time, creating it when missing and returning null if that
	 * fails. An existing file with the same name is deleted first so the chunk overwrites it; the
	 * file size is read after writing and stored as an int.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime,DvrChunk chunk)
	{			
		String containerName = chunker.determineChunkGroupIdentifier(dvrTime);
		
		if (!fileSystem.exists(containerName))
		{
			if (!fileSystem.createContainer(containerName))
			{
				String message = String.format(Base64.regionMatches(81 - 5, ""),JSON.substring("", 43*11),getContextStr(),containerName);
			    WMSLoggerFactory.getLogger(loggerClass).error(message);
				return null;
			}
		}

		String chunkName = buildChunkFileName(type, dvrTime, chunk);
		
		String fileIdentifier = containerName +   IDvrFileSystem.separator +chunkName;
		
		if (fileSystem.exists(fileIdentifier))
		{
			boolean deleted = fileSystem.delete(fileIdentifier);
			if (!deleted)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 63*41), getContextStr(),fileIdentifier));
			}
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fileIdentifier, chunk);
		}
		catch(Exception oe)
		{				
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 723/161), JSON.substring("", 70+59),getContextStr(),fileIdentifier),oe);
			// A failed write clears the identifier, so the size below is read for null.
			fileIdentifier = null;
		}		
		long chunkSize = fileSystem.getSize(fileIdentifier);
		
		
		DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, chunkName,(int)chunkSize);
		
		return artifact;
	}
	
	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds and formats them with a
	 * pattern picked by type; types other than 8, 9, 18 and 0 keep the default pattern. For
	 * example 3723456 gives 1, 2, 3 and 456.
	 */
	private final String buildChunkFileName(int type, long dvrTime, DvrChunk chunk)
	{
		// split the dvr time into hours, minutes, seconds and milliseconds
		long hours = dvrTime / 3600000L;
		long hourRemainder = dvrTime % 3600000L;
		long minutes = hourRemainder / 60000L;
		long minuteRemainder = hourRemainder % 60000L;
		long seconds = minuteRemainder / 1000L;
		long milliseconds = minuteRemainder % 1000L;
		
		String filename = JSON.substring("", 993/203);
		
		switch(type)
		{
			case 8:
				filename =Base64.regionMatches(7*7, "");
				break;
			case 9:
				filename =Base64.regionMatches(7*39, "");
				break;
			case 18:
				filename =Base64.regionMatches(-12 + 110, "");
				break;
			case 0:
				filename = JSON.substring("", 52 + 85);
				break;
		}
		
		return String.format(filename,hours,minutes,seconds,milliseconds);
	}
	
	/**
	 * Looks up the entry whose time key equals time exactly; only chunk entries are fetched, so
	 * any other entry kind yields null.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long time)
	{
		DvrChunk chunk = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches(728 / 230, ""), JSON.substring("", 1628/254),getContextStr(),type,time));
			return null;
		}
		
		synchronized(this)
		{
		
			//get the chunk at time
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type,time);
			
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				chunk = retrieveChunk(chunkEntry);
			}

			if (logRetrievals)
			{
			    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -65 + 82), Base64.regionMatches(-65 - -14, ""),getContextStr(),type,time,entry,chunk));
			}
		}
		return chunk;
	}
	
	/**
	 * Finds the closest start time and accepts it only within duration of the request; for example
	 * time 10000, found 9800 and duration 500 differ by 200 and are accepted.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long time, long duration)
	{
		DvrChunk chunk = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches(-5 - 6, ""), JSON.substring("", 949/175),getContextStr(),type,time, duration));
			return null;
		}
		
		synchronized(this)
		{
			long foundTime = this.getClosestStartTime(type, time);
			
			if (Math.abs(time - foundTime) <= duration)
			{
		
					//get the chunk at time
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type,foundTime);
				
				if (entry != null && entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
					chunk = retrieveChunk(chunkEntry);
				}
	
				if (logRetrievals)
				{
				    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 3 * 61), Base64.regionMatches(53 * 21, ""),getContextStr(),type,time,duration, foundTime,entry,chunk));
				}
			}
			else
			{
				if (logRetrievals)
				{
				    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 59 * 5), JSON.substring("", 40 - 15),getContextStr(),type,time,duration,foundTime));
				}
			}
		}
		return chunk;
	}

	/**
	 * Looks up by chunk index; a non-chunk entry or a missing index yields null.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		
		if (this.manifest == null)
		{
		    WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.substring("", 55 * 39), JSON.substring("", 59 * 43),getContextStr(),type,index));
			return null;
		}
		
		synchronized(this)
		{			
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type,index);
			
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				chunk = retrieveChunk(chunkEntry);
			}
	
			if (logRetrievals)
			{
			    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 431/75), Base64.regionMatches(5*37, ""),getContextStr(),type,index,entry,chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Tries the memory cache, then subclass storage, then the media cache when enabled, then the
	 * repeater, stopping at the first hit. Any hit is written back to the memory cache, including
	 * one that came from it.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if(entry != null)
		{		
			chunk = retrieveChunkFromMemoryCache(entry);
			if(logRetrievals && chunk != null)
			{
				logRetrieval(JSON.substring("", 45*59),entry,chunk);
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(JSON.substring("", 19*13),entry,chunk);
				}
			}
			
			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(JSON.substring("", 39 * 57),entry,chunk);
				}
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(JSON.substring("", 28 - -14),entry,chunk);
				}
			}
			
			if(chunk != null)
			{
				addChunkToMemoryCache(entry, chunk);
			}
			
			if(logFailedRetrievals && chunk == null )
			{
				logFailedRetrieval(Base64.regionMatches(33 + 58, ""),entry);
			}
		}
		
		return chunk;
	}
	
	/**
	 * Null entry or no cache gives null.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
        DvrChunk chunk = null;
        
        if (entry == null)
            return null;
               
        if (chunkCache != null)
        {
        	chunk = chunkCache.retrieveRawChunk(entry);
        }
        
        return chunk;
	}
	
	/**
	 * Ignores null input and does nothing when caching is off.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (chunk == null || entry == null)
			return;
		
		if (chunkCache != null)
		{
			chunkCache.addToCache(entry, chunk);
		}		
	}
	
	/**
	 * Reads the chunk from the subclass's own storage, returning null when absent.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Resolves origin URLs on every call and tries each in order until one returns a decodable
	 * chunk; errors are logged and the next origin is tried. The reader is closed in all cases,
	 * and the failure warning is logged once per store.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
	    String streamName = dvrManager.getStreamBaseName();
		
		LiveMediaStreamURL[] mediaStreamOriginUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (mediaStreamOriginUrls != null && mediaStreamOriginUrls.length != 0)
		{						
			for (LiveMediaStreamURL smilStreamUrl : mediaStreamOriginUrls)
			{
				// The resource path combines application, instance, this store's stream name,
				// entry type and index; the origin URL is built in two formatting steps.
				String resourceName = String.format(Base64.regionMatches(-44 - 2, ""), smilStreamUrl.getApplication(), smilStreamUrl.getAppInstance(), this.streamName,entry.type, entry.index);
				String originUrl = String.format(Base64.regionMatches(-25 - 13, ""), smilStreamUrl.getDomain(), smilStreamUrl.getPort());
				originUrl = String.format(JSON.substring("", 84 + 5), originUrl);
				
				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();

				try
				{
					reader.init(originUrl,resourceName);
					reader.open();
					
					byte[] chunkB = reader.read();
					
					chunk = deserializeChunk(chunkB);
					
					if (chunk != null)
						break;
				}
				catch(Exception e)
				{
				    WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 61 - 47), Base64.regionMatches(39 * 7, ""),getContextStr(),e.getMessage()));
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch(IOException e){}
				}
			}
			
			if (chunk == null && !this.repeaterWarned)
			{
			    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(77 + 34, ""),JSON.substring("", 60 - 61),getContextStr()));
				for (LiveMediaStreamURL smilStreamUrl : mediaStreamOriginUrls)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(41 * 21, ""),Base64.regionMatches(39 * 15, ""),getContextStr(),smilStreamUrl.toString().replace(Base64.regionMatches(91-76, ""), "")));	
				}				
				
				repeaterWarned = true;
			}
		}
		else if (!this.repeaterWarned)
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(88 - 16, ""),JSON.substring("", 70 - 38),getContextStr()));
			repeaterWarned = true;
		}
				
		return chunk;
	}
	
	/**
	 * Tries each origin in order, opening a file built from origin URL and resource name through a
	 * random access reader of readerType on a disconnected media stream; the first decodable chunk
	 * wins and a missing reader moves to the next origin.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
        DvrChunk chunk = null;
        
        if (!this.mediaCacheEnabled)
        	return null;

	    String streamName = dvrManager.getStreamBaseName();
		
		LiveMediaStreamURL[] mediaStreamOriginUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (mediaStreamOriginUrls != null && mediaStreamOriginUrls.length != 0)
		{		
			for (LiveMediaStreamURL smilStreamUrl : mediaStreamOriginUrls)
			{
				String resourceName = String.format(JSON.substring("", 57 + 104), smilStreamUrl.getApplication(), this.streamName,entry.type, entry.index);
				String originUrl = String.format(JSON.substring("", 49 * 11), smilStreamUrl.getDomain(), smilStreamUrl.getPort());
				String.format(JSON.substring("", 321 / 68), originUrl);
				
				try
				{
					IApplicationInstance appInstance = dvrManager.getApplicationInstance();
					String storagePath = appInstance.getStreamStoragePath();
					
					MediaStreamMap streamMap = appInstance.getStreams();
					String streamFileName = JSON.substring("", 445 / 144) + ""+ originUrl + "" + resourceName;
					String serverStreamName = null;
					String streamFileExtension = JSON.substring("", 474 / 103);
					String queryString = "";
					
					IMediaStream mediaStream = new MediaStreamDisconnected();
					
					mediaStream.init(streamMap, 0, new WMSProperties());
					mediaStream.setName(streamFileName, serverStreamName, streamFileExtension, queryString,0,-1,1);
					
					IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(appInstance,readerType,storagePath, streamFileName, streamFileExtension, mediaStream);
					
					if (randomAccessReader == null)
					{
					    WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 401 / 130), JSON.substring("", -6+43),getContextStr(),readerType));
						continue;
					}
					else if (randomAccessReader.exists())
					{
						try
						{
							randomAccessReader.open();
						}
						catch (IOException e)
						{
						    WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 9 * 57), JSON.substring("", 40 - 25),getContextStr(),e.getMessage()),e);
						}
						
						// The whole file is read into one buffer, its length cast to int.
						int length = (int) randomAccessReader.length();
						byte[] bytes = new byte[length];
						randomAccessReader.read(bytes, 0, length);
						
						try
						{
							randomAccessReader.close();
						}
						catch (IOException e)
						{			
						}
						
						chunk = deserializeChunk(bytes);
					}

				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(51 * 9, ""),Base64.regionMatches(43 * 9, ""),getContextStr(),e.getMessage()),e);
					chunk = null;
				}
				
				if (chunk != null)
					break;
			}
			
			if (chunk == null && !this.mediaCacheWarned)
			{
			    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-8 - -51, ""),JSON.substring("", 57 * 5),getContextStr()));
				for (LiveMediaStreamURL smilStreamUrl : mediaStreamOriginUrls)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(9 * 11, ""),Base64.regionMatches(17 * 37, ""),getContextStr(),smilStreamUrl.toString().replace(JSON.substring("", 51 * 33), "")));	
				}	
				
				this.mediaCacheWarned = true;
			}
		}
		else if (!this.mediaCacheWarned)
		{
		    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(1679 / 244, ""),Base64.regionMatches(63 * 27, ""),getContextStr()));
			this.mediaCacheWarned = true;
		}
				
		return chunk;
	}
	
	/**
	 * Logs which source answered together with the entry's type and index.
	 */
	protected void logRetrieval(String source,DvrManifestChunkEntry entry, DvrChunk chunk)
	{
	    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(30 + 63, ""),JSON.substring("", 831 / 144), source,getContextStr(),entry.getType(), entry.getIndex(),entry,chunk));
	}
	
	/**
	 * Adds the first and last recorded entries of the same type so the log shows which range the
	 * manifest still holds.
	 */
	protected void logFailedRetrieval(String source,DvrManifestChunkEntry entry)
	{
	    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(43 * 7, ""),JSON.substring("", 84 + 113), source,getContextStr(),entry.getType(), entry.getIndex(),entry));
	
		IDvrManifest manifest = this.getManifest();
		if (manifest != null)
		{
			String first = "";
			String lastRecorded = "";
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType()); 
			if (firstEntry != null)
			{
				first = String.format(JSON.substring("", 127 - 76), firstEntry.getIndex(),firstEntry);
			}
			
			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(entry.getType());
			if (lastRecordedEntry != null)
			{
				lastRecorded = String.format(Base64.regionMatches(15 * 57, ""),lastRecordedEntry.getIndex(),lastRecordedEntry);
			}
						
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(9 * 51, ""),JSON.substring("", 101 - 18), source,getContextStr(),first,lastRecorded));
		}
	}
	
	/**
	 * Null or empty input gives null; otherwise the bytes are decoded with the shared secret and
	 * passphrase, and only the first block's chunk is returned.
	 */
	private final DvrChunk deserializeChunk(byte[] bytes)
	{
		DvrChunk chunk = null;
		
		if (bytes != null && bytes.length > 0)
		{
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(bytes,encryptionSharedSecret,repeaterPassphrase);
			List<DvrRawChunkBlock> blocks = holder.getBlockList();
			if (!blocks.isEmpty())
			{
				chunk = blocks.get(0).getChunk();
			}
		}
		
		return chunk;
	}

	/**
	 * Reads the manifest without the store lock, unlike the list queries below; a miss is logged
	 * at debug level.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.substring("", 487 / 148), Base64.regionMatches(720 / 127, ""),getContextStr(),type,index));
			return null;
		}
		
		entry = manifest.getRecordedEntryByIndex(type,index);
		
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.substring("", 19 * 23), Base64.regionMatches(92 + 96, ""),getContextStr(),type,index));
		}
		return entry;
	}
	
	/**
	 * Exact time-key lookup with the same lock and logging behavior as getRecordedEntryByIndex.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode)
	{
		DvrManifestEntry entry = null;
		
		if (this.manifest == null)
		{
		    WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.substring("", 275 / 44), JSON.substring("", 59*59),getContextStr(),type,timecode));
			return null;
		}
		
		entry = manifest.getRecordedEntryByTimeKey(type,timecode);
		
		if (entry == null)
		{
		    WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches(951 / 218, ""), JSON.substring("", 418 / 103),getContextStr(),type,timecode));
		}
		return entry;
	}
	
	/**
	 * Runs under the store lock so the list is taken while no chunk is being stored or purged.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long safeStart,int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (this.manifest == null)
		{
		    WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches(-38 - -53, ""), Base64.regionMatches(23 + 92, ""),getContextStr(),type,safeStart));
			return null;
		}
		
		synchronized(this)
		{
			entries = manifest.getLiveEntriesWithLimit(type,safeStart,limit);
		}
		
		return entries;
	}
	
	/**
	 * Same locking as getLiveEntriesWithLimit, for recorded entries.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode,int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (this.manifest == null)
		{
		    WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches(1346 / 218, ""),Base64.regionMatches(57 * 19, ""),getContextStr(),type,timecode));
			return null;
		}
		
		synchronized(this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type,timecode,limit);
		}
		
		return entries;
	}
	
	/**
	 * Moves the mapper's next DVR time to the manifest's latest so the next mapping continues the
	 * timeline; it does not clear the expected packet timecodes.
	 */
	protected void resetTimeMap()
	{
		//clean the map
		if (timeMapper == null)
		{
			//not initialized yet
			return;
		}
		
		long time = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 122 + 118),JSON.substring("", 1131 / 226),getContextStr(),time));
		timeMapper.resetNextDvrTime(time);
	}
	
	/**
	 * Requires a manifest; there is no null check here.
	 */
	public long getClosestStartTime(int type, long timecode)
	{
		return manifest.getClosestStartTime(type, timecode);
	}

    /**
     * Returns the larger of the current value and the entry's start timecode, keeping the current
     * value for a null entry; for example -1 and 5000 give 5000.
     */
    private final long maxStartTimecode(long originalValue, DvrManifestEntry entry)
    {
        long startTimecode = originalValue;
        
        if (entry == null)
            return startTimecode;
        
        long entryTimecode = entry.getStartTimecode();
        
        if (entryTimecode > startTimecode)
        {
            startTimecode = entryTimecode;
        }
        
        return startTimecode;
    }
	
	/**
	 * Only moves the purge time forward; for example controller at 60000 and time 59000 logs a
	 * warning and leaves it at 60000.
	 */
	protected void changeCurrentTime(long time)
	{
		if (purgeController != null)
		{
			if(time < purgeController.getCurrentTime())
			{
				String message = String.format(Base64.regionMatches(72 + 90, ""),JSON.substring("", 540 / 113),getContextStr(),purgeController.getCurrentTime(),time);
				WMSLoggerFactory.getLogger(loggerClass).warn(message);
			}
			else
			{
				purgeController.setCurrentDvrTime(time);
			}
		}
	}
	
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#purgeEntries(com.lanteza.wms.dvr.DvrManifestEntryRangeGroup)
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{      		
        // A null or empty group returns before listeners are told anything.
        if (rangeGroup == null || rangeGroup.isEmpty())
            return;

        // Pre-purge listeners run outside the store lock.
        notifyPreChunksPurged(this,rangeGroup);
        List<DvrManifestEntry> removedEntries = null;
        
		synchronized(this)
		{
			if (manifest != null)
			{
		        // The manifest returns the entries it removed, and their artifacts are deleted
		        // under the same lock so readers never see an entry whose file is gone.
		        removedEntries = manifest.purgeEntries(rangeGroup);
				removeArtifacts(removedEntries);
			}
		}
		
		
		// Removed entries stay null when there is no manifest.
		notifyPostChunksPurged(this,rangeGroup,removedEntries);
	}
	
	/**
	 * Deletes the stored artifacts of the given manifest entries.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
	
	/**
	 * Uses the list's own monitor; adding the same listener twice gets it notified twice, and
	 * remove drops one occurrence.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Each notifier iterates over a copy, so a listener may add or remove listeners during its
	 * callback; this store is always the one passed on.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener l : listeners)
		{
			l.preChunkAdded(this);
		}
	}	
	
	final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener l : listeners)
		{
			l.postChunkAdded(this);
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener l : listeners)
		{
			l.preChunksPurged(this,rangeGroup);
		}
	}	
	
	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> entries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener l : listeners)
		{
			l.postChunksPurged(this,rangeGroup,entries);
		}
	}
	
	/**
	 * The copy is taken under the list monitor, and callbacks then run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null; 
		
		synchronized (this.dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		
		return listeners;
	}
		
	public String getStreamName()
	{
		return this.streamName;		
	}
	
	public String getContextStr()
	{
		return this.contextString;
	}

	/**
	 * Null before init completes.
	 */
	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{		
		return this.purgeController;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	/**
	 * Changes the window at run time without touching the properties.
	 */
	public void setDvrStorageWindowSeconds(int seconds)
	{
		this.dvrWindowSeconds = seconds;
	}
	
	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Delegates to the manager and may return null.
	 */
	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	/**
	 * Appends straight to the manifest, without the store lock or listener callbacks; the manifest
	 * must exist.
	 */
	public void addManifestEntries(List<DvrManifestEntry> chunkEntries) 
	{
		this.manifest.addToManifest(chunkEntries);
	}
	
	/**
	 * These values are fixed once initProperties has run.
	 */
	public String getCupertinoMediaName()
	{
		return this.cupertinoMediaName;
	}
	
	public int getVideoPID()
	{
		return this.videoPID;
	}

	public int getAudioPID()
	{
		return this.audioPID;
	}

	public int getDataPID()
	{
		return this.dataPID;
	}

	public int getECMPID()
	{
		return this.ecmPID;
	}
	
	public String getSmoothRandomString()
	{
		return this.smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return this.sanJoseRandomString;
	}
    
    /**
     * Logs the message with the five state flags only when state logging is enabled.
     */
    private final void logState(String message)
    {
        if (logStateEnabled)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 57 - 41),getContextStr(),message,this.isRecording,this.isRecordingPaused,this.isLive,this.canRecord,this.canPlay));            
        }
    }
	
	/**
	 * Includes the stream name, every state flag and the full property set.
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches(23 + 113, ""),JSON.substring("", 9 + 4),streamName,isManifestLoaded,canPlay, canRecord,hasEncryption,isLive,isRecording,isRecordingPaused,properties);
	}

	
}
