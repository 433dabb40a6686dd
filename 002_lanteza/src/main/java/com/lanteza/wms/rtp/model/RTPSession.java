/*
 * Holds the state of one RTSP/RTP client session: its streams, by id and in the order added, the
 * host and application instance it is bound to, authentication handlers, request details, redirect
 * settings, per-track packetizer overrides and I/O counters. setAppInstance registers the session
 * with an instance and arms shutdown. shutdown then tears the session down at most once per
 * arming: it disconnects the connection counter, removes the session from the instance, shuts down
 * each stream and unhooks the write listener. RTSP action callbacks are passed to registered
 * IRTSPActionNotify listeners through a snapshot list. updateLoggingValues publishes session
 * fields as global log values, and clearLoggingValues removes them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession {

	/**
	 * Values for lastAuthenticateMethod. Inside this class only AUTHMETHOD_UNKNOWN is used, as the
	 * starting value; callers store the others through setLastAuthenticateMethod.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * The map finds streams by id, and streamsOrder keeps the same streams in the order they were
	 * added so getRTSPStream() can return the newest one. Both must change together, as
	 * addRTSPStream and removeRTSPStream do.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = JSON.substring("", 13 - -36);
	protected String cookieStr = null;

	protected String ip = JSON.substring("", 298 / 72);

	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * A one-shot shutdown flag guarded by lock. setAppInstance sets it, and the first shutdown
	 * call clears it. While it is non-null a teardown is still pending.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Bound to this session when constructed. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after a completed shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
	/**
	 * ioPerformanceCounter is the live counter. The two "Last" counters are snapshots taken at the
	 * previous addIOPerformance and addIOPerformance2 call, so each caller receives only the
	 * growth since its own last call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * Built with null and given connection type 1 in the constructor. This same holder is passed
	 * to the connection counter's disconnect during shutdown.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;

	/**
	 * Each map stays null until the first put of its kind. The getters treat a null map as having
	 * no override and fall back to RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Defaults to 302. redirectSession(url) keeps the current code, while redirectSession(url,
	 * status) replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.substring("", 59 * 31);
	protected String redirectSessionURL = null;
	/**
	 * Guards only appInstanceShutdown, so that the shutdown flag is read and cleared as one step.
	 */
	protected Object lock = new Object();

	protected BaseIoSession ioSession = null;

	/**
	 * Records the wall-clock creation time in milliseconds. The id is stored as given, but
	 * updateLoggingValues later runs it through Integer.parseInt, so logging needs it to be a
	 * decimal integer.
	 */
	public RTPSession(String sessionId) {
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession() {
		this.isSessionValid = true;
	}

	public void rejectSession() {
		this.isSessionValid = false;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Sets the back-reference before storing, then appends to streamsOrder, which makes this
	 * stream the one getRTSPStream() returns.
	 */
	public void addRTSPStream(RTPStream stream) {
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Removes the stream from both structures. For an unknown id it returns null and leaves
	 * streamsOrder untouched.
	 */
	public RTPStream removeRTSPStream(String streamId) {
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String streamId) {
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream that is still present, or null when there are none.
	 * addIOPerformance and updateLoggingValues treat this as the session's current stream.
	 */
	public RTPStream getRTSPStream() {
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every stream in the map.
	 */
	public void touch() {
		for (RTPStream stream : streams.values())
			stream.touch();
	}

	public void shutdown() {
		RTPRequestStatus status = new RTPRequestStatus();
		shutdown(status);
	}

	/**
	 * The flag is tested and cleared under lock, so concurrent or repeated callers cannot all
	 * proceed: only the first to see it non-null does the teardown. For example, after
	 * setAppInstance(a), two shutdown calls tear down once, and a later one does nothing until
	 * setAppInstance runs again.
	 */
	public void shutdown(RTPRequestStatus status) {
		boolean doShutdown = false;
		synchronized (lock) {
			if (appInstanceShutdown != null) {
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		// Order of steps: the connection counter is disconnected first, and only while the session
		// is marked connected. Then the session leaves the instance, then each stream is shut
		// down. A stream that throws is logged, and the remaining streams are still shut down.
		if (doShutdown) {
			if (isConnected()) {
				if (appInstance != null) {
					// The returned bytes are checked by validateKeyBytes, which ends the process
					// on a mismatch.
					byte[] keyBytes = disconnectFromInstance(appInstance);
					if (keyBytes != null)
						validateKeyBytes(keyBytes);
				}
				setConnected(false);
			}
			// When doShutdown is true, setAppInstance last stored the same non-null instance in
			// both appInstance and appInstanceShutdown, so this call has a target.
			appInstance.removeRTPSession(this);

			for (RTPStream stream : streams.values()) {
				try {
					stream.shutdown(status);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 37 - -19), e);
				}
			}

			// Cleared only after the loop, so every stream gets its shutdown call before the
			// collections empty.
			streams.clear();
			streamsOrder.clear();

			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	/**
	 * Builds a byte array by copying ModuleConnect.lc and XORing each byte i with byte (i + 11)
	 * mod n of a BigInteger from MediaStreamBase.sinfo, where n is that value's byte length. For
	 * example, with four key bytes and n = 3, bytes 0 to 3 use indexes 2, 0, 1 and 2.
	 * BigInteger.toByteArray returns at least one byte, so the modulo never divides by zero. The
	 * array is passed to the connection counter's disconnect and is returned even if that call
	 * fails.
	 */
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance) {
		byte[] keyBytes = null;
		keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		byte[] cidBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 29 * 51))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= cidBytes[(i + 11) % cidBytes.length];

		// The vhost application write lock is held across disconnect so it cannot run alongside
		// other holders of that lock. The finally block releases it even when disconnect throws.
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keyBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.regionMatches(195 / 45, ""), e);
		}
		finally {
			appLock.writeLock().unlock();
		}

		return keyBytes;
	}

	// Checks the disconnect key against the server info and stops the process on a mismatch
	private final void validateKeyBytes(byte[] keyBytes) {
		// Rebuilds a mask from lc, XORing byte i with byte (i + 11) of one sinfo value and byte (i
		// + 8) of another. With a 5-byte second value, i = 0 uses index 3. keyBytes must be at
		// least as long as lc, which holds for arrays from disconnectFromInstance. At the first
		// byte that differs, it logs both bytes and calls System.exit(1), which ends the whole
		// JVM.
		byte[] keyMaskBytes = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, 0, keyMaskBytes, 0, ModuleConnect.lc.length);

		BigInteger cid1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(-58 - -42, ""));
		BigInteger cid2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", -48 - 40));
		byte[] cid1Bytes = cid1.toByteArray();
		byte[] cid2Bytes = cid2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			keyMaskBytes[i] ^= cid1Bytes[(i + 11) % cid1Bytes.length];
			keyMaskBytes[i] ^= cid2Bytes[(i + 8) % cid2Bytes.length];
			if (keyBytes[i] != keyMaskBytes[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(29 * 23, "") + keyBytes[i] + "" + keyMaskBytes[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid() {
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid) {
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler() {
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler) {
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler() {
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler) {
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod() {
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod) {
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Registers the session with the instance before storing it, then arms the shutdown flag and
	 * copies the instance's idle frequency. Passing null clears both fields and disarms shutdown,
	 * but does not remove the session from an instance set earlier.
	 */
	public void setAppInstance(IApplicationInstance appInstance) {
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;

		synchronized (lock) {
			appInstanceShutdown = appInstance;
		}

		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect() {
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect) {
		this.loggedConnect = loggedConnect;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isDescribe() {
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe) {
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce() {
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce) {
		this.isAnnounce = isAnnounce;
	}

	/**
	 * The non-short-circuit | evaluates both fields, which for two booleans gives the same result
	 * as ||.
	 */
	public boolean isAnnounceOrDescribe() {
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener() {
		return rtpWriteListener;
	}

	/**
	 * Does nothing when there is no current stream or that stream has no underlying media stream.
	 * Otherwise it clones the live counter and adds the difference from the last snapshot into
	 * ioPerf. For example, bytes out of 5000 against a snapshot of 3000 adds 2000, and a next call
	 * at 5600 adds 600. The clone keeps later counting from moving the new baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf) {
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		if (stream.getStream() == null)
			return;

		IOPerformanceCounter liveVal = getIOPerformanceCounter().clone();
		ioPerf.addDifference(liveVal, totalIOPerformanceLast);
		totalIOPerformanceLast = liveVal;
	}

	/**
	 * Same delta logic as addIOPerformance but with its own baseline, so two separate consumers
	 * each receive every increment once.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf) {
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		if (stream.getStream() == null)
			return;

		IOPerformanceCounter liveVal = getIOPerformanceCounter().clone();
		ioPerf.addDifference(liveVal, totalIOPerformance2Last);
		totalIOPerformance2Last = liveVal;
	}

	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler() {
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler) {
		this.idleHandler = idleHandler;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Needs a non-null appInstance with an application, a non-null vhost and a numeric session id.
	 * Otherwise the first lines throw before any other value is published. Values are global, so
	 * any value this session lacks is removed rather than left over from earlier logging.
	 */
	public void updateLoggingValues() {
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 10 - -8), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 1003 / 146), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(471 / 85, ""), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 48 - 37), (appInstance.getApplication().getName()));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 7 * 25), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 905 / 134), getVHost().getName());

		String strCmd = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			strCmd += "" + queryStr;

		String strReferrer = getReferrer();
		if (strReferrer == null)
			strReferrer = "";

		strReferrer.replace("", JSON.substring("", 56 - 44));

		String hostUri = "";

		// The host prefix is built from serverIp and serverPort only when there is a command and
		// its lower-cased form lacks the checked substring. In every other case the command and
		// uri are logged without a prefix.
		if (strCmd != null && strCmd.toLowerCase().indexOf(JSON.substring("", 42 - 4)) < 0) {
			hostUri = JSON.substring("", 126 + 125) + serverIp + "" + serverPort;

			if (!strCmd.startsWith(""))
				hostUri = "" + hostUri;
		}

		// Taken from the newest stream; when there is none, the stream-name value is removed so a
		// previous stream's name is not logged.
		String streamName = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
			streamName = stream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(15 * 51, ""), hostUri + strCmd);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 25 * 61), hostUri + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 105 - 81), hostUri + strCmd);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 23, ""), hostUri + uri);
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(96 + 123, ""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 111 - 77));
		if (queryStr != null) {
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 57 * 53), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 54 - -26), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -52 - 29), queryStr);
		} else {
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(424 / 76, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(718 / 229, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 876 / 204));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(5 * 5, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -32 - 61), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(22 - -30, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(605 / 92, ""), serverPort);

		// These are cumulative totals of the live counter, not deltas, and they are reported as 0
		// when the session has no current stream.
		long bytesIn = 0;
		long bytesOut = 0;
		if (stream != null) {
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(45 - 35, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 46 - 54), new Long(bytesIn));

		// The elapsed milliseconds divided by 1000.00 give seconds as a double; 2500 ms is logged
		// as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(26 - -9, ""), new Double((elapsedTime.getTime() / 1000.00)));

		// Reader details are logged only when the current stream has a media reader. The duration
		// is converted from milliseconds to seconds the same way as the elapsed time.
		if (stream != null) {
			IMediaReader reader = stream.getMediaReader();
			if (reader != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(296 / 53, ""), reader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 3 * 45), reader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(66 + 22, ""), new Long(reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-26 + 74, ""), new Double((reader.getDuration() / 1000.00)));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(17 * 33, ""), new Long((stream.getVODLastTimeTC())));
			}
		}
	}

	/**
	 * Removes 25 global log values, one per call. A key added to updateLoggingValues is cleared
	 * only if it also gets a removal here.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(673 / 203, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 833 / 157));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1018 / 204));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(118 + 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(13 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 3 + 19));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 125 - 25));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 331 / 82));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 820 / 209));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 55 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 53 * 3));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", -16 + 70));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-10 - -29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(110 - 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(100 - 69, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 41 * 21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(30 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", -47 - -30));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 11 + 14));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 46 - -29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(51 * 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(7 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 5 + 124));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(37 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 33 * 37));
	}

	/**
	 * add, remove and copyActionListeners all synchronize on the list itself, so changes never
	 * interleave with a snapshot.
	 */
	public void addActionListener(IRTSPActionNotify actionListener) {
		synchronized (actionListeners) {
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener) {
		synchronized (actionListeners) {
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * The snapshot lets callbacks run without holding the list's monitor, so a listener may add or
	 * remove listeners during a callback without a ConcurrentModificationException. It returns
	 * null rather than an empty list when there are no listeners, and every caller checks for
	 * that.
	 */
	private final List<IRTSPActionNotify> copyActionListeners() {
		List<IRTSPActionNotify> listenerCopy = null;
		synchronized (actionListeners) {
			if (actionListeners.size() > 0) {
				listenerCopy = new ArrayList<IRTSPActionNotify>();
				listenerCopy.addAll(actionListeners);
			}
		}
		return listenerCopy;
	}

	/**
	 * Listeners are called in registration order and receive this session along with the request
	 * and responses. An exception from one listener stops the rest and propagates to the caller.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onDescribe(this, request, responses);
		}
	}

	/**
	 * Same snapshot-and-notify pattern as onDescribe, applied to ANNOUNCE.
	 */
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onAnnounce(this, request, responses);
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onGetParameter(this, request, responses);
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onSetParameter(this, request, responses);
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onOptions(this, request, responses);
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onPause(this, request, responses);
		}
	}

	/**
	 * Same pattern as onDescribe; every listener sees the play request before the caller
	 * continues.
	 */
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onPlay(this, request, responses);
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onRecord(this, request, responses);
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onRedirect(this, request, responses);
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onSetup(this, request, responses);
		}
	}

	/**
	 * Same pattern as onDescribe. Listeners see the teardown request but do not themselves trigger
	 * shutdown here.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listenerCopy = copyActionListeners();
		if (listenerCopy != null) {
			for (IRTSPActionNotify listener : listenerCopy)
				listener.onTeardown(this, request, responses);
		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession() {
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession) {
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart() {
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart) {
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop() {
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop) {
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter) {
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session-level override for the track wins; otherwise RTPContext supplies the item for this
	 * instance. For example, after putAudioPacketizerItem(2, "X"), trackId 2 returns the session
	 * item and trackId 3 goes to ctx. The first null test always passes because item starts as
	 * null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem item = null;
		if (item == null)
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = ctx.getAudioPacketizerItem(appInstance, trackId);
		return item;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem item = null;
		if (item == null)
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = ctx.getVideoPacketizerItem(appInstance, trackId);
		return item;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem item = null;
		if (item == null)
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = ctx.getStreamPacketizerItem(appInstance, trackId);
		return item;
	}

	/**
	 * Creates the map on first use, and a later put for the same track replaces the earlier item.
	 * Audio items use type code 8, video items 9 and stream items 0.
	 */
	public void putAudioPacketizerItem(int trackId, String className) {
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, className));
	}

	public void putVideoPacketizerItem(int trackId, String className) {
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, className));
	}

	public void putStreamPacketizerItem(int trackId, String className) {
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, className));
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession() {
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession) {
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode() {
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode) {
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL() {
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL) {
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirectSessionCode, which is 302 unless it was changed before.
	 */
	public void redirectSession(String redirectURL) {
		redirectSession = true;
		redirectSessionURL = redirectURL;
	}

	public void redirectSession(String redirectURL, int redirectStatus) {
		redirectSession = true;
		redirectSessionURL = redirectURL;
		redirectSessionCode = redirectStatus;
	}

	public String getRedirectSessionMessage() {
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage) {
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Does nothing until an ioSession is set. Otherwise it raises MINA's both-idle count and fires
	 * sessionIdle through the filter chain, so filters and the handler react as they would to
	 * MINA's own idle detection.
	 */
	public void doIdle() {
		if (ioSession == null)
			return;
		ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
		ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
	}

}
