package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The instance is its own default stream-name alias provider and its own packetizer, transcoder
 * and DVR recorder control; the matching fields start as this and can be swapped through their
 * setters, so the decision methods near the end of the class apply only until a replacement is
 * installed.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	//private fields
	private String name = ""; 					
	/**
	 * Map of this instance's media streams; it is built in the constructor with a back reference
	 * to this instance and is the source for watchdog passes, DVR recorder shutdown and packetizer
	 * removal.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null; 							
	private String streamType = JSON.substring("", 754 / 194);
	
	protected WMSProperties properties = new WMSProperties();
	
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	// default streaming server settings
	private boolean acceptConnection = true;							
    private String streamStorageDir = "";
    private String rsoStorageDir = ""; 
    private String streamKeyDir = ""; 
	/**
	 * Currently connected clients, in connection order; it is read and written only while
	 * clientsLock is held, and every getter hands out a copy rather than this list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();			
	/**
	 * Running total of clients and sessions ever added; initClient, addRTPSession,
	 * registerPlayRTPSession for a new session and every addHTTPStreamerSession call raise it, and
	 * no shown method lowers it, so it is not a current count.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read-write lock guards the client list, the running total, the RTP and HTTP-streamer
	 * session lists and maps, the publisher list and the last touch time; readers take the read
	 * lock and every add or remove takes the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Two separate shared-object stores: the first built with false and the second with true, and
	 * getSharedObjects(boolean) picks between them; only the second is given a storage folder and
	 * loaded in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);	
	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry and
	 * notification order is not defined; each set is locked on itself while it is changed or
	 * copied.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();	
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();	
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();
	
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();					// protocol merged i/o usage
	/**
	 * Per-protocol counters indexed by the protocol number given to updateIOPerformance(int);
	 * index 0 collects RTMP-style clients, 1 RTP sessions, and 2, 3, 4 and 6 HTTP-streamer
	 * sessions as mapped in removeHTTPStreamerSession. The eight slots are filled in the
	 * constructor.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];			// protocol specific i/o usage
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	/**
	 * Snapshots taken by the last addIOPerformance call, per protocol and merged; the next call
	 * adds only the growth since these snapshots. Each starts null, so the first call compares
	 * against nothing.
	 */
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters, each built with its own index and given the inner LicenseValidator
	 * in the constructor; getLicenseCounter returns null for an index past the end.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Simple per-connection-type counters; ConnectionNotifier indexes this array by the holder's
	 * connection type, so a type of 8 or more would throw out of bounds.
	 */
	private ConnectionCounterSimple[] simpleConnectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds when a client, RTP session or HTTP-streamer session was last removed,
	 * stamped by shutdownClient, removeRTPSession and removeHTTPStreamerSession.
	 */
	private long clientRemoveTime = 0;
	
	/**
	 * Two maps kept in step under the playStreamsByName monitor: name to every playing stream of
	 * that name, and stream to its single current name. A stream appears under at most one name,
	 * and a name whose list empties is removed.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	private MediaCasterStreamMap mediaCasterStreams = null;				
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes of pending reads allowed by default.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of -1 means unset; initClient passes the frequency to a client only when it is
	 * greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private String defaultAuthenticationMethod = JSON.substring("", 78 + 66);
	private String rtpPublishAuthenticationMethod = null;	// default is defaultAuthenticationMethod
	private String rtpPlayAuthenticationMethod = null;		// default is defaultAuthenticationMethod
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	/**
	 * RTP sessions grouped by the stream name of their RTSP stream; entries are added by
	 * registerPlayRTPSession, and a name is removed once its list becomes empty.
	 */
	private Map<String,List<RTPSession>> rtpSessionsByName = new HashMap<String,List<RTPSession>>();
	
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven per-protocol HTTP-streamer session lists, indexed by the session's own protocol
	 * number; all seven are created in the constructor, so no slot is null.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	/**
	 * For each of the seven protocols, a map from stream name to the sessions of that protocol
	 * playing that name; empty lists are removed on session removal.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[7];
	
	/**
	 * Push-publish sessions grouped by source stream plus a flat list of all of them; both are
	 * changed only under pushPublishLock so they stay consistent.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Upper bound on how many missing parent folders createStorageDirs will walk up; zero or less
	 * turns directory creation off.
	 */
	private int maxStorageDirDepth = 25; 
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolve methods delegate to MediaCasterUtils; a replacement
	 * provider is used by all internalResolve methods.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	/**
	 * Lazily created HTTP-streamer contexts keyed by streamer name; filled only by
	 * getHTTPStreamerApplicationContext, under this map's monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Stays null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * Last touch time in milliseconds, -1 until touch is first called; read and written under
	 * clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.substring("", 325 / 50);
	private String rtspConnectionAddressType = JSON.substring("", 62 - -25);
	private String rtspOriginIpAddress = JSON.substring("", 224 / 49);
	private String rtspOriginAddressType = JSON.substring("", 39 - 63);
	
	private boolean validateFMLEConnections = true; // default to true
	
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	
	private int mediacasterRTPRTSPTransportMode = 2;
	
	private boolean debugAppTimeout = false;
	
	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	
	private WMSProperties streamRecorderProperties = new WMSProperties();

	/**
	 * Builds the instance in a fixed order: the stream, media caster, transcoder and DVR contexts
	 * first, then counters, then virtual host defaults, then the configuration file, so that
	 * config values override host values and the flags read at the end see the loaded properties.
	 */
	ApplicationInstance(String appInstName, IApplication appN)
	{
		name = fixName(appInstName);
		application = appN;
		// The stream and media caster maps receive this instance, so they must be created before
		// anything that reaches them through the instance.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// The notifier feeds accept, reject and disconnect events from the shared connection
		// counter into the per-type simple counters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
				
		// Every per-protocol map and list is created up front so later code can index the arrays
		// without null checks.
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		// create connection/bandwidth counter instances
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			simpleConnectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// create license counter instances
		for(int i=0;i<licenseCounters.length;i++)
		{
			// Each license counter knows its own index and validates through the inner
			// LicenseValidator, which folds a server key into the bytes before handing them to the
			// application's validator.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// get timeout and other settings from VHost
		IVHost vhost = appN.getVHost();
		// Without a virtual host the field defaults declared above stay in force, such as 6000 for
		// the application timeout and 12000 for the ping timeout.
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();	
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
			// One property is copied from the virtual host's properties into this instance's
			// properties, and only when the host has that key.
			if (vhost.getProperties().containsKey(JSON.substring("", 23 * 25)))
			{
				properties.put(JSON.substring("", 19 * 57), vhost.getProperties().get(JSON.substring("", 26 + 94)));
			}
		}
				
		// override settings from config file/resource
		this.loadConfig();	
		
		// connection validator set now that config is loaded
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// These two flags are read after loadConfig, so the current field value is only the
		// fallback used when the configuration sets no property.
		debugAppTimeout = properties.getPropertyBoolean(Base64.regionMatches(-81 + 90, ""), debugAppTimeout);
		
		validateFMLEConnections = properties.getPropertyBoolean(JSON.substring("", 470 / 87), validateFMLEConnections);
		
		// The name-group remove delay comes from the stream properties, keeping the stream map's
		// own value when the property is missing.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.substring("", 56 - 3), streams.getNameGroupRemoveDelayTime()));
		
		// When packetizers are configured, the stream type definition is checked for a boolean
		// property; if it is absent or false a warning naming the context, stream type and
		// packetizer list is logged. No setting is changed.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamTypeName = this.getStreamType();
			StreamItem streamItem = this.getVHost().getStreamTypes().getStreamDef(streamTypeName);
			if (streamItem != null)
			{
				if (!streamItem.getProperties().getPropertyBoolean(JSON.substring("", 371 / 78), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 752 / 117) + getContextStr() + Base64.regionMatches(11 * 29, "") + streamTypeName + Base64.regionMatches(574 / 92, "") + this.liveStreamPacketizerList + Base64.regionMatches(52 - 32, ""));					
				}
			}
		}
	}

	/**
	 * Must run after construction; getRsoStoragePath may create the storage folders when the
	 * application is running, and only then are the persistent shared objects loaded from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	// initializes the client with the application instance's default access settings
	public void initClient(IClient client) 		
	{
		// Copies the instance's current access and list settings onto the client, so later changes
		// to the instance affect only clients initialized afterwards.
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		// The idle frequency is only pushed when it was configured above zero; otherwise the
		// client keeps its own setting.
		if(getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// Adding to the list and raising the running total happen under the write lock so readers
		// never see one without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 119 + 12), ex);
		}
		finally
		{	
			clientsLock.writeLock().unlock();
		}
		
		// Client listeners are told about the connect after the lock is released, so a listener
		// may call back into getClients or getClientCount without blocking.
		notifyClientConnect(client);		
	}
	
	// compares the key against the unmasked key and exits the process on mismatch
	private static void verifyIntegrity(byte[] key)
	{		
		// Rebuilds the expected key from a copy of ModuleConnect.lc by XORing each byte with a
		// byte from each of two BigIntegers held in MediaStreamBase.sinfo, at offsets i + 11 and i
		// + 8 modulo their lengths. The supplied key must be at least as long as ModuleConnect.lc.
		byte[] kreturn = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, kreturn, 0, ModuleConnect.lc.length);
		
		BigInteger biFilKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(72 + 84, ""));
		BigInteger biServerKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(220 / 55, ""));
						
		byte[] barrFilKey = biFilKey.toByteArray();
		byte[] barrServerKey = biServerKey.toByteArray();
		
		// Comparison stops at the first differing byte: the error is logged and System.exit(1)
		// ends the whole process, not just this instance.
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			kreturn[i] ^= barrFilKey[(i+11)%(barrFilKey.length)];
			kreturn[i] ^= barrServerKey[(i+8)%(barrServerKey.length)];
										
			if(key[i] != kreturn[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.substring("", 57 * 21) + key[i] + "" + kreturn[i]);
				System.exit(1);
			}
		}
	}
	
	@Override
	public void shutdownClient(IClient client)		
	{
		// Each teardown step has its own try block, so a failing module handler or listener still
		// lets shared objects, the client list and the counters be cleaned up.
		try
		{
		    ModuleFunctions moduleFunctions = this.getModFunctions();
		    if (moduleFunctions != null)
		    {
		    	moduleFunctions.onDisconnect(client); 
		    }
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(28 - 60, ""), ex);			
		}
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 75 + 44), ex);			
		}
		
		// The client is removed from both shared-object stores so neither keeps a reference to it.
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(46 + 47, ""), ex);			
		}
		// Removal from the client list takes the write lock; other code reads the list under the
		// read lock.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(85 + 98, ""), ex);			
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// The cast to Client means a different IClient implementation would throw here; the
		// exception is logged and shutdown continues. The client's traffic is folded into the
		// merged counter and the protocol-0 counter.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(116 / 36, ""), e);			
		}
		
		try
		{
			// Builds a byte array from ModuleConnect.lc XORed with one server key byte at offset i
			// + 11; the same array is passed to the connection counter's disconnect and then to
			// verifyIntegrity.
			Object connectionCounterObj = null;
			
			byte[] kreturn = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, kreturn, 0, ModuleConnect.lc.length);
						
			BigInteger biServerKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-10 - 15, ""));
							
			byte[] barrServerKey = biServerKey.toByteArray();
			for(int i=0;i<kreturn.length;i++)
			{
				kreturn[i] ^= barrServerKey[(i+11)%(barrServerKey.length)];
			}		

			// client disconnects are serialized on the vhost application lock
			WMSReadWriteLock hostclientLock = this.getVHost().getApplicationLock();
			// The connection counter update runs under the virtual host application lock's write
			// side; disconnectAllClients holds the same lock for its whole sweep.
			hostclientLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), kreturn);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(121 - 40, ""), e);
			}
			finally
			{
				hostclientLock.writeLock().unlock();
			}		

			// The integrity check can end the process; an exception it throws, for example from a
			// short array, is caught by the outer block and logged.
			verifyIntegrity(kreturn);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 74 + 4), e);
		}
		// Stamped even when earlier steps failed, since every step above catches its own
		// exceptions.
		clientRemoveTime = System.currentTimeMillis();
	}

	// disconnects all clients, RTP sessions and HTTP streamer sessions
	public void disconnectAllClients()
	{
		// Kills clients, then closes RTP sessions, then shuts HTTP-streamer sessions, all while
		// holding the virtual host application lock. Lock order here is the host lock first, then
		// clientsLock inside the getters; code taking both must keep that order.
		IVHost vhost = application.getVHost();

		WMSReadWriteLock hostclientLock = vhost.getApplicationLock();
		hostclientLock.writeLock().lock();
		try
		{
			// Works on copies returned by the getters, so sessions that remove themselves during
			// the sweep do not disturb the loops.
			List<IClient> clients = this.getClients();
			for (IClient clientIter : clients)
			{
				if(clientIter == null)
					continue;
					
				try
				{
					vhost.killClient(clientIter.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 671 / 100) + clientIter.getClientId() + JSON.substring("", 52 - 2), e);
				}
			}
			RTPContext rtpContext = vhost.getRTPContext();
			List<RTPSession> rtpSessions = this.getRTPSessions();
		
			for(RTPSession rtpSession : rtpSessions)
			{
				try
				{
					if(rtpSession != null)
					{
						// The network session is closed before the RTP context shuts the RTP
						// session; a null network session is skipped and the context shutdown
						// still runs.
						BaseIoSession ioSession = rtpSession.getIoSession();
						if(ioSession != null)
							ioSession.close();
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch(Exception ir)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 85 - 40), ir);
				}
			}
			
			// Null entries are skipped and a failing shutdown is logged so the remaining sessions
			// are still shut.
			List<IHTTPStreamerSession> httpSessions = this.getHTTPStreamerSessions();
			for(IHTTPStreamerSession httpSession : httpSessions)
			{
				if(httpSession == null)
					continue;
				try
				{
					httpSession.shutdown();
				}
				catch(Exception ir)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(740 / 235, ""), ir);
				}
			}
		}
		catch (Exception ex2)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 10 + 25), ex2);	
		}
		finally
		{
			hostclientLock.writeLock().unlock();
		}
	}

	@Override
	public void shutdown(boolean async, boolean behaviorCloseForce)
	{
		// Stops media casters, removes DVR recorders from all streams, calls the modules'
		// onAppStop then onAppDestroy, and finally sends unload notices for every module. The
		// modules see stop before destroy.
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions modFunctions = getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		notifyModuleUnloadAll();
	}
	
	protected void shutdownLiveStreamPacketizers()
	{
		// For each stream, splits the packetizer list string, trims entries and skips empty ones,
		// then asks the current packetizer control whether the stream is packetized by that name.
		for(IMediaStream iStream : this.streams.getStreams())
		{
			String streamName = iStream.getName();
			String streamType = null;
			HashMap<String, Object> liveStreamPacketizerProperties = new HashMap<String, Object>();
			
			String liveStreamPacketizerListTmp = this.liveStreamPacketizerList;
			if(liveStreamPacketizerListTmp != null && liveStreamPacketizerListTmp.length() > 0)
			{
				LiveStreamPacketizerList liveStreamDefs = this.getVHost().getLiveStreamPacketizerList();
				
				liveStreamPacketizerListTmp = liveStreamPacketizerListTmp.replace("", "").replace("", "");
				String[] liveStreamValues = liveStreamPacketizerListTmp.split(Base64.regionMatches(610 / 152, ""));
				for(int i=0;i<liveStreamValues.length;i++)
				{
					String liveStreamPacketizer = liveStreamValues[i].trim();
					if(liveStreamPacketizer.length() > 0)
					{
						// The control defaults to this instance, whose isLiveStreamPacketize
						// returns true, so every listed packetizer is considered unless a
						// different control was set.
						if(this.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizer, iStream))
						{
							LiveStreamPacketizerItem packetizerItem = liveStreamDefs.getLiveStreamPacketizerDef(liveStreamPacketizer);
						
							// Repeater packetizers and definitions whose boolean property is true
							// are left running; an unknown name (null definition) is skipped.
							if(packetizerItem != null && !packetizerItem.isRepeater())
							{
								if(!packetizerItem.getProperties().getPropertyBoolean(JSON.substring("", 57 * 55), false))
									this.streams.removeLiveStreamPacketizer(streamName, liveStreamPacketizer);
							}
						}
					}
				}
			}			
		}		
	}
	
	protected void shutdownDvrRecorders()
	{
		// Every stream in the map has its DVR recorder removed by name.
		for(IMediaStream iStream : this.streams.getStreams())
		{
			String streamName = iStream.getName();
			this.streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * An empty name is replaced by a default constant; a null name would throw on length().
	 */
	public static String fixName(String name)
	{
		if(name.length() == 0)
			return Base64.regionMatches(581 / 119, "");
		return name;
	}
	
	
	private final void loadConfig()
	{
		
		// Reads the configuration from the application's config path when that file exists,
		// otherwise from the bootstrap config URL with the virtual host and application names
		// added as encoded query parameters; if neither exists only an error is logged and
		// defaults stay.
		String configXMLPath = application.getConfigPath();
		
		File f = new File(configXMLPath);
		if(f.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configXMLPath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// add vhost and application name to parameters
			StringBuilder buf = new StringBuilder();
			// The parameter string is a prefix, the encoded virtual host name, a separator and an
			// encoded constant, a further separator and the encoded application name.
			buf.append(JSON.substring("", -9 - 6));
			buf.append(URLUtils.encodeValue(getVHost().getName()));
			buf.append(JSON.substring("", 31 * 7));
			buf.append(URLUtils.encodeValue(JSON.substring("", -61 - 43)));
			buf.append(Base64.regionMatches(-36 - -61, ""));
			buf.append(URLUtils.encodeValue(getApplication().getName()));
			// add parameters to url
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), buf.toString()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-1 - 13, "") + configXMLPath);
		}
		
	}
	
	// ModuleCore Notification system.
	
	public void notifyModuleLoadAll()
	{
		// Sends one load notice per module in the module list's key order; notifyModuleUnloadAll
		// below mirrors this for unload.
		Set<String> moduleNames = (Set<String>)moduleList.getModuleItems().keySet();
		Iterator<String> iterator = moduleNames.iterator();
		while(iterator.hasNext())
		{
			String moduleName = (String)iterator.next();
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(item);
		}
	}
	
	public void notifyModuleUnloadAll()
	{
		Set<String> moduleNames = (Set<String>)moduleList.getModuleItems().keySet();
		Iterator<String> iterator = moduleNames.iterator();
		while(iterator.hasNext())
		{
			String moduleName = (String)iterator.next();
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(item);
		}
	}

	@Override
	public IApplication getApplication()
	{
		return this.application;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	@Override
	public IVHost getVHost()
	{
		return this.application.getVHost();
	}
	
	@Override
	public String getStreamStoragePath()
	{
		// When no storage folder is configured, the default is a subfolder of the application
		// path; if the application is running, that folder and a further folder named after this
		// instance are created and the nested path is returned.
		String streamStoragePath = this.streamStorageDir;
		if(streamStoragePath.length() == 0)
		{
			streamStoragePath = application.getApplicationPath() + File.separatorChar + JSON.substring("", 43 + 39);
			// When the application is not running the path returned lacks the instance name, so
			// callers get a different path before and after start.
			if(application.isRunning())
			{
				File f = null;
				try
				{
					f = new File(streamStoragePath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 15 - -59), e);
				}
				// Folder creation errors are logged and the path is still returned; mkdir creates
				// only one level, which holds because the parent was created just above.
				streamStoragePath += File.separatorChar+name;
				try
				{
					f = new File(streamStoragePath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 983 / 198), e);
				}				
			}
		}
		
		return streamStoragePath;
	}
	
	@Override
	public String getStreamKeyPath()
	{
		// Same scheme as getStreamStoragePath, with a different default subfolder: the configured
		// folder is returned as-is, otherwise a per-instance folder under the application path is
		// created while the application runs.
		String streamKeyPath = this.streamKeyDir;
		if(streamKeyPath.length() == 0)
		{
			streamKeyPath = application.getApplicationPath() + File.separatorChar + JSON.substring("", 113 - 89);
			if(application.isRunning())
			{
				File f = null;
				try
				{
					f = new File(streamKeyPath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", -24 - -16), e);
				}
				streamKeyPath += File.separatorChar+name;
				try
				{
					f = new File(streamKeyPath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", -45 - 3), e);
				}				
			}
		}
		
		return streamKeyPath;
	}
	
	@Override
	public String getRsoStoragePath()
	{
		// Same scheme as getStreamStoragePath for the persistent shared-object folder; init uses
		// this path before loading those objects.
		String storagePath = this.rsoStorageDir;
		if(storagePath.length() == 0)
		{
			storagePath = application.getApplicationPath() + File.separatorChar + Base64.regionMatches(-50 - 37, "");
			if(application.isRunning())
			{
				File f = null;
				try
				{
					f = new File(storagePath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 53 * 21), e);
				}
				storagePath += File.separatorChar+name;
				try
				{
					f = new File(storagePath);
					if(!f.exists())
						f.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-65 - -61, ""), e);
				}				
			}
		}
		
		return storagePath;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	@Override
	public String getStreamType()
	{
		return this.streamType;
	}
	
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}
	
	@Override
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

	@Override
	public int getClientCount()
	{
		// Counts currently connected clients only; RTP and HTTP-streamer sessions are counted by
		// their own getters.
		int clientCount = 0;
		
		clientsLock.readLock().lock();
		try
		{
			clientCount = clients.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 234 / 44), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return clientCount;
	}

	@Override
	public int getClientCountTotal()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = clientCountTotal;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 315 / 92), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 5 + 15), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
	}

	@Override
	public List<IClient> getClients()
	{
		// Returns a fresh copy under the read lock, so callers can iterate without holding the
		// lock and without seeing later changes.
		List<IClient> collection = new ArrayList<IClient>(); 
		clientsLock.readLock().lock();
		try
		{
			collection.addAll(this.clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(43 + 119, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return collection;
	}
	
	@Override
	public IClient getClientById(int id)
    {
		// Looks the id up on the virtual host, so the client found may belong to another instance.
		return application.getVHost().getClient(id);
    }
	
	@Override
	public IClient getClient(int indx)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(482 / 83, ""));
		return client;
	}
	
	@Override
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}
	
	@Override
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// true selects the persistent store, false the non-persistent one.
		return persistent?persistentSharedObjects:sharedObjects;
	}
	
	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		// Adding and removing synchronize on the listener set itself, the same monitor the notify
		// methods use when copying it.
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
		
	}

	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String streamName)
    {
		// DVR stream managers are packetizers too; for them only the DVR stream manager listeners
		// are told and packetizer listeners are not. The same routing applies to init and destroy
		// below.
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)streamPacketizer, streamName);
			return;
		}
		
		// The set is copied under its monitor and callbacks run on the copy without it; an
		// exception from one listener propagates and later listeners are not called.
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		Iterator<ILiveStreamPacketizerActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamPacketizerActionNotify actionNotify = (ILiveStreamPacketizerActionNotify)iterator.next();
			actionNotify.onLiveStreamPacketizerCreate(streamPacketizer, streamName);
		}
    }

    @Override
    public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer)
    {
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)streamPacketizer);
			return;
		}
		
    	ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
    	synchronized(liveStreamPacketizerListeners)
		{
    		listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
    	Iterator<ILiveStreamPacketizerActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamPacketizerActionNotify actionNotify = (ILiveStreamPacketizerActionNotify)iterator.next();
			actionNotify.onLiveStreamPacketizerDestroy(streamPacketizer);
		}
    }

    @Override
    public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamName)
    {
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)streamPacketizer);
			return;
		}
		
    	ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
    	synchronized(liveStreamPacketizerListeners)
		{
    		listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
    	Iterator<ILiveStreamPacketizerActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamPacketizerActionNotify actionNotify = (ILiveStreamPacketizerActionNotify)iterator.next();
			actionNotify.onLiveStreamPacketizerInit(streamPacketizer, streamName);
		}
    }
    
	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}		
	}

	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
  	{
  		// Same copy-then-call pattern as the packetizer notices; no exception is caught per
  		// listener.
  		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
  		synchronized(liveStreamTranscoderListeners)
  		{
  			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
  		}
  		Iterator<ILiveStreamTranscoderNotify> iterator = listeners.iterator();
  		while(iterator.hasNext())
  		{
  			ILiveStreamTranscoderNotify actionNotify = (ILiveStreamTranscoderNotify)iterator.next();
  			actionNotify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
  		}
  	}

    @Override
    public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
    {
    	ArrayList<ILiveStreamTranscoderNotify> listeners = null;
    	synchronized(liveStreamTranscoderListeners)
		{
    		listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
    	Iterator<ILiveStreamTranscoderNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamTranscoderNotify actionNotify = (ILiveStreamTranscoderNotify)iterator.next();
			actionNotify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
    }
    
    @Override
    public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
    {
    	ArrayList<ILiveStreamTranscoderNotify> listeners = null;
    	synchronized(liveStreamTranscoderListeners)
		{
    		listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
    	Iterator<ILiveStreamTranscoderNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamTranscoderNotify actionNotify = (ILiveStreamTranscoderNotify)iterator.next();
			actionNotify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
    }

	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	@Override
	public void notifyMediaReaderCreate(IMediaReader reader)
	{
		// Media reader listeners are notified from a snapshot taken under the set's monitor; a
		// throwing listener stops the remaining ones.
		ArrayList<IMediaReaderActionNotify> listeners = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IMediaReaderActionNotify actionNotify = (IMediaReaderActionNotify)iterator.next();
			actionNotify.onMediaReaderCreate(reader);
		}
	}
	
	@Override
	public void notifyMediaReaderInit(IMediaReader reader, IMediaStream stream)
	{
        ArrayList<IMediaReaderActionNotify> listeners = null;
        
        synchronized (mediaReaderListeners)
        {
                listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }
        
        Iterator<IMediaReaderActionNotify> iterator = listeners.iterator();
        while(iterator.hasNext())
        {
                IMediaReaderActionNotify actionNotify = (IMediaReaderActionNotify)iterator.next();
                actionNotify.onMediaReaderInit(reader, stream);
        }
	}
	
	@Override
	public void notifyMediaReaderOpen(IMediaReader reader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> listeners = null;
        
        synchronized (mediaReaderListeners)
        {
                listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }
        
        Iterator<IMediaReaderActionNotify> iterator = listeners.iterator();
        while(iterator.hasNext())
        {
                IMediaReaderActionNotify actionNotify = (IMediaReaderActionNotify)iterator.next();
                actionNotify.onMediaReaderOpen(reader, stream);
        }
    }

    @Override
    public void notifyMediaReaderExtractMetaData(IMediaReader reader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> listeners = null;
        
        synchronized (mediaReaderListeners)
        {
                listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
        }       

        Iterator<IMediaReaderActionNotify> iterator = listeners.iterator();
        while(iterator.hasNext())
        {
                IMediaReaderActionNotify actionNotify = (IMediaReaderActionNotify)iterator.next();
                actionNotify.onMediaReaderExtractMetaData(reader, stream);
        }
    }

	@Override
	public void notifyMediaReaderClose(IMediaReader reader, IMediaStream stream)
    {
            ArrayList<IMediaReaderActionNotify> listeners = null;
            
            synchronized (mediaReaderListeners)
            {
                    listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
            }
            
            Iterator<IMediaReaderActionNotify> iterator = listeners.iterator();
            while(iterator.hasNext())
            {
                    IMediaReaderActionNotify actionNotify = (IMediaReaderActionNotify)iterator.next();
                    actionNotify.onMediaReaderClose(reader, stream);
            }
    }
	
	@Override
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 mediaCasterListener)
	{
		// IMediaCasterNotify2 listeners go into the same set; the connect and stream notices below
		// reach only listeners of that type.
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(mediaCasterListener);
		}
		
	}

	@Override
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}
	
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// Unlike most notify methods here, each media caster callback has its own try block, so
		// one throwing listener is logged and the others are still called.
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				actionNotify.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1005 / 154, ""), e);
			}
		}	
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				actionNotify.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(186 / 46, ""), e);
			}
		}	
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlayer)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				actionNotify.onRegisterPlayer(mediaCaster, streamPlayer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(7 * 19, ""), e);
			}
		}	
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlayer)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				actionNotify.onUnRegisterPlayer(mediaCaster, streamPlayer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 9 * 9), e);
			}
		}	
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				actionNotify.onSetSourceStream(mediaCaster, mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 49 * 11), e);
			}
		}	
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				// Listeners of the plain interface are skipped silently; only IMediaCasterNotify2
				// has connect and stream callbacks.
				if(actionNotify instanceof IMediaCasterNotify2)
				{
					IMediaCasterNotify2 mediaCasterNotify2 = (IMediaCasterNotify2)actionNotify;
					mediaCasterNotify2.onConnectStart(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(717 / 159, ""), e);
			}
		}	
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				if(actionNotify instanceof IMediaCasterNotify2)
				{
					IMediaCasterNotify2 mediaCasterNotify2 = (IMediaCasterNotify2)actionNotify;
					mediaCasterNotify2.onConnectSuccess(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(101 - 10, ""), e);
			}
		}	
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				if(actionNotify instanceof IMediaCasterNotify2)
				{
					IMediaCasterNotify2 mediaCasterNotify2 = (IMediaCasterNotify2)actionNotify;
					mediaCasterNotify2.onConnectFailure(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(26 + 91, ""), e);
			}
		}	
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				if(actionNotify instanceof IMediaCasterNotify2)
				{
					IMediaCasterNotify2 mediaCasterNotify2 = (IMediaCasterNotify2)actionNotify;
					mediaCasterNotify2.onStreamStart(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 8 + 118), e);
			}
		}	
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			try
			{
				IMediaCasterNotify actionNotify = (IMediaCasterNotify)iterator.next();
				if(actionNotify instanceof IMediaCasterNotify2)
				{
					IMediaCasterNotify2 mediaCasterNotify2 = (IMediaCasterNotify2)actionNotify;
					mediaCasterNotify2.onStreamStop(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(17 * 35, ""), e);
			}
		}	
	}
	
	@Override
	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	@Override
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	@Override
	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.add(listener);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		// RTP session listeners are called from a copy without per-listener exception handling.
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		Iterator<IRTPSessionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IRTPSessionNotify actionNotify = (IRTPSessionNotify)iterator.next();
			actionNotify.onRTPSessionCreate(rtpSession);
		}
	}
	
	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		Iterator<IRTPSessionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IRTPSessionNotify actionNotify = (IRTPSessionNotify)iterator.next();
			actionNotify.onRTPSessionDestroy(rtpSession);
		}
	}
	
	@Override
	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.add(listener);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		Iterator<IHTTPSessionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IHTTPSessionNotify actionNotify = (IHTTPSessionNotify)iterator.next();
			// The instance passes itself with the session, so one listener can serve several
			// instances.
			actionNotify.notifyHTTPSessionCreate(this, httpStreamerSession);
		}
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		Iterator<IHTTPSessionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IHTTPSessionNotify actionNotify = (IHTTPSessionNotify)iterator.next();
			actionNotify.notifyHTTPSessionDestroy(this, httpStreamerSession);
		}
	}
		
	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
		
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

    @Override
    public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File sourceMediaFile)
    {
            // Media writer listeners are called from a copy of the set; a throwing listener stops
            // the rest.
            ArrayList<IMediaWriterActionNotify> listeners = null;
            synchronized (mediaWriterListeners)
            {
                    listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
            }
            Iterator<IMediaWriterActionNotify> iterator = listeners.iterator();
            while(iterator.hasNext())
            {
                    IMediaWriterActionNotify actionNotify = (IMediaWriterActionNotify)iterator.next();
                    actionNotify.onWriteComplete(stream, sourceMediaFile);
            }
    }

    @Override
    public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
    {
    	ArrayList<IMediaWriterActionNotify> listeners = null;
        synchronized (mediaWriterListeners)
        {
                listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
        }
        Iterator<IMediaWriterActionNotify> iterator = listeners.iterator();
        while(iterator.hasNext())
        {
                IMediaWriterActionNotify actionNotify = (IMediaWriterActionNotify)iterator.next();
                actionNotify.onFLVAddMetadata(stream, metadata);
        }
    }    

	@Override
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	@Override
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		// Module listeners are called from a copy of the set, one call per module item.
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		Iterator<IModuleNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IModuleNotify actionNotify = (IModuleNotify)iterator.next();
			actionNotify.onModuleLoad(moduleItem);
		}
	}

    public void notifyModuleUnload(ModuleItem moduleItem)
    {
    	ArrayList<IModuleNotify> listeners = null;
    	synchronized (moduleListeners)
		{
    		listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
    	Iterator<IModuleNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IModuleNotify actionNotify = (IModuleNotify)iterator.next();
			actionNotify.onModuleUnload(moduleItem);
		}
    }

	public void notifyClientConnect(IClient client)
	{
		// Called by initClient after the client is in the list; the accept, reject and disconnect
		// notices below use the same copy-then-call pattern.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		Iterator<IClientNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IClientNotify actionNotify = (IClientNotify)iterator.next();
			actionNotify.onClientConnect(client);
		}
	}
	
    public void notifyClientDisconnect(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
    	synchronized (clientListeners)
		{
    		listeners = new ArrayList<IClientNotify>(clientListeners);
		}
    	Iterator<IClientNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IClientNotify actionNotify = (IClientNotify)iterator.next();
			actionNotify.onClientDisconnect(client);
		}
    }

    public void notifyClientAccept(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
    	synchronized (clientListeners)
		{
    		listeners = new ArrayList<IClientNotify>(clientListeners);
		}
    	Iterator<IClientNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IClientNotify actionNotify = (IClientNotify)iterator.next();
			actionNotify.onClientAccept(client);
		}
    }

    public void notifyClientReject(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
    	synchronized (clientListeners)
		{
    		listeners = new ArrayList<IClientNotify>(clientListeners);
		}
    	Iterator<IClientNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IClientNotify actionNotify = (IClientNotify)iterator.next();
			actionNotify.onClientReject(client);
		}
    }

	@Override
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Media stream listeners are held by the stream map, not by this instance.
		this.streams.addMediaStreamListener(listener);
	}
	
	@Override
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.removeMediaStreamListener(listener);
	}
	
	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean forPersistent)
	{
		(forPersistent?persistentSharedObjects:sharedObjects).addSharedObjectListener(listener);
	}
	
	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean forPersistent)
	{
		(forPersistent?persistentSharedObjects:sharedObjects).removeSharedObjectListener(listener);
	}
	
	public IOPerformanceCounter updateIOPerformance()
	{
		// Snapshots the three session lists under the read lock, then adds each one's I/O into the
		// merged counter outside the lock so slow sessions do not hold the lock.
		List<IClient> clientsTmp = null;
		List<RTPSession> rtpSessionsTmp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;
		
		this.clientsLock.readLock().lock();
		try
		{
			// An empty list leaves its copy null, and the matching loop below is skipped.
			if(clients.size() > 0)
			{
				clientsTmp = new ArrayList<IClient>();
				clientsTmp.addAll(clients);
			}
			if(rtpSessions.size() > 0)
			{
				rtpSessionsTmp = new ArrayList<RTPSession>();
				rtpSessionsTmp.addAll(rtpSessions);
			}
			if(httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsTmp.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 1323 / 237), e);
		}
		finally
		{	
			this.clientsLock.readLock().unlock();
		}
		
		// The cast to Client means every entry in the client list must be a Client.
		if(clientsTmp != null)
		{
			Iterator<IClient> iterator = clientsTmp.iterator();
			while(iterator.hasNext())
			{
				IClient client = (IClient)iterator.next();
				((Client)client).addIOPerformance(this.ioPerformanceCounter);
			}
		}
		if(httpStreamerSessionsTmp != null)
		{
			Iterator<IHTTPStreamerSession> iterator = httpStreamerSessionsTmp.iterator();
			while(iterator.hasNext())
			{
				IHTTPStreamerSession session = (IHTTPStreamerSession)iterator.next();
				session.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		if(rtpSessionsTmp != null)
		{
			Iterator<RTPSession> iterator = rtpSessionsTmp.iterator();
			while(iterator.hasNext())
			{
				RTPSession session = (RTPSession)iterator.next();
				session.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		return this.ioPerformanceCounter;
	}
	
	public IOPerformanceCounter updateIOPerformance(int protocol)
	{
        List<IClient> clientsTmp = null;
        List<RTPSession> rtpSessionsTmp = null;
        List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;    
        // No bounds check: a protocol outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        IOPerformanceCounter ioPerformance = this.ioPerformanceCounters[protocol];
        
        this.clientsLock.readLock().lock();
        try
        {
    		// Protocol 0 reads the client list and protocol 1 the RTP sessions; other numbers
    		// gather neither.
    		if(protocol == 0 && clients.size() > 0)
    		{
            	clientsTmp = new ArrayList<IClient>();
            	clientsTmp.addAll(clients);
    		}
        	if(protocol == 1 && this.rtpSessions.size() > 0)
        	{
                rtpSessionsTmp = new ArrayList<RTPSession>();
                rtpSessionsTmp.addAll(rtpSessions);
        	}
	        if(protocol == 2 || protocol == 3 || protocol == 4)
	        {
	        	// map the counter index to the HTTP session protocol
	        	int httpProtocol = -1;
	        	// Counter indexes 2, 3 and 4 read HTTP-streamer session lists 1, 0 and 2; for
	        	// example updateIOPerformance(3) adds the sessions of HTTP protocol 0 into counter
	        	// 3. Other numbers gather no HTTP sessions.
	        	switch(protocol)
	        	{
	        		case 2:
						httpProtocol = 1;
						break;
	        		case 3:
						httpProtocol = 0;
						break;
	        		case 4:
						httpProtocol = 2;
						break;
	        		default:
	        			break;
				}
	        	// The bounds check keeps httpProtocol within the seven per-protocol lists.
	        	if(httpProtocol >= 0 && httpProtocol < this.httpStreamerSessionsByProtocol.length)
	        	{
	        		if(this.httpStreamerSessionsByProtocol[httpProtocol].size() > 0)
	        		{
		                httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
		                httpStreamerSessionsTmp.addAll(this.httpStreamerSessionsByProtocol[httpProtocol]);
	        		}
	        	}
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 25 * 35), e);
        }
        finally
        {
        	this.clientsLock.readLock().unlock();
        }
		
		if(clientsTmp != null)
		{
			Iterator<IClient> iterator = clientsTmp.iterator();
			while(iterator.hasNext())
			{
				IClient client = (IClient)iterator.next();
				((Client)client).addIOPerformance2(ioPerformance);
			}
		}
		if(httpStreamerSessionsTmp != null)
		{
			Iterator<IHTTPStreamerSession> iterator = httpStreamerSessionsTmp.iterator();
			while(iterator.hasNext())
			{
				IHTTPStreamerSession session = (IHTTPStreamerSession)iterator.next();
				session.addIOPerformance2(ioPerformance);
			}
		}
		
		if(rtpSessionsTmp != null)
		{
			Iterator<RTPSession> iterator = rtpSessionsTmp.iterator();
			while(iterator.hasNext())
			{
				RTPSession session = (RTPSession)iterator.next();
				session.addIOPerformance2(ioPerformance);
			}
		}
		return ioPerformance;
	}
	
	public IOPerformanceCounter addIOPerformance(int protocol, IOPerformanceCounter ioPerformance)
	{
		// Refreshes the per-protocol counter, clones it, adds the growth since the previous clone
		// into the caller's counter and keeps the new clone. For example, if the counter showed
		// 1000 bytes in last time and 1500 now, the difference passed on is based on those two
		// snapshots.
		this.updateIOPerformance(protocol);
		IOPerformanceCounter currentIOPerformanceCounter = this.ioPerformanceCounters[protocol].clone();
		// On the first call for a protocol the previous snapshot is still null.
		ioPerformance.addDifference(currentIOPerformanceCounter, this.lastIOPerformanceCounters[protocol]);
		this.lastIOPerformanceCounters[protocol] = currentIOPerformanceCounter;
		return this.ioPerformanceCounters[protocol];
	}
	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// Same snapshot and difference steps as the per-protocol version, using the merged
		// counter.
		this.updateIOPerformance();
		IOPerformanceCounter currentIOPerformanceCounter = this.ioPerformanceCounter.clone();
		ioPerformance.addDifference(currentIOPerformanceCounter, this.lastIOPerformanceCounter);
		this.lastIOPerformanceCounter = currentIOPerformanceCounter;
		return this.ioPerformanceCounter;
	}
	
	@Override
	public IOPerformanceCounter getIOPerformanceCounter() 	
	{
		return ioPerformanceCounter;
	}
	
	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int protocol) 	
	{
		// Returns the live counter without refreshing it; the index must be within 0 to 7.
		return ioPerformanceCounters[protocol];
	}
	
	public long getMessagesInCount() 
	{
		return ioPerformanceCounter.getMessagesInCount();
	}
	
	public long getMessagesInCountRate() 
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount() 	
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate() 	
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes() 	
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate() 	
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes() 	
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate() 	
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}
	
	@Override
	public ConnectionCounter getConnectionCounter() 
	{
		return connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int protocol) 
	{
		// Indexed by connection type, as ConnectionNotifier updates it; no bounds check.
		return simpleConnectionCounters[protocol];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	@Override
	public String getDateStarted() 	
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning() 	
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() 	
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Elapsed time is stored in seconds: 90500 milliseconds becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 76 - 49), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	@Override
	public void broadcastMsg(List<IClient> filterClient, String methodName)
	{
		broadcastMsg(filterClient, methodName, (Object[])null);
	}
	
	@Override
	public void broadcastMsg(List<IClient> filterClient, String methodName, Object... msgArr)
	{
		// The arguments are converted once and the same converted parameters are sent to each
		// client in the given list.
		AMFData params[] = AMFUtils.convertParams(msgArr);
		for(Iterator<IClient> iter = filterClient.iterator(); iter.hasNext(); )
		{
			Client client = (Client)iter.next();
			// Null entries are skipped; non-null entries must be Client instances for the cast.
			if(client == null)
				continue;
			client.callInternal(methodName, null, params);
		}
	}
	
	public void broadcastMsg(String methodName)
	{
		broadcastMsg(methodName, (Object[])null);
	}
	
	@Override
	public void broadcastMsg(String methodName, Object... msgArr)
	{
		AMFData params[] = AMFUtils.convertParams(msgArr);
		List<IClient> filterClient = null;
		clientsLock.readLock().lock();
		try
		{
			// Copies the client list under the read lock so the calls below run without the lock
			// held.
			filterClient = new ArrayList<IClient>(clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(19 * 37, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		for (Iterator<IClient> iter = filterClient.iterator(); iter.hasNext(); )
			((Client)iter.next()).callInternal(methodName, null, params);
	}

	@Override
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		// Both play maps change under one monitor so they never disagree.
		synchronized(this.playStreamsByName)
		{
			// Removing first moves a stream that was under another name: adding stream S as "a"
			// then as "b" leaves S only in the "b" list, and "a" disappears if S was its only
			// stream.
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream, streamName);
			
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams != null)
			{
				streams.add(stream);
			}
			else
			{
				ArrayList<IMediaStream> newStreams = new ArrayList<IMediaStream>();
				newStreams.add(stream);
				playStreamsByName.put(streamName, newStreams);
			}			
		}					
	}
	
	@Override
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(this.playStreamsByName)
		{
			// A stream never registered has no name and nothing is changed.
			String oldName = playStreamNames.get(stream);
			if(oldName != null)
			{
				playStreamNames.remove(stream);
				
				List<IMediaStream> streams = playStreamsByName.get(oldName);
				if(streams != null)
				{
					streams.remove(stream);
					// An emptied name is dropped so the count map does not report names with zero
					// streams.
					if(streams.size() == 0)
						playStreamsByName.remove(oldName);
				}					
			}
		}
	}
	
	@Override
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		// Builds a new map of name to current count; later changes are not reflected.
		Map<String, Integer> streamCountsByName = new HashMap<String, Integer>();

		synchronized(this.playStreamsByName)
		{
			for(String streamName: playStreamsByName.keySet())
			{
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				streamCountsByName.put(streamName, new Integer(streams.size()));
			}
		}
		
		return streamCountsByName;
	}

	@Override
	public int getPlayStreamCount(String streamName)
	{		
		int streamCount = 0;
		
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams != null)
				streamCount = streams.size();
		}
		return streamCount;
	}
	
	@Override
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams != null)
				return new ArrayList<IMediaStream>(streams);
		}
		// Returns null, not an empty list, when no stream plays the name; a non-null result is a
		// copy.
		return null;
	}
	
	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	public void doWatchdog()
	{
		// The two watchdog passes run separately, so a failure in the media caster pass still lets
		// the stream pass run.
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(56 - 53, ""), e);
		}

		try
		{
			streams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(703 / 120, ""), e);
		}
	}
	
	@Override
	public int getStreamCount()
	{
		return this.streams.getCount();
	}
	
	@Override
	public ModuleFunctions getModFunctions()
	{
		return this.moduleFunctions;
	}
	
	@Override
	public ModuleList getModuleList()
	{
		return this.moduleList;
	}
	
	@Override
	public Object getModuleInstance(String id)
	{
		Object moduleObject = null;
		// Unknown module ids give null.
		ModuleItem moduleItem = this.moduleList.getModuleItem(id);
		if (moduleItem != null)
		{
			moduleObject = moduleItem.getInstance();
		}
		
		return moduleObject;
	}

	public int getPublishStreamIdByName(String streamName)
	{
		// Returns -1 when no stream of that name exists, otherwise that stream's source id.
		int publishStreamId = -1;
		IMediaStream stream = this.streams.getStream(streamName);
		if (stream != null)
			publishStreamId = stream.getSrc();
		
		return (publishStreamId);
	}
	
	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	@Override
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	@Override
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	@Override
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	@Override
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}
	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	@Override
	public String[] getAllowDomains()
	{
		return allowDomains;
	}
	@Override
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	@Override
	public void parseAllowDomains(String allowDomainsStr)
	{
		// Null clears the domain list; otherwise the string is split, each piece trimmed and empty
		// pieces dropped. For example, pieces " a ", "" and "b" give {"a", "b"}.
		if (allowDomainsStr == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> allowDomainList = new ArrayList<String>();
		String[] allowDomainValues = allowDomainsStr.split(JSON.substring("", 49 * 31));
		for(int x=0;x<allowDomainValues.length;x++)
		{
			String allowDomain = allowDomainValues[x].trim();
			if(allowDomain.length() > 0)
			{
				allowDomainList.add(allowDomain);
			}
		}
		// If every piece was empty the list stays null rather than an empty array.
		if (allowDomainList.size() > 0)
		{
			allowDomains = allowDomainList.toArray(new String[0]);
		}		
	}
	
	@Override
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
    @Override
    public String decodeStorageDir(String originalDir)
    {
    	// Supplies the virtual host name and home path, the application name and the instance name
    	// as substitution values for SystemUtils.expandEnvironmentVariables; without a virtual
    	// host only the application and instance values are present.
    	Map<String, String> environmentMap = new HashMap<String, String>();
    	if(this.getVHost() != null)
    	{
	    	environmentMap.put(JSON.substring("", 337 / 67), this.getVHost().getName());
	    	environmentMap.put(JSON.substring("", 94 - 72), this.getVHost().getHomePath());
    	}
    	environmentMap.put(Base64.regionMatches(35 * 23, ""), this.getApplication().getName());
    	if(this != null)
    		environmentMap.put(JSON.substring("", 369 / 58), this.getName());
    	
    	
		String newDir = SystemUtils.expandEnvironmentVariables(originalDir, environmentMap);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1022 / 157, "") + originalDir + "" + newDir);
		
		return(newDir);
    }
    
	private final void createStorageDirs(String storageDir)
	{
		// Creates every missing folder on the path, from the top down, walking at most
		// maxStorageDirDepth levels up to find one that exists.
		if(maxStorageDirDepth <= 0)
			return;
		
		List<String> newDirs = new ArrayList<String>();
		
		storageDir = storageDir.replace("", "");

		File f = new File(storageDir);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(107 - 104, "") + f);
		
		// Paths starting with a certain prefix are left alone and nothing is created for them.
		if (storageDir.startsWith(Base64.regionMatches(-66 - 47, "")))
			return;
		
		// walk up and find first existing path
		int depth = 0;
		// Walks up until an existing folder is found; each missing level's tail, separator
		// included, is put at the front of newDirs so they end up in top-down order.
		while (!f.exists())
		{
			String parentDir = f.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 112 - 81) + parentDir);
			
			if (parentDir == null)
				break;
			
			// The tail is the part after the parent: for "/a/b/c" with parent "/a/b" it is "/c".
			// If only "/a" exists, newDirs ends as ["/b", "/c"].
			String path = f.toString().substring(parentDir.length(), f.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 621 / 164) + path);
			
			newDirs.add(0, path);
			
			f = new File(parentDir);
					
			depth++;
			// Reaching the depth limit abandons the whole creation rather than creating a partial
			// path.
			if (depth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 1 + 104) + maxStorageDirDepth + Base64.regionMatches(3 * 49, "") + storageDir);
				break;
			}
		}
				
		// This repeats the limit test after the loop, so a walk that stopped at the limit returns
		// without creating anything.
		if (depth >= maxStorageDirDepth)
			return;

		// Creation starts from the existing folder's absolute path and appends each saved tail; in
		// the example "/a" grows to "/a/b" then "/a/b/c", with mkdir at each step.
		String rootDir = f.getAbsolutePath();
		
		for (String dirName : newDirs)
		{
			rootDir += dirName;
			
			File d = new File(rootDir);
			
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 17 - 43) + d);
				// mkdir returns false rather than throwing on most failures, so the loop usually
				// continues; only a thrown exception stops it.
				d.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(548 / 112, "") + rootDir + Base64.regionMatches(289 / 42, ""), e);
				break;
			}
		}
	}
	
	@Override
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
    @Override
    public void setStreamStorageDir(String streamStorageDir)
    {
    	// The given value is expanded through decodeStorageDir first, and its folders are created
    	// at once; the key and shared-object folder setters below do the same.
    	this.streamStorageDir = decodeStorageDir(streamStorageDir);
    	
    	createStorageDirs(this.streamStorageDir);
    }
    
    @Override
    public String getStreamKeyDir()
    {
		return streamKeyDir;
    }
    @Override
    public void setStreamKeyDir(String streamKeyDir)
    {
    	this.streamKeyDir = decodeStorageDir(streamKeyDir);
    	
    	createStorageDirs(this.streamKeyDir);
    }
    
    @Override
    public String getRsoStorageDir()
    {
		return rsoStorageDir;
    }
    @Override
    public void setRsoStorageDir(String rsoStorageDir)
    {
    	this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
    	
    	createStorageDirs(this.rsoStorageDir);
    }
    
    @Override
    public String getStreamVideoSampleAccess()
    {
    	return this.streamVideoSampleAccess;
    }
    @Override
    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
    	this.streamVideoSampleAccess = streamVideoSampleAccess;
    }
    
    @Override
    public String getStreamAudioSampleAccess()
    {
    	return this.streamAudioSampleAccess;
    }
    @Override
    public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
    	this.streamAudioSampleAccess = streamAudioSampleAccess;
    }	

    @Override
    public String getStreamReadAccess()
    {
    	return this.streamReadAccess;
    }
    @Override
    public void setStreamReadAccess(String streamReadAccess)
    {
    	this.streamReadAccess = streamReadAccess;
    }	

    @Override
    public String getStreamWriteAccess()
    {
    	return this.streamWriteAccess;
    }
    @Override
    public void setStreamWriteAccess(String streamWriteAccess)
    {
    	this.streamWriteAccess = streamWriteAccess;
    }	

    @Override
    public String getSharedObjectReadAccess()
    {
    	return this.sharedObjectReadAccess;
    }
    @Override
    public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
    	this.sharedObjectReadAccess = sharedObjectReadAccess;
    }	

    @Override
    public String getSharedObjectWriteAccess()
    {
    	return this.sharedObjectWriteAccess;
    }
    @Override
    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
    	this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }	

    @Override
    public String getRTPPublishAuthenticationMethod()
    {
    	// A null method falls back to the default authentication method; the play getter below
    	// does the same.
    	return this.rtpPublishAuthenticationMethod!=null?this.rtpPublishAuthenticationMethod:defaultAuthenticationMethod;
    }
    @Override
    public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
    {
    	this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
    }	

    @Override
    public String getRTPPlayAuthenticationMethod()
    {
    	return this.rtpPlayAuthenticationMethod!=null?this.rtpPlayAuthenticationMethod:defaultAuthenticationMethod;
    }
    @Override
    public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
    {
    	this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
    }	
    
    @Override
    public int getRTPMaxRTCPWaitTime()
    {
    	return this.rtpMaxRTCPWaitTime;
    }
    @Override
    public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
    {
    	this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
    }	

    @Override
    public int getRTPAVSyncMethod()
    {
    	return this.rtpAVSyncMethod;
    }
    @Override
    public void setRTPAVSyncMethod(int rtpAVSyncMethod)
    {
    	this.rtpAVSyncMethod = rtpAVSyncMethod;
    }	

	@Override
	public List<RTPSession> getRTPSessions(String streamName)
	{
		// Returns a copy, empty when no session is registered under the name.
		List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if(sessions != null)
				rtpSessions.addAll(sessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", -28 - 30), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return rtpSessions;
	}
	
	@Override
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			rtpSessions.addAll(this.rtpSessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(17 * 37, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return rtpSessions;
	}			
	
	@Override
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streamCountsByName = new HashMap<String, Integer>();
		
		clientsLock.readLock().lock();
		try
		{
			for(String streamName: rtpSessionsByName.keySet())
			{
				List<RTPSession> streams = rtpSessionsByName.get(streamName);
				streamCountsByName.put(streamName, new Integer(streams.size()));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 1 - 24), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streamCountsByName;
	}
	
	@Override
	public int getRTPSessionCount(String streamName)
	{		
		int streamCount = 0;
		
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streams = rtpSessionsByName.get(streamName);
			if(streams != null)
				streamCount = streams.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 77 + 77), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}
	
	@Override
	public int getRTPSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(45 * 5, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public void addRTPSession(RTPSession session)
	{
		// Adds without a duplicate check and always raises the running total;
		// registerPlayRTPSession checks for duplicates.
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			rtpSessions.add(session);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 586 / 182), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			// Registers the session under its RTSP stream name when it has one, then in the flat
			// list; both steps skip entries already present.
			RTPStream rtspStream = session.getRTSPStream();
			
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> namedSessions = rtpSessionsByName.get(streamName);
					if (namedSessions == null)
					{
						namedSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, namedSessions);
					}
					if (!namedSessions.contains(session))
						namedSessions.add(session);
				}
			}
			
			// The running total rises only when the session is new, so registering twice counts
			// once.
			if (!rtpSessions.contains(session))
			{
				clientCountTotal++;
				rtpSessions.add(session);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(30 + 53, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeRTPSession(RTPSession session)
	{
		// Traffic is folded into the merged counter and the RTP counter at index 1 before removal,
		// outside the lock.
		session.addIOPerformance(this.ioPerformanceCounter);
		session.addIOPerformance2(this.ioPerformanceCounters[1]);
		
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> namedSessions = rtpSessionsByName.get(streamName);
					if (namedSessions != null)
					{
						namedSessions.remove(session);
						// An emptied name entry is removed so getRTPSessionCountsByName never
						// reports zero.
						if (namedSessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			// Removal from the flat list runs even when the session had no RTSP stream or name.
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(951 / 195, ""), ex);
		}
		finally
		{	
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// A protocol outside 0 to 6 gives an empty list instead of throwing.
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessions.addAll(this.httpStreamerSessionsByProtocol[protocol]);
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(51 * 35, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			httpStreamerSessions.addAll(this.httpStreamerSessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(119 + 93, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;		
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
	{
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				// Looks up one protocol's name map; an unknown name gives an empty list.
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
				if(sessions != null)
					httpStreamerSessions.addAll(sessions);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(2 - -8, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;		
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
	{
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// Collects the sessions for the name across all seven protocols.
			for(int i=0;i<this.httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[i].get(name);
				if(sessions != null)
					httpStreamerSessions.addAll(sessions);
			}				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 8 + 77), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;		
	}
	
	@Override
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> streamCountsByName = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			// Builds name-to-count entries for one protocol; out-of-range protocols give an empty
			// map.
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				Map<String, List<IHTTPStreamerSession>> sessionsByName = this.httpStreamerSessionsByProtocolAndName[protocol];
				Set<String> sessionSetNames = sessionsByName.keySet();
				Iterator<String> iterName = sessionSetNames.iterator();
				while(iterName.hasNext())
				{
					String streamName = iterName.next();
					streamCountsByName.put(streamName, new Integer(sessionsByName.get(streamName).size()));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 33 + 34), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return streamCountsByName;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(String name)
	{		
		int streamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			// Sums the per-protocol counts for the name; for example, two sessions under protocol
			// 0 and one under protocol 2 give 3.
			for(int i=0;i<this.httpStreamerSessionsByProtocolAndName.length;i++)
			{
				List<IHTTPStreamerSession> streams = this.httpStreamerSessionsByProtocolAndName[i].get(name);
				if(streams != null)
					streamCount += streams.size();
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(15 * 37, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(int protocol, String name)
	{		
		int streamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> streams = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
				if(streams != null)
					streamCount = streams.size();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 125 + 106), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(int protocol)
	{		
		int streamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			// The bounds come from the name-map array and the count from the list array; both
			// arrays have seven slots.
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
				streamCount = this.httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 28 - 25), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}
	
	@Override
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", -52 - 18), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			// The running total rises on every call, before the duplicate check on the flat list.
			clientCountTotal++;
			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);
			
			int protocol = httpStreamerSession.getSessionProtocol();
			// A protocol outside 0 to 6 leaves the session only in the flat list, not in the
			// per-protocol list or name map.
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				if(!this.httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession))
					this.httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);
				
				// Sessions with no stream name are kept in the protocol list but not in the name
				// map.
				String streamNameTmp = httpStreamerSession.getStreamName();
				if (streamNameTmp != null)
				{
					List<IHTTPStreamerSession> namedSessions = this.httpStreamerSessionsByProtocolAndName[protocol].get(streamNameTmp);
					if (namedSessions == null)
					{
						namedSessions = new ArrayList<IHTTPStreamerSession>();
						this.httpStreamerSessionsByProtocolAndName[protocol].put(streamNameTmp, namedSessions);
					}
					if (!namedSessions.contains(httpStreamerSession))
						namedSessions.add(httpStreamerSession);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1166 / 185, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			// Traffic is folded into the merged counter and then a per-protocol counter before the
			// session is removed.
			httpStreamerSession.addIOPerformance(this.ioPerformanceCounter);
			int protocol = httpStreamerSession.getSessionProtocol();
			// Session protocols 0, 1, 2 and 4 feed counters 3, 2, 4 and 6; other protocols feed
			// only the merged counter.
			if(protocol == 0)
			{
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[3]);
			}
			else if(protocol == 1)
			{
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[2]);
			}
			else if(protocol == 2)
			{
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[4]);
			}
			else if(protocol == 4)
			{
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[6]);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-32 - -25, ""), e);
		}

		clientsLock.writeLock().lock();
		try
		{
			// The removal time is stamped under the write lock, before the lists are changed.
			clientRemoveTime = System.currentTimeMillis();
			
			this.httpStreamerSessions.remove(httpStreamerSession);
			int protocol = httpStreamerSession.getSessionProtocol();
			if(protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
				
				String streamNameTmp = httpStreamerSession.getStreamName();
				if (streamNameTmp != null)
				{
					List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamNameTmp);
					if (namedSessions != null)
					{
						namedSessions.remove(httpStreamerSession);
						// An emptied name list is dropped so count maps never report zero.
						if (namedSessions.size() <= 0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamNameTmp);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(47 - -59, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<Publisher> getPublishers()
	{
		// Returns a copy of the publishers, taken under clientsLock.
		List<Publisher> publisherList = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			publisherList.addAll(this.publishers);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(29 * 51, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return publisherList;
	}
	
	@Override
	public int getPublisherCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-78 + 97, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(554 / 148, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1211 / 184, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	@Override
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	@Override
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	@Override
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}

	@Override
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	@Override
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		// Keeps the raw string, then rebuilds the name list from its trimmed, non-empty pieces.
		// Names not defined on the virtual host are still added, with a warning.
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String[] liveStreamValues = null;
		
		if (this.liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "").replace("", "");
			liveStreamValues = liveStreamPacketizerList.split(JSON.substring("", 51 * 43));
		}
		
		IVHost vhost = this.getVHost();
		
		LiveStreamPacketizerList liveStreamDefs = null;
		if (vhost != null)
			liveStreamDefs = vhost.getLiveStreamPacketizerList();
		
		// The list is cleared and refilled under its own monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(this.liveStreamPacketizerNames)
		{
			this.liveStreamPacketizerNames.clear();
			if (liveStreamValues != null)
			{
				for(int i=0;i<liveStreamValues.length;i++)
				{
					String liveStreamPacketizer = liveStreamValues[i].trim();
					if(liveStreamPacketizer.length() > 0)
					{
						// The definition check is skipped when there is no virtual host; names are
						// then added without a warning.
						if (liveStreamDefs != null && !liveStreamDefs.containsLiveStreamPacketizerDef(liveStreamPacketizer))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(-8 - 44, "") + this.getApplication().getName() + "" + this.getName() + JSON.substring("", 57 - -15) + liveStreamPacketizer);
						}						
						this.liveStreamPacketizerNames.add(liveStreamPacketizer);
					}
				}
			}
		}
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		// Same parsing as the packetizer list: the name list is rebuilt from trimmed, non-empty
		// pieces under its monitor, warning for names the virtual host does not define.
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String[] liveStreamValues = null;
		
		if (this.liveStreamTranscoderList != null)
		{
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "").replace("", "");
			liveStreamValues = liveStreamTranscoderList.split(JSON.substring("", 1286 / 224));
		}
		
		IVHost vhost = this.getVHost();
		
		LiveStreamTranscoderList liveStreamDefs = null;
		if (vhost != null)
			liveStreamDefs = vhost.getLiveStreamTranscoderList();
		
		synchronized(this.liveStreamTranscoderNames)
		{
			this.liveStreamTranscoderNames.clear();
			if (liveStreamValues != null)			
			{
				for(int i=0;i<liveStreamValues.length;i++)
				{
					String livestreamTranscoder = liveStreamValues[i].trim();
					if(livestreamTranscoder.length() > 0)
					{
						if (liveStreamDefs != null && !liveStreamDefs.containsLiveStreamTranscoderDef(livestreamTranscoder))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 17 * 15) + this.getApplication().getName() + "" + this.getName() + JSON.substring("", 640 / 97) + livestreamTranscoder);
						}						
						this.liveStreamTranscoderNames.add(livestreamTranscoder);
					}
				}
			}
		}
	}

	@Override
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@Override
	public void setHTTPStreamerList(String httpStreamerList)
	{
		// Same parsing for HTTP streamer names; a null string leaves the name list empty.
		this.httpStreamerList = httpStreamerList;
		
		String[] liveStreamValues = null;
		
		if (this.httpStreamerList != null)
		{
			httpStreamerList = httpStreamerList.replace("", "").replace("", "");
			liveStreamValues = httpStreamerList.split(JSON.substring("HhH", 11 * 25));
		}
		
		IVHost vhost = this.getVHost();
		
		HTTPStreamerList httpStreamerListDef = null;
		if (vhost != null)
			httpStreamerListDef = vhost.getHTTPStreamerList();
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (liveStreamValues != null)			
			{
				for(int i=0;i<liveStreamValues.length;i++)
				{
					String httpStreamer = liveStreamValues[i].trim();
					if(httpStreamer.length() > 0)
					{
						if (httpStreamerListDef != null && !httpStreamerListDef.containsHTTPStreamerDef(httpStreamer))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(966 / 145, "") + this.getApplication().getName() + "" + this.getName() + JSON.substring("", 55 * 55) + httpStreamer);
						}						
						this.httpStreamerNames.add(httpStreamer);
					}
				}
			}
		}
	}

	@Override
	public boolean containsHTTPStreamer(String name)
	{
		// Lookups synchronize on the same list the setters rebuild.
		synchronized(this.httpStreamerNames)
		{
			return this.httpStreamerNames.contains(name);
		}
	}

	@Override
	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized(this.liveStreamPacketizerNames)
		{
			return this.liveStreamPacketizerNames.contains(name);
		}
	}
	
	@Override
	public boolean containsDvrRecorder(String name)
	{
		synchronized(this.dvrRecorderNames)
		{
			return this.dvrRecorderNames.contains(name);
		}
	}

	@Override
	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized(this.liveStreamTranscoderNames)
		{
			return this.liveStreamTranscoderNames.contains(name);
		}
	}

	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		// Creation happens under the map's monitor, so concurrent callers get at most one context
		// per name.
		IHTTPStreamerApplicationContext context = null;
		synchronized(this.httpStreamerApplicationContexts)
		{
			context = this.httpStreamerApplicationContexts.get(name);
			// With create false, or once a context exists, the cached value or null is returned
			// without touching the virtual host.
			if(context == null && create)
			{
				IVHost vhost = this.getVHost();
				if(vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(61 * 29, ""));
				}
				else
				{
					HTTPStreamerList httpStreamerListDef = vhost.getHTTPStreamerList();
					if(httpStreamerListDef == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 122 + 107));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerListDef.getHTTPStreamerDef(name);
						if(httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 22 + 49) + name);
						}
						else
						{
							String applicationContextClass = httpStreamerItem.getApplicationContextClass();
							if(applicationContextClass == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 39 * 31) + name);
							}
							else
							{
								try
								{
									// The context class named in the streamer definition is loaded
									// and instantiated with its no-argument constructor, then
									// initialised with this instance and the definition.
									Class<?> applicationClass = Class.forName(applicationContextClass);
									if(applicationClass != null)
									{
										context = (IHTTPStreamerApplicationContext) applicationClass.newInstance();
										context.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(60 - -14, "") + name + Base64.regionMatches(61 * 61, ""));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(40 - 18, "") + name + " ", e);
								}
								// Only a successfully created context is cached; after a failure
								// the next call tries again.
								if(context != null)
									this.httpStreamerApplicationContexts.put(name, context);
							}
						}
					}
				}				
			}
		}
		return context;
	}
	
	@Override
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		// The range list is created on first use; ranges are kept in the order added.
		if(this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		this.rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if(this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		this.rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	@Override
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// No configured ranges means no port is accepted.
		if(this.rtpIncomingDatagramPortRanges == null)
			return false;
		
		// With one range the answer is that range's test alone; otherwise any matching range
		// accepts the port.
		if(this.rtpIncomingDatagramPortRanges.size() == 1)
		{
			return this.rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}
		
		boolean isValid = false;
		Iterator<DatagramPortRange> iterator = this.rtpIncomingDatagramPortRanges.iterator();
		while(iterator.hasNext())
		{
			DatagramPortRange datagramPortRange = (DatagramPortRange)iterator.next();
			if(datagramPortRange.isValid(port))
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	@Override
	public String readAppInstConfig(String relPath)
	{
		// The relative path is appended directly to the stream storage path, so it must begin with
		// its own separator.
		String xml = Server.readXMLConfig(getStreamStoragePath() + "" + relPath);
		return xml;
	}
	
	@Override
	public boolean writeAppInstConfig(String relPath, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + relPath, xml);
	}
	
	@Override
	public boolean isLiveStreamPacketize(String livestreamPacketizerName, IMediaStream stream)
	{
		// The default control packetizes every stream with every listed packetizer.
		return true;
	}
	
	@Override
	public boolean isLiveStreamTranscode(String livestreamTranscoderName, IMediaStream stream)
	{
		// Streams that are themselves transcoder output are not transcoded again, so output is
		// never fed back into a transcoder.
		return !stream.isTranscodeResult();
	}
	
	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}
	
	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}
	
	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	@Override
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}
	
	@Override
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		// Builds the list of stream names to reset, then forces a reset on each media caster found
		// under those names; names with no media caster are only logged.
		boolean isStreamReset = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			
			int mediaReaderContentType = appInstance.getMediaReaderContentType(streamExt);
			// For content type 2 the stream is read as a media list; otherwise the single name is
			// the extension joined to the stream name.
			if(mediaReaderContentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(35 * 35, "") + appInstance.getContextStr() + Base64.regionMatches(23 * 35, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if(mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(45 * 37, "") + appInstance.getContextStr() + JSON.substring("", 3 - -3));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(73 - 63, "") + appInstance.getContextStr() + Base64.regionMatches(-30 - -26, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);
								for(MediaListRendition rendition: mediaListRenditions)
								{
									String renditionName = rendition.getName();
									int mediaType = rendition.getType();
									// Only renditions of type 9 that are not marked audio-only are
									// kept, and a name is kept once even if several renditions
									// share it.
									if(mediaType == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											nameGroup.add(renditionName);							
										}
									}
								}
								// The renditions are registered together as a name group under the
								// requested stream name.
								this.streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 510 / 94) + appInstance.getContextStr() + Base64.regionMatches(134 / 31, ""), e);
				}
			}
			else
			{
				// The extension is prefixed to the name so ModuleUtils.decodeStreamExtension can
				// split it back below.
				streamNames.add(streamExt+""+streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			isStreamReset = true;
			Iterator<String> iterator = streamNames.iterator();
			while(iterator.hasNext())
			{
				String streamNameTmp = (String)iterator.next();				
				// Splits each name into media caster name and extension, with the base stream
				// extension as the default.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamNameTmp, MediaStream.BASE_STREAM_EXT);			
				String mediaCasterName = streamNameAndExt[0];
				String mediaCasterExt = streamNameAndExt[1];
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(mediaCasterName);
				if(mediaCasterStreamItem != null)
				{
					// forceReset restarts the existing media caster; it does not create one.
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches(27 + 78, "") + appInstance.getContextStr() + JSON.substring("", 303 / 81) + mediaCasterName);
			 	}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches(43 - 39, "") + appInstance.getContextStr() + JSON.substring("", 24 + 14) + mediaCasterName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-61 - 46, "") + appInstance.getContextStr() + Base64.regionMatches(303 / 45, ""), e);
		}

		return (isStreamReset);
	}
	
	@Override
	public boolean startMediaCasterStream(String streamNameAndExt, String mediaCasterName)
	{
		String streamName = null;
		// Splits the extension off the given name, then passes name and extension to the
		// three-argument overload.
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamFileParams = "";

		String[] streamNameAndExtAry = ModuleUtils.decodeStreamExtension(streamNameAndExt, streamExt);
		streamName = streamNameAndExtAry[0];
		streamExt = streamNameAndExtAry[1];

		// When the name contains a certain marker it is kept whole; otherwise it is cut at the
		// offset found just after, with the tail kept apart.
		boolean hasPlayList = streamName.indexOf(Base64.regionMatches(59 + 28, "")) >= 0;
		int offset = streamName.indexOf("");
		if(!hasPlayList && offset >= 0)
		{
			streamFileParams = streamName.substring(offset + 1);
			streamName = streamName.substring(0, offset);
		}
		
		return(startMediaCasterStream(streamName, streamExt, mediaCasterName));
	}
	
	@Override
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{

		boolean isStreamStarted = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			
			int mediaReaderContentType = appInstance.getMediaReaderContentType(streamExt);
			// The stream names are built as in resetMediaCasterStream: media-list renditions for
			// content type 2, otherwise one prefixed name.
			if(mediaReaderContentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(35 * 59, "") + appInstance.getContextStr() + JSON.substring("", 20 - -56));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if(mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 23 * 19) + appInstance.getContextStr() + JSON.substring("", 37 * 23));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", -47 - 8) + appInstance.getContextStr() + Base64.regionMatches(19 * 43, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);
								for(MediaListRendition rendition: mediaListRenditions)
								{
									int mediaType = rendition.getType();
									if(mediaType == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											nameGroup.add(renditionName);							
										}
									}
								}
								this.streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(998 / 211, "") + appInstance.getContextStr() + Base64.regionMatches(593 / 188, ""), e);
				}
			}
			else
			{
				streamNames.add(streamExt+""+streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			
			// An unknown media caster type returns false before any stream is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 39 * 61) + appInstance.getContextStr() + JSON.substring("", 57 * 47) + mediaCasterName);
				return (false);
			}
					
			isStreamStarted = true;
			
			try
			{
				Iterator<String> iterator1 = streamNames.iterator();
				while(iterator1.hasNext())
				{
					String streamNameTmp = (String)iterator1.next();
					
					// Each name is started separately; one failure sets the result to false but
					// later names are still tried.
					if(mediaCasterStreamManager.startStream(streamNameTmp, mediaCasterName))
			 		{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches(49 * 25, "") + appInstance.getContextStr() + Base64.regionMatches(31 * 61, "") + streamNameTmp);
			 		}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 47 * 33) + appInstance.getContextStr() + Base64.regionMatches(9 - -4, "") + streamNameTmp);
						isStreamStarted = false;						
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.substring("", 116 - 26) + appInstance.getContextStr() + Base64.regionMatches(104 - 38, ""), ex);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(35 * 25, "") + appInstance.getContextStr() + Base64.regionMatches(23 * 25, ""), e);
		}

		return (isStreamStarted);
	}
		
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreamMap = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();

			// The stream manager's result decides between an info and a warning log; nothing is
			// returned to the caller.
			if (mediaCasterStreamManager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.substring("", 541 / 165) + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(215 / 57, "") + streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 92 - 48), e);
		}
	}
	
    @Override
    public String getContextStr()
	{
    	// The context string is the application name directly followed by the instance name.
    	return application.getName()+""+getName();
	}
    
    /**
     * Validates license counters for this instance by folding a server key into the key bytes and
     * passing them to the owning Application's validator.
     */
    class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;
		
		public LicenseValidator(ApplicationInstance inst)
		{
			owner = inst;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] encKeyBytes)
		{
			BigInteger biServerKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(39 * 41, ""));
			byte[] barrServerKey = biServerKey.toByteArray();

			// The caller's array is changed in place: each byte is XORed with the server key byte
			// at index (i + 3) modulo the key length.
			for(int i=0;i<encKeyBytes.length;i++)
			{
				encKeyBytes[i] ^= barrServerKey[(i+3)%(barrServerKey.length)];
			}	
			
			// owner.application must be an Application for this cast to work.
			boolean isLicenseValid = ((Application)owner.application).getLicenseValidator().validateLicense(counter, holder, encKeyBytes);

			return(isLicenseValid);
		}
	}
		

    /**
     * Same key folding as LicenseValidator, but for connection counts, delegating to the
     * Application's connection validator.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private ApplicationInstance owner = null;
    	
    	public ConnectionValidator(ApplicationInstance inst)
    	{
    		owner = inst;
    	}
    	    	
    	@Override
    	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] encKeyBytes)
    	{
			BigInteger biServerKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(174 / 42, ""));
			byte[] barrServerKey = biServerKey.toByteArray();
			for(int i=0;i<encKeyBytes.length;i++)
			{
				encKeyBytes[i] ^= barrServerKey[(i+3)%(barrServerKey.length)];
			}			
			
			// The decision is entirely the Application's; this class only transforms the bytes
			// first.
			boolean isConnectionValid = (((Application)owner.application).getConnectionValidator().validateConnection(counter, holder, encKeyBytes));
			return(isConnectionValid);
    	}
    }
    
    /**
     * Forwards connection counter events into the simple counter for the holder's connection type.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
    	private ApplicationInstance owner = null;
    	
    	public ConnectionNotifier(ApplicationInstance inst)
    	{
    		owner = inst;
    	}
    	
    	@Override
    	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long current)
    	{
    		// Accepts, rejects and disconnects each update the counter chosen by
    		// holder.getConnectionType().
    		simpleConnectionCounters[holder.getConnectionType()].incrementAccept(holder, time, current);
    	}
    	
    	@Override
    	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int error, Date time, long current)
    	{
    		simpleConnectionCounters[holder.getConnectionType()].incrementReject(holder, error, time, current);
    	}
    	
    	@Override
    	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean success, Date time, long current)
    	{
    		simpleConnectionCounters[holder.getConnectionType()].decrement(holder, success, time, current);
    	}
    }

	@Override
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}
	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	@Override
	public void touch()
	{
		// The write lock guards only the timestamp here; getLastTouchTime reads it under the read
		// lock.
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(61 * 33, ""), ex);
		}
		finally
		{	
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public long getLastTouchTime()
	{
		long lastTouchTimeTmp = 0;
		
		clientsLock.readLock().lock();
		try
		{
			lastTouchTimeTmp = lastTouchTime;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(724 / 134, ""), ex);
		}
		finally
		{	
			clientsLock.readLock().unlock();
		}
		return lastTouchTimeTmp;
	}

	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	@Override
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}	
	
	@Override
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	@Override
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	@Override
	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@Override
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	@Override
	public void setRTSPBindIpAddress(String bindIpAddress)
	{
		this.rtspBindIpAddress = bindIpAddress;
	}
	
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}
	
	@Override
	public void setRTSPConnectionIpAddress(String connectionIpAddress)
	{
		this.rtspConnectionIpAddress = connectionIpAddress;
	}
	
	@Override
	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	@Override
	public void setRTSPConnectionAddressType(String connectionAddressType)
	{
		this.rtspConnectionAddressType = connectionAddressType;
	}
	
	@Override
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	@Override
	public void setRTSPOriginIpAddress(String originIpAddress)
	{
		this.rtspOriginIpAddress = originIpAddress;
	}

	@Override
	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}
	
	@Override
	public void setRTSPOriginAddressType(String originAddressType)
	{
		this.rtspOriginAddressType = originAddressType;
	}
	
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String alias)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, alias);
	}
	
	@Override
	public String resolveStreamAlias(IApplicationInstance appInstance, String alias)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, alias);
	}
	
	public String internalResolvePlayAlias(String alias)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, alias);
	}
	
	public String internalResolvePlayAlias(String alias, IClient clientSession)
	{
		// Providers that implement IMediaStreamNameAliasProvider2 also receive the client; others
		// get only the alias. The other overloads below follow the same rule for their session or
		// packetizer.
		String aliasName = null;
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, alias, clientSession);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, alias);
		return aliasName;
	}
	
	public String internalResolvePlayAlias(String alias, IHTTPStreamerSession httpSession)
	{
		String aliasName = null;
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, alias, httpSession);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, alias);
		return aliasName;
	}
	
	public String internalResolvePlayAlias(String alias, RTPSession rtpSession)
	{
		String aliasName = null;
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, alias, rtpSession);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, alias);
		return aliasName;
	}

	public String internalResolvePlayAlias(String alias, ILiveStreamPacketizer liveStreamPacketizer)
	{
		String aliasName = null;
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, alias, liveStreamPacketizer);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, alias);
		return aliasName;
	}
	public String internalResolveStreamAlias(String alias)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, alias);
	}
	
	/**
	 * Stream aliases resolved for a media caster pass the caster to IMediaStreamNameAliasProvider2
	 * providers.
	 */
	public String internalResolveStreamAlias(String alias, IMediaCaster mediaCaster)
	{
		String aliasName = null;
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, alias, mediaCaster);
		else
			aliasName = streamNameAliasProvider.resolveStreamAlias(this, alias);
		return aliasName;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	@Override
	public boolean shouldDvrRecord(String livestreamRecorderName, IMediaStream stream)
	{
		// The default DVR control records every stream with every recorder.
		return true;
	}
	
	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		// Same parsing as the other list setters: trimmed, non-empty pieces become recorder names,
		// with a warning for names the virtual host does not define.
		this.dvrRecorderList = dvrRecorderList;

		String[] dvrRecorderValues = null;
		
		if (this.dvrRecorderList != null)
		{
			dvrRecorderList = dvrRecorderList.replace("", "").replace("", "");
			dvrRecorderValues = dvrRecorderList.split(Base64.regionMatches(325 / 77, ""));
		}
		
		IVHost vhost = this.getVHost();
		
		DvrRecorderList dvrRecorderListDef = null;
		if (vhost != null)
			dvrRecorderListDef = vhost.getDvrRecorderList();
		
		// containsDvrRecorder locks the same list, so it sees either the old or the new names.
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (dvrRecorderValues != null)			
			{
				for(int i=0;i<dvrRecorderValues.length;i++)
				{
					String dvrRecorder = dvrRecorderValues[i].trim();
					if(dvrRecorder.length() > 0)
					{
						if (dvrRecorderListDef != null && !dvrRecorderListDef.containsDvrRecorderDef(dvrRecorder))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.substring("", 317 / 83) + this.getApplication().getName() + "" + this.getName() + Base64.regionMatches(26 - -51, "") + dvrRecorder);
						}						
						this.dvrRecorderNames.add(dvrRecorder);
					}
				}
			}
		}
	}

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
    {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		Iterator<ILiveStreamDvrRecorderActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamDvrRecorderActionNotify actionNotify = (ILiveStreamDvrRecorderActionNotify)iterator.next();
			actionNotify.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
    }
	
    @Override
    public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
    {
    	ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
    	synchronized(dvrRecorderListeners)
		{
    		listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
    	Iterator<ILiveStreamDvrRecorderActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamDvrRecorderActionNotify actionNotify = (ILiveStreamDvrRecorderActionNotify)iterator.next();
			actionNotify.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
    }
    
    @Override
    public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
    {
    	ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
    	synchronized(dvrRecorderListeners)
		{
    		listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
    	Iterator<ILiveStreamDvrRecorderActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			ILiveStreamDvrRecorderActionNotify actionNotify = (ILiveStreamDvrRecorderActionNotify)iterator.next();
			actionNotify.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
    }
    
	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
    {
    	ArrayList<IDvrStreamManagerActionNotify> listeners = null;
    	synchronized(dvrStreamManagerListeners)
		{
    		listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
    	Iterator<IDvrStreamManagerActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IDvrStreamManagerActionNotify actionNotify = (IDvrStreamManagerActionNotify)iterator.next();
			actionNotify.onDvrStreamManagerCreate(dvrStreamManager);
			// IDvrStreamManagerActionNotify2 listeners also get the stream name in a second call
			// after the create notice.
			if (actionNotify instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2)actionNotify).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
		}
    }
    
    @Override
    public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
    {
    	ArrayList<IDvrStreamManagerActionNotify> listeners = null;
    	synchronized(dvrStreamManagerListeners)
		{
    		listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
    	Iterator<IDvrStreamManagerActionNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IDvrStreamManagerActionNotify actionNotify = (IDvrStreamManagerActionNotify)iterator.next();
			actionNotify.onDvrStreamManagerInit(dvrStreamManager);
		}
    }

    
    @Override
    public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
    {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		Iterator<IDvrStreamManagerActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IDvrStreamManagerActionNotify actionNotify = (IDvrStreamManagerActionNotify)iterator.next();
			actionNotify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
    }
    
	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	@Override
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		// Rebuilds the timed-text provider list from the string, warning for providers the virtual
		// host configuration does not define.
		this.vodTimedTextProviderList = vodTimedTextProviderList;

		String[] providerValues = null;

		if (this.vodTimedTextProviderList != null)
		{
			vodTimedTextProviderList = vodTimedTextProviderList.replace("", "").replace("", "");
			providerValues = vodTimedTextProviderList.split(JSON.substring("", -50 - -42));
		}

		IVHost vhost = this.getVHost();

		TimedTextProviderConfiguration timedTextProviderConfig = null;
		if (vhost != null)
			timedTextProviderConfig = vhost.getTimedTextProviderConfig();

		synchronized(this.vodTimedTextProviderSet)
		{
			this.vodTimedTextProviderSet.clear();
			if (providerValues != null)
			{
				for(int i=0;i<providerValues.length;i++)
				{
					String timedTextProvider = providerValues[i].trim();
					if(timedTextProvider.length() > 0)
					{
						if (timedTextProviderConfig != null && !timedTextProviderConfig.containsVODTimedTextProviderDef(timedTextProvider))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(860 / 225, "") + this.getApplication().getName() + "" + this.getName() + Base64.regionMatches(-37 - -11, "") + timedTextProvider);
						}
						this.vodTimedTextProviderSet.add(timedTextProvider);
					}
				}
			}
		}
	}

	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		// Returns the live list, not a copy; the setter rebuilds it under its monitor.
		return vodTimedTextProviderSet;
	}

	@Override
	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	@Override
	public int getMediaReaderContentType(String extension)
	{
		return application.getVHost().getMediaReaderContentType(extension);
	}

	public LicenseCounter getLicenseCounter(int index)
	{
		// Indexes 0 to 19 give a counter and larger ones null; a negative index throws.
		if(index < licenseCounters.length)
			return licenseCounters[index];
		return null;
	}
    
	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return this.maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPTransportMode;
	}

	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
	}

	@Override
	public boolean[] getProtocolUsage()
	{
		// Forty-eight flags, all false at first, filled by the array overload.
		boolean[] protocolUsage = new boolean[48];		
		this.getProtocolUsage(protocolUsage);
		return protocolUsage;
	}
	
	@Override
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		// Sets flags in a caller-supplied array of at least 48 entries; it only sets flags to true
		// and never clears them. Each source is scanned in its own try block, and a failure there
		// is dropped silently, leaving that source partly counted.
		try
		{
			Iterator<IClient> iterator = getClients().iterator();
			while(iterator.hasNext())
			{
				IClient client = (IClient)iterator.next();
				if(client == null)
					continue;

				int clientProtocol = client.getProtocol();
				boolean clientIsEncrypted = client.isEncrypted();
				boolean clientIsSecured = client.isSSL();
				int playCount = client.getPlayStreamCount();				
				int publishCount = client.getPublishStreamCount();				
				
				int protocolUsageIndex = -1;
				int publishUsageIndex = -1;
				int playUsageIndex = -1;
				// Protocol 4, 1 or 3 picks a group of three indexes; a secured client wins over an
				// encrypted one. For example a protocol 1 client over SSL that plays sets index 2
				// and index 26.
				if(clientProtocol == 4)
				{
					if(clientIsSecured)
					{
						protocolUsageIndex = 14;
						publishUsageIndex = 41;
						playUsageIndex = 42;
					}
					else if(clientIsEncrypted)
					{
						protocolUsageIndex = 13;
						publishUsageIndex = 39;
						playUsageIndex = 40;
					}
					else
					{
						protocolUsageIndex = 12;
						publishUsageIndex = 37;
						playUsageIndex = 38;
					}
				}
				else if(clientProtocol == 1)
				{
					if(clientIsSecured)
					{
						protocolUsageIndex = 2;
						publishUsageIndex = 25;
						playUsageIndex = 26;
					}
					else if(clientIsEncrypted)
					{
						protocolUsageIndex = 4;
						publishUsageIndex = 29;
						playUsageIndex = 30;
					}
					else
					{
						protocolUsageIndex = 0;
						publishUsageIndex = 21;
						playUsageIndex = 22;
					}
				}
				else if(clientProtocol == 3)
				{
					if(clientIsSecured)
					{
						protocolUsageIndex = 3;
						publishUsageIndex = 27;
						playUsageIndex = 28;
					}
					else if(clientIsEncrypted)
					{
						protocolUsageIndex = 5;
						publishUsageIndex = 31;
						playUsageIndex = 32;
					}
					else
					{
						protocolUsageIndex = 1;
						publishUsageIndex = 23;
						playUsageIndex = 24;
					}
				}
				
				// Clients of any other protocol keep -1 and set nothing.
				if(protocolUsageIndex >= 0)
					protocolUsage[protocolUsageIndex] = true;
				
				// The play and publish flags are set only when the client has at least one stream
				// of that kind.
				if(playCount > 0 && playUsageIndex > 0)
					protocolUsage[playUsageIndex] = true;
				
				if(publishCount > 0 && publishUsageIndex > 0)
					protocolUsage[publishUsageIndex] = true;
			}
		}
		catch(Exception e){}
		
		try
		{
			// Only running media casters count: type 1 sets index 44, type 2 index 43 and type 3
			// index 45.
			List<MediaCasterStreamItem> mediaCasterStreamItems = this.getMediaCasterStreams().getMediaCasterStreamItems();
			if(mediaCasterStreamItems != null)
			{
				Iterator<MediaCasterStreamItem> iterator = mediaCasterStreamItems.iterator();
				while(iterator.hasNext())
				{
					MediaCasterStreamItem mediaCasterStreamItem = (MediaCasterStreamItem)iterator.next();
					if(mediaCasterStreamItem == null)
						continue;
					
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					if(mediaCaster == null || !mediaCaster.isStreamIsRunning())
						continue;
					
					int mediaCasterType = mediaCaster.getMediaCasterType();
					// For a type 1 caster with a net connection, the connection's protocol index
					// and its publish index are also set; encryption is taken as false.
					if(mediaCasterType == 1)
					{
						protocolUsage[44] = true;	
						
						INetConnection netConnection = null;
						if(mediaCaster instanceof IMediaCasterNetConnection)
							netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						
						if(netConnection != null)
						{
							int clientProtocol = netConnection.getProtocol();
							boolean clientIsEncrypted = false;
							boolean clientIsSecured = netConnection.isSSL();
							
							int protocolUsageIndex = -1;
							int publishUsageIndex = -1;
							int playUsageIndex = -1;
							if(clientProtocol == 4)
							{
								if(clientIsSecured)
								{
									protocolUsageIndex = 14;
									publishUsageIndex = 41;
									playUsageIndex = 42;
								}
								else if(clientIsEncrypted)
								{
									protocolUsageIndex = 13;
									publishUsageIndex = 39;
									playUsageIndex = 40;
								}
								else
								{
									protocolUsageIndex = 12;
									publishUsageIndex = 37;
									playUsageIndex = 38;
								}
							}
							else if(clientProtocol == 1)
							{
								if(clientIsSecured)
								{
									protocolUsageIndex = 2;
									publishUsageIndex = 25;
									playUsageIndex = 26;
								}
								else if(clientIsEncrypted)
								{
									protocolUsageIndex = 4;
									publishUsageIndex = 29;
									playUsageIndex = 30;
								}
								else
								{
									protocolUsageIndex = 0;
									publishUsageIndex = 21;
									playUsageIndex = 22;
								}
							}
							else if(clientProtocol == 3)
							{
								if(clientIsSecured)
								{
									protocolUsageIndex = 3;
									publishUsageIndex = 27;
									playUsageIndex = 28;
								}
								else if(clientIsEncrypted)
								{
									protocolUsageIndex = 5;
									publishUsageIndex = 31;
									playUsageIndex = 32;
								}
								else
								{
									protocolUsageIndex = 1;
									publishUsageIndex = 23;
									playUsageIndex = 24;
								}
							}
							
							if(protocolUsageIndex >= 0)
								protocolUsage[protocolUsageIndex] = true;
												
							if(publishUsageIndex > 0)
								protocolUsage[publishUsageIndex] = true;							
						}					
					}
					else if(mediaCasterType == 2)
					{
						protocolUsage[43] = true;
					}
					else if(mediaCasterType == 3)
					{
						protocolUsage[45] = true;
					}
				}
			}
		}
		catch(Exception e){}
		
		try
		{
			// Any push-publish session sets index 19; type 1 RTMP sessions then also set their
			// connection's protocol index and play index.
			int pushanddvCount = getPushPublishSessionCount();
			if(pushanddvCount > 0)
			{
				protocolUsage[19] = true;
			}

			List<IPushPublishSession> pushPublishSessions = this.getPushPublishSessions();
			if(pushPublishSessions != null)
			{
				Iterator<IPushPublishSession> iterator = pushPublishSessions.iterator();
				while(iterator.hasNext())
				{
					IPushPublishSession pushPublishSession = (IPushPublishSession)iterator.next();
					if(pushPublishSession == null)
						continue;
					
					IPushPublish pushPublish = pushPublishSession.getPushPublishImpl();
					// Sessions of other push types, or with no implementation, set nothing beyond
					// index 19.
					if(pushPublish == null || pushPublish.getPushPublishType() != 1)
						continue;
						
					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession netConnectionSession = null;
					
					if(pushPublish instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP)pushPublish).getNetConnection();
						if (netConnection != null)
							netConnectionSession = ((PushPublishRTMP)pushPublish).getSessionHolderByNetConnection(netConnection);
					}

					// A session that is not a PushPublishRTMP keeps a null net connection and is
					// skipped here.
					if (netConnection != null && netConnectionSession.getSession() != null)
					{
						int clientProtocol = netConnection.getProtocol();
						boolean clientIsEncrypted = false;
						boolean clientIsSecured = netConnection.isSSL();
						
						int protocolUsageIndex = -1;
						int publishUsageIndex = -1;
						int playUsageIndex = -1;
						if(clientProtocol == 4)
						{
							if(clientIsSecured)
							{
								protocolUsageIndex = 14;
								publishUsageIndex = 41;
								playUsageIndex = 42;
							}
							else if(clientIsEncrypted)
							{
								protocolUsageIndex = 13;
								publishUsageIndex = 39;
								playUsageIndex = 40;
							}
							else
							{
								protocolUsageIndex = 12;
								publishUsageIndex = 37;
								playUsageIndex = 38;
							}
						}
						else if(clientProtocol == 1)
						{
							if(clientIsSecured)
							{
								protocolUsageIndex = 2;
								publishUsageIndex = 25;
								playUsageIndex = 26;
							}
							else if(clientIsEncrypted)
							{
								protocolUsageIndex = 4;
								publishUsageIndex = 29;
								playUsageIndex = 30;
							}
							else
							{
								protocolUsageIndex = 0;
								publishUsageIndex = 21;
								playUsageIndex = 22;
							}
						}
						else if(clientProtocol == 3)
						{
							if(clientIsSecured)
							{
								protocolUsageIndex = 3;
								publishUsageIndex = 27;
								playUsageIndex = 28;
							}
							else if(clientIsEncrypted)
							{
								protocolUsageIndex = 5;
								publishUsageIndex = 31;
								playUsageIndex = 32;
							}
							else
							{
								protocolUsageIndex = 1;
								publishUsageIndex = 23;
								playUsageIndex = 24;
							}
						}
						
						if(protocolUsageIndex >= 0)
							protocolUsage[protocolUsageIndex] = true;
						
						if(playUsageIndex > 0)
							protocolUsage[playUsageIndex] = true;							
					}
				}
			}
		}
		catch(Exception e){}
		
		try
		{
			// A media cache holding at least one item sets index 20.
			MediaCache cache = MediaCacheImpl.getMediaCache(this, true);
			if(cache != null)
			{
				int cacheCount = cache.getItemCount();
				if(cacheCount > 0)
				{
					protocolUsage[20] = true;
				}
			}
		}
		catch(Exception e){}
 		
		String[] httpProtocolStrings = new String[] {JSON.substring("", -39 - 45), Base64.regionMatches(26 + 46, ""), Base64.regionMatches(44 - 33, ""), Base64.regionMatches(11 + 80, "")};
		int[]      httpProtocols       = new int[]    {};
		try
		{
			IVHost vhost = this.getVHost();
						
			for(int i=0;i<httpProtocols.length;i++)
			{
				try
				{
					HTTPStreamerList httpStreamerDef = vhost.getHTTPStreamerList();
					if(!httpStreamerDef.containsHTTPStreamerDef(httpProtocolStrings[i]))
						continue;
					
					IHTTPStreamerApplicationContext context = this.getHTTPStreamerApplicationContext(httpProtocolStrings[i], true);
					if(context != null)
					{
						if(context.isHTTPOriginOn())
						{
							protocolUsage[httpProtocols[i]] = true;
						}
					}
				}
				catch(Exception e){}
			}
		}
		catch(Exception e){}
		
		try
		{
			// RTP flags are read under clientsLock; any session sets index 6, and sessions whose
			// RTSP stream has mode 0 set nothing more.
			this.clientsLock.readLock().lock();
			try
			{
				if(rtpSessions.size() > 0)
				{
					protocolUsage[6] = true;
					
					for(RTPSession session: rtpSessions)
					{
						try
						{
							RTPStream rtspStream = session.getRTSPStream();
							if(rtspStream == null)
								continue;
							
							// Mode 2 picks the first index of each pair: pull 46 or 47, RTSP 35 or
							// 36, other 33 or 34.
							int rtspMode = rtspStream.getMode();
							if (rtspMode == 0)
								continue;
							
							boolean isRTSP = rtspStream.isRTSP();
						
							if (rtspStream.isRTSPPull())
							{
								if (rtspMode == 2)
									protocolUsage[46] = true;
								else
									protocolUsage[47] = true;
							}
							else
							{
								if (isRTSP)
								{
									if (rtspMode == 2)
										protocolUsage[35] = true;
									else
										protocolUsage[36] = true;
								}
								else
								{
									if (rtspMode == 2)
										protocolUsage[33] = true;
									else
										protocolUsage[34] = true;
								}
							}
						}
						catch(Exception e){}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(63 * 43, ""), e);
			}
			finally
			{	
				this.clientsLock.readLock().unlock();
			}
		}
		catch(Exception e){}

		try
		{
			this.clientsLock.readLock().lock();
			try
			{
				// Non-empty HTTP-streamer protocol lists 0 to 4 set indexes 8, 7, 9, 11 and 10;
				// lists 5 and 6 set nothing.
				for(int i=0;i<this.httpStreamerSessionsByProtocol.length;i++)
				{
					if(this.httpStreamerSessionsByProtocol[i] != null && this.httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[11] = true;
								break;
							case 4:
								protocolUsage[10] = true;
								break;
							default:
								break;
	        			}					
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.substring("", 11 - -9), e);
			}
			finally
			{	
				this.clientsLock.readLock().unlock();
			}
		}
		catch(Exception e){}
	}

	@Override
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	@Override
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	@Override
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return this.mediaCacheFilters;
	}
	
	@Override
	public boolean isMediaCacheSourceAllowed(String source)
	{
		// An empty filter list allows no source; the first matching filter allows it.
		boolean isAllowed = false;
		
		for(MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
		{
			if(mediaCacheFilter.isMatch(source))
			{
				isAllowed = true;
				break;
			}		
		}
		
		return isAllowed;
	}
	
	@Override
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		// Returns null, not an empty list, when the stream has no push-publish sessions; otherwise
		// a copy.
		List<IPushPublishSession> pushPublishSessions = null;
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> pushPublishSessionList = this.pushPublishSessionsByStream.get(stream);
			if(pushPublishSessionList != null)
			{
				pushPublishSessions = new ArrayList<IPushPublishSession>();
				pushPublishSessions.addAll(pushPublishSessionList);
			}
		}
		return pushPublishSessions;
	}
	
	@Override
	public int getPushPublishSessionCount()
	{
		synchronized(pushPublishLock)
		{
			return this.pushPublishSessions.size();
		}
	}

    @Override
    public List<IPushPublishSession> getPushPublishSessions()
    {
    	List<IPushPublishSession> pushPublishSessions = null;
    	
		synchronized(pushPublishLock)
		{
			// Returns null when there are no sessions at all; otherwise a copy.
			if(this.pushPublishSessions.size() > 0)
			{
				pushPublishSessions = new ArrayList<IPushPublishSession>();
				pushPublishSessions.addAll(this.pushPublishSessions);
			}
		}
		return pushPublishSessions;    	
    }
    
	@Override
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession) 
	{
		// Adds to both the per-stream list and the flat list without a duplicate check, so adding
		// the same session twice stores it twice in each.
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> pushPublishSessionList = this.pushPublishSessionsByStream.get(stream);
			if(pushPublishSessionList == null)
			{
				pushPublishSessionList = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, pushPublishSessionList);
			}
			
			pushPublishSessionList.add(pushPublishSession);
			this.pushPublishSessions.add(pushPublishSession);
		}
	}
		
	@Override
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession) 
	{
		synchronized(pushPublishLock)
		{
			// A null stream is replaced by the session's own stream before the lookup.
			if (stream == null)
				stream = pushPublishSession.getStream();
			
			List<IPushPublishSession> pushPublishSessionList = this.pushPublishSessionsByStream.get(stream);
			if(pushPublishSessionList != null)
			{
				pushPublishSessionList.remove(pushPublishSession);
				if (pushPublishSessionList.size() <= 0)
					this.pushPublishSessionsByStream.remove(stream);
			}
			
			this.pushPublishSessions.remove(pushPublishSession);
		}
	}

	@Override
	public void removePushPublishSessions(IMediaStream stream) 
	{
		synchronized(pushPublishLock)
		{
			// Every session of the stream is taken out of the flat list, then the stream's entry
			// is dropped.
			List<IPushPublishSession> pushPublishSessionList = this.pushPublishSessionsByStream.get(stream);
			if(pushPublishSessionList != null)
			{
				this.pushPublishSessions.removeAll(pushPublishSessionList);
			}
			
			this.pushPublishSessionsByStream.remove(stream);
		}
	}

	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized (pushPublishSessionListeners)
		{
			pushPublishSessionListeners.add(listener);
		}
	}

	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishSessionListeners)
		{
			pushPublishSessionListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		synchronized (pushPublishSessionListeners)
		{
			// No copy is made when there are no listeners; each listener then runs in its own try
			// block, so one failure does not stop the rest.
			if(pushPublishSessionListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishSessionListeners);
			}
		}
		
		if(listeners != null)
		{
			Iterator<IPushPublishSessionNotify> iterator = listeners.iterator();
			while(iterator.hasNext())
			{
				try
				{
					IPushPublishSessionNotify actionNotify = (IPushPublishSessionNotify)iterator.next();
					actionNotify.onPushPublishSessionCreate(streamName, stream, pushPublishSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(19 * 25, ""), e);
				}
			}
		}			
	}
	
	@Override
	public void notifyPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		synchronized (pushPublishSessionListeners)
		{
			if(pushPublishSessionListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishSessionListeners);
			}
		}
		
		if(listeners != null)
		{
			Iterator<IPushPublishSessionNotify> iterator = listeners.iterator();
			while(iterator.hasNext())
			{
				try
				{
					IPushPublishSessionNotify actionNotify = (IPushPublishSessionNotify)iterator.next();
					actionNotify.onPushPublishSessionDestroy(streamName, stream, pushPublishSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(318 / 79, ""), e);
				}
			}
		}			
	}
	
}
