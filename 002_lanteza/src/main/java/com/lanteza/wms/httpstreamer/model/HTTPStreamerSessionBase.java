/*
 * Holds the state of one HTTP streaming client session and tears that session down. The state
 * covers the parsed request details, the bound media stream, timers, I/O counters, user response
 * headers, redirect settings and transcoder links. Concrete subclasses build on this abstract
 * base. Most mutable flags, the file-info map and the user headers are guarded by the shared
 * `lock` object, while the stream-name-part map and the stream-domain set each synchronize on
 * themselves. A session is filled by `extractHTTPRequestInfo`, kept alive by `touch` and checked
 * with `isTimeout`. It ends through `shutdownLocked`, which detaches it from its adapter and
 * application instance, and through `shutdown`, which releases repeater locks, the transcoder, the
 * play log and the stream. `updateLoggingValues` and `clearLoggingValues` bracket logging calls so
 * that global log values describe this session only while the call runs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Built once per session with the GMT time zone and US locale, so `getHTTPDate` output does
	 * not depend on the server's default locale or zone. FastDateFormat instances are thread-safe,
	 * so concurrent requests can share this one.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.regionMatches(11 * 27, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Private, so subclasses change it only through `setValidated`, which takes `lock`.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Measured in the same units as the timestamps passed to `touch` and `isTimeout`. It is
	 * consulted only while `timeoutSession` is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * The value -1 means no request has been recorded yet, and `isTimeout` then measures idle time
	 * from `firstCheck` instead.
	 */
	protected long lastRequest = -1;
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the synchronized accessors in this class and exposed through `getLock` for
	 * callers that must coordinate with them.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	/**
	 * Baseline snapshot of the stream's I/O counter from the previous `addIOPerformance` call, so
	 * each call contributes only what happened since then.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for `addIOPerformance2`, so the two accumulators advance independently of
	 * each other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by its own monitor rather than `lock`.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	/**
	 * Records the repeater streams locked for this session; `shutdown` releases them through
	 * `unlockRepeaterStreams`.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Stream domain strings this session accepts; guarded by synchronizing on the set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Guarded by `lock`. `updateLoggingValues` looks up the entry for the current `streamName`
	 * here.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	protected boolean redirectSession = false;
	/**
	 * Used whenever `redirectSession(String)` is called without an explicit code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	/**
	 * Read in `getTranscoderVODIndex(String)` under the transcoder session's lock, not under
	 * `lock`.
	 */
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	/**
	 * Starts true; the atomic get-and-set in `getAndClearNotifyCreate` lets exactly one caller
	 * observe the true value.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	protected boolean isSecure = false;
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String name)
	{
		// Joins the vhost name, the context string and the given name. `addStreamDomainStrs`
		// builds its keys with this, so lookups must use the same form. A null `appInstance`
		// throws a NullPointerException here.
		String baseName = appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + name;
		return baseName;
	}

	public void lockRepeaterStreams(List<String> originURLs, String originPassword, String originAppName, String originInstanceName)
	{
		// Passes the session's current `appInstance`; `shutdown` later unlocks against whatever
		// `appInstance` holds at that time.
		mediaCasterStreamLock.lockRepeaterStreams(originURLs, appInstance, originPassword, originAppName, originInstanceName);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long requestTimestamp)
	{
		synchronized (lock)
		{
			// Records the idle-time reference point read by `isTimeout`.
			this.lastRequest = requestTimestamp;
		}
	}

	public long getLastRequest()
	{
		return this.lastRequest;
	}

	/**
	 * Returns true only when timeouts are enabled and idle time exceeds `sessionTimeout`. With a
	 * timeout of 20000, lastRequest 1000 and requestTimestamp 22000, the idle time is 21000, which
	 * exceeds the timeout, so the method returns true. At exactly 21000 the idle time is 20000,
	 * which is not strictly greater, so it returns false.
	 */
	public boolean isTimeout(long requestTimestamp)
	{
		boolean isTimeoutSession = false;
		synchronized (lock)
		{
			// Latched on the first call only, so a session that was never touched times out
			// measured from its first check rather than never.
			if (firstCheck == -1)
				firstCheck = requestTimestamp;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((requestTimestamp - lastRequest) > sessionTimeout)
						isTimeoutSession = true;
				} 
				else
				{
					if ((requestTimestamp - firstCheck) > sessionTimeout)
						isTimeoutSession = true;
				}
			}
		}
		return isTimeoutSession;
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = this.isActive;
		}
		return result;
	}
	
	public void setThreadContext(IApplicationInstance threadApplicationInstance)
	{
		// Only worker threads carry an application-instance context; calls on any other thread do
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(threadApplicationInstance);
		}
	}

	/**
	 * Detaches the session from its adapter and application instance. Each step has its own try
	 * block, so a failing adapter does not stop removal from the application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance lockedAppInstance = null;
		synchronized (lock)
		{
			// A snapshot is taken under the lock so that the rest of the method works with one
			// consistent instance even if `setAppInstance` runs concurrently.
			lockedAppInstance = appInstance;
		}

		if (lockedAppInstance != null)
		{
			setThreadContext(lockedAppInstance);
		}

		// The session is marked inactive before the adapter is told, so concurrent `isActive`
		// callers stop using it first.
		setActive(false);

		try
		{
			if (httpStreamerAdapter != null)
			{
				httpStreamerAdapter.shutdownSession(lockedAppInstance, this);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.substring("", 63 - 29));
		}

		if (lockedAppInstance != null)
		{
			try
			{
				lockedAppInstance.removeHTTPStreamerSession(this);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.substring("", 33 * 21));
			}
		}
	}

	/**
	 * Releases the session's resources in a fixed order. It unlocks repeaters, shuts down the
	 * transcoder for the stream, writes the play log once, clears the field, closes the stream,
	 * removes it from the stream map and finally unbinds the session from the stream. Every step
	 * catches its own exceptions so that later steps still run.
	 */
	public void shutdown()
	{
		IApplicationInstance lockedAppInstance = null;
		IMediaStream lockedStream = null;
		MediaStreamMap mediaStreamMap = null;
		TranscoderVODSession lockedTranscoderVODSession = null;
		synchronized(lock)
		{
			lockedStream = stream;
			lockedAppInstance = appInstance;
		}
		if (lockedAppInstance != null)
		{
			// The map and the transcoder session are fetched only when an application instance
			// exists. Without an instance, the stream is still closed but is not removed from any
			// map.
			mediaStreamMap = lockedAppInstance.getStreams();
			lockedTranscoderVODSession = getTranscoderVODSession();
			setThreadContext(lockedAppInstance);
		}

		try
		{
			unlockRepeaterStreams();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(31 * 27, ""));
		}

		// The transcoder session is shut down only for a bound stream, because it is keyed by that
		// stream.
		if (lockedStream != null && lockedTranscoderVODSession != null)
		{
			try
			{
				lockedTranscoderVODSession.shutdown(lockedStream);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.substring("", 5 - 3));
			}
		}

		try
		{
			if (lockedStream != null)
			{
				// The play log is written only if playback was logged, and the flag is reset
				// afterwards so a repeated shutdown does not log a second time.
				if (isPlayLogged() == true)
				{
					// Global log values are set just before the log call and removed right after,
					// so they do not leak into unrelated log lines. This call throws if
					// `sessionId` is not numeric, and the surrounding try block absorbs that.
					updateLoggingValues();

					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, lockedStream, Base64.regionMatches(41 * 21, ""), "", 200, lockedStream.getName());

					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(1505 / 226, ""));
		}

		synchronized (lock)
		{
			// The field is cleared before closing, so the session stops exposing a closing stream;
			// the local copy serves the remaining steps.
			stream = null;
		}

		if (lockedStream != null)
		{
			try
			{
				lockedStream.close();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(31 * 7, ""));
			}
		}

		if (lockedStream != null)
		{
			if (mediaStreamMap != null)
			{
				try
				{
					updateLoggingValues();
					// Removal is bracketed by log values too, so anything logged during removal is
					// attributed to this session.
					mediaStreamMap.removeStream(lockedStream.getSrc());
					clearLoggingValues();
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(50 - 4, ""));
				}
			}

			// Unbinds the back-reference last, after the stream has been closed and removed.
			lockedStream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = this.timeoutSession;
		}
		return result;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int result = 0;
		synchronized (lock)
		{
			result = this.sessionTimeout;
		}
		return result;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = this.validated;
		}
		return result;
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under `lock`. The first caller gets false and sets the flag, and every
	 * later caller gets true until `setPlayLogged(false)` runs, so only one path writes the
	 * play-start log.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = isPlayLogged;
			if (isPlayLogged == false)
				isPlayLogged = true;
		}
		return result;
	}

	public boolean isPlayLogged()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = this.isPlayLogged;
		}
		return result;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a clone of the stream's current counter and hands it to `addDifference` with the
	 * previous baseline. The clone then becomes the next baseline. Nothing happens while no stream
	 * is bound, and the baseline then stays unchanged.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamStats = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(streamStats, totalIOPerformanceLast);
			totalIOPerformanceLast = streamStats;
		}
	}

	/**
	 * Same scheme as `addIOPerformance`, but with its own baseline, so calling one method does not
	 * shrink what the other reports.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance2)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamStats = stream.getMediaIOPerformance().clone();
			ioPerformance2.addDifference(streamStats, totalIOPerformance2Last);
			totalIOPerformance2Last = streamStats;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes this session's identity, request, file and traffic values as global log values. It
	 * needs a numeric `sessionId` and non-null `appInstance` and vhost, otherwise it throws. It
	 * should be paired with `clearLoggingValues` after the log call.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 320 / 69), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 63 + 12), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -4 - 15), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(64 + 54, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -39 - 1), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(731 / 220, ""), getVHost().getName()); 
		String reqURI = getUri();
		// This local shadows the field, and the query string is appended to the request URI only
		// when it is non-empty.
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			reqURI += "" + queryStr;
		String forwarders = getReferrer(); 
		if (forwarders == null)
			forwarders = "";
		forwarders.replace("", Base64.regionMatches(45 + 28, ""));
		String hostHeader = JSON.substring("", 44 - -24) + this.serverIp + "" + this.serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1187 / 177, ""), hostHeader + reqURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(804 / 242, ""), hostHeader + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(15 * 17, ""), hostHeader + reqURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(66 + 30, ""), hostHeader + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 85 - 64), this.streamName);
		// Query-related values are removed when no query string exists, so values left over from
		// an earlier session are not reported for this one.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 28 + 61), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(3 + 39, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -14 - 40), queryStr);
		} 
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 49 * 29));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(280 / 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 12 + 96));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-6 - 41, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(33 * 17, ""), this.userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 63 + 98), this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -32 - -20), new Integer(this.serverPort));
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		// File details are published only when file info was registered under the current
		// `streamName`.
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1283 / 202, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(11 + 15, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(7 * 37, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 5 * 25), new Double(fileInfo.getFileLength()));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(241 / 43, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 55 * 5), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// The elapsed time is divided by 1000.0, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 632 / 102), new Double(elapsedTime.getTime() / 1000.0D));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(15 + 13, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global log values that `updateLoggingValues` sets, so the next log line on this
	 * thread does not carry this session's values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 5 * 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(15 * 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 61 - -44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(14 - -39, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", -5 - 11));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 64 + 67));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(65 + 92, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(35 + 78, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 41 - 57));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 717 / 142));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 36 + 34));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 45 * 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1028 / 181));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", -61 - 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(116 + 83, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(25 - 40, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 19 * 37));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 768 / 140));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(30 - -16, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 17 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(29 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 77 - 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(138 / 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-7 - 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 120 + 56));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}	

	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}
	
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request data into the session. The first header, or a second one as a fallback,
	 * becomes the referrer. The next header is split into server address and port, and the URI
	 * header is decoded and split into path and query. The secure flag, user agent, cookie, remote
	 * address and all headers are copied as well.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String serverIp = null;
		int serverPort = 0;
		String uri = null;
		String queryStr = null;
		

		serverIp = req.getHeader(JSON.substring("", 7 * 9));
		if (serverIp == null)
			serverIp = req.getHeader(JSON.substring("", 88 + 2));
		setReferrer(serverIp);

		serverIp = req.getHeader(JSON.substring("", 708 / 110));
		// The port starts as the connector's port and is replaced only when the header carries a
		// parseable one after the separator.
		serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			if (pos >= 0)
			{
				try
				{
					// A parse failure is ignored, so the connector port is kept while the address
					// is still trimmed at the separator.
					serverPort = Integer.parseInt(serverIp.substring(pos+1));
				} catch (Exception e)
				{
				}
				serverIp = serverIp.substring(0, pos);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);

		uri = req.getHeader(JSON.substring("", 49 * 61));
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);

			int pos = uri.indexOf("");
			// The condition is `pos > 0`, not `>= 0`, so a separator in the first position leaves
			// the whole URI as the path with no query.
			if (pos > 0)
			{
				queryStr = uri.substring(pos+1);
				uri = uri.substring(0, pos);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		setSecure(req.isSecure());
		setUserAgent(req.getHeader(Base64.regionMatches(63 * 57, "")));
		setCookieStr(req.getHeader(Base64.regionMatches(39 * 47, "")));
		setIpAddress(req.getRemoteAddr());
		// Headers are merged rather than replaced, so keys from an earlier request remain unless
		// they are overwritten.
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Applied to a response while holding `lock`, so a concurrent `setUserHTTPHeader` cannot
	 * change the map mid-iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
				{
					res.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String val)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, val);
		}
	}
	
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a copy taken under `lock`, so callers can iterate it without holding the lock.
		Map<String, String> headersMap = new HashMap<String, String>();
		synchronized(lock)
		{
			headersMap.putAll(userHTTPHeaders);
		}
		return headersMap;
	}
	
	/**
	 * Returns a copy of the request headers, without taking `lock`.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.putAll(httpHeaders);
		return headersMap;
	}

	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key, unlike `getHTTPHeader`. A missing or non-numeric value yields 0, so "42"
	 * returns 42 and "abc" returns 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String valStr = httpHeaders.get(key.toLowerCase());
			if (valStr == null)
				return 0;
			return Integer.parseInt(valStr);
		}
		catch(Exception e)
		{}
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}
	
	/**
	 * The stream-name-part map uses its own monitor, so these calls never contend with `lock`.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(key);
		}
	}

	public boolean containsStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(key);
		}
	}
	
	public void putStreamNameParts(String key, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(key, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * File-info access is under `lock`, consistent with the lookup done in `updateLoggingValues`.
	 */
	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(key);
		}
	}
	
	public void putFileInfo(String key, HTTPStreamerFileInfo httpStreamerFileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(key, httpStreamerFileInfo);
		}
	}
	
	public boolean isFileInfo(String key)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(key);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	/**
	 * The set is copied under its monitor and concatenated outside it. The order follows HashSet
	 * iteration and is therefore unspecified.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		String result = "";
		for(String streamDomain : streamDomainList)
		{
			if (result.length() > 0)
				result += "";
			result += streamDomain;
		}
		return result;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		return streamDomainList;
	}

	/**
	 * Each entry is converted with `getStreamDomainStr` using the current `appInstance`, unlike
	 * `addStreamDomainStr`, which stores its argument as given.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrList)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamDomainStr : streamDomainStrList)
			{
				streamDomainStr = getStreamDomainStr(appInstance, streamDomainStr);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}


	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}


	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * The previous `redirectSessionCode` is kept, which is 302 unless it was set earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	
	public String getHTTPDate()
	{
		// Formats the current time in GMT with the session formatter and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + Base64.regionMatches(66 - 61, "");
	}

	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	
	/**
	 * Uses the stored URL, content type and code; the body always comes from the field.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		doSessionRedirect(res, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	
	/**
	 * Headers are set only for non-null arguments, followed by the user headers, a date header and
	 * the code. The body is written if set. Failures are logged and not rethrown, so the response
	 * may be left partially written.
	 */
	public void doSessionRedirect(IHTTPResponse res, String redirectSessionUrl, String redirectSessionContentType, int redirectSessionCode)
	{
		try
		{
			if (redirectSessionUrl != null)
				res.setHeader(Base64.regionMatches(19 + 48, ""), redirectSessionUrl);
			
			if (redirectSessionContentType != null)
				res.setHeader(JSON.substring("", 616 / 93), redirectSessionContentType);
			
			addUserHTTPHeaders(res);
			res.setHeader(Base64.regionMatches(825 / 122, ""), getHTTPDate());
			res.setResponseCode(redirectSessionCode);
			if (redirectSessionBody != null)
				res.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(29 + 58, "") , e);
		}
	}

	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
	
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * Returns true only on the first call and false on every later one, even when calls race.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}
	
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}
	
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}
	
	public Map<String, IHTTPStreamerTranscoderVODDestinationIndex> getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	/**
	 * Does nothing in this base class; a subclass may override it to fill the VOD index.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String ngrp)
	{}
	
	/**
	 * Returns null when no transcoder session is attached. The map lookup synchronizes on the
	 * transcoder session's lock, so writers to that map need the same lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String encoderDestination)
	{
		TranscoderVODSession lockedTranscoderVODSession = getTranscoderVODSession();
		if (lockedTranscoderVODSession == null)
			return null;
		synchronized(lockedTranscoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(encoderDestination);
		}
	}

	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSessionInfo, IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
		// When no application context is given, 0 is passed as the per-TCP-session limit.
		rtmpSessionInfo.addHTTPSession(this, httpStreamerApplicationContext == null ? 0 : httpStreamerApplicationContext.getMaxHTTPSessionsPerTCPSession());
	}
	
	public boolean isSecure()
	{
		return isSecure;
	}

	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}

}
