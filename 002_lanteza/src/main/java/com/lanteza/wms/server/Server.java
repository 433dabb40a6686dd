/*
 * Server is a lazily created singleton, and its start() runs only once: a repeated or concurrent
 * call returns at once. stopServer() clears the running flag that waitForStop() blocks on. Thread
 * pools, port managers and the watchdog are built before any vhost so the command interface can
 * run on them, and they are torn down last. Each vhost's counters feed the server-level connection
 * counter, the per-transport counters and the licence counters through notifier objects wired in
 * onNewVHost. The ServerWatchdog calls doWatchdog to fold vhost traffic and protocol use into
 * server totals.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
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
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The media server. One instance per process (getInstance): start() reads conf/Server.xml, loads
 * the licence, builds the thread pools, the UDP port managers and the watchdog, starts the JMX
 * agent, the vhosts of the vhosts configuration with their host ports, the statistics, the command
 * interface and the REST server where configured, and tells the server listeners. stopServer()
 * stops them all in the opposite order.
 *
 * The server's connection and licence counters total those of its vhosts (onNewVHost wires them)
 * and its validators apply the limits of the licence.
 */
public class Server implements IServer
{
	/**
	 * Within this class only the not-found error message uses this name; the file actually read
	 * comes from Bootstrap.getServerXMLURL.
	 */
	public static final String SERVER_XML = "Server.xml";
	/**
	 * Properties file in the configuration folder that loadGUIDs reads and, when a GUID is
	 * missing, writes. GUID_SERVER and GUID_ADMIN are its keys.
	 */
	public static final String GUID_FILE = "Server.guid";
	public static final String GUID_SERVER = "serverGUID";
	public static final String GUID_ADMIN = "adminGUID";

	/**
	 * Filter chain names. bindHostPort adds the SSL filter before the codec filter, so incoming
	 * bytes are decrypted before they are decoded.
	 */
	public static final String FILTER_SSL = "ssl";
	public static final String FILTER_CODEC = "codec";

	/**
	 * Length of the protocol usage arrays that each vhost fills in doWatchdog.
	 */
	public static final int PROTOCOL_COUNT = 48;
	/**
	 * Number of licence types. Licence counters and trackers are indexed 0 to 19, and
	 * getLicenseCounter returns null outside that range.
	 */
	public static final int LICENSE_COUNT = 20;

	/**
	 * Licence types that LicenseValidator maps to a licence feature. Any other type, such as 0, 8
	 * or 11, is always accepted.
	 */
	public static final int LICENSE_TRANSCODER = 1;
	public static final int LICENSE_TRANSCODER_OUTPUT = 2;
	public static final int LICENSE_DVR = 3;
	public static final int[] LICENSE_DRM = {4, 5, 6, 7, 9, 10};

	public static ILogNotify logNotifier = null;

	/**
	 * Created by the first getInstance call and never replaced.
	 */
	private static Server instance = null;

	/**
	 * Set from the debugWOWZProtocol server property in readServerConfig; false when the property
	 * is absent.
	 */
	public boolean debugWOWZProtocol = false;

	/**
	 * Counts, for one licence type, the uses open now, the most open at once and the uses begun
	 * since the last getAndClear.
	 */
	public class LicenseSessionTracker implements ILicenseNotify
	{
		/**
		 * All three counts change only under this object's lock.
		 */
		private long current = 0;
		private long peak = 0;
		private long total = 0;

		public synchronized void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long stamp)
		{
			current++;
			total++;
			// peak keeps the highest current value since the last getAndClear. For example,
			// current going 3, 4, then back to 2 leaves peak at 4.
			if (current > peak)
				peak = current;
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long stamp)
		{
		}

