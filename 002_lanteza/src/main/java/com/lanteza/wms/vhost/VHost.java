/*
 * Runs one virtual host of a media server: it holds the host's configuration, its connected
 * clients and its loaded applications, and ties them to connection and license accounting. The
 * constructor builds the counters and validators, `setServer` links the server, and
 * `init(homePath)` must come next: it loads every configuration kind, then starts the watchdog
 * thread, the I/O scheduler, optional thread pools, idle workers and the transport contexts.
 * `clientMap` and `applicationMap` share one reentrant read-write lock. Applications are created
 * lazily by `getApplication` and unloaded by the periodic watchdog once they have no instances.
 * `shutdown` tears everything down in roughly the reverse order.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Implements both request-validator interfaces itself, so until a setter replaces them,
 * `httpStreamerRequestValidator` and `rtspRequestValidator` point back at this object and use the
 * path-length and path checks defined near the end of the class.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{

    public static final String XMLFILE_RESOURCE_PREFIX = ""; 
    public static final String XMLFILE_RESOURCE_PATH = ""; 
    public static final String AUTHENTICATION_XML = ""; 
    public static final String STREAMS_XML = ""; 
    public static final String MEDIAREADERS_XML = ""; 
    public static final String MEDIAWRITERS_XML = ""; 
    public static final String MP3TAGS_XML = ""; 
    public static final String CEACAPTIONCONVERSION_XML = ""; 
    public static final String HTTPSTREAMERS_XML = ""; 
    public static final String LIVESTREAMPACKETIZERS_XML = ""; 
    public static final String LIVESTREAMTRANSCODERS_XML = ""; 
    public static final String DVR_XML = ""; 
    public static final String VHOST_XML = ""; 
    public static final String MEDIACASTERS_XML = ""; 
    public static final String RTP_XML = ""; 
    public static final String STARTUPSTREAMS_XML = ""; 
    public static final String TIMEDTEXTPROVIDERS_XML = ""; 
    public static final String MEDIACACHESOURCETEMPLATES_XML = ""; 
    public static final String HOSTPORTTEMPLATES_XML = ""; 
    public static final String PUSHPUBLISHPROFILES_XML = ""; 
   
    /**
     * Starting value of `netConnectionIdleFrequency`. The field can be changed through its setter
     * after construction.
     */
    public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Default for `unidentifiedSessionTimeout`, in milliseconds. `closeUnidentifiedSessions` scans
	 * at most once per half of this value, so with 30000 a scan runs at most every 15000 ms.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
    
    
    /**
     * Host-level license validator. The constructor installs the same instance on all 20 entries
     * of `licenseCounters`. It adds a per-host limit check on top of the server-wide validator.
     */
    class LicenseValidator implements ILicenseValidator
    {
        private VHost vHost = null;
        
        public LicenseValidator(VHost vHost)
        {
            super();
            this.vHost = vHost;
        }

        /**
         * Returns true only when both the host check and the server validator accept. The byte
         * array passed in is modified in place before it reaches the server.
         */
        public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] lc)
        {
            // Each byte of `lc` is XORed with the byte at index (i+2) modulo n of the byte form of
            // a shared BigInteger entry, where n is that form's length. After this loop the
            // caller's array no longer holds what it passed.
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(638 / 179, ""))).toByteArray(); 	
        	for(int i=0;i<lc.length;i++)
        		lc[i] = (byte) (lc[i] ^ vi[(i+2)%vi.length]);
        	
        	// The current count comes from this host's own counter for the same license type, not
        	// from the counter argument. The check therefore sees the host-wide total across all
        	// applications.
        	int licenseType = counter.getLicenseType();
        	long current = vHost.getLicenseCounter(licenseType).getCurrent();
            boolean ret = true;
            
            switch (licenseType)
            {
            // Type 1 is the counter read by `getLiveStreamTranscoderSessionCount`, so this case
            // caps concurrent transcodes. A limit of 0 or less means no host cap. Example: limit 4
            // with current 4 gives false; limit 4 with current 3 leaves `ret` true.
            case 1:
            	
            	int transcoderLimit = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
            	if (transcoderLimit > 0)
            	{
            		if (current >= transcoderLimit)
            		{
            			ret = false;
            		}
            	}
                
                break;
            }
            
            // The server validator is the left operand of `&&`, so it runs on every call, even
            // when the host limit has already set `ret` to false. It always receives the
            // transformed bytes.
            return ((Server)vHost.server).getLicenseValidator().validateLicense(counter, licenseHolder, lc) && ret;

        }
        
    }    
    
    /**
     * Host-level connection validator, returned by `getConnectionValidator`. It combines the
     * server-wide result with this host's `connectionLimit`.
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private VHost vHost = null;
        
        public ConnectionValidator(VHost vHost)
        {
            super();
            this.vHost = vHost;
        }

        public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] cc)
        {
            // Same in-place XOR transform as the license validator, using offset (i+2), applied to
            // the caller's `cc` array before the server sees it.
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 414 / 65))).toByteArray(); 	
        	for(int i=0;i<cc.length;i++)
        		cc[i] = (byte) (cc[i] ^ vi[(i+2)%vi.length]);
        	
            // The server validator is called before the host limit is checked. It therefore runs,
            // and receives the transformed bytes, even for connections the host limit goes on to
            // reject.
            boolean ret = ((Server)vHost.server).getConnectionValidator().validateConnection(counter, connectionHolder, cc);
            
            // A limit of 0 or less disables the host cap. Example: limit 100 with 100 current
            // connections rejects the new one and discards the server's result; 99 current returns
            // whatever the server decided.
            int connectionLimit = vHost.getConnectionLimit();
            if (connectionLimit > 0)
            {
            	if (vHost.getConnectionCounter().getCurrent() >= connectionLimit)
            	{
                    // Notify the admin server that the connection limit was reached
            		try
            		{
            			// The admin notification is attempted only when the holder has a client.
            			// Any exception it throws is swallowed so the rejection below is still
            			// returned.
            			IClient licenseClient = connectionHolder.getClient();
            			if (licenseClient != null)
            			{
            				AdminServerNotifier.sendConnectionLicenseLimit(licenseClient, Base64.regionMatches(64 - 5, "")); 
            			}
            		}
            		catch(Exception e)
            		{
            		}
            		return false;
            	}
            }
            
            return ret;
        }
        
    }    
    
    /**
     * Listens on one application's license counter for one type and mirrors each accept, reject
     * and disconnect into this host's counter of the same type. This keeps host totals equal to
     * the sum over applications. `getApplication` creates one per license type per new
     * application.
     */
    class LicenseNotifier implements ILicenseNotify
    {
        private VHost vHost = null;
        private byte[] lc = null;

        public LicenseNotifier(VHost vHost)
        {
            super();
            this.vHost = vHost;
            // Keeps a private copy of the shared bytes, XORed with offset (i+11). Every event
            // hands the counter a fresh copy of this array, so the stored copy itself is never
            // passed out.
            lc = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(60 - 29, ""))).toByteArray(); 	
        	for(int i=0;i<lc.length;i++)
        		lc[i] = (byte) (lc[i] ^ vi[(i+11)%vi.length]);
        }

        /**
         * XORs each byte of what came back with offset (i+8) and compares it with the stored copy.
         * Only the first `ModuleConnect.lc.length` bytes are checked. On the first mismatch it
         * logs both byte values and ends the whole JVM with `System.exit(0)`, so every application
         * on every host stops.
         */
        private final void verifyLicenseBytes(byte[] lc1)
        {
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -32 - -2))).toByteArray(); 	
        	for(int i=0;i<ModuleConnect.lc.length;i++)
        	{
        		lc1[i] = (byte) (lc1[i] ^ vi[(i+8)%vi.length]);
        		if (lc1[i] != lc[i])
        		{
        			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 63 * 27) + lc1[i] + "" + lc[i]); 
        			System.exit(0);
        		}
        	}
        }
        
        /**
         * The counter is updated before verification, so the count change is already applied when
         * a mismatch terminates the process.
         */
        public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(licenseHolder, date, val, lcc);
            verifyLicenseBytes(lcc);
        }

        public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int rejectReason, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(licenseHolder, rejectReason, date, val, lcc);
            verifyLicenseBytes(lcc);
        }

        public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean rejected, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.getLicenseCounter(counter.getLicenseType()).decrement(licenseHolder, rejected, date, val, lcc);               
            verifyLicenseBytes(lcc);
        }
    }    
    
    /**
     * Mirrors one application's connection events into this host's total `connectionCounter` and
     * into the per-type simple counter. One is created for each application in `getApplication`.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private VHost vHost = null;
        private byte[] lc = null;

        public ConnectionNotifier(VHost vHost)
        {
            super();
            this.vHost = vHost;
            lc = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(531 / 86, ""))).toByteArray(); 	
        	for(int i=0;i<lc.length;i++)
        		lc[i] = (byte) (lc[i] ^ vi[(i+11)%vi.length]);
        }
        
        private final void verifyConnectionBytes(byte[] lc1)
		{
            byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(59 - 24, ""))).toByteArray(); 	
        	for(int i=0;i<ModuleConnect.lc.length;i++)
        	{
        		lc1[i] = (byte) (lc1[i] ^ vi[(i+8)%vi.length]);
        		if (lc1[i] != lc[i])
        		{
        			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(63 * 9, "") + lc1[i] + "" + lc[i]); 
        			System.exit(0);
        		}
        	}
		}
        
        /**
         * Both counters are updated before `verifyConnectionBytes` runs. Only the main counter
         * receives the byte copy; the per-type counter receives none.
         */
        public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.connectionCounter.incrementAccept(connectionHolder, date, val, lcc); 
            // `connectionCounters` has 8 entries, so a connection type outside 0 to 7 throws
            // `ArrayIndexOutOfBoundsException` after the main counter has already been
            // incremented. The outer instance used here is the same host as `vHost`, because the
            // only construction passes `this`.
            connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, val);
            verifyConnectionBytes(lcc);
        }

        public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectReason, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.connectionCounter.incrementReject(connectionHolder, rejectReason, date, val, lcc);
            connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, date, val);
            verifyConnectionBytes(lcc);
        }

        public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejected, Date date, long val)
        {
        	byte[] lcc = new byte[ModuleConnect.lc.length];
            System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
            vHost.connectionCounter.decrement(connectionHolder, rejected, date, val, lcc);
            // Disconnects decrement both counters in the same order as accepts, so the per-type
            // totals stay in step with the host total.
            connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, date, val);                
            verifyConnectionBytes(lcc);
        }
    }    
    
    /**
     * Maps a client id to its client. It is read and written only under `applicationLock`, never
     * under its own monitor.
     */
    private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
    /**
     * Maps an application name to its `Application`, guarded by `applicationLock`. Entries are
     * added only by `getApplication` and removed only by `unloadApplication`.
     */
    private Map applicationMap = new HashMap();
    private ClientID clientIdHolder = new ClientID(100);
    /**
     * The NetConnection and MediaCaster id holders are advanced only inside `synchronized` blocks
     * on the holder objects themselves, so ids are unique per host.
     */
    private NetConnectionID netConnectionId = new NetConnectionID(100);
    private MediaCasterID mediaCasterId = new MediaCasterID(100);
    /**
     * Milliseconds without a touch after which `checkClientTimeout` kills a client that is not
     * waiting on I/O.
     */
    private int clientTimeout = 90000;
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    /**
     * Defaults to 512*1024 = 524288 bytes.
     */
    private int maximumPendingReadBytes = 512*1024;
    private int maximumSetBufferTime = 0;
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2000;
    private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
    /**
     * A value of -1 means no unidentified-session scan has run yet, so the first watchdog pass
     * always scans.
     */
    private long lastSessionCheckTime = -1;
    /**
     * Zero for either pool size means this host creates no pool of its own, and the getters fall
     * back to the server-wide pools.
     */
    private int coreTransportPoolSize = 0;
    private int coreHandlerPoolSize = 0;
    /**
     * Size passed to `ioScheduler.init` during `init`, so changing it after `init` has no effect
     * on the running scheduler.
     */
    private int fileIOPoolSize = 20;
    private VHostWatchdog watchdog = null;
    private HostPortList hostPortsList = new HostPortList();
    private HostPort adminInterfaceHostPort = null;
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    private AuthenticationList authenticationList = new AuthenticationList();
    /**
     * Maps each `HostPort` to a two-entry map holding the acceptor and its handler. Changes and
     * copies happen under `synchronized(acceptors)`.
     */
    private Map acceptors = new HashMap();
    private StreamList streamTypes = new StreamList();
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();
    private String homePath = null;
    protected WMSProperties properties = new WMSProperties();
    protected WMSProperties managerProperties = new WMSProperties();
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private String vhostName = null;
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
    private IOScheduler ioScheduler = new IOScheduler();
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * Eight per-type I/O counters and eight per-type connection counters, filled by the
     * constructor. Any type index used with them must be 0 to 7.
     */
    private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * Indexed by license type; the constructor fills all 20 entries. `getLicenseCounter` returns
     * null for types 20 and above.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private IServer server = null;
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Zero means unlimited; see `ConnectionValidator`.
     */
    private int connectionLimit = 0;
    public Map mp3TagMap = new HashMap();
    public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
    /**
     * Reentrant, so methods that already hold the write lock, such as `shutdown`, can call
     * `getApplication`, `unloadApplication` and `removeClient`, which lock again without
     * deadlocking.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
    private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    private String byteArrayOutputStreamBaseClassPath = "";
    /**
     * The class resolved from `byteArrayOutputStreamBaseClassPath`, instantiated by
     * `getOutputStream`. It is null when resolution failed.
     */
    private Class outputStreamClass = null;
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
    private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
    private boolean shuttingDown = false;
    private RandomIdGenerator clientIdGenerator = null;
    private Properties dynamicLogProperties = null;
    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
    /**
     * Milliseconds to sleep between starting consecutive startup streams. `init` may override it
     * from a property.
     */
    private int startupStreamsDelayTime = 0; 
    private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
    private boolean startStartupStreams = true;
    private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
    private int httpStreamerMaxPathLen = 2048;
    private int rtspMaxPathLen = 2048;
    private IVHostRTSPRequestValidator rtspRequestValidator = this;
    private PushPublishContext pushPublishContext = new PushPublishContext(this);
    private DvrStoreList dvrStoreList = new DvrStoreList();

    /**
     * Construction needs `Server.getInstance()` to exist already, because the client id generator
     * is shared server-wide. Counter arrays are filled here so none of their entries is ever null
     * afterwards.
     */
    public VHost(String vhostName)
    {
        super();

        this.vhostName = vhostName;
        netConnectionConnection = new NetConnectionConnection(this);
        mediaCasterConnection = new MediaCasterConnection(this);
        idleWorkers = new IdleWorkersUtil();
        
        clientIdGenerator = Server.getInstance().getClientIdGenerator();
        
        // Resolving the output stream class happens here, in the constructor, so `getOutputStream`
        // works before `init` is called.
        this.setByteArrayOutputStreamBaseClassPath(Base64.regionMatches(45 * 63, ""));
        
        for(int i=0;i<ioPerformanceByType.length;i++)
        {
        	ioPerformanceByType[i] = new IOPerformanceCounter();
        	connectionCounters[i] = new ConnectionCounterSimple();
        }

        for(int i=0;i<licenseCounters.length;i++)
        {
            // Each license counter carries its type as its index and shares the single
            // `licenseValidator`.
            licenseCounters[i] = new LicenseCounter(i);
            licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        	

        loadWinMediaModule();
    }
    
	/**
	 * Optionally loads an extra module by class name through reflection. It creates the module,
	 * calls a one-argument method on it with this host, and stores both the instance and its class
	 * in `properties`. Any failure, including the class being absent, is swallowed, so the host
	 * runs without the module. Later calls to `invokeWinMediaMethod` then do nothing.
	 */
	private final void loadWinMediaModule()
    {
        try
        {
            Class<?> winMediaClass= Class.forName(Base64.regionMatches(17 + 124, "")); 
            if (winMediaClass != null)
            {
                Object wmClassObject = winMediaClass.newInstance();

                if (wmClassObject != null)
                {
	                Method verMethod = winMediaClass.getMethod(JSON.substring("", 1293 / 249), IVHost.class); 	
					if (verMethod != null)
					{
						verMethod.invoke(wmClassObject, this);
						properties.put(Base64.regionMatches(39 * 41, ""), wmClassObject); 
						properties.put(JSON.substring("", 2 - -18), winMediaClass); 
					}
                }
            }
		} catch (Exception e)
		{
		}
    }
    
	/**
	 * Calls a named no-argument method on the module stored by `loadWinMediaModule`. When the
	 * class or instance is missing from `properties`, or the call throws, nothing happens and no
	 * error is logged.
	 */
	private final void invokeWinMediaMethod(String name)
    {
        try
        {
        	Class<?> wmClass = (Class<?>)properties.get(Base64.regionMatches(3 * 33, "")); 
        	if (wmClass != null)
        	{
                Object wmObject = properties.get(Base64.regionMatches(43 * 33, "")); 
                if (wmObject != null)
                {
                	Method wmMethod = wmClass.getMethod(name);
                    if (wmMethod != null)
                    {
	                	wmMethod.invoke(wmObject);
                    }
	            }
        	}
        }
        catch (Exception e)
        {
        }
    }
	
	/**
	 * Called once at the end of `init`. The start and stop variants below are for other callers,
	 * and each routes through the same reflective helper.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(Base64.regionMatches(-63 - 41, "")); 
	}
	
	public void startWinMedia()
	{
		invokeWinMediaMethod(JSON.substring("", 93 - 16)); 
	}
	
	public void stopWinMedia()
	{
		invokeWinMediaMethod(JSON.substring("", 1442 / 208)); 
	}

    @NoMBean
	public void setServer(IServer server)
    {
        this.server = server;
	}
    
    
    @NoMBean
    public void init(String homePath)
    {
    	this.homePath = resolveHomePath(homePath);

        loadConfigFiles();

    	initLogging();
        
        // Daemon thread, so it never keeps the JVM alive on its own; `shutdown` halts it
        // explicitly.
        watchdog = new VHostWatchdog(this, 500);
        watchdog.setName(JSON.substring("", 2 - 29)); 
        watchdog.setDaemon(true);
        watchdog.start();
        ioScheduler.init(fileIOPoolSize);
        
        // Pools are created only for positive sizes. Otherwise `getTransportThreadPool` and
        // `getHandlerThreadPool` return the server's pools.
        if (coreTransportPoolSize > 0)
        {
            transportThreadPool = new ThreadPool(this, Base64.regionMatches(449 / 82, "") + vhostName); 
            transportThreadPool.init(coreTransportPoolSize);
        }
        if (coreHandlerPoolSize > 0)
        {
            handlerThreadPool = new ThreadPool(this, Base64.regionMatches(100 + 99, "") + vhostName); 
            handlerThreadPool.init(coreHandlerPoolSize);
        }

        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());             
        idleWorkers.start();
        
        udpTransportManager.init(this);
        rtpContext.init();
        httpStreamerContext.init();
        
        liveStreamRecordManager.init(this);
        
        // The current `startupStreamsDelayTime` is used as the default, so a missing property
        // leaves the value unchanged.
        startupStreamsDelayTime = properties.getPropertyInt(JSON.substring("", 288 / 83), startupStreamsDelayTime);
        
        initWinMedia();
    }

    
	/**
	 * Returns false when the server is configured by URL. Otherwise it compares `java.io.File`
	 * objects, which compare path names without resolving them, so two spellings of the same
	 * folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
		{
			return false;
		}
		String appHome = Bootstrap.getServerHome(1);

		return new File(homePath).equals(new File(appHome));
	}

	// init loggers with log properties from vhost folder (if it exists)
    private final void initLogging()
    {
    	// When the host home is the application home, nothing is done and the existing logging
    	// setup stays. Otherwise a local log configuration file wins, and the remote config URL,
    	// with the host name encoded as a parameter, is used only when that file is missing.
    	if(!isHomePathAppPath())
    	{
	    	String logConfigFilePath = homePath + File.separatorChar + Base64.regionMatches(438 / 104, "") + File.separatorChar + JSON.substring("", 395 / 101);
	    	if(new File(logConfigFilePath).exists())
	    	{
	    		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigFilePath), this);
	    	}
	    	else
	    	{
	    		String configURLstr = Bootstrap.getConfigURL();
	    		if(configURLstr != null)
	    		{
	    	  		WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURLstr, Base64.regionMatches(747 / 206, "") + URLUtils.encodeValue(this.getName()) + Base64.regionMatches(48 + 40, "") + URLUtils.encodeValue(Base64.regionMatches(39 - 32, ""))), this);
	    		}
	    	}
    	}
    }
    
    /**
     * Runs in stages. First the RTP, HTTP streamer and transcoder contexts and the idle workers
     * stop. Then, under the application write lock, every client is killed and every application
     * force-unloaded. After that the watchdog, pools and I/O scheduler stop. Afterwards
     * `getIOScheduler` returns null.
     */
    public void shutdown()
    {

        List keys = new ArrayList();   

        rtpContext.shutdown(); 
        httpStreamerContext.shutdown();
        transcoderVODContext.shutdown();
        
        idleWorkers.halt();
        
        // Close the clients
        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();        
        try
        {
            // Keys are copied before looping because `killClient` and `unloadApplication` remove
            // entries from the maps being walked. Iterating the live key sets would throw
            // `ConcurrentModificationException`.
            keys.addAll(clientMap.keySet());
            for (Iterator i = keys.iterator(); i.hasNext();)
            {
                int clientId = ((Integer)i.next()).intValue();
                killClient(clientId);
            }
            keys.clear();
	        for (Iterator si = applicationMap.keySet().iterator(); si.hasNext();)
	        {
	            String name = new String((String)si.next());
	            keys.add(name);
	        }

	        for (Iterator i = keys.iterator(); i.hasNext();)
	        {
	            String appName = (String)i.next();
	            IApplication app = getApplication(appName);
				// The logging context is cleared before and after each unload so one application's
				// context cannot leak into the next application's log lines.
				VHostUtils.clearLoggingContext();
	            if (app != null)
	            {
		            // Passing true forces the application's shutdown, unlike the watchdog and
		            // `shutdownApplication`, which pass false.
		            unloadApplication(app, true);
	            }
	            VHostUtils.clearLoggingContext();
	        }
	        keys.clear();
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 17 * 27), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }

        // The watchdog is halted only after all applications are gone, so it keeps running during
        // the unload.
        watchdog.halt();
        
        if (transportThreadPool != null)
        {
        	transportThreadPool.terminate();
            transportThreadPool = null;
        }

        if (handlerThreadPool != null)
        {
            handlerThreadPool.terminate();
            handlerThreadPool = null;
        }      
        
        if (ioScheduler != null)
        	ioScheduler.terminate();
        ioScheduler = null;
    }
    
    public void shutdownApplication(String appName)
    {
        this.shutdownApplication(appName, false);
    }

	/**
	 * Recursively deletes the application folder found through `Application.getApplicationPath`.
	 * Failures are logged with the application name and never thrown, so the caller's shutdown
	 * goes on.
	 */
	private final void deleteApplicationFiles(String appName)
	{
		try
		{
		    String appPath = Application.getApplicationPath(this, appName);
		    if (appPath != null)
		    {
			    File appFile = new File(appPath);
			    if (appFile.exists())
			    {
			        FileUtils.deleteFolder(appFile);
			    }
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 51 - -60) + appName + JSON.substring("", 61 * 63), e); 
		}
	}
    
    /**
     * If the application is not loaded, files are still deleted when requested and the method
     * returns. Otherwise the application is marked not running before its files are deleted and
     * its instances shut down, then it is unloaded without forcing. All of this happens under the
     * write lock.
     */
    public void shutdownApplication(String appName, boolean deleteFiles)
    {

        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();        
        try
        {
	        Application app = (Application)applicationMap.get(appName);
            if (app == null)
            {
                if(deleteFiles)
                {
    	            deleteApplicationFiles(appName);
                }
	            return;
            }
	        
	        app.setRunningToFalse();

            if(deleteFiles)
            {
                deleteApplicationFiles(appName);
            }

	        // The instance names are fetched as a list first, then each instance is shut down by
	        // name.
	        List<String> appInstances = app.getAppInstanceNames();
	        for(String appInst : appInstances)
	        {
	        	app.shutdownAppInstance(appInst);
	        }
	        
            unloadApplication(app, false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 26 + 13), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
	
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names are replaced by fixed defaults. The result is true only when `getAppInstance`
	 * returns an instance for the resolved names. Any loading happens inside `getApplication`,
	 * which creates the application if its folder exists, and inside `getAppInstance`.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean instanceExists = false;
        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();        
        try
        {
	        if (appName == null)
	        {
	        	appName = Base64.regionMatches(47 + 99, ""); 
	        }
	        if (appInstanceName == null)
	        {
	        	appInstanceName = Base64.regionMatches(10 + 31, ""); 
	        }
	        
	        IApplication appInst = getApplication(appName);
	        
	        if (appInst != null)
	        {
	        	if(appInst.getAppInstance(appInstanceName)!=null)
	        	{
		        	instanceExists = true;
	        	}
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 27 * 51), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return instanceExists;
	}
	
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#touchApplicationInstance(java.lang.String, java.lang.String)
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean touched = false;
        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();        
        try
        {
	        if (appName == null)
	        {
	        	appName = Base64.regionMatches(7 * 63, ""); 
	        }
	        if (appInstanceName == null)
	        {
	        	appInstanceName = Base64.regionMatches(1254 / 248, ""); 
	        }
	        
	        IApplication appInst = getApplication(appName);
	        
	        if (appInst != null)
	        {
	        	IApplicationInstance appInstance = appInst.getAppInstance(appInstanceName);
	        	if (appInstance != null)
	        	{
	        		appInstance.touch();
		            touched = true;
	        	}
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(61 + 96, ""), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return touched;
	}
	
    /* (non-Javadoc)
     * @see com.lanteza.wms.vhost.IVHost#getApplicationFolderNames()
     */
    public List getApplicationFolderNames()
    {
        List appNames = new ArrayList();
	    String appPath = getHomePath() + JSON.substring("", 19 * 53); 
	    File appFile = new File(appPath);
            
	    if (appFile.exists())
	    {
	        File[] appDirs = appFile.listFiles();
            for (int i = 0; i < appDirs.length; i++)
            {
                File file = appDirs[i];
                if (!file.getName().startsWith("")) 
                {
                	if (file.exists() && file.isDirectory())
                	{
                		appNames.add(file.getName());
                	}
                }
            }
	    }
	    
	    if(Bootstrap.getConfigURL() != null)
	    {
	     	appNames.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.substring("", 53 * 5) + URLUtils.encodeValue(getName()) + JSON.substring("", 832/235) + URLUtils.encodeValue(Base64.regionMatches(-51 - -59, "")))));
	    }
        
        return appNames;
    }
    

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplicationNames()
	 */
	public List getApplicationNames()
    {
        List appNames = new ArrayList();

        WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
        	appNames.addAll(applicationMap.keySet());
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 109 + 77), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }

        return appNames;
    }
    
     
	/**
	 * @param forceShutdown passed on to the application's shutdown
	 */
	private final void unloadApplication(IApplication app, boolean forceShutdown)
    {    
	    ((Application)app).setRunningToFalse();
		((Application)app).addIOPerformance(ioPerformance);
		app.shutdown(forceShutdown);

        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();
        try
        {
	        String appName = app.getName();
	        applicationMap.remove(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 3 * 23), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }
	
		notifyApplicationDestroy(app);
    }
    
    /**
     * Returns its argument unchanged, so `homePath` is whatever the caller gave to `init`.
     */
    private final String resolveHomePath(String homePath)
    {
        return homePath;
    }
    
    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    /**
     * Each configuration kind tries up to three sources in order and stops at the first that
     * loads. The sources are the local file under `homePath`, the remote config URL with this
     * host's name and the file name as encoded parameters, and a built-in default resource. If all
     * fail, an error naming the local path is logged.
     */
    private final void loadConfigFiles()
    { 	
		String configURLstr = Bootstrap.getConfigURL();
		String filePath = homePath + Base64.regionMatches(38 + 123, ""); 
		String configPrefix = Base64.regionMatches(59 * 15, ""); 

		String url;
		boolean loaded = false;
		String defaultPath;
        
		/* stream types */
		defaultPath = filePath + Base64.regionMatches(-2 - -18, ""); 
		
		// `loaded` was just set to false, so this first condition only depends on whether the
		// local file exists.
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("",  21 - -54));
		    }
		}
		
		// The remote source is tried only when a config URL is set and the local file was missing
		// or failed to load.
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 1 - -22) + URLUtils.encodeValue(getName()) + Base64.regionMatches(990 / 150, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(932 / 153, ""))); 
	
			loaded = StreamUtils.loadConfigFile(streamTypes, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(59 * 59, "")); 
		    }
		}

		if(!loaded)
		{
	        // The built-in default is the last resort. Its success is logged at debug level,
	        // unlike the info logs for the file and URL sources.
	        loaded = StreamUtils.loadConfigFile(streamTypes, JSON.substring("", 23 * 25));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 671 / 205)); 
	        }	        
		}
		
		// Reaching this point means every source failed. The logged path is the local one even
		// when a URL was also tried.
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(114 - 84, "") + defaultPath); 
		}

		/* media readers */
		defaultPath = filePath + Base64.regionMatches(-59 - -8, ""); 
		// `loaded` is reset before every section so one kind's success never skips the next kind.
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(36 + 37, "")); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 434 / 121) + URLUtils.encodeValue(getName()) + Base64.regionMatches(573 / 101, "") + URLUtils.encodeValue(configPrefix + JSON.substring("", 873 / 170))); 
	
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", -9 - -29)); 
		    }
		}

		if(!loaded)
		{
	        loaded = MediaReaderUtils.loadConfigFile(mediaReaders, JSON.substring("", 9 * 23));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(583 / 129, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(43 * 21, "") + defaultPath);
		}
        
		/* media writers */
		defaultPath = filePath + JSON.substring("", 112 - 26); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(41 * 37, "")); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, Base64.regionMatches(674 / 147, "") + URLUtils.encodeValue(getName()) + Base64.regionMatches(-5 + 97, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(19 * 13, ""))); 
	
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(-28 - -54, "")); 
		    }
		}

		if(!loaded)
		{
	        loaded = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.substring("", 1188 / 202));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(23 + 3, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 485 / 86) + defaultPath); 
		}

		/* MP3 tag map */
		defaultPath = filePath + JSON.substring("", 88 - 27); 
		loaded = false;

		if(!loaded && new File(defaultPath).exists())
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("",  530 / 152)); 
			}
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 900 / 158) + URLUtils.encodeValue(getName()) + JSON.substring("", -8 - -17) + URLUtils.encodeValue(configPrefix + JSON.substring("", 97 + 66))); 
	
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 62 - -16)); 
		    }
		}

		if(!loaded)
		{
	        loaded = VHostUtils.loadMP3TagMap(mp3TagMap, Base64.regionMatches(-40 - 15, "")); 
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 458 / 128)); 
	        }
	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(55 * 17, "") + defaultPath);
		}

		/* CEA caption conversion */
		defaultPath = filePath + Base64.regionMatches(57 * 21, ""); 
		loaded = false;

		if(!loaded && new File(defaultPath).exists())
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", -53 - 33)); 
			}
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,Base64.regionMatches(68 + 99, "") + URLUtils.encodeValue(getName()) + Base64.regionMatches(94 + 87, "") + URLUtils.encodeValue(configPrefix + JSON.substring("", 40 + 107))); 
	
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 64 + 90)); 
		    }
		}

		if(!loaded)
		{
	        loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.regionMatches(59 * 63, ""));
	        if(loaded)
	        {
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(1685 / 254, "")); 
	        }
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 73 - 29) + defaultPath);
		}

		/* HTTP streamers */
		defaultPath = filePath + Base64.regionMatches(21 * 31, ""); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(133 / 40, "")); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 20 - 15) + URLUtils.encodeValue(getName()) + JSON.substring("", 9 * 23) + URLUtils.encodeValue(configPrefix + JSON.substring("", 59 - -59))); 
	
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(447 / 146, "")); 
		    }
		}

		if(!loaded)
		{
	        loaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.regionMatches(60 - -59, ""));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(571 / 100, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(-9 - 28, "") + defaultPath); 
		}

		/* live stream packetizers */
		defaultPath = filePath + Base64.regionMatches(53 * 51, ""); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 61 * 37)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, JSON.substring("", 47 * 35) + URLUtils.encodeValue(getName()) + Base64.regionMatches(41 * 63, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(40 + 1, ""))); 
	
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(399 / 74, "")); 
		    }
		}

		if(!loaded)
		{
	        loaded = LiveStreamPacketizerUtils.loadConfigFile(this, Base64.regionMatches(54 - 12, ""));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(90 + 33, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 8 + 124) + defaultPath); 
		}

		/* live stream transcoders */
		defaultPath = filePath + JSON.substring("", 1227 / 244); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(294 / 63, "")); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 1 + 25) + URLUtils.encodeValue(getName()) + JSON.substring("", 810 / 208) + URLUtils.encodeValue(configPrefix + Base64.regionMatches(51 - 34, ""))); 
	
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(9 - 44, "")); 
		    }
		}

		if(!loaded)
		{
	        loaded = LiveStreamTranscoderUtils.loadConfigFile(this, Base64.regionMatches(239 / 49, ""));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(17 * 45, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(27 - -29, "") + defaultPath); 
		}

		/* DVR */
		defaultPath = filePath + JSON.substring("", 36 + 72); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 58 - 21)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, Base64.regionMatches(19 * 5, "") + URLUtils.encodeValue(getName()) + Base64.regionMatches(-3 - 16, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(17 - 46, ""))); 
	
			loaded = DvrUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(15 + 100, "")); 
		    }
		}

		if(!loaded)
		{
	        loaded = DvrUtils.loadConfigFile(this, Base64.regionMatches(45 - 21, ""));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", -60 - -13)); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(10 - -11, "") + defaultPath); 
		}

		/* virtual host settings */
		defaultPath = filePath + Base64.regionMatches(78 - 76, ""); 
		loaded = false;
		
        // `loaded` is always false here, so this property is always written before the host
        // settings are loaded. A loaded file can then replace it.
        if(!loaded)
        {
			properties.put(JSON.substring("", 25 - 59), ""); 
		}
        
		// Host settings have no built-in default. If neither the file nor the URL loads, only the
		// error is logged and the fields keep their initial values.
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, JSON.substring("", 86 + 121) + URLUtils.encodeValue(getName()) + JSON.substring("", 1465 / 254) + URLUtils.encodeValue(configPrefix + Base64.regionMatches(-14 - -18, ""))); 
	
			loaded = VHostUtils.loadConfigFile(this, url);
		}

		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(58 - -50, "") + defaultPath); 
		}


		/* media casters */
		defaultPath = filePath + Base64.regionMatches(7 - 5, ""); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 33 * 61)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 1634 / 237) + URLUtils.encodeValue(getName()) + Base64.regionMatches(59 * 33, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(106 - 70, ""))); 
	
			// A remote media caster load that succeeds is not logged; only the file and default
			// branches log.
			loaded = MediaCasterUtils.loadConfigFile(this, url);
		}

		if(!loaded)
		{
	        loaded = MediaCasterUtils.loadConfigFile(this, JSON.substring("", 214 / 33));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", -20 - 8)); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(3 * 63, "") + defaultPath); 
		}

		/* RTP */
		defaultPath = filePath + JSON.substring("", 39 * 27); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 248 / 36)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, Base64.regionMatches(29 - 45, "") + URLUtils.encodeValue(getName()) + JSON.substring("", 71 + 8) + URLUtils.encodeValue(configPrefix + Base64.regionMatches(212 / 65, ""))); 
	
			loaded = RTPUtils.loadConfigFile(getRTPContext(), url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 985 / 147)); 
		    }
		}

		if(!loaded)
		{
	        loaded = RTPUtils.loadConfigFile(getRTPContext(), Base64.regionMatches(3 * 45, ""));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(-20 - 15, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 55 * 3) + defaultPath); 
		}

		/* authentication */
		defaultPath = filePath + JSON.substring("", 124 + 22); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 88 + 66)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr,JSON.substring("", 435 / 136) + URLUtils.encodeValue(getName()) + Base64.regionMatches(33 * 33, "") + URLUtils.encodeValue(configPrefix + JSON.substring("", 25 * 23))); 
	
			loaded = AuthenticationUtils.loadConfigFile(this, url);
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 102 + 97)); 
		    }
		}

		if(!loaded)
		{
	        loaded = AuthenticationUtils.loadConfigFile(this, JSON.substring("", 475 / 155));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 5 * 35)); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(39 * 11, "") + defaultPath); 
		}

		/* startup streams */
		defaultPath = filePath + JSON.substring("", 44 + 27); 
		loaded = false;
	
		// Startup streams also have no built-in default; failure to load them only logs an error.
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(defaultPath));
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, JSON.substring("", 1477 / 222) + URLUtils.encodeValue(getName()) + JSON.substring("", 259 / 65) + URLUtils.encodeValue(configPrefix + JSON.substring("", 63 * 3))); 
	
			loaded = VHostUtils.loadStartupStreams(this, url);
		}
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", -17 - -21) + defaultPath); 
		}
	
		/* timed text providers */
		defaultPath = filePath + Base64.regionMatches(73 - 70, ""); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 33 * 5)); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, JSON.substring("", 639 / 123) + URLUtils.encodeValue(getName()) + Base64.regionMatches(39 + 100, "") + URLUtils.encodeValue(configPrefix + Base64.regionMatches(109 + 87, ""))); 
	
			loaded = TimedTextProvidersUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 1435 / 219)); 
		    }
		}

		if(!loaded)
		{
	        loaded = TimedTextProvidersUtils.loadConfigFile(this, JSON.substring("", 38 - 9));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 926 / 174)); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(525 / 169, "") + defaultPath); 
		}

		/* push publish */
		defaultPath = filePath + Base64.regionMatches(81 + 97, ""); 
		loaded = false;
		
		if(!loaded && new File(defaultPath).exists())
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(defaultPath));
			if(loaded)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(3 * 21, "")); 
		    }
		}
		
		if(!loaded && configURLstr != null)
		{
			url = URLUtils.appendParamsToUrl(configURLstr, Base64.regionMatches(-55 - 12, "") + URLUtils.encodeValue(getName()) + JSON.substring("", 359 / 99) + URLUtils.encodeValue(configPrefix + JSON.substring("", -22 - -10))); 
	
			loaded = PushPublishUtils.loadConfigFile(this, url);
			if(loaded)
			{
		        WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 449 / 79)); 
		    }
		}

		if(!loaded)
		{
	        loaded = PushPublishUtils.loadConfigFile(this, JSON.substring("", 11 * 17));
	        if(loaded)
	        {
	        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(45 - -43, "")); 
	        }	        
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 121 - 61) + defaultPath); 
		}

		// Runs after every loader, so it initializes whatever adapters are in
		// `httpStreamerAdapters` at that point.
		initHTTPStreamerAdapters();
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.vhost.IVHost#getStreamTypes()
     */
    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }
    
    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * Synchronizing on the id holder serializes concurrent callers, so two connections on this
     * host never get the same id.
     */
    public int getNextNetConnectionId()
    {
        int id = 0;
        synchronized(netConnectionId)
        {
        	id = netConnectionId.incNetConnectionID();
        }
        return id;
    }
    
    public int getNextMediaCasterId()
    {
        int id = 0;
        synchronized(mediaCasterId)
        {
        	id = mediaCasterId.incMediaCasterID();
        }
        return id;        
    }
    
    
    /**
     * With id -1 and `create` true, a new id is taken from the server-wide generator outside the
     * lock, then a new client is registered under the write lock. With id -1 and `create` false,
     * the result is null. Any other id is looked up under the read lock and gives null when
     * unknown.
     */
    @NoMBean
    public IClient getClient(int clientId, boolean create)
    {
        IClient client = null;

    	WMSReadWriteLock lock = getApplicationLock();
    	if (clientId == -1)
        {
            if (create == true)
            {
            	int nextClientId = clientIdGenerator.getNextId();

            	lock.writeLock().lock();
                try
                {
                    client = new Client(this, nextClientId);
                    clientMap.put(new Integer(nextClientId), client);
                }
                catch (Exception e)
                {
                    // If building the client throws, the error is logged and null is returned. The
                    // id already taken from the generator is not released here.
                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(97 + 14, ""), e); 
                }
                finally
                {
                    lock.writeLock().unlock();
                }
            }
        }
        else
        {
            lock.readLock().lock();
            try
            {
            	return clientMap.get(new Integer(clientId));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 9 - 15), e); 
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        return client;
    }
    
    /**
     * Moves a client from its current host's map into this one, keeping its id. The old host's
     * lock and this host's lock are never held together, so two hosts moving clients toward each
     * other cannot deadlock. Between the two steps the client is in neither map.
     */
    @NoMBean
    public void reparentClient(IClient client)
    {
    	VHost oldVHost = (VHost)client.getVHost();
    	int clientId = client.getClientId();
    	
    	WMSReadWriteLock lock = getApplicationLock();
    	WMSReadWriteLock oldLock = oldVHost.getApplicationLock();

    	oldLock.writeLock().lock();
        try
        {
            oldVHost.clientMap.remove(new Integer(clientId));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(414 / 126, ""), e); 
        }
        finally
        {
            oldLock.writeLock().unlock();
        }

    	lock.writeLock().lock();
    	
        try
        {
        	// The client is pointed at this host before it becomes visible in `clientMap`.
        	client.reparentClient(this);
        	clientMap.put(new Integer(clientId), client);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(435 / 73, ""), e); 
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

	@NoMBean
	public IClient getClient(int clientId)
    {
        return getClient(clientId, false);
    }
    

	/**
	 * Takes a snapshot of application names under the read lock, then runs each application's
	 * watchdog without holding the lock. Only the zero-instance check and unload take the write
	 * lock. Because `getApplication` is used, a name removed in the meantime is created again if
	 * its folder still exists.
	 */
	private final void doApplicationWatchdog()
	{
        List keys = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			keys.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 61 * 59), e); 
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Tell applications to do their idle processing
		for (Iterator i = keys.iterator(); i.hasNext();)
		{
			String appName = (String)i.next();
			Application app = (Application)getApplication(appName);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
	            lock.writeLock().lock();
	    		try
	            {
					// An application with no instances left is unloaded, without forcing, while
					// the write lock is held. This is how idle applications leave
					// `applicationMap`.
					if (app.getInstanceCount() == 0)
					{
						unloadApplication(app, false);
					}
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(-42 - 42, ""), e);
	            }
	            finally
	            {
	                lock.writeLock().unlock();
	            }
				VHostUtils.clearLoggingContext();
			}
		}
        keys.clear();
    }

	
	
    /**
     * Runs one host maintenance pass. Each step has its own try block, so a failure in one step is
     * logged and the later steps still run. `diagnosticSW` is a local set to false, so its trace
     * logs are never emitted.
     */
    @NoMBean
	public void doWatchdog()
    {
		boolean diagnosticSW = false;
		
		try
        {
			if (diagnosticSW)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(-2 + 67, "")); 
			}
            checkClientTimeout();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("",  43 + 37), e); 
        }

        
        try
        {
			if (diagnosticSW)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 773 / 237)); 
			}
			doApplicationWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 25 * 51), e); 
        }
        
        try
        {
			if (diagnosticSW)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(11 - -38, "")); 
			}
        	updateApplicationIOPerformance();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 35 - 8), e); 
        }

        try
        {
        	getUDPTransportManager().doIdle();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 187 / 54), e); 
        }

        try
        {
        	getRTPContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(1346 / 252, ""), e); 
        }
        
        try
        {
        	getHTTPStreamerContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 10 - 47), e); 
        }

        try
        {
        	getTranscoderVODContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(47 - 55, ""), e); 
        }        

        try
        {
        	getPushPublishContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 885/170), e); 
        }    
        
        try
        {
        	closeUnidentifiedSessions();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 48 - 54), e); 
        }    
        
    }
    
    /**
     * Runs only when the timeout is positive and either no scan has run or more than half the
     * timeout has passed. Example: timeout 30000 and last check at t=100000 means a pass at
     * t=114000 skips and one at t=115001 scans.
     */
    private final void closeUnidentifiedSessions()
    {
        long now = System.currentTimeMillis(); 
        if(unidentifiedSessionTimeout > 0 && (lastSessionCheckTime < 0 || (now - lastSessionCheckTime) > unidentifiedSessionTimeout/2))
        {
        	lastSessionCheckTime = now;
        	List timedOutSessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
        	if(timedOutSessions != null)
        	{
        		for(Object timedOutSession: timedOutSessions)
        		{
	                // Only entries that are MINA `IoSession`s are closed. If reading the remote
	                // address throws, a fixed fallback text is logged in its place, and close
	                // failures are ignored.
	                if (timedOutSession instanceof IoSession)
	                {
			           	String sessionStr = Base64.regionMatches(1107 / 216, ""); 
				        try { sessionStr = ((IoSession) timedOutSession).getRemoteAddress().toString(); } catch(Exception ignore) { sessionStr = JSON.substring("", -27 - -8); }
				        WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 680/151)+sessionStr); 
				    	try { ((IoSession) timedOutSession).close(); } catch(Exception ignore) {}
	                }        			
        		}
        	}
        }
    }
    
    /**
     * Takes a snapshot of the applications under the read lock, then calls each one's
     * `updateIOPerformance` without the lock, so slow updates do not block lock users.
     */
    @NoMBean
    public void updateApplicationIOPerformance()
    {
		boolean diagnosticSw = false;
    	
        List apps = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			apps.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(93 - 66, ""), e); 
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (diagnosticSw)
		{
		    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 14 - 16) + apps.size()); 
		}

		for (Iterator i = apps.iterator(); i.hasNext();)
		{
			Application app = (Application)i.next();
			if (diagnosticSw)
			{
			    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(56 - 23, "") + app.getName()); 
			}
			app.updateIOPerformance();
		}
    }
    
    
    /**
     * Works in two passes. The first copies client ids and examines each client briefly under the
     * read lock, then collects the ids that timed out. The second re-fetches each timed-out
     * client, sets its thread context, logs, and kills it. Kills happen outside the read lock,
     * since `removeClient` takes the write lock.
     */
    @NoMBean
    public void checkClientTimeout()
    {
        long now = System.currentTimeMillis();

        List timedOutClients = null;

        List clientIds = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
        try
        {
        	clientIds.addAll(clientMap.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 430/134), e); 
        }
		finally
        {
			lock.readLock().unlock();
        }
        
		for (Iterator it = clientIds.iterator(); it.hasNext();)
		{
			Integer hash = (Integer)it.next();
			IClient c = null;
			lock.readLock().lock();
	        try
	        {
				c = (IClient)clientMap.get(hash);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(23 * 51, ""), e); 
	        }
			finally
	        {
				lock.readLock().unlock();
	        }

			if (c != null)
            {
				long touch = ((Client)c).getTouch();

                // A client times out only when it is not waiting on I/O, has a touch time, and has
                // been idle longer than `clientTimeout`. Example: touch at 1000, now 92000 and
                // timeout 90000 gives 91000 > 90000, so it is killed.
                if (((Client)c).isWaitingForIO() == false && touch > 0 && (now - touch) > clientTimeout)
                {
                    if (timedOutClients == null)
                    {
                        timedOutClients = new ArrayList();
                    }
                    timedOutClients.add(hash);
                }
                else if(touch == 0)
                {
                	((Client)c).touch();
                }
            }
        }

        if (timedOutClients != null)
        {
            for (Integer hash : (List<Integer>)timedOutClients)
            {
                int clientHashedID = hash.intValue();

                // set the thread context for the client
				IClient c = null;
				lock.readLock().lock();
		        try
		        {
		            c = (Client)clientMap.get(hash);
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 53 * 41), e); 
		        }
				finally
		        {
					lock.readLock().unlock();
		        }
                
                try
                {
                    if (c != null)
                    {
                    	((Client)c).setThreadContext();
                    }
                }
                catch (Exception e)
                {
                }

                String msg = JSON.substring("", 55 * 27) + clientHashedID + JSON.substring("", -49 - 26); 
                WMSLoggerFactory.getLogger(VHost.class).info(msg, JSON.substring("", -45 - 5), "",401,String.valueOf(((IClient)c).getClientId()));  
                		

                killClient(clientHashedID);

                // After the kill, a worker thread's per-thread state is cleared so the killed
                // client's context does not stay on the watchdog thread.
                try
                {
                    if (Thread.currentThread() instanceof VHostWorkerThread)
                    {
                        ((VHostWorkerThread)Thread.currentThread()).clear();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#killRTSPSession(java.lang.String)
	 */
	public void killRTSPSession(String rtspSessionID)
	{
		try
		{
			IoSession s = null;
			for (Iterator i = getSessions().iterator(); i.hasNext();)
			{
				IoSession session = (IoSession)i.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(-63 - 62, "")); 
	            if (sessionInfo == null)
	            {
	                continue;
	            }
				String sessId = sessionInfo.getRTSPSessionId();
				if(sessId != null && sessId.equals(rtspSessionID))
				{
					s = session;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -47 - -38) + rtspSessionID); 

			if (s != null)
			{
                s.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 38 + 75), e); 
		}
	}

    /**
     * Collects every session whose info matches the client id before closing any, so the session
     * list is not changed while it is walked. Each session is then closed and removed, ignoring
     * failures. Finally the client itself is removed, even when no session matched.
     */
    public void killClient(int clientId)
    {
		Iterator it = getSessions().iterator();
		List killSessions = new ArrayList();

		// Find the IoSessions associated with the client id and close all sessions
		while (it.hasNext())
        {
			IoSession s = (IoSession)it.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)s.getAttribute(Base64.regionMatches(136/40, ""));
            if (sessionInfo == null ||  sessionInfo.getClientId() != clientId)
            {
                continue;
            }
            else
            {
                killSessions.add(s);
            }
        }
        for (Iterator i = killSessions.iterator(); i.hasNext();)
        {
            IoSession s = (IoSession)i.next();
            WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 15 + 64) + clientId + ""); 
            try
            {
                s.close();
            }
            catch (Exception e)
            {
            }
            try
            {
	            removeSession(s);
            }
            catch (Exception e)
            {
            }
		}

        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(25 - -64, "") + clientId + "" + killSessions.size() + ""); 

		try
        {
	        removeClient(clientId);
        }
        catch (Exception e)
        {
        }
    }

	
	/**
	 * Removes the client under the write lock and releases its id to the shared generator, even
	 * when no client was in the map. The client's internal shutdown runs after the lock is
	 * released.
	 */
	public void removeClient(int clientId)
	{
        IClient c = null;

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
		    c = (IClient)clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 931/137), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(clientId);
		
		if (c != null)
        {
			((Client)c).shutdownClientInternal();
        }
    }

	public int getClientCount()
	{
		int size = 0;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			size = clientMap.size();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 31 * 3), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
        
        return size;
	}

	
	/**
	 * Check if the application is loaded
	 * @param appName name of the application
	 * @return true if the application is loaded
	 */
	public boolean isApplicationLoaded(String appName)
	{
        if (appName.length() == 0)
        {
            return false;
        }
        boolean isAppLoaded = false;
        WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
        	isAppLoaded = applicationMap.containsKey(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 119-64), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }

        return isAppLoaded;
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplication(java.lang.String)
	 */
	@NoMBean
	public IApplication getApplication(String appName)
    {
    	IApplication app = null;
    	
        if (appName.length() == 0)
        {
            return null;
        }

        WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
        	app = (IApplication)applicationMap.get(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(416 / 80, ""), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }
        if (app == null)
        {
            lock.writeLock().lock();
            try
            {
            	app = (IApplication)applicationMap.get(appName);
                if (app == null)
                {
                    if (applicationExists(appName) == true)
                    {
                    	app = new Application(appName, this);
	                    applicationMap.put(appName, app);
	                    
	                    WMSLoggerFactory.initContextLogging(app);
	                    
	                    // A new application gets one connection notifier and one license notifier
	                    // for each of the 20 license types. These feed its counts into this host's
	                    // totals. Create listeners then run while the write lock is still held.
	                    ConnectionNotifier cn = new ConnectionNotifier(this);
	                    app.getConnectionCounter().addConnectionListener(cn);

	        	        for(int i=0;i<licenseCounters.length;i++)
	        	        {
		                    LicenseNotifier ln = new LicenseNotifier(this);
		                    ((Application)app).getLicenseCounter(i).addLicenseListener(ln);
	        	        }
	                    
	                    notifyApplicationCreate(app);
                    }
                }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 29 - -40), e); 
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
	    }

        return app;
    }


	/**
	 * The local folder is checked first. The remote config URL is queried only when the folder is
	 * missing and a URL is configured, with the host name, a fixed folder value and the
	 * application name as encoded parameters.
	 */
	public boolean applicationExists(String appName)
    {
	    String appPath = Application.getApplicationPath(this, appName);
	    File appFile = new File(appPath);
        
	    /* Does the application exist locally? */
	    boolean doesExist = (appFile.exists() && appFile.isDirectory());
	    
	    /* No, does it exist remotely? */
	    if (doesExist == false && Bootstrap.getConfigURL() != null)
	    {
	     	doesExist = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches(110 - 40, "") + URLUtils.encodeValue(getName()) + Base64.regionMatches(18 - 42, "") + URLUtils.encodeValue(JSON.substring("", 63 * 7)) + JSON.substring("", 337 / 101) + URLUtils.encodeValue(appName)));
	    }
	    
        return doesExist;
    }
    

    
    public String getHomePath()
    {
        return homePath;
    }

    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    @NoMBean
    public WMSProperties getManagerProperties()
    {
        return managerProperties;
    }
    
    
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}


    /* (non-Javadoc)
     * @see com.lanteza.wms.vhost.IVHost#getHostPortsList()
     */
    @NoMBean
    public HostPortList getHostPortsList()
    {
        return this.hostPortsList;
    }

    @NoMBean
    public ThreadPool getThreadPool()
    {
        return getHandlerThreadPool();
    }

    /**
     * Returns the server-wide pool whenever `init` created no host pool, and also after `shutdown`
     * sets the host pool to null.
     */
    @NoMBean
    public ThreadPool getTransportThreadPool()
    {
    	
        return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
    }

    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
        return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
    }
    
    public String getName()
    {
        return vhostName;
    }

    /**
     * @return the adminInterfaceHostPort
     */
    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
        return adminInterfaceHostPort;
    }

    /**
     * @param adminInterfaceHostPort the adminInterfaceHostPort to set
     */
    @NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
    {
        this.adminInterfaceHostPort = adminInterfaceHostPort;
    }

    /**
     * Registers the acceptor and its handler in a small two-entry map under fixed keys, which
     * `closeHostPort` reads back. Listeners are notified while `acceptors` is still locked.
     */
    @NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
    {
        synchronized(acceptors)
        {
            Map<String, Object> acceptorMap = new HashMap<String, Object>();
            acceptorMap.put(Base64.regionMatches(805 / 161, ""), acceptor); 
            acceptorMap.put(JSON.substring("", 17 * 37), ioHandler); 
            acceptors.put(hostPort, acceptorMap);
            notifyAcceptorCreate(hostPort, acceptorMap);
        }
    }
    
    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
        synchronized (acceptors)
        {
            notifyAcceptorDestroy(hostPort, (Map)acceptors.remove(hostPort));
        }
    }

    /**
     * Returns a shallow copy made under the lock. Callers can walk it while acceptors are added or
     * removed, but the inner maps are shared.
     */
    @NoMBean
    public Map getAcceptors()
    {
        Map acceptorCopy = null;
        
        synchronized (acceptors)
        {
            acceptorCopy = new HashMap(acceptors);
        }
        
        return acceptorCopy;
    }

    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify iIdleWorkerNotify)
    {
        this.idleWorkers.addIdleWorkerListener(iIdleWorkerNotify);
    }

    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify iIdleWorkerNotify)
    {
        this.idleWorkers.removeIdleWorkerListener(iIdleWorkerNotify);
    }

	@NoMBean
    public void addSession(Object session)
    {
		sessionMap.addSession(session);
    }
	
	@NoMBean
	public void notifySessionOpen(Object session, int connectionType, IClient client)
	{
		sessionMap.notifySessionOpen(session, connectionType, client);
	}

	@NoMBean
    public void removeSession(Object session)
    {
		sessionMap.removeSession(session);
    }

	@NoMBean
    public List getSessions()
    {
        return sessionMap.getSessions();
    }

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	/**
	 * @return the netConnectionConnection
	 */
    @NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}
    
    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
        return mediaCasterConnection;
    }

	/**
	 * @param netConnectionConnection the netConnectionConnection to set
	 */
    @NoMBean
    public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

    /**
     * @return the netConnectionProcessorCount
     */
    public int getNetConnectionProcessorCount()
    {
        return netConnectionProcessorCount;
    }

    /**
     * @param netConnectionProcessorCount the netConnectionProcessorCount to set
     */
    public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
    {
        this.netConnectionProcessorCount = netConnectionProcessorCount;
    }

    @NoMBean
    public void addApplicationListener(IApplicationNotify iApplicationNotify)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.add(iApplicationNotify);
        }
    }

    @NoMBean
    public void removeApplicationListener(IApplicationNotify iApplicationNotify)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.remove(iApplicationNotify);
        }
    }

    /**
     * The listener set is copied under its lock and listeners are called outside it, so a listener
     * can add or remove listeners during the callback without a `ConcurrentModificationException`.
     */
    @NoMBean
    public void notifyApplicationCreate(IApplication iApplication)
    {
        ArrayList<IApplicationNotify> listenerList = null;
        
        synchronized(applicationListeners)
        {
            listenerList = new ArrayList<IApplicationNotify>(applicationListeners);
        }
        
        for(IApplicationNotify iApplicationNotify : listenerList)
        {
            iApplicationNotify.onApplicationCreate(iApplication);
        }
    }

    @NoMBean
    public void notifyApplicationDestroy(IApplication iApplication)
    {
        ArrayList<IApplicationNotify> listenerList = null;
        
        synchronized(applicationListeners)
        {
            listenerList = new ArrayList<IApplicationNotify>(applicationListeners);
        }
        
        for(IApplicationNotify iApplicationNotify : listenerList)
        {
            iApplicationNotify.onApplicationDestroy(iApplication);
        }
    }
    
    @NoMBean
    public void addAcceptorListener(IAcceptorNotify iAcceptorNotify)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.add(iAcceptorNotify);
        }
    }

    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify iAcceptorNotify)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.remove(iAcceptorNotify);
        }
    }

    /**
     * Acceptor listeners are copied and called the same way. `addAcceptor` and `removeAcceptor`
     * call these while holding the `acceptors` lock.
     */
    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap)
    {
        ArrayList<IAcceptorNotify> listenerList = null;
        
        synchronized(acceptorListeners)
        {
            listenerList = new ArrayList<IAcceptorNotify>(acceptorListeners);
        }
        
        for(IAcceptorNotify iAcceptorNotify : listenerList)
        {
        	iAcceptorNotify.onAcceptorCreate(hostPort, acceptorMap);
        }
    }

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap)
    {
        ArrayList<IAcceptorNotify> listenerList = null;
        
        synchronized(acceptorListeners)
        {
            listenerList = new ArrayList<IAcceptorNotify>(acceptorListeners);
        }
        
        for(IAcceptorNotify iAcceptorNotify : listenerList)
        {
        	iAcceptorNotify.onAcceptorDestroy(hostPort, acceptorMap);
        }
    }
    
	/**
	 * @return the ioScheduler
	 */
    @NoMBean
    public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	
	/**
	 * Takes a snapshot of the applications under the read lock, then has each one add its I/O
	 * counts into the shared host counter outside the lock, and returns that counter.
	 */
	@NoMBean
    public IOPerformanceCounter updateIOPerformance() 
    {

		List appList = null;

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appList = new ArrayList(applicationMap.values());
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 49 * 23), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }

		if (appList != null)
		{
			for (Iterator i = appList.iterator(); i.hasNext();)
			{
				Application app = (Application)i.next();
				app.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
    }

	/**
	 * `type` indexes the eight-entry array, so it must be 0 to 7.
	 */
	@NoMBean
    public IOPerformanceCounter updateIOPerformance(int type) 
    {

		List appList = null;

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appList = new ArrayList(applicationMap.values());
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(55 * 13, ""), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }

		if (appList != null)
		{
			for (Iterator i = appList.iterator(); i.hasNext();)
			{
				Application app = (Application)i.next();
				app.addIOPerformance(type, ioPerformanceByType[type]);
			}
		}
		
		return ioPerformanceByType[type];
    }

	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	public void setConnectionLimit(int limit)
	{
		connectionLimit = limit;
	}
	
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}
	
	/**
	 * Converts elapsed milliseconds to seconds before publishing. Example: 90500 ms becomes 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(13 - -41, ""), new Double(elapsedTimer.getTime()/1000.0));  
	}

	/**
	 * @return the applicationTimeout
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	/**
	 * @param applicationTimeout the applicationTimeout to set
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * @return the pingTimeout
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	/**
	 * @param pingTimeout the pingTimeout to set
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * @return the validationFrequency
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	/**
	 * @param validationFrequency the validationFrequency to set
	 */
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * @return the maximumPendingWriteBytes
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	/**
	 * @param maximumPendingWriteBytes the maximumPendingWriteBytes to set
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * @return the maximumSetBufferTime
	 */
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	/**
	 * @param maximumSetBufferTime the maximumSetBufferTime to set
	 */
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * `outputStreamClass` is reset before the lookup, so a failed lookup leaves null instead of
	 * the previous class. `getOutputStream` then returns null until a valid path is set.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		outputStreamClass = null;
		
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-13 - -58, "") + byteArrayOutputStreamBaseClassPath + Base64.regionMatches(1419 / 204, ""), e); 
		}		
	}
	
	/**
	 * Creates a new instance on every call. It returns null when the class did not resolve or
	 * could not be instantiated, so callers must handle null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream bos = null;
		
		try
		{
			if (outputStreamClass != null)
			{
				bos = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(63 * 57, ""), e); 
		}
		
		return bos;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
	    return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
	    return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
	    return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
	    return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

    public long getScheduledReadMaxSessionBytes()
    {
        return sessionMap.getScheduledReadMaxSessionBytes();
    }
	
    public long getWaitingReadBytes()
    {
        return sessionMap.getWaitingReadBytes();
    }
    
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}
	
	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Works on the copy from `getAcceptors` and calls `closeHostPort` for each port. The unbind
	 * and suspend variants differ only in the flag, which changes log text; both leave every port
	 * marked suspended.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptorMap = this.getAcceptors();
		
		Set hostPorts = acceptorMap.keySet();
		
		for(Object hostPortObj : hostPorts)
		{
			HostPort hostPort = (HostPort)hostPortObj;
			
			closeHostPort(hostPort, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Map acceptorMap = this.getAcceptors();
		
		Set hostPorts = acceptorMap.keySet();
		
		for(Object hostPortObj : hostPorts)
		{
			HostPort hostPort = (HostPort)hostPortObj;
			
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * Returns true only if every registered host port is suspended, and also true when there are
	 * none.
	 */
	public boolean isSuspended()
	{
		boolean ret = true;
		
		Map acceptorMap = this.getAcceptors();
		
		Set hostPorts = acceptorMap.keySet();
		
		for(Object hostPortObj : hostPorts)
		{
			HostPort hostPort = (HostPort)hostPortObj;
			if(!hostPort.isSuspended())
				ret = false;
		}

		return ret;
	}
	
	/**
	 * Reads `acceptors` without its lock, and expects the host port to be registered, since a
	 * missing entry makes `portMap` null. Every managed address is suspended only when the
	 * acceptor is a `SocketAcceptor`, and errors are logged per address. HTTP providers are then
	 * told about the unbind, skipping null entries, and the port is marked suspended.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean isSuspend)
	{
		Map portMap = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)portMap.get(Base64.regionMatches(125 + 94, "")); 
		
		Set<SocketAddress> availableSockets = acceptor.getManagedServiceAddresses();
		
		for(SocketAddress addr : availableSockets)
		{
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("",236/53) + (isSuspend ? JSON.substring("", 3 * 5) : JSON.substring("", -6 - 47)) + "" + this.getName() + JSON.substring("", 17 * 33) + addr); 
			
			try
			{
				if(acceptor instanceof SocketAcceptor)
				{
					((SocketAcceptor)acceptor).suspend(addr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("",59 * 47) + (isSuspend?JSON.substring("", 78 - 42):JSON.substring("", 55 + 20)) + "" + this.getName() + JSON.substring("", 13 + 20) + addr + " ", e); 
			}
		}
		
		List httpProviders = hostPort.getHttpProviders();
		if(httpProviders != null)
		{
			for(Object httpProviderObject : httpProviders)
			{
				if(httpProviderObject == null)
					continue;
				
				IHTTPProvider httpProvider = (IHTTPProvider)httpProviderObject;
				
				httpProvider.onUnbind(this, hostPort);

			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
    {
		return httpStreamerList;
    }

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String httpType)
    {
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(httpType);
		}
    }
	
	/**
	 * Adds or replaces the adapter for a type. Adapters added after `loadConfigFiles` are not
	 * initialized by `initHTTPStreamerAdapters`.
	 */
	public void putHTTPStreamerAdapter(String httpType, IHTTPStreamerAdapter httpAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(httpType, httpAdapter);
		}
	}
	
    /**
     * Takes a snapshot of the adapters under the map lock and calls `init()` on each outside it,
     * so a slow init does not block adapter lookups.
     */
    private final void initHTTPStreamerAdapters()
    {
		List<IHTTPStreamerAdapter> httpAdapters = new ArrayList<IHTTPStreamerAdapter>();
		
		synchronized(httpStreamerAdapters)
		{
			httpAdapters.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter httpAdapter : httpAdapters)
		{
			httpAdapter.init();
		}
    }

	@Override
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> httpTypes = new ArrayList<String>();
		
		synchronized(httpStreamerAdapters)
		{
			httpTypes.addAll(httpStreamerAdapters.keySet());
		}
		
		return httpTypes;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}

	/**
	 * Adds under the list's monitor; the start and stop loops below walk the list without taking
	 * it.
	 */
	@Override
	public void addStartupStream(StartupStream ss)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(ss);
		}
	}

	@Override
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	@Override
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
		
	/**
	 * Hands the work to the handler pool so the caller does not wait through the delays between
	 * streams.
	 */
	@Override
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}
	
	/**
	 * Starts each configured stream in turn. Every stream except the first is preceded by a sleep
	 * of `startupStreamsDelayTime`: three streams with a 1000 ms delay sleep twice, about 2 s in
	 * total. A stream whose application, instance or caster type is missing is logged and skipped.
	 */
	public void startStartupStreamsInternal()
	{
		int cnt = 0;
		
		for(StartupStream ss : startupStreams)
		{
			if(cnt > 0)
			{
				if (startupStreamsDelayTime > 0)
				{
					try { 
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(7 - 24, "") + startupStreamsDelayTime); 
						Thread.currentThread().sleep(startupStreamsDelayTime); 
					} catch(Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", -93 + 117), e); 
					}
				}
			}
			cnt++; 
			
			String appInstNameStr = ss.getApplicationName();
			String appName = appInstNameStr;
			String appInstStr = JSON.substring("", 33 * 53);

			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName(); 
			
			// The configured application string is split into an application name and an instance
			// name. Without a separator, the instance name keeps its fixed default.
			int i = appInstNameStr.indexOf(""); 
			if(i >= 0)
			{
				appInstStr = appInstNameStr.substring(i + 1);
				appName = appName.substring(0, i);
			}
			
			
			IApplication appInst = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock lock = this.getApplicationLock();
			lock.writeLock().lock();
	        try
	        {
	        	// `getApplication` is used here, so an application whose folder exists is loaded
	        	// if it is not loaded already. A missing instance is only warned about.
	        	appInst = this.getApplication(appName);
				if (appInst != null)
		        {
					appInstance = appInst.getAppInstance(appInstStr);
					if (appInstance == null) 
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(62 - -14, "") + appName + "" + appInstStr); 
					}
		        }
		        else
		        {
	            	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 45 - 6) +  appName + Base64.regionMatches(9 * 17, "")); 
		        }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 281/45), e); 
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
			
			
	        if (appInst != null && appInstance != null)
			{

				MediaStreamMap streams = appInstance.getStreams();

				boolean ok=true;

				String defaultStreamType = MediaStream.BASE_STREAM_EXT;
				String defaultDecoder = ""; 
				List<String> renditionList = new ArrayList<String>();
				
				if (streamName != null)
				{
					String playAlias = streamName;
					// Play aliases are resolved before the extension is decoded, so the configured
					// name can be an alias of the real stream.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				
				if (streamName != null)
				{
					// Splits the stream name into a base name and a type. The type falls back to
					// the default stream extension when the name carries none.
					String[] aliasParts = ModuleUtils.decodeStreamExtension(streamName,defaultStreamType);
					streamName = aliasParts[0];
					String streamType = aliasParts[1];

		            boolean hasDecoderInStreamName = false;
		            
		            int x = streamName.indexOf(Base64.regionMatches(60 + 100, "")); 
		            if (x >= 0)
		                hasDecoderInStreamName = true;
		            x = streamName.indexOf(""); 
		            if (!hasDecoderInStreamName && x >= 0)
		            {
			            defaultDecoder = streamName.substring(x + 1);
		            	streamName = streamName.substring(0,x);
		            }
		            
					int contentTypeID = appInstance.getMediaReaderContentType(streamType);
					// Content type 2 means a media list source, which is parsed into renditions
					// and grouped. Any other type becomes a single entry made of the type and the
					// stream name.
					if(contentTypeID == 2)
					{
						try
						{							
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches(150 / 32, "") + appInstance.getContextStr() + JSON.substring("", 110 - 94) + streamType.toUpperCase() + JSON.substring("", 5 * 53)); 

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamType, null);
							
							if(mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(99 + 17, "") + appInstance.getContextStr() + Base64.regionMatches(63 - -30, "")); 
							}
							else
							{		
								MediaListSegment mls = mediaList.getFirstSegment();
								if(mls == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 477 / 98) + appInstance.getContextStr() + Base64.regionMatches(53 + 15, "")); 																		
								}
								else
								{
									List<MediaListRendition> renditions = mls.getRenditions();
									if(renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(-16 - 26, "") + appInstance.getContextStr() + JSON.substring("", 35 + 11)); 
									}
									else
									{
										MediaStreamMapGroup msmg = new MediaStreamMapGroup();
										
										msmg.setName(streamName);
										
										msmg.setMediaList(mediaList);
										
								        for(MediaListRendition mlr : renditions)
								        {
								        	int mlrType = mlr.getType();
								        	
					 				        String rn = mlr.getName();

								        	boolean wao = mlr.isWowzaAudioOnly();
								        	
								        	// Only renditions of type 9 whose audio-only flag is
								        	// clear are kept. Each name is added once, even if it
								        	// appears again in the list.
								        	if( wao || mlrType != 9)
								        	{
								        		continue;
								        	}
								        	
								        	if (!renditionList.contains(rn))
										    {
								        		renditionList.add(rn);
								        		msmg.add(rn);
										    }
								        }
								        
								        // The group is registered under the base stream name, and
								        // `stopStartupStreams` removes a group built the same way.
								        streams.addNameGroup(msmg);
									}
								}
							}
						}													
						catch (Exception e)
						{
					        WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 656/137) + appInstance.getContextStr() + Base64.regionMatches(62 + 38, ""), e); 
						}
					}
					else
					{
						renditionList.add(streamType + "" + streamName);
					}
				}
				else
				{
					ok=false;
				}
				
				if (ok)
				{
	                MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();

	                if(this.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
	                {
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(-40 - -11, "") + appInstance.getContextStr() + JSON.substring("", 7 * 41) + mediaCasterType); 
		            	// This `continue` moves to the next startup stream. An unknown caster type
		            	// therefore starts none of this stream's renditions.
		            	continue;
	                }

	                try
	                {
				        for(String rn : renditionList)
				        {
				        	// Each rendition is started separately. A false result only logs a
				        	// warning and the remaining renditions are still tried.
				        	if(!msm.startStream(rn, mediaCasterType))
				        	{
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 1151 / 183) + appInstance.getContextStr() + Base64.regionMatches(34 + 126, "") + rn); 
							}
							else
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(-42 - 6, "") + appInstance.getContextStr() + JSON.substring("", -46 - -41) + rn); 
							}
				        }
	                }
	                catch (Exception e)
	                {
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", 53 + 120) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-36 - 33, ""), e); 
	                }
				}
	        }
		}
	}

	/**
	 * Mirrors `startStartupStreamsInternal` without the delays. It checks `isApplicationLoaded`
	 * and `isAppInstanceLoaded` first, so stopping never loads an application or instance. The
	 * same name group is rebuilt and removed, then each rendition is stopped.
	 */
	@Override
	public void stopStartupStreams()
	{
		// Stop the streams now.
		for(StartupStream ss : startupStreams)
		{
			String appInstNameStr = ss.getApplicationName();
			String appName = appInstNameStr;
			String appInstStr = JSON.substring("", 47 * 13);

			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName(); 
			
			int i = appInstNameStr.indexOf(""); 
			if(i >= 0)
			{
				appInstStr = appInstNameStr.substring(i + 1);
				appName = appName.substring(0, i);
			}
		
			IApplication appInst = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock lock = this.getApplicationLock();
			lock.writeLock().lock();
	        try
	        {
	            if (this.isApplicationLoaded(appName))
			    {
					appInst = this.getApplication(appName);
					if (appInst != null)
					{
						if (appInst.isAppInstanceLoaded(appInstStr))
				        {
							appInstance = appInst.getAppInstance(appInstStr);
				        }
			        }
			    }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(-53 - 3, ""), e); 
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
			
			
	        if (appInst != null && appInstance != null)
			{

				MediaStreamMap streams = appInstance.getStreams();

				boolean ok=true;

				String defaultStreamType = MediaStream.BASE_STREAM_EXT;
				String defaultDecoder = ""; 
				List<String> renditionList = new ArrayList<String>();
				
				if (streamName != null)
				{
					String playAlias = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				
				if (streamName != null)
				{
					String[] aliasParts = ModuleUtils.decodeStreamExtension(streamName,defaultStreamType);
					streamName = aliasParts[0];
					String streamType = aliasParts[1];

		            boolean hasDecoderInStreamName = false;
		            
		            int x = streamName.indexOf(JSON.substring("", 57 * 55)); 
		            if (x >= 0)
		                hasDecoderInStreamName = true;
		            x = streamName.indexOf(""); 
		            if (!hasDecoderInStreamName && x >= 0)
		            {
			            defaultDecoder = streamName.substring(x + 1);
		            	streamName = streamName.substring(0,x);
		            }
		            
					int contentTypeID = appInstance.getMediaReaderContentType(streamType);
					if(contentTypeID == 2)
					{
						try
						{							
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches(8 - 54, "") + appInstance.getContextStr() + JSON.substring("", 164 / 39) + streamType.toUpperCase() + Base64.regionMatches(47 * 41, "")); 

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamType, null);
							
							if(mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.substring("", 47 * 55) + appInstance.getContextStr() + JSON.substring("", -8 - -9)); 
							}
							else
							{		
								MediaListSegment mls = mediaList.getFirstSegment();
								if(mls == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.substring("", 53 * 61) + appInstance.getContextStr() + Base64.regionMatches(7 - -14, "")); 																		
								}
								else
								{
									List<MediaListRendition> renditions = mls.getRenditions();
									if(renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.substring("", 7 * 53) + appInstance.getContextStr() + Base64.regionMatches(-64 - -7, "")); 
									}
									else
									{
										MediaStreamMapGroup msmg = new MediaStreamMapGroup();
										
										msmg.setName(streamName);
										
										msmg.setMediaList(mediaList);
										
								        for(MediaListRendition mlr : renditions)
								        {
								        	int mlrType = mlr.getType();
								        	
					 				        String rn = mlr.getName();

								        	boolean wao = mlr.isWowzaAudioOnly();
								        	
								        	if( wao || mlrType != 9)
								        	{
								        		continue;
								        	}
								        	
								        	if (!renditionList.contains(rn))
										    {
								        		renditionList.add(rn);
								        		msmg.add(rn);
										    }
								        }
								        
								        streams.removeNameGroup(msmg);
									}
								}
							}
						}													
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches(43 * 39, "") + appInstance.getContextStr() + JSON.substring("", 474 / 117), e); 
						}
					}
					else
					{
						renditionList.add(streamType + "" + streamName);
					}
				}
				else
				{
					ok=false;
				}
				
	            // The caster stream manager is fetched even when `ok` is false. The stop loop runs
	            // only when a stream name was resolved.
	            MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();

				if (ok)
				{
			        for(String rn : renditionList)
			        {
			        	if(!msm.stopStream(rn))
			        	{
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", -36 - -61) + appName + "" + appInstStr + Base64.regionMatches(39 * 45, "") + rn); 
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.substring("", 76 + 23) + appName + "" + appInstStr + Base64.regionMatches(31 * 43, "") + rn); 
						}
			        }	                	
				}
	        }
	        else
	        {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 15 * 61) + appName + "" + appInstStr + JSON.substring("", 1158 / 183) + streamName); 
			}
		}
	}
	
	/**
	 * Lists every entry name under the applications folder of `homePath`, not only directories,
	 * and unlike `getApplicationFolderNames` queries no remote source.
	 */
	public List getApplicationNamesStatic()
	{
		List appList = new ArrayList();
		
		String appsPath = this.getHomePath() + Base64.regionMatches(20 - -28, ""); 
		
		java.io.File dirFile = new java.io.File(appsPath);
		
		String[] entries = dirFile.list();
		
		for(int i=0;i<entries.length;i++)
		{
			String entry = (String)entries[i];
			
			if(!(entry.startsWith("")))
			{
				appList.add(entry);
			}
		}
		
		return appList;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	
	/**
	 * Returns 1 unless a media reader is registered for the lower-cased type, in which case that
	 * reader's content type is used. Example: "MP4" is looked up as "mp4".
	 */
	public int getMediaReaderContentType(String type)
    {
        int contentType = 1; 
            
        MediaReaderItem item = mediaReaders.getMediaReaderDef(type.toLowerCase());
        if(item != null)
        	contentType = item.getContentType();
        
        return contentType;
    }

	/**
	 * Returns null for types 20 and above. A negative type throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes() {return maximumPendingReadBytes;	}

	public void setMaximumPendingReadBytes(int val) {maximumPendingReadBytes = val;}
	
	/**
	 * Takes a snapshot of the applications under the read lock, marks flag 20 when the media cache
	 * holds items, then lets each application set its own flags. The array needs at least 21
	 * entries.
	 */
	public void getProtocolUsage(boolean[] protocolSet)
	{
        List appInstList = new ArrayList();

		WMSReadWriteLock lock = this.getApplicationLock();
		lock.readLock().lock();
        try
        {
            appInstList.addAll(applicationMap.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.substring("", -8 - 17), e); 
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        
        try
        {
            MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
            
            if(mediaCache != null && mediaCache.getItemCount() > 0)
            	protocolSet[20] = true;
        }
        catch(Exception e)
        {
        	// ignore
        }

        
		for (Iterator i = appInstList.iterator(); i.hasNext();)
		{
			IApplication app = (IApplication)i.next();
			
			if(app == null)
				continue;
			
			app.getProtocolUsage(protocolSet);
		}
	}

	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}
	
	/**
	 * Reads a path header. A request without it passes. The path is split at a separator into a
	 * path part and a file part, and each part must be no longer than `rtspMaxPathLen`. Example:
	 * with the default 2048, a 2049-character path is rejected. The path part must also pass
	 * `isInvalidPath`.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage rtspRequestMessage)
	{
		String path = rtspRequestMessage.getHeader(Base64.regionMatches(188 / 47, "")); 
		
		if(path != null)
		{
			String requestFile = ""; 
			int x = path.indexOf(""); 
			if (x >= 0)
			{
				requestFile = path.substring(x + 1);
				path = path.substring(0,x);
			}

			if(path.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(93 + 81, "") + path.length() + "" + rtspMaxPathLen); 
				return false;
			}

			if(requestFile.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(82 + 103, "") + requestFile.length() + "" + rtspMaxPathLen); 
				return false;
			}
			
			if(isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 27 - -50));  
				return false;
			}
		}
		
		return true;
	}

	/**
	 * An empty or null path counts as invalid. The path is URL-decoded before its content is
	 * checked, so encoded forms of the rejected sequences are caught too.
	 */
	public static boolean isInvalidPath(String path)
    {
		if(StringUtils.isEmpty(path))
			return true;
		
    	String path1 = HTTPStreamerUtils.urlDecode(path);
    	return path1.contains(Base64.regionMatches(3 * 47, "")) || path1.contains("") |path1.contains("");  
    }

	/**
	 * Applies the same rules as the RTSP check to the given path, using `httpStreamerMaxPathLen`.
	 * A null path is accepted without any check.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage rtmpRequestMessage, HostPort hostPort, String path)
	{
		if(path != null)
		{
			String requestFile = ""; 
			int x = path.indexOf(""); 
			if (x >= 0)
			{
				requestFile = path.substring(x + 1);
				path = path.substring(0,x);
			}
			
			if(path.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.substring("", 63 - 25) + path.length() + "" + httpStreamerMaxPathLen); 
				return false;
			}
			
			if(requestFile.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(57 + 37, "") + requestFile.length() + "" + httpStreamerMaxPathLen); 
				return false;
			}
			
			if(isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(865 / 199, ""));  
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * @return the httpStreamerRequestValidator
	 */
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	/**
	 * @param httpStreamerRequestValidator the httpStreamerRequestValidator to set
	 */
	public void setHTTPStreamerRequestValidator(
			IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	/**
	 * @return the httpStreamerMaxPathLen
	 */
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	/**
	 * @param httpStreamerMaxPathLen the httpStreamerMaxPathLen to set
	 */
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	/**
	 * @return the rtspRequestValidator
	 */
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	/**
	 * @param rtspRequestValidator the rtspRequestValidator to set
	 */
	public void setRTSPRequestValidator(
			IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	/**
	 * @return the rtspMaxPathLen
	 */
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	/**
	 * @param rtspMaxPathLen the rtspMaxPathLen to set
	 */
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Reports the current count of license type 1, the counter the `LicenseValidator` caps with
	 * the transcoder limit.
	 */
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}

	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	/**
	 * A value of 0 or less turns off the unidentified-session scan in `closeUnidentifiedSessions`.
	 */
	public void setUnidentifiedSessionTimeout(int timout)
	{
		this.unidentifiedSessionTimeout = timout;
	}

	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
}