		public synchronized void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date time, long stamp)
		{
			// Only accepted uses lower current, and never below 0, since rejected uses never
			// raised it.
			if (wasAccepted && current > 0)
				current--;
		}

		/**
		 * @param key the caller's key bytes, returned recessed by the tracker's step
		 * @return current, peak and total; peak restarts at current and total at 0
		 */
		public long[] getAndClear(byte[] key)
		{
			// Before counting, the caller's key is changed in place. Each byte is XORed with a
			// byte of the BigInteger taken from MediaStreamBase.sinfo, starting six bytes in and
			// wrapping around. With a 4-byte value, key[0] uses k[2] and key[2] uses k[0].
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -30 - -18))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= k[(i + 6) % k.length];

			synchronized (this)
			{
				// Example: current 3, peak 7, total 12 returns {3, 7, 12} and leaves peak at 3 and
				// total at 0. The next window's peak therefore starts from what is still open.
				long[] counts = new long[] {current, peak, total};
				peak = current;
				total = 0;
				return counts;
			}
		}
	}

	/**
	 * Which protocols were in use: [0] at the last look, [1] at any look since the last
	 * getAndClear. The watchdog looks at the vhosts.
	 */
	public class ProtocolUsageSessionTracker
	{
		private boolean[] inUse = new boolean[PROTOCOL_COUNT];
		private boolean[] used = new boolean[PROTOCOL_COUNT];

		public synchronized void update(boolean[] protocolSet)
		{
			// Only the first PROTOCOL_COUNT entries are read. A shorter array updates only its own
			// length, and the remaining slots keep their previous inUse values.
			for (int i = 0; i < PROTOCOL_COUNT && i < protocolSet.length; i++)
			{
				// inUse is overwritten on every call, while used only ever gains true values. A
				// protocol seen on one watchdog pass and gone the next is false in inUse but true
				// in used.
				inUse[i] = protocolSet[i];
				if (protocolSet[i])
					used[i] = true;
			}
		}

		public boolean[][] getAndClear(byte[] key)
		{
			// Same in-place key step as in LicenseSessionTracker.getAndClear: an XOR with the
			// bytes of a sinfo value, starting six bytes in.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -30 - -18))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= k[(i + 6) % k.length];

			synchronized (this)
			{
				boolean[][] usage = new boolean[2][PROTOCOL_COUNT];
				// The returned arrays are copies, so later updates do not change them. Only used
				// is reset; inUse carries over.
				System.arraycopy(inUse, 0, usage[0], 0, PROTOCOL_COUNT);
				System.arraycopy(used, 0, usage[1], 0, PROTOCOL_COUNT);
				used = new boolean[PROTOCOL_COUNT];
				return usage;
			}
		}
	}

	/**
	 * Last link of the licence validation chain (instance, application, vhost, server): takes its
	 * step on the key and applies the licence's features.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] lc)
		{
			// The key bytes in lc are XORed in place with the bytes of a sinfo value, starting one
			// byte in and wrapping around.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(35 * 51, ""))).toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= k[(i + 1) % k.length];

			// Transcoder types need the transcoder features, DVR needs the DVR features, and the
			// six DRM types need the DRM features. The licence text is decoded again on every
			// check.
			int licenseType = counter.getLicenseType();
			if (licenseType == LICENSE_TRANSCODER || licenseType == LICENSE_TRANSCODER_OUTPUT)
				return isTranscoderLicensed();
			if (licenseType == LICENSE_DVR)
				return isDVRAvailable();
			for (int drmType : LICENSE_DRM)
			{
				if (licenseType == drmType)
					return isDRMAvailable();
			}
			return true;
		}
	}

	/**
	 * Last link of the connection validation chain: takes its step on the key and refuses a
	 * connection over the licence's connection maximum.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] cc)
		{
			// Same in-place step on cc as in the licence validator, starting one byte in.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(26 + 116, ""))).toByteArray();
			for (int i = 0; i < cc.length; i++)
				cc[i] ^= k[(i + 1) % k.length];

			// Counts the server-wide counter, so the limit covers all vhosts together. With a
			// maximum of 100 and 100 already open, connection 101 is refused; a maximum of 0 means
			// no limit.
			long maximum = getConnectionsMaximum();
			if (maximum > 0 && connectionCounter.getCurrent() >= maximum)
			{
				// A failure to notify the client is ignored, so the refusal still stands.
				try
				{
					IClient client = holder.getClient();
					if (client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT);
				}
				catch (Exception e)
				{
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Carries a vhost's connection events into the server's counters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Expected key bytes, computed once per notifier in the constructor and compared against
		 * after every event.
		 */
		private byte[] lc = null;

		public ConnectionNotifier()
		{
			// Copies ModuleConnect.lc and XORs the copy with the bytes of a sinfo value, starting
			// eleven bytes in.
			lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
			byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(531 / 86, ""))).toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] = (byte)(lc[i] ^ vi[(i + 11) % vi.length]);
		}

		private final void verifyConnectionBytes(byte[] lc1)
		{
			byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(59 - 24, ""))).toByteArray();
			// Applies a second sinfo value, starting eight bytes in, to the caller's copy after
			// the counter has worked on it. The first byte that then differs from lc is logged and
			// ends the whole process with System.exit(0).
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				lc1[i] = (byte)(lc1[i] ^ vi[(i + 8) % vi.length]);
				if (lc1[i] != lc[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.ConnectionNotifier: key mismatch: " + lc1[i] + " " + lc[i]);
					System.exit(0);
				}
			}
		}

		private final byte[] copyKey()
		{
			// Each event works on a fresh copy, so the stored expected bytes are never changed.
			byte[] lcc = new byte[ModuleConnect.lc.length];
			System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
			return lcc;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			// The server counter receives the copy and must leave it in the state
			// verifyConnectionBytes expects, or the process exits. The per-transport counter takes
			// no key.
			connectionCounter.incrementAccept(holder, time, stamp, lcc);
			// holder.getConnectionType() indexes the eight per-transport counters, so it must be
			// between 0 and 7.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, time, stamp);
			verifyConnectionBytes(lcc);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			connectionCounter.incrementReject(holder, reason, time, stamp, lcc);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, time, stamp);
			verifyConnectionBytes(lcc);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			connectionCounter.decrement(holder, wasAccepted, time, stamp, lcc);
			connectionCounters[holder.getConnectionType()].decrement(holder, wasAccepted, time, stamp);
			verifyConnectionBytes(lcc);
		}
	}

	/**
	 * Carries a vhost's licence events into the server's licence counters.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		/**
		 * Same scheme as ConnectionNotifier, with its own pair of sinfo values; a mismatch also
		 * exits the process.
		 */
		private byte[] lc = null;

		public LicenseNotifier()
		{
			lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
			byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(60 - 29, ""))).toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] = (byte)(lc[i] ^ vi[(i + 11) % vi.length]);
		}

		private final void verifyLicenseBytes(byte[] lc1)
		{
			byte[] vi = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -32 - -2))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				lc1[i] = (byte)(lc1[i] ^ vi[(i + 8) % vi.length]);
				if (lc1[i] != lc[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.LicenseNotifier: key mismatch: " + lc1[i] + " " + lc[i]);
					System.exit(0);
				}
			}
		}

		private final byte[] copyKey()
		{
			byte[] lcc = new byte[ModuleConnect.lc.length];
			System.arraycopy(lc, 0, lcc, 0, ModuleConnect.lc.length);
			return lcc;
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			// The event goes to the server counter of the same licence type, whose listener is
			// that type's LicenseSessionTracker.
			getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, time, stamp, lcc);
			verifyLicenseBytes(lcc);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, time, stamp, lcc);
			verifyLicenseBytes(lcc);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date time, long stamp)
		{
			byte[] lcc = copyKey();
			getLicenseCounter(counter.getLicenseType()).decrement(holder, wasAccepted, time, stamp, lcc);
			verifyLicenseBytes(lcc);
		}
	}

	/**
	 * Keeps IServer.SERVER_DEFAULT unless Server.xml has /Root/Server/Name.
	 */
	private String name = IServer.SERVER_DEFAULT;
	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private Properties dynamicLogProperties = null;
	/**
	 * Context names that isDynamicLogContextLoaded has already seen.
	 */
	private Set<String> dynamicLogContexts = new HashSet<String>();
	/**
	 * Lower-cased names from AdminInterface/ObjectList. A non-empty list alone is enough to start
	 * the admin agent.
	 */
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	private String defaultStreamPrefix = MediaStream.BASE_STREAM_EXT;
	private String rtmptHeaderServer = null;
	private String httpHeaderServer = null;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;

	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	/**
	 * Pool sizes of 0 or less are replaced in start() by the tuning handler's suggestion.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	/**
	 * First UDP port handed to udpPortManager; RTP/DatagramStartingPort in Server.xml overrides
	 * it.
	 */
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private UDPPortManager udpPortManager = new UDPPortManager();
	/**
	 * Created only when datagram port sharing is on; otherwise null.
	 */
	private UDPPortSharingManager udpPortSharingManager = null;

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Created in start(), then halted and cleared in stopServer().
	 */
	private ServerWatchdog watchdog = null;

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;

	private boolean restServerEnabled = false;
	/**
	 * The REST, documentation and statistics objects are held as Object and driven by reflection,
	 * so this class compiles and runs without those classes.
	 */
	private Object restServer = null;
	private Object documentationServer = null;

	private boolean statsEnabled = true;
	private Object statsManager = null;

	private String serverGUID = null;
	private String adminGUID = null;
	/**
	 * New for every Server instance, unlike the GUIDs kept in Server.guid.
	 */
	private String sessionGUID = UUID.randomUUID().toString();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Last snapshot per vhost name, so each watchdog pass adds only what changed since the
	 * previous pass.
	 */
	private Map<String, IOPerformanceCounter> lastVHostIoPerformance = new HashMap<String, IOPerformanceCounter>();
	private Map<String, IOPerformanceCounter[]> lastVHostIoPerformanceByType = new HashMap<String, IOPerformanceCounter[]>();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight per-transport counters and performance counters, indexed by connection or transport
	 * type 0 to 7. Their getters do no bounds check.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_COUNT];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * 0 means no connection limit in ConnectionValidator.
	 */
	private long connectionsMaximum = 0;
	/**
	 * Set by loadLicense from the licence text; 0 when the text names no maximum.
	 */
	private long publishersMaximum = 0;
	/**
	 * A set, so registering the same transcoder twice counts it once in getTranscoderLicenseInUse.
	 */
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
	private SubCL subCL = null;

	private boolean running = false;
	private boolean suspended = false;
	/**
	 * Guards running, and is the monitor that waitForStop waits on and stopServer notifies.
	 */
	private Object stopLock = new Object();

	private Server()
	{
		// the handlers take incoming bytes with ByteBuffer.array(): MINA must read into heap buffers
		ByteBuffer.setUseDirectBuffers(false);

		// One counter of each kind per transport type, matching the 8-slot arrays.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each server licence counter validates through licenseValidator and reports to its
			// own tracker.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
			licenseCounters[i].addLicenseListener(licenseTrackers[i]);
		}
		// Every new server-level connection goes through ConnectionValidator.
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Synchronized so that concurrent first calls build only one Server.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// ---- start and stop -------------------------------------------------------------------

	/**
	 * Starts the server. Throws LicensingException when no licence key is accepted, before any
	 * vhost starts.
	 */
	public void start() throws Exception
	{
		synchronized (stopLock)
		{
			// running turns true before any work starts, so a repeated or concurrent start returns
			// at once. It stays true even if a later step throws.
			if (running)
				return;
			running = true;
		}

		// A new timer on each start resets the reported start date and uptime.
		elapsedTimer = new ElapsedTimer();
		WMSLoggerFactory.getLogger(Server.class).info("Server starting: " + getVersion());

		// Registered before any listener or vhost code runs, so they can reach the server through
		// VHostSingleton.
		VHostSingleton.setServer(this);
		// Only listeners added in code before start() are told here. Those named in Server.xml get
		// onServerCreate when readServerConfig loads them.
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);

		readServerConfig();
		loadGUIDs();
		// Runs only after both the configuration and the GUIDs have been loaded.
		for (IServerNotify listener : getServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// Throws before any pool, port or vhost exists, so a missing licence leaves nothing to
		// tear down except the running flag.
		loadLicense();

		tuningHandler.init(this);
		tuningHandler.tuneServerStart(this);
		// The client id generator reads the server properties, so it must come after
		// readServerConfig.
		clientIdGenerator.init(properties);

		// If neither Server.xml nor a setter gave a positive size, the tuning handler's suggested
		// count is used.
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		// The command interface later binds on this transport pool.
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);

		udpPortManager.setStartingPort(datagramStartingPort);
		// The sharing manager is created only when DatagramPortSharing is set.
		if (datagramPortSharing)
		{
			udpPortSharingManager = new UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}

		// A daemon thread, so it never keeps the JVM alive by itself.
		watchdog = new ServerWatchdog(this, 500);
		watchdog.setDaemon(true);
		watchdog.start();

		// Either JMX being enabled or a non-empty admin object list starts the agent.
		if (jmxRemoteConfig.isEnabled() || adminInterfaceObjectList.size() > 0)
		{
			adminAgent = new AdminAgent(this, vhostList);
			adminAgent.start(jmxRemoteConfig);
		}

		// Vhosts start after the pools, the watchdog and the admin agent, and before statistics,
		// the command interface and REST.
		vhostList.loadConfig();
		startVHosts();

		if (statsEnabled)
			startStatsManager();

		startCommandInterface();
		if (restServerEnabled)
			startRestServer();

		// onServerInit goes out only after every part has been started.
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server started: vhosts " + VHostSingleton.getVHostNames());
	}

	/**
	 * Stops everything start() started. Further calls do nothing.
	 */
	public void stopServer()
	{
		synchronized (stopLock)
		{
			// A server that is not running, or is already stopping, returns here. running turns
			// false before any shutdown work starts.
			if (!running)
				return;
			running = false;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");

		for (IServerNotify listener : getServerListeners())
		{
			// Each listener call is wrapped, so one failing listener stops neither the shutdown
			// nor the other listeners.
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: listener " + listener.getClass().getName(), e);
			}
		}

		// Entry points that take new requests close first, then the vhosts, the admin agent and
		// the watchdog.
		stopCommandInterface();
		stopRestServer();
		stopStatsManager();
		stopVHosts();
		stopAdminAgent();

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();
		udpPortSharingManager = null;

		// The thread pools terminate after everything that runs on them has been stopped.
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();

		tuningHandler.tuneServerStop(this);

		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: listener " + listener.getClass().getName(), e);
			}
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");

		// Wakes waitForStop callers only after the full shutdown. A caller that starts waiting
		// after running turned false returns at once.
		synchronized (stopLock)
		{
			stopLock.notifyAll();
		}
	}

	/**
	 * Blocks until the server has been stopped.
	 */
	public void waitForStop()
	{
		synchronized (stopLock)
		{
			// The loop re-checks running, so a spurious wakeup goes back to waiting.
			while (running)
			{
				try
				{
					stopLock.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early, whether or not the server has stopped.
					return;
				}
			}
		}
	}

	public boolean isRunning()
	{
		synchronized (stopLock)
		{
			return running;
		}
	}

	// ---- configuration ---------------------------------------------------------------------

	private final Element parseConfig(String url) throws Exception
	{
		// A new factory is made on each call, and its features are set before the builder is
		// created so they take effect.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse takes the configuration location as a URI string.
		Document document = builder.parse(url);
		return document.getDocumentElement();
	}

	/**
	 * Reads conf/Server.xml. Element names are those the REST configuration classes read and write
	 * in the same file (/Root/Server/...).
	 */
	private final void readServerConfig()
	{
		String url = Bootstrap.getServerXMLURL();
		// Without a configuration, every setting keeps its default and start() carries on.
		if (url == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readServerConfig: server configuration not found: " + Bootstrap.getConfigDir() + File.separatorChar + SERVER_XML);
			return;
		}

		try
		{
			Element root = parseConfig(url);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XMLUtils.getVersion(root);

			// Each XMLUtils getter takes a default that it returns when the element is absent;
			// here that default is the current field value.
			name = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/Name", root, name);

			XMLUtils.loadConfigProperies(root, "/Root/Server/Properties/Property", properties);

			defaultStreamPrefix = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/Streams/DefaultStreamPrefix", root, defaultStreamPrefix);

			// Absent pool sizes are passed on as empty strings, and the tuning handler decides
			// what they mean.
			String transportSize = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/TransportThreadPool/PoolSize", root, "");
			String handlerSize = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/HandlerThreadPool/PoolSize", root, "");
			tuningHandler.tuneServerThreadPools(this, transportSize, handlerSize);

			datagramStartingPort = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/RTP/DatagramStartingPort", root, datagramStartingPort);
			datagramPortSharing = XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/RTP/DatagramPortSharing", root, datagramPortSharing);

			if (XMLUtils.getXMLPropertyExists(xpath, "/Root/Server/CommandInterface/HostPort/Port", root))
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/CommandInterface/HostPort/IpAddress", root, "127.0.0.1"));
				hostPort.setPort(XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/CommandInterface/HostPort/Port", root, 0));
				hostPort.setProcessorCount(XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/CommandInterface/HostPort/ProcessorCount", root, 1));
				commandInterfaceHostPort = hostPort;
			}

			String objectList = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/AdminInterface/ObjectList", root, "");
			adminInterfaceObjectList.clear();
			// For example, the text Server, VHost ,, gives server and vhost; empty entries are
			// dropped.
			for (String objectName : objectList.split(","))
			{
				objectName = objectName.trim().toLowerCase();
				if (objectName.length() > 0)
					adminInterfaceObjectList.add(objectName);
			}

			// Enable defaults to false; the other JMX settings default to jmxRemoteConfig's
			// current values.
			jmxRemoteConfig.setEnabled(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/Enable", root, false));
			jmxRemoteConfig.setIpAddress(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/IpAddress", root, jmxRemoteConfig.getIpAddress()));
			jmxRemoteConfig.setRmiServerHostName(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/RMIServerHostName", root, jmxRemoteConfig.getRmiServerHostName()));
			jmxRemoteConfig.setRmiConnectionPort(XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort", root, jmxRemoteConfig.getRmiConnectionPort()));
			jmxRemoteConfig.setRmiRegistryPort(XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort", root, jmxRemoteConfig.getRmiRegistryPort()));
			jmxRemoteConfig.setAuthenticate(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/Authenticate", root, jmxRemoteConfig.isAuthenticate()));
			jmxRemoteConfig.setPasswordFile(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/PasswordFile", root, jmxRemoteConfig.getPasswordFile()));
			jmxRemoteConfig.setAccessFile(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/AccessFile", root, jmxRemoteConfig.getAccessFile()));
			jmxRemoteConfig.setSSL(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/SSLSecure", root, jmxRemoteConfig.isSSL()));

			restServerEnabled = XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/RESTInterface/Enable", root, restServerEnabled);
			statsEnabled = XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/Stats/Enable", root, statsEnabled);

			NodeList listenerNodes = (NodeList)xpath.evaluate("/Root/Server/ServerListeners/ServerListener/BaseClass", root, XPathConstants.NODESET);
			// Listener classes are loaded in document order, and empty BaseClass elements are
			// skipped.
			for (int i = 0; listenerNodes != null && i < listenerNodes.getLength(); i++)
			{
				String className = XMLUtils.getNodeValue(listenerNodes.item(i));
				if (className.length() > 0)
					addServerListenerClass(className);
			}

			// Read after the Properties block has been loaded into properties.
			debugWOWZProtocol = properties.getPropertyBoolean("debugWOWZProtocol", debugWOWZProtocol);
		}
		catch (Exception e)
		{
			// A failure is logged once. Settings read before it keep their new values, and the
			// rest keep their defaults.
			WMSLoggerFactory.getLogger(Server.class).error("Server.readServerConfig: " + url, e);
		}
	}

	private final void addServerListenerClass(String className)
	{
		try
		{
			// Needs a public no-argument constructor. Any loading failure is logged and the class
			// is skipped.
			Object listener = Class.forName(className).newInstance();
			if (listener instanceof IServerNotify)
			{
				// Told onServerCreate right away, since start() has already sent that event to the
				// listeners it knew about.
				addServerListener((IServerNotify)listener);
				((IServerNotify)listener).onServerCreate(this);
			}
			else
				WMSLoggerFactory.getLogger(Server.class).error("Server: server listener is no IServerNotify: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: cannot load server listener: " + className, e);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Returns a copy, so listeners may add or remove listeners during a callback.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/**
	 * The server and admin GUIDs are made once and kept in conf/Server.guid; the admin GUID is the
	 * shared secret the command interface checks requests with.
	 */
	private final void loadGUIDs()
	{
		File guidFile = new File(Bootstrap.getConfigDir(), GUID_FILE);
		Properties guids = new Properties();
		// A missing or unreadable file leaves both values null, so both are generated and the file
		// is written anew.
		if (guidFile.exists())
		{
			try
			{
				FileInputStream in = new FileInputStream(guidFile);
				try
				{
					guids.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + guidFile, e);
			}
		}

		serverGUID = guids.getProperty(GUID_SERVER);
		adminGUID = guids.getProperty(GUID_ADMIN);
		// With both values present, nothing is written.
		if (serverGUID != null && adminGUID != null)
			return;

		// For example, a file holding only serverGUID keeps that value and gets a new adminGUID.
		// It is then rewritten with both, along with any other entries it held.
		if (serverGUID == null)
			serverGUID = UUID.randomUUID().toString();
		if (adminGUID == null)
			adminGUID = UUID.randomUUID().toString();
		guids.setProperty(GUID_SERVER, serverGUID);
		guids.setProperty(GUID_ADMIN, adminGUID);

		try
		{
			FileOutputStream out = new FileOutputStream(guidFile);
			try
			{
				guids.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			// If the write fails, the generated GUIDs still hold for this run, but new ones are
			// made on the next start.
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: cannot write " + guidFile, e);
		}
	}

	public String readConfig(String configFileName)
	{
		// The name is resolved against the configuration folder; the result is null when the file
		// cannot be read.
		return readXMLConfig(Bootstrap.getConfigDir() + File.separatorChar + configFileName);
	}

	public boolean writeConfig(String configFileName, String configStr)
	{
		return writeXMLConfig(Bootstrap.getConfigDir() + File.separatorChar + configFileName, configStr);
	}

	/**
	 * @return the text of the file, or null if it cannot be read
	 */
	public static String readXMLConfig(String path)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			// Reads as UTF-8 in 4096-character chunks. An empty file gives an empty string; a
			// missing one gives null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try
			{
				char[] buffer = new char[4096];
				int len;
				while ((len = reader.read(buffer)) > 0)
					text.append(buffer, 0, len);
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path, e);
			return null;
		}
		return text.toString();
	}

	/**
	 * Writes the text to the file, making its folder if needed.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			File file = new File(path);
			File parent = file.getParentFile();
			// Missing parent folders are created and an existing file is overwritten. Any failure
			// returns false.
			if (parent != null && !parent.exists())
				parent.mkdirs();

			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try
			{
				writer.write(xml);
			}
			finally
			{
				writer.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path, e);
			return false;
		}
	}

	// ---- licence ---------------------------------------------------------------------------

	/**
	 * Reads the licence key file where the key prompt (ApplicationUtils.gs) writes it and takes
	 * the first key decodeSS accepts. With none, the prompt is offered; still none throws.
	 */
	private final void loadLicense() throws LicensingException
	{
		String lastKey = "";
		try
		{
			// The key file path is built from the server home and two names produced by helper
			// calls.
			String keyPath = Bootstrap.getServerHome(2) + File.separatorChar + JSON.substring("", -13 - 37) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			// Keys are tried in file order, and the first one decodeSS accepts ends the loop.
			// lastKey then holds the key tried last.
			for (String key : readLicenseKeys(keyPath))
			{
				lastKey = key;
				if (decodeSS(key))
					break;
			}

			// If ApplicationUtils.isGood is still false, ApplicationUtils.gs is called with the
			// key tried last.
			if (!ApplicationUtils.isGood())
				ApplicationUtils.gs(lastKey);
		}
		catch (Exception e)
		{
			// A read failure is only logged; the isGood check below still decides the outcome.
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: no licence key could be read", e);
		}

		if (!ApplicationUtils.isGood())
			throw new LicensingException("Server: no valid licence key");

		// SubCL gets a copy of ModuleConnect.lc, XORed with the bytes of a sinfo value starting
		// eleven bytes in, so the shared array is left unchanged.
		byte[] payloadRC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, payloadRC, 0, ModuleConnect.lc.length);
		byte[] key0 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -23 - -48))).toByteArray();
		for (int i = 0; i < payloadRC.length; i++)
			payloadRC[i] ^= key0[(i + 11) % key0.length];

		subCL = new SubCL();
		subCL.cs(payloadRC);

		// Read once here, so a licence change takes effect only after a restart.
		publishersMaximum = readLicenseMaximumStreams();
	}

	/**
	 * The keys of a licence file: a key starts on a line whose first six characters are upper
	 * case; other lines continue it; empty lines and lines starting with # or - are skipped.
	 */
	private static final List<String> readLicenseKeys(String path) throws Exception
	{
		List<String> keys = new ArrayList<String>();
		File file = new File(path);
		// A missing file gives an empty list, which later fails the licence check.
		if (!file.exists())
			return keys;

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try
		{
			String key = null;
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// Empty lines and lines starting with # or - end the current key.
				if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '-')
				{
					if (key != null)
						keys.add(key);
					key = null;
					continue;
				}

				// For example, the lines ABCDEF-123, xyz, an empty line and QWERTY give the keys
				// ABCDEF-123xyz and QWERTY. A line of six digits also starts a key, since
				// toUpperCase leaves digits unchanged, and text before any key is dropped.
				boolean isNewKey = line.length() >= 6 && line.substring(0, 6).toUpperCase().equals(line.substring(0, 6));
				if (isNewKey)
				{
					if (key != null)
						keys.add(key);
					key = line;
				}
				else if (key != null)
					key += line;
			}
			if (key != null)
				keys.add(key);
		}
		finally
		{
			reader.close();
		}
		return keys;
	}

	/**
	 * Decodes a licence key with the key helpers of RTMPRequestAdapter and ServerHandler: the
	 * first five groups give the server secret, which must decode the key's licence text. On
	 * success the key and the secret go into MediaStreamBase.sinfo, where the licence checks read
	 * them.
	 */
	public static boolean decodeSS(String key)
	{
		try
		{
			// The key passes through sUnpretty, then sDescramble2 with 36, then
			// ServerHandler.sDecode2 with 36. The bytes of the resulting secret must then decode a
			// non-empty licence text through fS.
			String groups = RTMPRequestAdapter.sUnpretty(key);
			String ordered = RTMPRequestAdapter.sDescramble2(groups, 36);
			BigInteger secret = ServerHandler.sDecode2(ordered, 36);

			String licenseText = fS(secret.toByteArray(), key);
			if (licenseText == null || licenseText.length() == 0)
				return false;

			// Only an accepted key is stored in MediaStreamBase.sinfo. Any exception logs a
			// warning and returns false before anything is stored.
			MediaStreamBase.sinfo.put("", key);
			MediaStreamBase.sinfo.put("", secret);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.decodeSS: licence key refused: " + e.toString());
			return false;
		}
	}

	/**
	 * Decodes the licence text of a key: its sixth field, base 36, RC4-encrypted under the server
	 * secret.
	 */
	public static String fS(byte[] serverBytes, String encoded)
	{
		String field = RTMPRequestAdapter.sBaggage(encoded);
		// A null from sBaggage means the key has no such field, so null is returned.
		if (field == null)
			return null;

		// The base-36 field is turned into bytes and run through RC4 keyed with the server bytes.
		// RC4 XORs the data with its key stream, so encrypt also decrypts.
		byte[] data = new BigInteger(field, 36).toByteArray();
		RC4 rc4 = new RC4();
		rc4.setKey(serverBytes, 0, serverBytes.length);
		rc4.encrypt(data, 0, data.length);
		try
		{
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			// Falls back to the platform charset if UTF-8 decoding throws.
			return new String(data);
		}
	}

	private final String getLicenseText() throws Exception
	{
		String keyStr = (String)MediaStreamBase.sinfo.get("");
		return RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
	}

	/**
	 * True if the licence text holds the feature that the module checks with the same name; the
	 * caller passes the sinfo name the checking module looks the feature's prefix up with.
	 */
	private final boolean hasLicenseFeature(String prefixName, int nameIndex)
	{
		try
		{
			// Builds the feature text from a sinfo value and the fN name, then searches the full
			// licence text for it. The text is decoded again on every call, and any exception
			// counts as not licensed.
			String feature = "" + (String)MediaStreamBase.sinfo.get(prefixName) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(nameIndex));
			return getLicenseText().indexOf(feature) >= 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The incoming stream maximum of the licence text, read as SubCL reads it; 0 for none.
	 */
	private final long readLicenseMaximumStreams()
	{
		long maximum = 0;
		try
		{
			// Splits the licence text into tokens, and each token into a name and a value. A
			// matching pair sets the maximum, and the last match wins.
			String[] tokens = getLicenseText().split(JSON.substring("", 1 + 98));
			for (String token : tokens)
			{
				String[] nv = token.split(JSON.substring("", 29 * 25));
				// A non-numeric value throws out of the loop, leaving the maximum found so far,
				// which is 0 if there was none.
				if (nv.length == 2 && nv[0].equals(""))
					maximum = Long.parseLong(nv[1]);
			}
		}
		catch (Exception e)
		{
		}
		return maximum;
	}

	private final boolean isTranscoderLicensed()
	{
		// Both features must be present; if either is missing, transcoder licences fail
		// validation.
		return hasLicenseFeature(JSON.substring("", 3 - -18), 137) && hasLicenseFeature(JSON.substring("", 31 * 61), 143);
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Null outside 0 to 19. getLiveStreamTranscoderSessionCount and isDVRInUse pass fixed
		// types that are in range.
		if (licenseType >= 0 && licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	@NoMBean
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType >= 0 && licenseType < licenseTrackers.length)
			return licenseTrackers[licenseType];
		return null;
	}

	@NoMBean
	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/**
	 * Keeps a running live stream transcoder; the key takes the server's step.
	 */
	@NoMBean
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		// The caller's key is changed in place, each byte XORed with the bytes of a sinfo value
		// starting thirteen bytes in, before the transcoder is added.
		byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(15 * 29, ""))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(key[i] ^ k[(i + 13) % k.length]);

		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	@NoMBean
	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 803 / 250))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(key[i] ^ k[(i + 13) % k.length]);

		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public long getTranscoderLicenseInUse()
	{
		synchronized (liveStreamTranscoders)
		{
			// Counts registered transcoders, not licence counter sessions.
			return liveStreamTranscoders.size();
		}
	}

	/**
	 * @return -1 (no count limit) when the licence has the transcoder, 0 when it has not
	 */
	public long getTranscoderLicenseTotal()
	{
		return isTranscoderLicensed() ? -1 : 0;
	}

	/**
	 * The native transcoder marks its output unless the licence answers its challenge.
	 */
	public boolean isTranscoderWatermark()
	{
		// Negates a single feature check: a missing feature, or any error while reading it, turns
		// the watermark on.
		return !hasLicenseFeature(Base64.regionMatches(31 - 14, ""), 147);
	}

	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(LICENSE_TRANSCODER).getCurrent();
	}

	public boolean isDVRAvailable()
	{
		// DVR, like the transcoder and DRM, needs two features at once.
		return hasLicenseFeature(JSON.substring("", 62 - -60), 135) && hasLicenseFeature(JSON.substring("", 48 - 49), 141);
	}

	public boolean isDVRInUse()
	{
		return getLicenseCounter(LICENSE_DVR).getCurrent() > 0;
	}

	public boolean isDRMAvailable()
	{
		return hasLicenseFeature(JSON.substring("", 4 + 1), 133) && hasLicenseFeature(JSON.substring("", 872 / 148), 139);
	}

	public boolean isDRMInUse()
	{
		// True as soon as any of the six DRM licence counters has an open use.
		for (int drmType : LICENSE_DRM)
		{
			if (getLicenseCounter(drmType).getCurrent() > 0)
				return true;
		}
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		return hasLicenseFeature(JSON.substring("", 31 + 87), 172);
	}

	public boolean isPushPublishAvailable()
	{
		return hasLicenseFeature(JSON.substring("", 71 + 92), 131);
	}

	/**
	 * True when the REST API classes are installed.
	 */
	public boolean isRESTAPIAvailable()
	{
		// Catches Throwable, so linkage errors from partly installed classes also give false.
		try
		{
			Class.forName("com.lanteza.wms.rest.restserver.RESTServer");
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * @return the licence's connection maximum; 0 for no limit
	 */
	public long getConnectionsMaximum()
	{
		return connectionsMaximum;
	}

	@NoMBean
	public long getPublishersMaximum()
	{
		return publishersMaximum;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	// ---- vhosts ----------------------------------------------------------------------------

	/**
	 * Called by VHostSingleton for each new vhost, before its listeners hear of it: the vhost's
	 * connection and licence events are carried into the server's counters.
	 */
	@NoMBean
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		// Each vhost gets its own notifiers, and each notifier computes its expected key bytes
		// when it is created.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < LICENSE_COUNT; i++)
		{
			LicenseCounter counter = vhost.getLicenseCounter(i);
			// Licence types for which the vhost has no counter are skipped.
			if (counter != null)
				counter.addLicenseListener(new LicenseNotifier());
		}
	}

	public boolean isVHostRunning(String vhostName)
	{
		// True whenever VHostSingleton holds an instance of that name, whether or not its ports
		// are bound.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	@NoMBean
	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void startVHosts()
	{
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);
	}

	/**
	 * Creates and initializes the vhost of the vhosts configuration entry, then binds its host
	 * ports and its admin port and starts its startup streams.
	 */
	public void startVHost(String vhostName)
	{
		// An existing vhost instance is left as it is.
		if (isVHostRunning(vhostName))
			return;

		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: no such vhost in the vhosts configuration: " + vhostName);
			return;
		}

		try
		{
			// The instance is created first, so the connection limit and the properties from the
			// vhosts configuration are in place before VHostSingleton.init reads the vhost's
			// configuration folder.
			IVHost vhost = VHostSingleton.getInstance(vhostName, true);
			vhost.setConnectionLimit(item.getConnectionLimit());
			vhost.getProperties().putAll(item.getProperties());

			VHostSingleton.init(vhostName, item.getConfigDir());

			// Each host port binds separately; a failure in bindHostPort is logged and the other
			// ports still bind.
			for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
				bindHostPort(vhost, hostPort);
			if (vhost.getAdminInterfaceHostPort() != null)
				bindHostPort(vhost, vhost.getAdminInterfaceHostPort());

			((VHost)vhost).startWinMedia();

			// Startup streams start last, after the ports are bound. The instance must be a VHost
			// for the startWinMedia cast above. An exception anywhere in this block is logged and
			// leaves the vhost in whatever state it had reached.
			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: " + vhostName, e);
		}
	}

	private final void bindHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			// At least one I/O processor is used even if the port asks for 0, and I/O runs on the
			// vhost's transport pool.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// The MANUAL thread model makes MINA add no executor of its own; ServerHandlerThreaded
			// hands events to the vhost's handler pool instead.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);

			boolean secure = false;
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			// SSL is set up only when the port has an SSL configuration. Cipher suites and
			// protocols are restricted only when they are given.
			if (sslConfig != null)
			{
				SSLContext context = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(context);
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast(FILTER_SSL, sslFilter);
				secure = true;
			}
			config.getFilterChain().addLast(FILTER_CODEC, new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			// secure tells the handler whether this port has the SSL filter.
			ServerHandler handler = new ServerHandler(vhost.getName(), secure, hostPort, this);
			IoHandlerAdapter ioHandler = new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor());

			// Without an address, the port binds on all interfaces.
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			acceptor.bind(address, ioHandler, config);
			// Registered with the vhost so unbindHostPorts can find and close it.
			vhost.addAcceptor(hostPort, acceptor, ioHandler);

			// HTTP providers hear of the bind only after it has succeeded, and null entries are
			// skipped.
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			{
				if (httpProvider != null)
					httpProvider.onBind(vhost, hostPort);
			}

			WMSLoggerFactory.getLogger(Server.class).info("Server: vhost " + vhost.getName() + " bound " + hostPort.toString(true) + (secure ? " (SSL)" : ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: vhost " + vhost.getName() + " cannot bind " + hostPort.toString(true), e);
		}
	}

	private final void unbindHostPorts(IVHost vhost)
	{
		Map acceptors = vhost.getAcceptors();
		for (Object hostPortObj : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)hostPortObj;
			Map acceptorMap = (Map)acceptors.get(hostPort);
			// Every IoAcceptor in the port's map is unbound; other values are ignored.
			for (Object value : acceptorMap.values())
			{
				if (value instanceof IoAcceptor)
					((IoAcceptor)value).unbindAll();
			}

			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			{
				// Each provider's unbind is guarded, so one failure does not block the others.
				try
				{
					if (httpProvider != null)
						httpProvider.onUnbind(vhost, hostPort);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server: HTTP provider unbind: " + hostPort.toString(true), e);
				}
			}
			vhost.removeAcceptor(hostPort);
		}
	}

	public void stopVHosts()
	{
		// Stops the vhosts that VHostSingleton holds, not the entries of the vhosts configuration.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
	}

	/**
	 * Unbinds the vhost's ports, stops its startup streams and shuts it down.
	 */
	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		try
		{
			// The vhost is marked as shutting down first. A failure in any of these steps is
			// logged, and the shutdown below still runs.
			vhost.setShuttingDown(true);
			vhost.stopStartupStreams();
			((VHost)vhost).stopWinMedia();
			unbindHostPorts(vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost: " + vhostName, e);
		}

		// Runs even if the steps above failed.
		VHostSingleton.shutdown(vhostName);
		tuningHandler.tuneVHostStop(vhost);

		synchronized (lastVHostIoPerformance)
		{
			// Dropping the snapshots makes a restarted vhost of the same name start its traffic
			// deltas afresh.
			lastVHostIoPerformance.remove(vhostName);
			lastVHostIoPerformanceByType.remove(vhostName);
		}
	}

	public void suspendAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				vhost.suspendAllHostPorts();
		}
	}

	public void unbindAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				vhost.unbindAllHostPorts();
		}
	}

	/**
	 * Stops taking connections: the command interface and the vhosts' ports are closed, the
	 * vhosts keep running.
	 */
	public void suspendServer()
	{
		stopCommandInterface();
		suspendAllVHosts();
		// Nothing in this class clears suspended, and the vhosts keep their instances.
		suspended = true;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	// ---- watchdog --------------------------------------------------------------------------

	/**
	 * Run by the ServerWatchdog: releases timed-out client ids, totals the vhosts' traffic, notes
	 * the protocols in use and lets the licence check run when it is due.
	 */
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			// Each step has its own try, so a failure in one still lets the next one run.
			clientIdGenerator.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: client ids", e);
		}

		try
		{
			// One array is handed to every vhost in turn and then recorded once.
			boolean[] protocolSet = new boolean[PROTOCOL_COUNT];
			for (Object vhostName : VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance((String)vhostName);
				if (vhost == null)
					continue;
				updateIOPerformance((String)vhostName, vhost);
				vhost.getProtocolUsage(protocolSet);
			}
			protocolUsageTracker.update(protocolSet);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: vhosts", e);
		}

		// Skipped until loadLicense has created subCL.
		if (subCL != null)
			subCL.pg();
	}

	private final void updateIOPerformance(String vhostName, IVHost vhost)
	{
		synchronized (lastVHostIoPerformance)
		{
			// The vhost's counter is cloned, so the snapshot kept as last is not changed by later
			// traffic. addDifference gets the new snapshot and the previous one, which is null on
			// the vhost's first pass.
			IOPerformanceCounter current = vhost.updateIOPerformance().clone();
			ioPerformance.addDifference(current, lastVHostIoPerformance.get(vhostName));
			lastVHostIoPerformance.put(vhostName, current);

			IOPerformanceCounter[] lastByType = lastVHostIoPerformanceByType.get(vhostName);
			if (lastByType == null)
			{
				lastByType = new IOPerformanceCounter[ioPerformanceByType.length];
				lastVHostIoPerformanceByType.put(vhostName, lastByType);
			}
			// The same is done for each of the eight transport types.
			for (int i = 0; i < ioPerformanceByType.length; i++)
			{
				IOPerformanceCounter currentByType = vhost.updateIOPerformance(i).clone();
				ioPerformanceByType[i].addDifference(currentByType, lastByType[i]);
				lastByType[i] = currentByType;
			}
		}
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Stores elapsedTimer.getTime() divided by 1000 as a Double global log value.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(13 - -41, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	// ---- command interface, JMX and REST ---------------------------------------------------

	/**
	 * Binds the command interface port of the configuration, if there is one.
	 */
	public void startCommandInterface()
	{
		// Does nothing without a configured host port, or when the interface is already bound, so
		// a second call has no effect.
		if (commandInterfaceHostPort == null || commandInterfaceAcceptor != null)
			return;

		try
		{
			// Commands are loaded into the handler on every bind.
			CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);

			// Runs on the server transport pool, so it must not be called before start() creates
			// that pool.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, commandInterfaceHostPort.getProcessorCount()), getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);

			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast(FILTER_CODEC, new ProtocolCodecFilter(codec));

			InetSocketAddress address = commandInterfaceHostPort.getAddress() == null ? new InetSocketAddress(commandInterfaceHostPort.getPort()) : new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort());
			acceptor.bind(address, new CommandInterface(this), config);
			// Stored only after the bind succeeds, so a failed bind leaves the field null and a
			// later call tries again.
			commandInterfaceAcceptor = acceptor;

			WMSLoggerFactory.getLogger(Server.class).info("Server: command interface bound " + commandInterfaceHostPort.toString(true));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: cannot bind the command interface " + commandInterfaceHostPort.toString(true), e);
		}
	}

	public void stopCommandInterface()
	{
		if (commandInterfaceAcceptor == null)
			return;

		try
		{
			commandInterfaceAcceptor.unbindAll();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopCommandInterface", e);
		}
		// Cleared even if unbinding failed.
		commandInterfaceAcceptor = null;
	}

	@NoMBean
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@NoMBean
	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void stopAdminAgent()
	{
		if (adminAgent == null)
			return;

		try
		{
			adminAgent.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopAdminAgent", e);
		}
		// Cleared even if the shutdown failed.
		adminAgent = null;
	}

	/**
	 * The REST server (016_rest) is started by name on its own thread, since it keeps retrying a
	 * port in use; its base path is the server home. Once it runs, its documentation server
	 * follows where the REST configuration enables it.
	 */
	private final void startRestServer()
	{
		try
		{
			// The REST classes are optional; a missing class or constructor is caught as Throwable
			// and only logged.
			Class<?> restClass = Class.forName("com.lanteza.wms.rest.restserver.RESTServer");
			final Object rest = restClass.getConstructor(String.class).newInstance(Bootstrap.getServerHome(2) + File.separatorChar);
			final Method startMethod = restClass.getMethod("start");
			// Stored before the thread starts, so stopRestServer can reach it even while start is
			// still running.
			restServer = rest;

			Thread restThread = new Thread("RESTServerStart")
			{
				public void run()
				{
					try
					{
						startMethod.invoke(rest);
						// The documentation server is tried only after start has returned
						// normally.
						startDocumentationServer(rest);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Server.class).error("Server: REST server did not start", e);
					}
				}
			};
			// A daemon thread, so a REST start that is still retrying does not keep the JVM alive.
			restThread.setDaemon(true);
			restThread.start();
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: REST server not available", e);
		}
	}

	/**
	 * Starts DocumentationRESTServer on the REST configuration of the running REST server, with
	 * that server's API router, when RESTInterface/DocumentationServerEnable is set.
	 */
	private final void startDocumentationServer(Object rest) throws Exception
	{
		Method configGetter = rest.getClass().getMethod("getRESTConfig");
		Object restConfig = configGetter.invoke(rest);
		Object restApp = rest.getClass().getMethod("getRestletApplication").invoke(rest);
		// Returns without starting when there is no application, or when the flag is anything
		// other than Boolean TRUE.
		if (restApp == null || !Boolean.TRUE.equals(restConfig.getClass().getMethod("isDocumentationServerEnable").invoke(restConfig)))
			return;

		Method routerGetter = restApp.getClass().getMethod("getApiAuthorizedRouter");
		Class<?> docClass = Class.forName("com.lanteza.wms.rest.restserver.DocumentationRESTServer");
		// The constructor and init are looked up by the getters' return types, so the parameter
		// types match without compiling against those classes.
		Object docServer = docClass.getConstructor(String.class, configGetter.getReturnType()).newInstance(Bootstrap.getServerHome(2) + File.separatorChar, restConfig);
		docClass.getMethod("init", routerGetter.getReturnType()).invoke(docServer, routerGetter.invoke(restApp));
		// Kept before start, so stopRestServer stops it even if start throws.
		documentationServer = docServer;
		docClass.getMethod("start").invoke(docServer);
	}

	private final void stopRestServer()
	{
		// The documentation server stops before the REST server it runs on. Both fields are
		// cleared even when stop fails.
		if (documentationServer != null)
		{
			try
			{
				documentationServer.getClass().getMethod("stop").invoke(documentationServer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server: REST documentation server stop", e);
			}
			documentationServer = null;
		}

		if (restServer == null)
			return;

		try
		{
			restServer.getClass().getMethod("stop").invoke(restServer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: REST server stop", e);
		}
		restServer = null;
	}

	/**
	 * The statistics (018_stats) are started by name, as the REST server is: StatsManager
	 * samples into the databases of StatsDatabaseManager, which stores under the server home.
	 */
	private final void startStatsManager()
	{
		try
		{
			Object databaseManager = Class.forName("com.lanteza.wms.stats.database.StatsDatabaseManager").getMethod("getInstance").invoke(null);
			// The storage root is set before the manager starts, so its databases go under the
			// server home.
			databaseManager.getClass().getMethod("setStorageRoot", String.class).invoke(databaseManager, Bootstrap.getServerHome(2));
			Object manager = Class.forName("com.lanteza.wms.stats.StatsManager").getMethod("getInstance").invoke(null);
			manager.getClass().getMethod("startManager", IServer.class).invoke(manager, this);
			// Kept only once started. On failure it stays null, and stopStatsManager does nothing.
			statsManager = manager;
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: statistics not available", e);
		}
	}

	private final void stopStatsManager()
	{
		if (statsManager == null)
			return;

		try
		{
			statsManager.getClass().getMethod("stopManager").invoke(statsManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: statistics stop", e);
		}
		statsManager = null;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	public boolean addAuthorizedRESTAPI(Class classObj)
	{
		// Delegates with a null package path, which selects the one-argument method on the
		// application.
		return addAuthorizedRESTAPI(classObj, null);
	}

	/**
	 * Hands the class to the running REST server's application; false when no REST server runs.
	 */
	public boolean addAuthorizedRESTAPI(Class classObj, String packagePath)
	{
		if (restServer == null)
			return false;

		try
		{
			Object restApp = restServer.getClass().getMethod("getRestletApplication").invoke(restServer);
			if (restApp == null)
				return false;
			Object ret = packagePath == null ?
				restApp.getClass().getMethod("addAuthorizedRESTAPI", Class.class).invoke(restApp, classObj) :
				restApp.getClass().getMethod("addAuthorizedRESTAPI", Class.class, String.class).invoke(restApp, classObj, packagePath);
			// Only a Boolean TRUE result counts as success.
			return Boolean.TRUE.equals(ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.addAuthorizedRESTAPI: " + classObj, e);
			return false;
		}
	}

	// ---- listeners, counters and settings --------------------------------------------------

	public void addServerListener(IServerNotify serverNotify)
	{
		synchronized (serverListeners)
		{
			// Duplicates by equals are ignored, so a listener is told each event once.
			if (!serverListeners.contains(serverNotify))
				serverListeners.add(serverNotify);
		}
	}

	public void removeServerListener(IServerNotify serverNotify)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(serverNotify);
		}
	}

	public String getVersion()
	{
		return ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " " + ReleaseInfo.getBuildNumber();
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int transport)
	{
		// transport must be between 0 and 7, since there is no bounds check.
		return ioPerformanceByType[transport];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int transport)
	{
		return connectionCounters[transport];
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int poolSize)
	{
		this.coreTransportPoolSize = poolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int poolSize)
	{
		this.coreHandlerPoolSize = poolSize;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Same pool as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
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

	@NoMBean
	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	@NoMBean
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@NoMBean
	public void setDynamicLogProperties(Properties properties)
	{
		this.dynamicLogProperties = properties;
	}

	/**
	 * True if the log context was set up before; the first ask for a context marks it set up.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// The first call for a name returns false and records the name; every later call
			// returns true.
			if (dynamicLogContexts.contains(contextName))
				return true;
			dynamicLogContexts.add(contextName);
			return false;
		}
	}

	@NoMBean
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	/**
	 * @return the shared UDP port manager, or null when datagram port sharing is off
	 */
	@NoMBean
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public void setAcceptWOWZConnections(boolean acceptConnections)
	{
		this.acceptWOWZConnections = acceptConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setInitiateWOWZConnections(boolean initiateConnections)
	{
		this.initiateWOWZConnections = initiateConnections;
	}

	@NoMBean
	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String rtmptHeader)
	{
		this.rtmptHeaderServer = rtmptHeader;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String httpHeader)
	{
		this.httpHeaderServer = httpHeader;
	}
}
