/*
 * Serves Smooth Streaming HTTP traffic that arrives as RtmpRequestMessage objects on an IoSession.
 * serviceMsg picks a handler from the request path's suffix: manifest, media fragment, data
 * fragment, client access policy file, or publish. Each playback handler follows the same path:
 * decode the URL, find the application context, run the HTTP-origin license check at most once per
 * 5000 ms, get or create a streamer session, resolve the stream name, then validate and notify. It
 * then builds the body from a VOD index, DVR stores or live packetizers. When a handler sets no
 * response, it either parks the request on the RtmpSessionInfo, where service replays it on later
 * type-3 calls until requestTimeout expires, or answers 404. Chunked publish uploads keep their
 * parse state on the session between calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves as its own IHTTPSessionFactory: the handlers pass this adapter to getOrCreateSession, so
 * sessions it creates come from createHTTPSessionInstance. The handlers later cast them to
 * HTTPStreamerSessionSmoothStreamer without a check.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Single logger key shared by every log call in the class, including the static-looking calls
	 * made from instance methods.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so it is shared by every adapter instance; when true, manifests and fragment results
	 * are traced to System.out instead of the logger.
	 */
	public static boolean doDebug = false;

	/**
	 * Per-instance flag set in init from adapter properties, VHost properties and the logger
	 * level; it gates logger output from canHandle, serviceMsg and the fragment send size.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum age in milliseconds of the cached client access policy before onClientAccessPolicy
	 * reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Bookkeeping for one Smooth session id while fragment requests are tracked; instances live in
	 * debugSessions and are only touched while holding that map's lock.
	 */
	class DebugSession
	{
		/**
		 * Keyed by the fragment start timecode as text, the same key dumpDebugRequests prints and
		 * the success path removes.
		 */
		Map<String, DebugRequest> debugRequests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * One outstanding fragment request: its fragment type (9 video, 8 audio, as in onISMVData) and
	 * start timecode kept as a string.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Background loop that prints the outstanding debug requests about once a second; it needs its
	 * adapter field set before start, otherwise each iteration throws and the catch prints the
	 * exception.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter = null;

		public void run()
		{
			System.out.println(Base64.regionMatches(24 - 21, ""));

			for (;;)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					// Exceptions are printed and the loop keeps running; nothing here stops the
					// thread.
					System.out.println(JSON.substring("", 34 + 84) + e.toString());
				}
			}
		}
	}

	/**
	 * Path template of the client access policy file; it may hold variables that
	 * getClientAccessPolicyFile expands once, after init may have replaced it from properties.
	 */
	protected String clientAccessPolicyPath = JSON.substring("", 297);

	/**
	 * True once the path template has been expanded; until then each getClientAccessPolicyFile
	 * call retries the expansion.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in ms of the last successful policy read; -1 means never read, which together with the
	 * null string forces a read on the first request.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; null until a read succeeds, and kept when a later read fails.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Maximum age of a parked pending request before service drops it with 404.
	 */
	protected int requestTimeout = 12000;						// in milliseconds
	/**
	 * Idle time after which a connection marked close-on-idle is closed once it has nothing left
	 * to write.
	 */
	protected int tcpTimeToLive = 500;							// in milliseconds
	/**
	 * Idle time for keep-alive connections with nothing to write, and also the limit for a write
	 * backlog that stops shrinking.
	 */
	protected int tcpKeepAliveTimeout = 5000;					// in milliseconds

	/**
	 * When non-null, the fragment handlers register each request here and remove it after a
	 * successful send, so the map holds requests still unanswered.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	// query parameter names
	protected String playStartQueryParameter = Base64.regionMatches(1113, "");
	/**
	 * These names are defaults that init may replace from properties. The handlers read the named
	 * values from the request query, and onManifest writes the names into the manifest template
	 * placeholders.
	 */
	protected String playDurationQueryParameter = JSON.substring("", 357);
	protected String playSeekQueryParameter = JSON.substring("", 5);
	protected String ngrpQueryParameter = JSON.substring("", 4);

	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * super.init must run first because the property and VHost lookups below read super.properties
	 * and super.vhost. The DVR player adapter is replaced with the Smooth Streaming variant, which
	 * the handlers cast to DvrPlayerAdapterSmoothStreaming.
	 */
	public void init()
	{
		super.init();
		setSessionProtocol(0);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// The override happens before any expansion, so the configured value is the one
		// getClientAccessPolicyFile later expands.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.regionMatches(1121, ""), clientAccessPolicyPath);

		// Each timeout keeps its field default when the property is absent, because the current
		// value is passed as the fallback.
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches(112, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.regionMatches(145, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches(19 - 20, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(32 - -16, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.substring("", 17), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(90, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(149, ""), ngrpQueryParameter);

		// debug logging enabled at a number of levels - this get catches the adapter properties
		debugLog = getProperties().getPropertyBoolean(Base64.regionMatches(3, ""), debugLog);

		// debug logging enabled at a number of levels - this get catches the VHost properties
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.substring("", 894 / 131), debugLog);

		// debug logging enabled at a number of levels - this get catches the VHost properties
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(4, ""), debugLog);

		// debug logging enabled at a number of levels - this get catches the logger level
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String contextStr)
	{
		int start = contextStr.indexOf("");
		if (start >= 0)
			contextStr = contextStr.substring(0, start);

		// The decision itself belongs to the base class; this override only narrows the context
		// string and logs the result when debugLog is set.
		boolean ret = super.canHandle(contextStr);
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(41 - 9, "") + contextStr + JSON.substring("", -51 - -56) + ret);
		return ret;
	}

	/**
	 * Builds one line per outstanding request across all tracked sessions while holding the
	 * debugSessions lock, then prints outside the lock; in this class it is called from
	 * DebugThread.run.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", -54 - 36));
		synchronized (debugSessions)
		{
			for (String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				// A null value can only appear if something stored one under a key; the check
				// keeps the dump from failing on it.
				if (debugSession == null)
					continue;
				for (String startTime : debugSession.debugRequests.keySet())
				{
					DebugRequest debugRequest = debugSession.debugRequests.get(startTime);
					sb.append(Base64.regionMatches(45 * 53, "") + sessionId + "" + startTime + "" + debugRequest.fragmentType + "\n");
				}
			}
		}

		if (sb.length() > 0)
			System.out.println(sb.toString());
	}

	/**
	 * Entry point for every request on the connection. Type-3 requests are handled here without
	 * routing: they replay a parked pending request or manage idle and stalled connections. Every
	 * other type goes straight to serviceMsg.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
			// The per-connection RtmpSessionInfo holds the pending request, the close-on-idle
			// flag, the write-stall tracker and the attached HTTP streamer sessions.
			RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(43 - 25, ""));

			// The pending request is cleared before replay so the handler can park it again;
			// isPendingRequest afterwards therefore means the replay still could not answer it.
			RtmpRequestMessage rtmpPendingRequest = rtmpInfo.getAndClearPendingRequest();
			if (rtmpPendingRequest != null)
			{
				serviceMsg(now, ioSession, rtmpPendingRequest, rtmpResponse);
				
				// Example: a request created at 1000 ms that is still pending at 13500 ms with
				// requestTimeout 12000 is 12500 ms old, so it is cleared again and answered with
				// 404 instead of waiting longer.
				if (rtmpInfo.isPendingRequest() && (now - rtmpPendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(580 / 104, "") + requestTimeout);
					rtmpPendingRequest = rtmpInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				long idleTime = now - ioSession.getLastIoTime();
				long bytesToWrite = ioSession.getScheduledWriteBytes();
				boolean closed = false;
				// Nothing is queued for writing, so the stall tracker is reset to -1 and only idle
				// time since the last I/O decides whether to close.
				if (bytesToWrite <= 0)
				{
					rtmpInfo.setLastBytesToWriteBytes(-1);
					if (rtmpInfo.isCloseOnIdle())
					{
						// Close-on-idle connections use the shorter tcpTimeToLive; the closed flag
						// is not set on this path, so attached sessions are still touched below.
						if (idleTime >= tcpTimeToLive)
							ioSession.close();
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							ioSession.close();
							closed = true;
						}
					}
				}
				else
				{
					long lastBytesToWrite = rtmpInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpInfo.getLastBytesToWriteTimecode();
					// A new or changed backlog restarts the stall timer. Example: 8000 bytes
					// queued at 0 ms and still 8000 at 6000 ms with tcpKeepAliveTimeout 5000
					// closes the connection, while a drop to 7000 at 3000 ms records a new start
					// time instead.
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpInfo.setLastBytesToWriteTimecode(now);						
					}
					else
					{
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							ioSession.close();
							closed = true;
						}
					}
				}
				
				// touch the IHTTPStreamerSession instance associated with this RTMPInfo
				if(!closed)
				{
					// Touching every attached session keeps their timeouts from expiring while the
					// TCP connection itself stays open.
					Set<IHTTPStreamerSession> httpStreamerSessions = (Set<IHTTPStreamerSession>) (Set) rtmpInfo.getHTTPSession();
					for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessions)
						httpStreamerSession.touch(now);
				}
			}
		}
		else
			serviceMsg(now, ioSession, rtmpRequest, rtmpResponse);
	}

	/**
	 * Routes one request to a handler. Chunked messages skip the HTTP wrapper and path checks,
	 * because onPublishChunked works on the raw message body across several calls.
	 */
	public void serviceMsg(long now, IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// Fetched here so the close-on-idle flag can be stored before dispatch; the handlers
			// fetch the same attribute again.
			RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.substring("", -3 - -49));

			if (rtmpRequest.isChunkedMsg())
			{
				onPublishChunked(now, ioSession, rtmpRequest.getVHost(), rtmpRequest, rtmpResponse);
			}
			else
			{

				String smoothStreamingRequest = rtmpRequest.getPath();
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches(-33 - 47, "") + smoothStreamingRequest);

				int start = smoothStreamingRequest.indexOf("");
				if (start >= 0)
					smoothStreamingRequest = smoothStreamingRequest.substring(0, start);

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

				// When checkValidRequest rejects the request, nothing is dispatched and no
				// response code is set in this method.
				if (!checkValidRequest(httpRequest, httpResponse))
					return;

				IVHost vhost = rtmpRequest.getVHost();

				String connectionHeader = httpRequest.getHeader(JSON.substring("", 254 / 70));

				// Recomputed on every request from a header compared case-insensitively, so each
				// request on a connection can change how service treats idle time.
				boolean closeOnIdle = false;
				if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.substring("", 24 - -4)))
					closeOnIdle = true;
				
				rtmpInfo.setCloseOnIdle(closeOnIdle);

				// Suffix tests run in order and the first match wins; a path that matches none of
				// them reaches no handler and gets no response code here.
				if (smoothStreamingRequest.endsWith(JSON.substring("", 96 - 15)))
				{
					onManifest(now, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (smoothStreamingRequest.endsWith(JSON.substring("", -62 - 53)) || smoothStreamingRequest.endsWith(JSON.substring("", 5 + 17)))
				{
					onISMVData(now, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (smoothStreamingRequest.endsWith(JSON.substring("", 34 - -6)))
				{
					onISMDData(now, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (smoothStreamingRequest.endsWith(JSON.substring("", -37 - -42)))
				{
					onClientAccessPolicy(now, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (smoothStreamingRequest.endsWith(Base64.regionMatches(281 / 41, "")) || smoothStreamingRequest.indexOf(JSON.substring("", 43 * 23)) >= 0)
				{
					onPublish(now, ioSession, vhost, httpRequest, httpResponse);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(54 + 7, ""), e);
		}
	}

	/**
	 * Expands the path template once per adapter, using replacement values for the VHost name and
	 * home path. If vhost is still null, the unexpanded path is returned and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> replaceEnv = new HashMap<String, String>();
			replaceEnv.put(Base64.regionMatches(23 * 63, ""), super.vhost.getName());
			replaceEnv.put(Base64.regionMatches(1228 / 232, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, replaceEnv);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the client access policy text from a cache that is refreshed from disk at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. When there is no usable text it answers 404.
	 */
	public void onClientAccessPolicy(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Example: a read at 10000 ms serves the cache for requests up to 15000 ms; a request
			// at 15001 ms is more than 5000 ms later and rereads the file.
			if (clientAccessPolicyStr == null || (now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File f = getClientAccessPolicyFile();
				// When the file is missing, lastClientAccessPolicyRead is not updated, so the
				// existence check repeats on every request while any earlier cached text is still
				// served.
				if (f.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sf = new StringBuffer();
						br = new BufferedReader(new FileReader(f));
						String line = null;
						while ((line = br.readLine()) != null)
							sf.append(line + "\n");
						// The cache is replaced only after the whole file has been read; a read
						// error is swallowed and leaves the previous text in place.
						clientAccessPolicyStr = sf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						// The reader is closed on both success and failure; close errors are
						// ignored.
						if (br != null)
							try
							{
								br.close();
							}
							catch (Exception e)
							{
							}
					}
					lastClientAccessPolicyRead = now;
				}
			}

			boolean serveClientAccessPolicy = true;

			// Both a never-read policy and an empty file produce 404 rather than an empty 200
			// body.
			if (clientAccessPolicyStr == null)
				serveClientAccessPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				serveClientAccessPolicy = false;

			try
			{
				if (serveClientAccessPolicy)
				{
					httpResponse.setHeader(JSON.substring("", 4 - 24), "");
					httpResponse.setHeader(JSON.substring("", 758 / 248), "");
					httpResponse.setHeader(JSON.substring("", 100 + 47), "");
					// The body goes through setResponseBody with the request's byte range, so
					// range requests against the policy are honored the same way as manifests and
					// fragments.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(15 * 37, ""), e);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(1188 / 179, ""), e);
		}
	}

	/**
	 * Returns the given session, or else a new HTTPStreamerSessionSmoothStreamer filled from the
	 * request. The new session is not registered anywhere; it only gives resolveStreamName a
	 * session to work with before, or without, a real one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession ret = httpStreamerSession;
		if (ret == null)
		{
			ret = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				ret.extractHTTPRequestInfo(httpRequest);
		}
		return ret;
	}

	/**
	 * Builds and sends the manifest for VOD, DVR or live playback, with single streams or SMIL
	 * multi-bitrate playlists. First it checks that every needed stream is ready, and parks the
	 * request as pending when repeater or live data is not there yet. Then it creates or updates
	 * the session, validates it, and renders the manifest text with the session and query
	 * placeholders filled in.
	 */
	public void onManifest(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// was4xx means a response has been decided, including the 200 at the end; isPendingRequest
		// means the request should be parked. When neither is set after the block, the answer is
		// 404.
		boolean was4xx = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) rtmpSession.getAttribute(Base64.regionMatches(124 - 17, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext notifyRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 20 marks a manifest request for notifyStreamerRequest and the module hook.
		notifyRequestContext.setRequestType(20);
		notifyRequestContext.setRequest(httpRequest);

		// Every break leaves the labelled block and falls through to the pending-or-404 decision
		// at the end of the method.
		manifest:
		try
		{

			// The request URI is taken from a request header rather than from the message path and
			// is URL-decoded before parsing; when the header is absent, nothing in the block runs
			// and the answer is 404.
			String smoothStreamingRequest = httpRequest.getHeader(Base64.regionMatches(233 / 64, ""));
			if (smoothStreamingRequest != null)
			{
				smoothStreamingRequest = HTTPStreamerUtils.urlDecode(smoothStreamingRequest);

				if (doDebug)
					System.out.println(Base64.regionMatches(7 * 11, "") + smoothStreamingRequest);
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(smoothStreamingRequest, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				// A missing application context is logged and answered with 404; the 4xx header
				// helper then receives a null context.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 185) + smoothStreamingRequest + Base64.regionMatches(113, "") + appName + "" + appInstanceName);
					break manifest;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				// The thread context is set before any application-level lookup so that work done
				// for this request runs under its application instance.
				setThreadContext(applicationInstance);

				String streamName = smoothStreamingURL.getStreamName();
				String streamDomainStr = getStreamDomainStr(applicationInstance, streamName);

				boolean isLive = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				// DVR mode depends on the query parameters as well as the application instance, so
				// the same stream can be requested live or as DVR.
				boolean isDvr = isDvr(applicationInstance, queryParams);

				// Filled by determineDvrStreamVersion during the readiness checks and stored in
				// the session's DvrSessionInfo, so later fragment requests use the same store
				// versions as this manifest.
				HashMap dvrStreamVersions = new HashMap();

				int mediaReaderContentType = 0;

				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

				// The DVR store id depends on both the DVR and repeater flags, and the same id is
				// used for every stream manager lookup below.
				String dvrId = determineDvrId(isDvr, isRepeater);
				String sessionIdDvr = null;

				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// lastHTTPOriginLicenseCheck lives in the base class, so one check per 5000 ms
					// covers every handler. The timestamp is updated before checking, so requests
					// within 5000 ms of a failed check are not rechecked.
					if (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = now;

						boolean valid = false;
						try
						{
							String ekey = (String) MediaStreamBase.sinfo.get("");
							BigInteger esig = (BigInteger) MediaStreamBase.sinfo.get("");
							String fact = RTMPRequestAdapter.fS(esig.toByteArray(), ekey);

							if (fact.indexOf(Base64.regionMatches(1270 / 232, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
							else if (fact.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.substring("", 108 + 10)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
						}
						catch (Exception e)
						{
							// Any exception while reading or checking the values counts as a
							// failed check.
							valid = false;
						}

						if (!valid)
						{
							// The LicensingException is caught by the outer catch, logged, and
							// with no pending flag set the request ends with 404.
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
				// Manifest requests pass a null session id, unlike fragment requests, which pass
				// the id parsed from the fragment URL.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdDvr, streamDomainStr, httpOriginOn, isDvr, now);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean createdSession = httpSessionResponse.didCreate;

				// The name is resolved through a fresh phantom session rather than the session
				// just obtained; a null resolved name ends the request with 404.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), applicationInstance, isRepeater, streamName);

				if (streamNameParts.resolvedName == null)
					break manifest;

				ILiveStreamPacketizer streamPacketizer = null;

				// parse playlist
				SmoothStreamingLivePlaylist livePlaylist = null;
				boolean hasSMILFile = false;

				// Readiness checks run before the session is updated; they decide between serving
				// the manifest now, parking it, or answering 404.
				if (isDvr)
				{
					mediaReaderContentType = applicationInstance.getMediaReaderContentType(streamNameParts.streamExt);
					// Content type 2 is treated as a SMIL multi-bitrate playlist throughout the
					// class (hasSMILFile).
					hasSMILFile = (mediaReaderContentType == 2);
					if (hasSMILFile)
					{
						// For SMIL the playlist file itself must exist before it is parsed;
						// otherwise the answer is 404.
						if (!doesFileExist(smoothStreamingAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break manifest;

						livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
						if (livePlaylist == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", -9 - 35) + smoothStreamingRequest);
							break manifest;
						}

						boolean smilStreamNamesMissing = false;

						List<String> bitrates = livePlaylist.getBitrates();
						// Bitrates are also kept as longs, because the multi-bitrate alignment
						// lookup below takes them in that form.
						List<Long> bitratesLong = bitratesToLongs(bitrates);
						Iterator<String> bitratesIterator = bitrates.iterator();
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();

						// Each SMIL entry must resolve, have a DVR stream manager, and have a
						// loaded store. A missing entry sets the flag and continues, so repeater
						// pulls start for every entry before the request gives up; a name that
						// does not resolve stops the loop without setting the flag.
						while (bitratesIterator.hasNext())
						{
							String bitrate = bitratesIterator.next();

							SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(bitrate);

							HTTPStreamerStreamNameParts playlistItemNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
							if (playlistItemNameParts.resolvedName == null)
								break;

							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, playlistItemNameParts.repeaterName);

							String playlistItemStreamName = playlistItemNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, playlistItemStreamName, true);
							if (dvrStreamManager == null)
							{
								// In repeater mode a missing manager is expected while the repeat
								// starts, so the request waits as pending; otherwise the miss is
								// logged and answered with 404.
								if (isRepeater)
									isPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 64 + 76), JSON.substring("", 37 - 18), smoothStreamingRequest, playlistItemStreamName));

								smilStreamNamesMissing = true;
								continue;
							}

							// The version is recorded in dvrStreamVersions under the stream name,
							// and that map later goes into DvrSessionInfo.
							String streamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, playlistItemStreamName);

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
									isPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(13 * 61, ""), JSON.substring("", -28 - -39), smoothStreamingRequest, playlistItemStreamName, streamVersion));

								smilStreamNamesMissing = true;
								continue;
							}

							dvrStreamStores.add(dvrStreamStore);
						}

						if (smilStreamNamesMissing)
							break manifest;

						// check if it is ready
						if (dvrPlaylistRequest == null)
						{
							// The playlist request is built once from all stores and the query
							// parameters, and the same object is reused for the readiness test and
							// the session info.
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryParams);
						}

						// A store set that is not ready yet parks the request instead of answering
						// 404, in repeater mode or not.
						if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
						{
							isPendingRequest = true;
							smilStreamNamesMissing = true;
						}
						
						if (smilStreamNamesMissing)
							break manifest;

						// The alignment ties the bitrates of all stores to a shared fragment
						// index; its id goes into DvrSessionInfo, and fragment requests look it up
						// through getPlaylistAlignment.
						if (dvrPlaylistAlignment == null)
							dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitratesLong, dvrStreamStores);

					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break manifest;

						if (isRepeater)
							startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

						String streamNameResolved = streamNameParts.resolvedName;

						// A single DVR stream follows the same manager, version and loaded-store
						// checks as one SMIL entry, but the first failure ends the loop at once.
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, streamNameResolved, true);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								isPendingRequest = true;
								break manifest;
							}

							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 17 * 11), Base64.regionMatches(1221 / 179, ""), smoothStreamingRequest, streamNameResolved));

							break manifest;
						}

						String streamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamNameResolved);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (isRepeater)
							{
								isPendingRequest = true;
								break manifest;
							}

							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -48 - 33), Base64.regionMatches(31 * 11, ""), smoothStreamingRequest, streamVersion));
							break manifest;
						}

						if (dvrPlaylistRequest == null)
						{
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);
						}

						// Not ready only parks the request; the playlist request built here is
						// reused when the manifest body is rendered.
						if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
						{
							isPendingRequest = true;
							break manifest;
						}
					}
				}
				else if (isLive)
				{
					// Live readiness means that each stream has a Smooth Streaming packetizer
					// holding enough buffered playlist.
					MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
					mediaReaderContentType = applicationInstance.getMediaReaderContentType(streamNameParts.streamExt);
					hasSMILFile = (mediaReaderContentType == 2);

					// Default minimum playlist length in ms that a live packetizer must hold
					// before a manifest is served; the Smooth Streaming app context overrides it.
					int minPlaylistDuration = 20000;
					if (smoothStreamingAppContext != null)
						minPlaylistDuration = smoothStreamingAppContext.getMinPlaylistStartDuration();

					if (hasSMILFile)
					{
						livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
						if (livePlaylist == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 55 - 26) + smoothStreamingRequest);
							break manifest;
						}

						boolean smilStreamNamesMissing = false;
						Iterator<String> bitratesIterator = livePlaylist.getBitrates().iterator();
						while (bitratesIterator.hasNext())
						{
							String bitrate = bitratesIterator.next();
							SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(bitrate);

							// As in the DVR case, a missing packetizer sets the flag and continues
							// so every repeater pull starts; a packetizer that is too short marks
							// the request pending without skipping the remaining entries.
							HTTPStreamerStreamNameParts playlistItemNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
							if (playlistItemNameParts.resolvedName == null)
								break;

							if (isRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, playlistItemNameParts.repeaterName);

							ILiveStreamPacketizer testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistItemNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (testStreamPacketizer == null)
							{
								if (isRepeater)
									isPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 9 - 10) + playlistItemNameParts.resolvedName + JSON.substring("", -54 - 56) + super.liveStreamPacketizer);

								smilStreamNamesMissing = true;
								continue;
							}

							// The packetizer is cast without a check, so a packetizer of another
							// class here ends in the outer catch and a 404.
							if (!((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).testPlaylistDuration(minPlaylistDuration))
							{
								smilStreamNamesMissing = true;
								isPendingRequest = true;
							}
						}

						if (smilStreamNamesMissing)
							break manifest;
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break manifest;

						if (isRepeater)
							startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
						
						// The lookup passes false as the last argument, as every packetizer lookup
						// in this class does, and a null result means no packetizer exists for the
						// name.
						streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (streamPacketizer == null)
						{
							if (isRepeater)
							{
								isPendingRequest = true;
								break manifest;
							}

							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 560 / 125) + smoothStreamingRequest + Base64.regionMatches(1101 / 178, "") + super.liveStreamPacketizer);
							break manifest;
						}

						// A packetizer with too little buffered data parks the request, so the
						// player's manifest request is answered once enough media has arrived.
						if (!((LiveStreamPacketizerSmoothStreaming) streamPacketizer).testPlaylistDuration(minPlaylistDuration))
						{
							isPendingRequest = true;
							break manifest;
						}
						
					}
				}

				// Only a session created by this request is stamped with the stream name and
				// extension; an existing session keeps what it had.
				if (createdSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				// DVR session info is set once per session, or filled in when a session lacks it,
				// so later manifests do not replace the versions and alignment the fragment
				// requests depend on.
				if (isDvr && httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
				{
					String dvrPlaylistAlignmentId = null;
					if (dvrPlaylistAlignment != null)
						dvrPlaylistAlignmentId = dvrPlaylistAlignment.getId();

					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(applicationInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, dvrPlaylistAlignmentId));
				}

				// With no session the manifest cannot carry a session id, so the request is logged
				// and answered with 404.
				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(121, "") + smoothStreamingRequest + Base64.regionMatches(-41 - 43, "") + appName + "" + appInstanceName);
					break manifest;
				}

				boolean accepted = false;
				boolean validSession = false;
				// markSessionValid reports both validation and active state, and the session is
				// then attached to the TCP connection so service keeps touching it.
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid validInfo = markSessionValid(applicationInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 515 / 168), httpStreamerSession, httpRequest.getRemoteAddr(),
							now, isDvr, isLive);
					validSession = validInfo.isValidated;
					accepted = validInfo.isActive;
					httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
				}

				// Both failures answer 403 with the 4xx headers and return, skipping the
				// fallthrough at the end of the method because was4xx is set.
				if (!validSession)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 126 - 66) + smoothStreamingRequest + JSON.substring("", 53 * 17));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
					was4xx = true;
					return;
				}
				else if (!accepted)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
					was4xx = true;
					return;
				}

				// getAndClearNotifyCreate is true at most once per session, so the create
				// notification fires on the first accepted request only.
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, applicationInstance);

				// The module hook runs before isAcceptSession is read, so a module can reject the
				// session with a 403 here.
				notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, applicationInstance, notifyRequestContext);
				if (!httpStreamerSession.isAcceptSession())
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
					was4xx = true;
					return;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 55 * 31) + smoothStreamingRequest + JSON.substring("", 1546 / 251) + httpStreamerSession.getSessionId() + Base64.regionMatches(57 + 121, "") + httpStreamerSession.getRedirectSessionURL());
					// The session writes the redirect response itself; was4xx keeps the
					// fallthrough from overwriting it with 404.
					httpStreamerSession.doSessionRedirect(httpResponse);
					was4xx = true;
					return;
				}
				else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
				{
					// A stream outside the session's allowed domain list is rejected only when
					// domain protection is active; otherwise the request goes on.
					if (httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						was4xx = true;
						return;
					}
				}

				httpStreamerSession.touch(now);

				// The parsed SMIL playlist is stored on the session so fragment requests use the
				// same entries without parsing the file again.
				if (hasSMILFile)
					((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).setLivePlaylist(livePlaylist);
				
				long playStart = 0;
				// Defaults: start at 0 and -1 for duration and seek, replaced first by the
				// session's values and then by any query values.
				long playDuration = -1;
				long playSeek = -1;
				String ngrp = null;

				// accepted is always true here, because the false case returned above.
				if (accepted)
				{
					playStart = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart());
					playDuration = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration());
					playSeek = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek());
					ngrp = (httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP());

					String ngrpStr = (String) queryParams.get(ngrpQueryParameter);
					if (ngrpStr != null)
						ngrp = ngrpStr;

					// These parameters are removed rather than read, so they are dropped from the
					// filtered query string appended to fragment URLs; values that do not parse as
					// long are ignored and the earlier value stays.
					String playStartStr = (String) queryParams.remove(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch (Exception e)
						{
						}
					}

					String playDurationStr = (String) queryParams.remove(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch (Exception e)
						{
						}
					}

					String playSeekStr = (String) queryParams.remove(playSeekQueryParameter);
					if (playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(playSeekStr);
						}
						catch (Exception e)
						{
						}
					}

					// The remaining parameters are filtered by the app context and joined again,
					// and the session's user query string is appended after them.
					queryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryParams));

					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += userQueryStr;
					}

					String smoothStreamingFileData = "";
					boolean isHTTPFile = true;

					// VOD manifests come from the session's cached index. The index's stream names
					// join the session's allowed domain list so fragment requests for them pass
					// the domain check.
					if (!isLive && !isDvr)
					{
						if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
							break manifest;

						IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration,
								playSeek, ngrp);
						if (streamIndex == null)
							break manifest;

						httpStreamerSession.addStreamDomainStrs(streamIndex.getStreamNames());

						smoothStreamingFileData = streamIndex.getPlaylistStr();
					}
					else if (isDvr)
					{
						// check if dvr info exists
						if (!hasSMILFile)
						{
							String streamNameResolved = streamNameParts.resolvedName;

							// The single-stream DVR manifest repeats the manager and store
							// lookups, reusing the version stored on the session, and renders an
							// absolute playlist; empty bytes lead to 404.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, streamNameResolved, true);
							if (dvrStreamManager == null)
								break manifest;

							String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamNameResolved);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
								break manifest;

							if (dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);
							}

							byte[] streamPlaylist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
							if (ArrayUtils.isEmpty(streamPlaylist))
								break manifest;

							smoothStreamingFileData = new String(streamPlaylist);
						}
						else
						{
							if(livePlaylist != null)
							{
								// The playlist request saved in the session info takes precedence
								// over the one built during the readiness checks.
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if(dvrSessionInfo != null)
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								
								// Despite its name, playlistDuration is set from getPlaylistStart
								// of the request converted to each store's time scale, and it is
								// passed on to calcBitrate.
								long playlistDuration = 0;

								Map<String, String> adjustedBitrates = new HashMap<String, String>();
								
								boolean oneToManyBitrateMapping = true;
								
								boolean forceSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

								Iterator<String> bitratesIterator = livePlaylist.getBitrates().iterator();
								while (bitratesIterator.hasNext())
								{
									String bitrate = bitratesIterator.next();
									SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(bitrate);

									HTTPStreamerStreamNameParts playlistItemNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
									if (playlistItemNameParts.resolvedName == null)
										break;

									String streamNameResolved = playlistItemNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, streamNameResolved, true);
									if (dvrStreamManager == null)
										continue;

									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamNameResolved);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										continue;

									// An entry's explicit video bitrate replaces the SMIL map key
									// as the value used when SMIL bitrates are forced.
									String bitrateKey = bitrate;
									if (playlistItem.getEntryBitrateVideo() > 0)
										bitrateKey = playlistItem.getEntryBitrateVideo() + "";

									if (dvrPlaylistRequest == null)
									{
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);
									}
									
									if(dvrPlaylistRequest != null)
									{
										DvrPlaylistRequest dvrPlaylistRequestVersioned = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
										if(dvrPlaylistRequestVersioned != null)
											playlistDuration = dvrPlaylistRequestVersioned.getPlaylistStart();
									}
									
									
									String bitrateVal = forceSMILBitrates?bitrateKey:super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistDuration) + "";
									// The map keys are the original SMIL bitrates. If a computed
									// value matches a key already recorded, the remap is abandoned
									// for the whole playlist, so entries keep their original
									// bitrates.
									if (!adjustedBitrates.containsKey(bitrateVal))
										adjustedBitrates.put(bitrate, bitrateVal);
									else
										oneToManyBitrateMapping = false;
								}

								if (oneToManyBitrateMapping)
									livePlaylist.remapBitrates(adjustedBitrates);
								
								// The multi-bitrate DVR manifest is rendered with the session info
								// and the alignment; !forceSMILBitrates is passed through, so the
								// helper knows whether the bitrates were measured.
								smoothStreamingFileData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, queryParams, applicationInstance, dvrSessionInfo, streamNameParts.resolvedName, !forceSMILBitrates, livePlaylist, dvrPlaylistRequest, dvrPlaylistAlignment);

								if (httpStreamerSession != null)
								{
									List<String> streamNames = livePlaylist.getStreamNames();
									httpStreamerSession.addStreamDomainStrs(streamNames);

									// In repeater mode the SMIL streams are locked to this session
									// so the repeater keeps pulling them while it plays.
									if (isRepeater)
										httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
								}
							}
						}
					}
					else if (isLive)
					{
						// check if live data exists
						if (hasSMILFile)
						{
							if (livePlaylist != null)
							{
								// The live SMIL manifest is assembled from fragments of each
								// packetizer's XML in two passes: first the bitrate remap and the
								// choice of audio source, then the quality levels for the remapped
								// bitrates.
								String oSmoothStreamingMedia = "";
								boolean oIsVideo = false;
								String oStreamIndexVideo = "";
								String oQualityLevelVideo = "";
								String oSamplesVideo = "";
								boolean oIsAudio = false;
								boolean oIsData = false;
								boolean oIsProtection = false;
								String oStreamIndexAudio = "";
								String oQualityLevelAudio = "";
								String oSamplesAudio = "";
								String oData = "";
								String oProtection = "";
								MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
								
								Map<String, String> adjustedBitrates = new HashMap<String, String>();
								boolean oneToManyBitrateMapping = true;
								
								boolean forceSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
								
								String firstEntry = null;
								
								String audioStreamName = null;
								String audioStreamNameTemp = livePlaylist.getAudioStreamName();
								
								Iterator<String> bitratesIterator = livePlaylist.getBitrates().iterator();
								
								while (bitratesIterator.hasNext())
								{
									String bitrate = bitratesIterator.next();
									SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(bitrate);

									HTTPStreamerStreamNameParts playlistItemNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
									if (playlistItemNameParts.resolvedName == null)
										break;

									ILiveStreamPacketizer testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistItemNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (testStreamPacketizer == null)
										continue;

									LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)testStreamPacketizer;
									
									// The first entry that has a packetizer is the fallback audio
									// source when the playlist's audio stream name matches no
									// entry.
									if(firstEntry == null)
										firstEntry = playlistItemNameParts.resolvedName;
									
									if(playlistItemNameParts.resolvedName.equals(audioStreamNameTemp))
										audioStreamName = playlistItemNameParts.resolvedName;
									
									String bitrateKey = bitrate;
									if (playlistItem.getEntryBitrateVideo() > 0)
										bitrateKey = playlistItem.getEntryBitrateVideo() + "";

									// Without forced SMIL bitrates, each entry is labelled with
									// the video bitrate its packetizer measured.
									String bitrateVal = forceSMILBitrates?bitrateKey:ismPacketizer.getVideoBitrate() + "";
									if (!adjustedBitrates.containsKey(bitrateVal))
										adjustedBitrates.put(bitrate, bitrateVal);
									else
										oneToManyBitrateMapping = false;
								}
								
								if (oneToManyBitrateMapping)
									livePlaylist.remapBitrates(adjustedBitrates);

								// Counts the video quality levels emitted. Example: three entries
								// with packetizers get indices 0, 1 and 2, and the final value 3
								// is written into the video stream index.
								int qlvIndex = 0;
								
								if(audioStreamName == null)
									audioStreamName = firstEntry;

								bitratesIterator = livePlaylist.getBitrates().iterator();
								while (bitratesIterator.hasNext())
								{
									String bitrate = bitratesIterator.next();
									SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(bitrate);

									HTTPStreamerStreamNameParts playlistItemNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
									if (playlistItemNameParts.resolvedName == null)
										break;

									ILiveStreamPacketizer testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistItemNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (testStreamPacketizer == null)
										continue;

									LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)testStreamPacketizer;
									
									String oISMVideo = ismPacketizer.getXMLQualityLevelVideo();
									// Each packetizer's video quality level template gets the SMIL
									// bitrate key and its running index written into its
									// placeholders.
									oISMVideo = oISMVideo.replace(JSON.substring("", 1424 / 211), bitrate);
									oISMVideo = oISMVideo.replace(Base64.regionMatches(90 + 44, ""), Base64.regionMatches(11 - 7, "") + qlvIndex + "");
									qlvIndex++;
									
									// Only the audio source entry supplies the shared parts: the
									// media header, the stream index headers, the audio quality
									// level, the samples, the data and the protection XML,
									// together with the flags that decide which sections appear.
									if(playlistItemNameParts.resolvedName.equals(audioStreamName))
									{
										oIsVideo = ismPacketizer.isXMLIsVideo();
										oIsAudio = ismPacketizer.isXMLIsAudio();
										oIsData = ismPacketizer.isXMLIsData();
										oIsProtection = ismPacketizer.isXMLIsProtection();
										String tempAudio = ismPacketizer.getXMLQualityLevelAudio();
										
										int audioBitrateInt = ismPacketizer.getAudioBitrate();
										String audioBitrate = audioBitrateInt+"";
										
										// The playlist's numeric audio bitrate takes precedence
										// over its audio bitrate string; either replaces the
										// measured audio bitrate only when SMIL bitrates are
										// forced.
										String audioBitrateTemp = null;
										if (livePlaylist.getEntryBitrateAudio() > 0)
											audioBitrateTemp = livePlaylist.getEntryBitrateAudio() + "";
										else if(livePlaylist.getAudioBitrate() != null)
											audioBitrateTemp = livePlaylist.getAudioBitrate();
										
										if(forceSMILBitrates && audioBitrateTemp != null)
											audioBitrate = audioBitrateTemp;

										tempAudio = tempAudio.replace(Base64.regionMatches(22 - -4, ""), audioBitrate);
										
										oSmoothStreamingMedia = ismPacketizer.getXMLSmoothStreamingMedia();
										oStreamIndexVideo = ismPacketizer.getXMLStreamIndexVideo();
										oQualityLevelVideo = oISMVideo;
										oSamplesVideo = ismPacketizer.getXMLSamplesVideo();
										oStreamIndexAudio = ismPacketizer.getXMLStreamIndexAudio();
										oQualityLevelAudio = tempAudio;
										oSamplesAudio = ismPacketizer.getXMLSamplesAudio();
										oData = ismPacketizer.getXMLData();
										oProtection = ismPacketizer.getXMLProtection();
									}
									else
									{
										oQualityLevelVideo += oISMVideo;
									}
								}
								
								StringBuffer sb = new StringBuffer();
								// The output order is the prefix, the media element, the audio
								// block, the video block, optional data and protection, then the
								// closing text; each block is included only if the audio source
								// packetizer reports that track type.
								sb.append(Base64.regionMatches(40 - -55, ""));
								sb.append(oSmoothStreamingMedia);
								if (oIsAudio)
								{
									sb.append(oStreamIndexAudio);
									sb.append(oQualityLevelAudio);
									sb.append(oSamplesAudio);
									sb.append(JSON.substring("", -42 - -19));
								}
								if (oIsVideo)
								{
									sb.append(oStreamIndexVideo.replace(JSON.substring("", 9 - -60), qlvIndex + ""));
									sb.append(oQualityLevelVideo);
									sb.append(oSamplesVideo);
									sb.append(Base64.regionMatches(27 * 9, ""));
								}
								if (oIsData)
									sb.append(oData);
								if (oIsProtection)
									sb.append(oProtection);
								sb.append(JSON.substring("", 23 + 65));
								smoothStreamingFileData = sb.toString();

								// As in the DVR case, the SMIL stream names are allowed for the
								// session and, in repeater mode, locked to it.
								if (httpStreamerSession != null)
								{
									List<String> streamNames = livePlaylist.getStreamNames();
									httpStreamerSession.addStreamDomainStrs(streamNames);

									if (isRepeater)
										httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
								}
							}
						}
						else
						{
							if (streamPacketizer == null)
								break manifest;

							// A single live stream uses the packetizer's complete manifest
							// template, with its two bitrate placeholders replaced by the measured
							// video and audio bitrates.
							String xmlisml = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getXMLISMC();
							int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getVideoBitrate();
							int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getAudioBitrate();
							smoothStreamingFileData = xmlisml.replace(Base64.regionMatches(114 - 48, ""), videoBitrate + "").replace(Base64.regionMatches(76 + 117, ""), audioBitrate + "");
						}

					}

					httpStreamerSession.touch(now);

					String fQueryStr = queryStr;
					fQueryStr = fQueryStr.replace("", Base64.regionMatches(372 / 62, ""));

					String ismFileData = smoothStreamingFileData;

					if (isHTTPFile)
					{ 
						// Template placeholders receive the configured query parameter names and
						// the filtered query string, the latter only when it is non-empty.
						ismFileData = smoothStreamingFileData.replace(JSON.substring("", 47 * 35), playStartQueryParameter).replace(JSON.substring("", 823 / 229), playDurationQueryParameter).replace(JSON.substring("", 33 * 29), playSeekQueryParameter).replace(Base64.regionMatches(39 + 1, ""),
								ngrpQueryParameter).replace(Base64.regionMatches(1193 / 222, ""), fQueryStr.length() > 0 ? "" + fQueryStr : "").replace(JSON.substring("", 7 * 9), fQueryStr.length() > 0 ? "" + fQueryStr + Base64.regionMatches(6 + 47, "") : "");

						// In HTTP origin mode the session placeholder gets a fixed replacement
						// instead of the session id; otherwise the session id is written in, and
						// fragment requests later parse it back out.
						if (httpOriginOn)
							ismFileData = ismFileData.replace(Base64.regionMatches(-23 - 25, ""), "");
						else
							ismFileData = ismFileData.replace(JSON.substring("", -45 - -37), httpStreamerSession.getSessionId());
					}

					if (doDebug)
						System.out.println(JSON.substring("", 31) + ismFileData);

					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(httpResponse);

					httpResponse.setHeader(Base64.regionMatches(-43 - 27, ""), "");
					// The playlist cache-control setting from the app context is used for two
					// response headers, and the current HTTP date is added.
					httpResponse.setHeader(Base64.regionMatches(63 * 49, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlPlaylist());
					httpResponse.setHeader(JSON.substring("", -20 - -4), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlPlaylist());
					httpResponse.setHeader(Base64.regionMatches(17 * 61, ""), getHTTPDate());

					// Range requests against the manifest are served through setResponseBody, and
					// the byte count sent plus header size goes to the session's I/O counter.
					int sent = setResponseBody(ismFileData.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

					// Marks the response as decided even though it is a 200, which keeps the
					// fallthrough below from replacing it.
					was4xx = true;
					httpStreamerSession.touch(now);
					if (sent > 0 && httpStreamerSession != null)
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(sent + httpResponse.getHeaderSize(), 1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 50 - -9), e);
		}

		// Shared ending for every break: park the original RTMP request for replay by service, or
		// answer 404 with the 4xx headers.
		if (!was4xx)
		{
			if (isPendingRequest)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Answers one audio or video fragment request. It parses the fragment id from the URL, finds
	 * the session named in it, repeats the manifest's validation and notification steps, then
	 * fetches the fragment from the VOD index, a DVR store or a live packetizer. A missing
	 * fragment is parked or answered at once, depending on the app context.
	 */
	public void onISMVData(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPendingRequest = false;
		boolean was4xx = false;

		RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.substring("", 25 - -4));

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext notifyRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		notifyRequestContext.setRequest(httpRequest);

		fragment:
		try
		{
			// As in onManifest, the URI comes from a request header and is URL-decoded; without it
			// the request ends with 404.
			String smoothStreamingRequest = httpRequest.getHeader(JSON.substring("", 33 - -53));
			if (smoothStreamingRequest != null)
			{
				smoothStreamingRequest = HTTPStreamerUtils.urlDecode(smoothStreamingRequest);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(smoothStreamingRequest, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(82 + 42, "") + smoothStreamingRequest + Base64.regionMatches(51 + 79, "") + appName + "" + appInstanceName);
					break fragment;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				String streamDomainStr = getStreamDomainStr(applicationInstance, streamName);

				boolean isDVRMultibitratePlaylist = false;
				boolean isLive = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				boolean isDvr = isDvr(applicationInstance, queryParams);

				String dvrId = determineDvrId(isDvr, isRepeater);

				// parse chunk id
				SmoothStreamerFragmentId chunkId = SmoothStreamerFragmentId.parseURL(smoothStreamingRequest);
				if (chunkId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-1 - 14, "") + smoothStreamingRequest + "");
					break fragment;
				}

				// fragment type 9 is video, 8 is audio
				if (chunkId.getFragmentType() == 9)
					notifyRequestContext.setRequestType(22);
				else
					notifyRequestContext.setRequestType(21);

				DebugSession sessionDebug = null;
				DebugRequest requestDebug = null;
				// When tracking is on, the request is registered under its session before any work
				// is done, and it is removed only after a successful send.
				if (debugSessions != null)
				{
					synchronized (debugSessions)
					{
						sessionDebug = debugSessions.get(chunkId.getSessionId());
						if (sessionDebug == null)
						{
							sessionDebug = new DebugSession();
							sessionDebug.sessionId = chunkId.getSessionId();
							debugSessions.put(sessionDebug.sessionId, sessionDebug);
						}

						requestDebug = sessionDebug.debugRequests.get(chunkId.getChunkId() + "");
						if (requestDebug == null)
						{
							requestDebug = new DebugRequest();
							requestDebug.fragmentType = chunkId.getFragmentType();
							requestDebug.startTimecode = chunkId.getStartTimecode() + "";
							sessionDebug.debugRequests.put(requestDebug.startTimecode, requestDebug);
						}
					}
				}

				// The session id embedded in the fragment URL ties this fragment to the session
				// that served the manifest.
				String smoothSessionId = chunkId.getSessionId();

				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = now;

						boolean valid = false;
						try
						{
							String ekey = (String) MediaStreamBase.sinfo.get("");
							BigInteger esig = (BigInteger) MediaStreamBase.sinfo.get("");
							String fact = RTMPRequestAdapter.fS(esig.toByteArray(), ekey);

							if (fact.indexOf(Base64.regionMatches(6 + 70, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
							else if (fact.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(255 / 39, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
						}
						catch (Exception e)
						{
							valid = false;
						}

						if (!valid)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, smoothSessionId, streamDomainStr, httpOriginOn, isDvr, now);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean createdSession = httpSessionResponse.didCreate;

				// Unlike onManifest, the real session is passed to the phantom helper, so a
				// phantom is created only when no session was found.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break fragment;

				if (createdSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				// A fragment that arrives with no DVR info on its session gets a minimal
				// DvrSessionInfo without versions, playlist request or alignment.
				if (isDvr && httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
				{
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(applicationInstance, dvrId));
				}

				PacketFragmentList fragmentList = null;
				boolean fillSuccessful = true;
				int mediaReaderContentType = 0;

				// The validation chain uses was4xx instead of returning early, so every outcome
				// reaches the shared pending-or-404 decision at the end.
				if (httpStreamerSession != null)
				{
					boolean accepted = false;
					boolean validSession = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid validInfo = markSessionValid(applicationInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 176), httpStreamerSession, httpRequest.getRemoteAddr(), now, isDvr,
								isLive);
						validSession = validInfo.isValidated;
						accepted = validInfo.isActive;
						int rtmpSessionType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
					}

					if (!validSession)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-39 - 30, "") + smoothStreamingRequest + JSON.substring("", 27));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						was4xx = true;
					}
					else if (!accepted)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						was4xx = true;
					}
					else
					{

						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, applicationInstance);
						if (!was4xx)
						{
							notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, applicationInstance, notifyRequestContext);
							if (!httpStreamerSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								was4xx = true;
							}
						}

						if (!was4xx)
						{ 
							if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-35 - -49, "") + smoothStreamingRequest + JSON.substring("", 37) + httpStreamerSession.getSessionId() + JSON.substring("", -17 - 63) + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								was4xx = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								if (httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									was4xx = true;
								}
							}
						}

						if (!was4xx)
						{
							// The play window starts from the session's values, and query values
							// override them here without being removed.
							long playStart = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart());
							long playDuration = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration());
							long playSeek = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek());
							String ngrp = (httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP());

							String ngrpStr = (String) queryParams.get(ngrpQueryParameter);
							if (ngrpStr != null)
								ngrp = ngrpStr;

							String playStartStr = (String) queryParams.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
								}
								catch (Exception e)
								{
								}
							}

							String playDurationStr = (String) queryParams.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch (Exception e)
								{
								}
							}

							String playSeekStr = (String) queryParams.get(playSeekQueryParameter);
							if (playSeekStr != null)
							{
								try
								{
									playSeek = Long.parseLong(playSeekStr);
								}
								catch (Exception e)
								{
								}
							}

							if (!isLive && !isDvr)
							{
								// The VOD fragment is looked up by type, bitrate, start timecode
								// and info flag; fillSuccessful reports whether the fragment could
								// be filled completely.
								IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
								if (streamIndex == null)
									break fragment;

								SmoothStreamerFileFragmentList streamFragmentList = streamIndex.getFragment(chunkId.getFragmentType(), chunkId.getBitrate(), chunkId.getStartTimecode(), chunkId.isInfo());
								if (streamFragmentList != null)
								{
									fragmentList = streamFragmentList.fragmentList;
									fillSuccessful = streamFragmentList.fillSuccessful;

									if (fragmentList != null)
									{
										((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logVODFragment(chunkId, fragmentList);
									}
								}
							}
							else if (isDvr)
							{
								mediaReaderContentType = applicationInstance.getMediaReaderContentType(streamNameParts.streamExt);

								int fragmentType = chunkId.getFragmentType();

								// DVR serves only audio (8) and video (9) fragments; any other
								// type gets 404.
								if (fragmentType != 9 && fragmentType != 8)
									break fragment;

								// Smooth Streaming timecodes count 100-nanosecond units, 10,000
								// per millisecond; a start timecode of 50,000,000 therefore looks
								// up 5000 ms.
								long startTimestampMS = chunkId.getStartTimecode() / 10000;

								if (mediaReaderContentType == 2)
								{
									// A SMIL DVR session depends on the playlist the manifest
									// stored; without it the fragment is answered with 404.
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();
									if (livePlaylist == null)
										break fragment;

									if (fragmentType == 8)
									{
										// Audio always comes from the first SMIL entry, whatever
										// bitrate the URL names.
										SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(0);

										HTTPStreamerStreamNameParts useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
										if (useNameParts.resolvedName == null)
											break fragment;

										if (isRepeater)
											startDvrRepeat(smoothStreamingAppContext, useNameParts.repeaterName);

										String dvrStreamName = useNameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, dvrStreamName, true);
										if (dvrStreamManager == null)
											break fragment;

										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())											
											break fragment;

										// When the session has a multi-bitrate alignment, the time
										// is turned into a shared playlist index so every bitrate
										// cuts at the same fragment; without one, the fragment is
										// found by time in this store alone.
										IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										if (dvrPlaylistAlignment != null)
										{
											long mbrPlaylistIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, dvrPlaylistAlignment);
											fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, mbrPlaylistIndex, dvrPlaylistAlignment, chunkId.isInfo());
										}
										else
											fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, chunkId.isInfo());
									}
									else if (fragmentType == 9)
									{
										// Video uses the entry whose key matches the requested
										// bitrate, falling back to the first entry when the
										// bitrate is unknown, for example after a bitrate remap.
										SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(chunkId.getBitrate() + "");
										if (playlistItem == null)								// fall back to the first playlist entry
											playlistItem = livePlaylist.get(0);

										HTTPStreamerStreamNameParts useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
										if (useNameParts.resolvedName == null)
										{
											break fragment;
										}

										if (isRepeater)
											startDvrRepeat(smoothStreamingAppContext, useNameParts.repeaterName);

										String dvrStreamName = useNameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, dvrStreamName, true);
										if (dvrStreamManager == null)
											break fragment;

										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											break fragment;

										IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										if (dvrPlaylistAlignment != null)
										{
											long mbrPlaylistIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, dvrPlaylistAlignment);
											fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, mbrPlaylistIndex, dvrPlaylistAlignment, chunkId.isInfo());
										}
										else
											fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, chunkId.isInfo());

										if (fragmentList == null)
										{
											// If an entry other than the first has no fragment at
											// that time, the same lookup is repeated on the first
											// entry, which also serves audio. This retry skips the
											// store's loaded check.
											if (playlistItem.getIndex() > 0)
											{
												playlistItem = livePlaylist.get(0);

												useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
												if (useNameParts.resolvedName == null)
												{
													break fragment;
												}

												dvrStreamName = useNameParts.resolvedName;

												dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, dvrStreamName, true);
												if (dvrStreamManager == null)
													break fragment;

												streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

												dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
												if (dvrStreamStore == null)
													break fragment;

												IDvrMbrPlaylistAlignment dvrPlaylistAlignmentFirst = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
												if (dvrPlaylistAlignmentFirst != null)
												{
													long mbrPlaylistIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, dvrPlaylistAlignmentFirst);
													fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, mbrPlaylistIndex, dvrPlaylistAlignmentFirst, chunkId.isInfo());
												}
												else
													fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, chunkId.isInfo());
											}
										}
									}
								}
								else
								{
									if (isRepeater)
										startDvrRepeat(smoothStreamingAppContext, streamNameParts.repeaterName);

									String dvrStreamName = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, dvrStreamName, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(7 - 57, ""), Base64.regionMatches(739 / 112, ""), smoothStreamingRequest, dvrStreamName));
										break fragment;
									}

									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-28 - -3, ""), JSON.substring("", 279 / 47), smoothStreamingRequest, dvrStreamName, streamVersion));
										break fragment;
									}

									// Single-stream DVR looks fragments up by time only, with no
									// alignment.
									fragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, startTimestampMS, chunkId.isInfo());
								}
							}
							else if (isLive)
							{
								
								mediaReaderContentType = applicationInstance.getMediaReaderContentType(streamNameParts.streamExt);
								
								// check if live data exists
								boolean hasSMILFile = (mediaReaderContentType == 2);

								MediaStreamMap mediaStreamMap = applicationInstance.getStreams();

								// Live fragments are cut on keyframes within this configured
								// tolerance.
								int keyFrameAlignmentTolerance = smoothStreamingAppContext.getKeyFrameAlignmentTolerance();

								if (hasSMILFile)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();
									if (livePlaylist == null)
										break fragment;

									if (chunkId.getFragmentType() == 8)
									{
										SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(0);

										HTTPStreamerStreamNameParts useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
										if (useNameParts.resolvedName == null)
											break fragment;

										ILiveStreamPacketizer testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(useNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (testStreamPacketizer == null)
											break fragment;

										// When the audio packet is not available, the read-ahead
										// check for that timecode is called and its result is not
										// used; fragmentList stays null.
										fragmentList = ((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).getAudioPacket(chunkId.getStartTimecode(), chunkId.isInfo());
										if (fragmentList == null)
										{
											((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).isReadAheadTimecodeAudio(chunkId.getStartTimecode());
										}
									}
									else if (chunkId.getFragmentType() == 9)
									{
										SmoothStreamingLivePlaylistEntry playlistItem = livePlaylist.get(chunkId.getBitrate() + "");
										if (playlistItem == null)								// fall back to the first playlist entry
											playlistItem = livePlaylist.get(0);

										HTTPStreamerStreamNameParts useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
										if (useNameParts.resolvedName == null)
										{
											break fragment;
										}

										ILiveStreamPacketizer testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(useNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (testStreamPacketizer == null)
										{
											break fragment;
										}

										// Live video follows the same bitrate selection and
										// first-entry fallback as the DVR case.
										fragmentList = ((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).getVideoPacket(chunkId.getStartTimecode(), chunkId.isInfo(), keyFrameAlignmentTolerance);
										if (fragmentList == null)
										{
											if (playlistItem.getIndex() > 0)
											{
												playlistItem = livePlaylist.get(0);

												useNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, playlistItem.getStreamName());
												if (useNameParts.resolvedName == null)
												{
													break fragment;
												}

												testStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(useNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (testStreamPacketizer == null)
												{
													break fragment;
												}

												fragmentList = ((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).getVideoPacket(chunkId.getStartTimecode(), chunkId.isInfo(), keyFrameAlignmentTolerance);
												if (fragmentList == null)
												{
													((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).isReadAheadTimecodeVideo(chunkId.getStartTimecode());
												}
											}
											else
											{
												((LiveStreamPacketizerSmoothStreaming) testStreamPacketizer).isReadAheadTimecodeVideo(chunkId.getStartTimecode());
											}
										}

									}

								}
								else
								{
									ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(33 * 41, "") + smoothStreamingRequest + Base64.regionMatches(90 + 41, "") + super.liveStreamPacketizer);
										break fragment;
									}

									if (chunkId.getFragmentType() == 9)
									{

										fragmentList = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getVideoPacket(chunkId.getStartTimecode(), chunkId.isInfo(), keyFrameAlignmentTolerance);
										if (fragmentList == null)
											((LiveStreamPacketizerSmoothStreaming) streamPacketizer).isReadAheadTimecodeVideo(chunkId.getStartTimecode());
									}
									else if (chunkId.getFragmentType() == 8)
									{
										fragmentList = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getAudioPacket(chunkId.getStartTimecode(), chunkId.isInfo());
										if (fragmentList == null)
											((LiveStreamPacketizerSmoothStreaming) streamPacketizer).isReadAheadTimecodeAudio(chunkId.getStartTimecode());
									}
								}

								((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logLiveFragment(chunkId, fragmentList);
							}

							if (!was4xx)
							{
								if (fragmentList == null)
								{
									if (doDebug)
										System.out.println(Base64.regionMatches(1082 / 207, "") + smoothStreamingRequest + "");

									// A fragment that is not ready yet is either answered at once
									// with the app context's configured status or parked for
									// replay, depending on the context setting.
									if (((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).isRespondImmediatelyOnReadAheadFragmentNotReady())
									{
										httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getReadAheadFragmentNotReadyStatus());
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										was4xx = true;
									}
									else
										isPendingRequest = true;
								}
								else
								{
									if (!fillSuccessful)
									{
										// An incomplete VOD fragment is refused only when a
										// positive status is configured; otherwise the partial
										// fragment is sent.
										int responseOnIncompleteFragment = httpStreamerAppContext.getResponseOnIncompleteChunk();
										if (responseOnIncompleteFragment > 0)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(347 / 52, "") + smoothStreamingRequest + Base64.regionMatches(556 / 147, "") + responseOnIncompleteFragment);
											httpResponse.setResponseCode(responseOnIncompleteFragment);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											was4xx = true;
										}
									}

									if (!was4xx)
									{
										// checkAndSetPlayLogged makes the play log entry appear
										// once per session, on its first delivered fragment.
										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(51 * 25, ""), "", 200, httpStreamerSession.getStreamName());

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(Base64.regionMatches(49 * 47, ""), "");
										// Media chunks use their own cache-control setting,
										// separate from the playlist one.
										httpResponse.setHeader(Base64.regionMatches(-44 - 17, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlMediaChunk());
										httpResponse.setHeader(Base64.regionMatches(49 - 26, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlMediaChunk());
										httpResponse.setHeader(JSON.substring("", 3), getHTTPDate());

										// The fragment list is sent with byte-range support, and
										// the count goes to both the stream's and the session's
										// I/O counters.
										int sent = setResponseBody(fragmentList.getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

										if (debugLog)
											WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(17 * 9, "") + sent);

										if (httpStreamerSession != null)
										{
											IMediaStream stream = httpStreamerSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(sent, 1);
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(sent + httpResponse.getHeaderSize(), 1);
										}

										if (doDebug)
											System.out.println(Base64.regionMatches(13 * 35, "") + smoothStreamingRequest + JSON.substring("", 104 - 59) + sent);

										was4xx = true;

										if (debugSessions != null)
										{
											synchronized (debugSessions)
											{
												// A request delivered successfully is removed from
												// debug tracking, so entries left in the map are the
												// ones never answered.
												if (requestDebug != null)
													sessionDebug.debugRequests.remove(chunkId.getStartTimecode() + "");
											}
										}
									}

								}
							}
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 60), e);
		}

		if (!was4xx)
		{
			if (isPendingRequest)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Answers a data-track fragment request for live, non-DVR streams from the stream's
	 * packetizer. It follows the same session, validation and notification steps as onISMVData;
	 * every other mode ends with 404.
	 */
	public void onISMDData(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPendingRequest = false;
		boolean was4xx = false;

		RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.substring("", 4 + 49));

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext notifyRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 23 marks data fragment requests for the module hook.
		notifyRequestContext.setRequestType(23);
		notifyRequestContext.setRequest(httpRequest);

		data:
		try
		{
			String smoothStreamingRequest = httpRequest.getHeader(JSON.substring("", 15 * 61));
			if (smoothStreamingRequest != null)
			{
				smoothStreamingRequest = HTTPStreamerUtils.urlDecode(smoothStreamingRequest);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(smoothStreamingRequest, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 483 / 74) + smoothStreamingRequest + Base64.regionMatches(41 * 7, "") + appName + "" + appInstanceName);
					break data;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				String streamDomainStr = getStreamDomainStr(applicationInstance, streamName);

				boolean isDVRMultibitratePlaylist = false;
				boolean isLive = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				boolean isDvr = isDvr(applicationInstance, queryParams);

				String dvrId = determineDvrId(isDvr, isRepeater);

				// parse chunk id
				SmoothStreamerFragmentId chunkId = SmoothStreamerFragmentId.parseURL(smoothStreamingRequest);
				// An unparseable fragment URL is logged and answered with 404, as for media
				// fragments.
				if (chunkId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(21 - -24, "") + smoothStreamingRequest + "");
					break data;
				}

				DebugSession sessionDebug = null;
				DebugRequest requestDebug = null;
				if (debugSessions != null)
				{
					synchronized (debugSessions)
					{
						sessionDebug = debugSessions.get(chunkId.getSessionId());
						if (sessionDebug == null)
						{
							sessionDebug = new DebugSession();
							sessionDebug.sessionId = chunkId.getSessionId();
							debugSessions.put(sessionDebug.sessionId, sessionDebug);
						}

						requestDebug = sessionDebug.debugRequests.get(chunkId.getChunkId() + "");
						if (requestDebug == null)
						{
							requestDebug = new DebugRequest();
							requestDebug.fragmentType = chunkId.getFragmentType();
							requestDebug.startTimecode = chunkId.getStartTimecode() + "";
							sessionDebug.debugRequests.put(requestDebug.startTimecode, requestDebug);
						}
					}
				}

				String smoothSessionId = chunkId.getSessionId();

				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = now;

						boolean valid = false;
						try
						{
							String ekey = (String) MediaStreamBase.sinfo.get("");
							BigInteger esig = (BigInteger) MediaStreamBase.sinfo.get("");
							String fact = RTMPRequestAdapter.fS(esig.toByteArray(), ekey);

							if (fact.indexOf(JSON.substring("", 153) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
							else if (fact.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.substring("", 25 - -45)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								valid = true;
						}
						catch (Exception e)
						{
							valid = false;
						}

						if (!valid)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, smoothSessionId, streamDomainStr, httpOriginOn, isDvr, now);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean createdSession = httpSessionResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), applicationInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break data;

				if (createdSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDvr && httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
				{
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(applicationInstance, dvrId));
				}

				byte[] dataChunk = null;

				if (httpStreamerSession != null)
				{
					boolean accepted = false;
					boolean validSession = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid validInfo = markSessionValid(applicationInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 61 * 17), httpStreamerSession, httpRequest.getRemoteAddr(), now, isDvr,
								isLive);
						validSession = validInfo.isValidated;
						accepted = validInfo.isActive;
						int rtmpSessionType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
					}

					if (!validSession)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", -16 - -63) + smoothStreamingRequest + Base64.regionMatches(29 - 47, ""));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						was4xx = true;
					}
					else if (!accepted)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						was4xx = true;
					}
					else
					{

						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, applicationInstance);
						if (!was4xx)
						{
							notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, applicationInstance, notifyRequestContext);
							if (!httpStreamerSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								was4xx = true;
							}
						}

						if (!was4xx)
						{ 
							if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(47 - 22, "") + smoothStreamingRequest + Base64.regionMatches(108 - 6, "") + httpStreamerSession.getSessionId() + JSON.substring("", 9 - -24) + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								was4xx = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								if (httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									was4xx = true;
								}
							}
						}

						if (!was4xx)
						{
							// Only live non-DVR applications serve data chunks; a missing
							// packetizer is logged and, with no pending flag set, becomes 404.
							if (!isDvr && isLive)
							{
								ILiveStreamPacketizer streamPacketizer = applicationInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(33 + 98, "") + smoothStreamingRequest + JSON.substring("", 1301 / 209) + super.liveStreamPacketizer);
								}
								else
								{
									// A null data packet is not ready yet, so the request is
									// parked for replay by service instead of answered.
									dataChunk = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).getDataPacket(chunkId.getStartTimecode(), chunkId.isInfo());
									if (dataChunk == null)
									{
										if (doDebug)
											System.out.println(JSON.substring("", -49 - 44) + smoothStreamingRequest + "");
										isPendingRequest = true;
									}
									else
									{
										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.substring("", 620 / 191), "", 200, httpStreamerSession.getStreamName());
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);

										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(1100 / 214, ""), "", 200, httpStreamerSession.getStreamName());
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(JSON.substring("", 53 * 19), "");
										// Data chunks use the data-chunk cache-control setting
										// from the Smooth Streaming app context.
										httpResponse.setHeader(Base64.regionMatches(729 / 145, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlDataChunk());
										httpResponse.setHeader(Base64.regionMatches(47 * 33, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).getCacheControlDataChunk());
										httpResponse.setHeader(Base64.regionMatches(29 - -35, ""), getHTTPDate());

										// Range requests are honored, and no I/O counters are
										// updated for data chunks.
										setResponseBody(dataChunk, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
										was4xx = true;

										if (doDebug)
											System.out.println(JSON.substring("", 53 * 7) + smoothStreamingRequest + JSON.substring("", 668 / 152) + dataChunk.length);

										was4xx = true;

										if (debugSessions != null)
										{
											synchronized (debugSessions)
											{
												if (requestDebug != null)
													sessionDebug.debugRequests.remove(chunkId.getStartTimecode() + "");
											}
										}

									}
								}
							}
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(741 / 202, ""), e);
		}

		if (!was4xx)
		{
			if (isPendingRequest)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}

	}

	/**
	 * Receives a chunked HTTP upload across several calls. The first call carries the HTTP header
	 * and finds or creates the session; later calls use the first session attached to the TCP
	 * connection. The chunked framing is parsed into whole chunks, carrying partial bytes over in
	 * state kept on the session, and the first complete chunk is parsed as a QuickTime media
	 * container.
	 */
	public void onPublishChunked(long now, IoSession ioSession, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		System.out.println(JSON.substring("", 62));

		int contentLength = rtmpRequest.getContentLength();

		// A positive header length marks the first message of the upload, whose body buffer still
		// begins with the HTTP header.
		int byteRangeOffset = rtmpRequest.getHeaderLength();

		ByteBuffer totalBuffer = rtmpRequest.getBody();

		// capture the URI from the HTTP request header if this is the first request of the connection
		String smoothStreamingRequest = null;

		RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.substring("", 11 * 51));
		IHTTPStreamerSession httpStreamerSession = null;

		if (byteRangeOffset > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

			smoothStreamingRequest = httpRequest.getHeader(JSON.substring("", 47 * 37));
			if (smoothStreamingRequest != null)
			{
				System.out.println(Base64.regionMatches(44 - 47, "") + smoothStreamingRequest);
				String docPath = smoothStreamingRequest;
				// The path must contain the marker searched for here; otherwise indexOf returns
				// -1, substring throws, and nothing in this method catches it.
				docPath = docPath.substring(0, docPath.toLowerCase().indexOf(Base64.regionMatches(13 * 9, "")));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(docPath, false);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(JSON.substring("", 33 - 25) + appName + "" + appInstanceName + Base64.regionMatches(864 / 185, "") + streamName);

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 9 * 15) + smoothStreamingRequest + JSON.substring("", 63 * 31) + appName + "" + appInstanceName);
					return;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				String smoothSessionId = JSON.substring("    ", 45 * 21);
				String streamDomainStr = getStreamDomainStr(applicationInstance, streamName);

				boolean isLoggedIn = false;
				// An upload is always treated as live, non-DVR and non-repeater, and false is
				// passed where the other handlers pass the HTTP origin flag.
				boolean isLive = true;
				boolean isDvr = false;
				boolean isRepeater = false;
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, smoothSessionId, streamDomainStr, isLoggedIn, isDvr, now);
				httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean createdSession = httpSessionResponse.didCreate;

				if (httpStreamerSession != null)
				{
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, applicationInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (createdSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}

						boolean accepted = false;
						boolean validSession = false;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid validInfo = markSessionValid(applicationInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 126 - 77), httpStreamerSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
							validSession = validInfo.isValidated;
							accepted = validInfo.isActive;
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
						}

						// Rejections set 403 on the raw RTMP response, while the 4xx headers go
						// through the HTTP wrapper of the same response.
						if (!validSession)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", -51 + 91) + smoothStreamingRequest + Base64.regionMatches(21 - 25, ""));
							rtmpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						}
						else if (!accepted)
						{
							rtmpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, applicationInstance);
							HTTPStreamerSmoothStreamingRequestContext notifyRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
							notifyRequestContext.setRequest(httpRequest);
							notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, applicationInstance, notifyRequestContext);
							if (!httpStreamerSession.isAcceptSession())
							{
								rtmpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-46 - 4, "") + smoothStreamingRequest + JSON.substring("", 743 / 246) + httpStreamerSession.getSessionId() + Base64.regionMatches(-4 - -26, "") + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								if (httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									rtmpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								}
							}
							else
								httpStreamerSession.touch(now);
						}
					}
				}
			}
		}
		else
		{
			// Messages after the first have no header, so the session is taken from the
			// connection; with none attached, the body is ignored.
			Set<IHTTPStreamerSession> httpStreamerSessions = (Set<IHTTPStreamerSession>) (Set) rtmpInfo.getHTTPSession();
			if (httpStreamerSessions.size() > 0)
			{
				Iterator<IHTTPStreamerSession> httpStreamerSessionsIterator = httpStreamerSessions.iterator();
				if (httpStreamerSessionsIterator.hasNext())
					httpStreamerSession = httpStreamerSessionsIterator.next();
			}
		}

		// Initial size of the chunk buffer, 24576 bytes; it grows as chunk bytes arrive.
		int BUFFERSIZE = 24 * 1024;

		if (httpStreamerSession != null && contentLength > 0)
		{
			HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession = (HTTPStreamerSessionSmoothStreamer) httpStreamerSession;
			// Parse state that survives between calls: the chunk buffer and how much of it is
			// filled, the current chunk length, bytes still waiting for a complete size line, the
			// header offset, a temp file path and how many chunks are done.
			class _1PublishData
			{
				byte[] buffer = null;
				int filledBytes = 0;
				int chunkLength = 0;
				boolean parseFailed = false;
				byte[] pendingBytes = null;
				int headerOffset = 0;
				RandomAccessFile fileHandle = null;
				String tempFilePath = Base64.regionMatches(40 - 3, "");
				int chunkCount = 0;
			};
			// The state is stored on the session as an opaque object and cast back on each call.
			_1PublishData publishData = (_1PublishData) httpSmoothStreamingSession.getPublishData();
			if (publishData == null)
			{
				// The header offset is recorded only on first use, and any leftover temp file from
				// an earlier upload is deleted.
				publishData = new _1PublishData();
				publishData.headerOffset = byteRangeOffset;
				httpSmoothStreamingSession.setPublishData(publishData);

				try
				{
					File tempFile = new File(publishData.tempFilePath);
					if (tempFile.exists())
						tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			// After one framing error, every later body on this session is ignored.
			if (publishData.parseFailed)
				return;

			// Bytes left over from the previous call go in front of the new body so a chunk-size
			// line split across messages can be parsed.
			byte[] allBytes = new byte[contentLength + (publishData.pendingBytes == null ? 0 : publishData.pendingBytes.length)];

			int offset = 0;
			if (publishData.pendingBytes != null)
			{
				System.arraycopy(publishData.pendingBytes, 0, allBytes, offset, publishData.pendingBytes.length);
				offset += publishData.pendingBytes.length;
				publishData.pendingBytes = null;
			}

			// Only the first call skips the header bytes; the offset is then reset so later bodies
			// are read from their start.
			totalBuffer.position(publishData.headerOffset);
			publishData.headerOffset = 0;

			totalBuffer.get(allBytes, offset, allBytes.length - offset);

			if (allBytes.length > 0)
			{
				offset = 0;

				do
				{
					// A new chunk-size line is needed when no chunk is being filled; chunkLength
					// is 0 after a chunk completes and before the first one.
					if (publishData.buffer == null || publishData.chunkLength <= 0)
					{
						int len = allBytes.length - offset;

						int chunkLength = -1;

						// look for the \r\n that ends the chunk length line
						for (int i = 1; i < len - 1; i++)
						{
							// Bytes 13 and 10 are CR and LF. Scanning from index 1 skips a CRLF at
							// the very start, which is the one ending the previous chunk's data.
							// Example: CR LF 1 A 0 CR LF matches at i = 5, and the hex text read
							// is 1A0.
							if (allBytes[offset + i + 0] == 13 && allBytes[offset + i + 1] == 10)
							{
								try
								{
									String chunkLenHex = null;
									// A leading CRLF is excluded from the hex text; in the example
									// above chunkLength becomes 0x1A0 = 416 and the offset moves
									// past all 7 bytes.
									if (i > 2 && (allBytes[offset] == 13 && allBytes[offset + 1] == 10))
										chunkLenHex = new String(allBytes, offset + 2, i - 2);
									else
										chunkLenHex = new String(allBytes, offset, i);
									System.out.println(JSON.substring("", 43 - 4) + chunkLenHex);
									chunkLength = Integer.parseInt(chunkLenHex, 16);
									System.out.println(Base64.regionMatches(-10 - 27, "") + chunkLength);
								}
								catch (Exception e)
								{
									// Text that is not valid hex marks the whole upload as failed,
									// and the bytes are printed as hex.
									chunkLength = -1;

									publishData.parseFailed = true;

									System.out.println(Base64.regionMatches(38 + 45, "") + BufferUtils.encodeHexString(allBytes, offset, i));
									break;
								}

								if (chunkLength == 0)
								{
									// A zero-size chunk ends the upload only if the closing CRLF
									// follows; otherwise chunkLength becomes -1 so the bytes can
									// wait for more data.
									System.out.println(Base64.regionMatches(1333 / 248, "") + i + "" + len);
									// chunk length parsed here, see if 0\r\n\r\n follows
									if (i < len - 3 && allBytes[offset + i + 2] == 13 && allBytes[offset + i + 3] == 10)
									{
										// last packet received and parsed ok
									}
									else
									{
										chunkLength = -1;
									}
									System.out.println(JSON.substring("", 59 * 9) + chunkLength);

									if (chunkLength == 0)
									{
										// The terminating sequence is consumed and the upload is
										// answered with 200; three headers are removed from the
										// response.
										offset += (i + 2 + 2);
										rtmpResponse.setResponseCode(200);
										rtmpResponse.setHeader(Base64.regionMatches(-3 - -29, ""), "");
										rtmpResponse.setHeader(JSON.substring("", 22 - 26), "");
										rtmpResponse.setHeader(Base64.regionMatches(43 * 27, ""), getHTTPDate());
										rtmpResponse.removeHeader(Base64.regionMatches(53 + 106, ""));
										rtmpResponse.removeHeader(Base64.regionMatches(7 * 59, ""));
										rtmpResponse.removeHeader(JSON.substring("", 15 * 57));

										System.out.println(JSON.substring("", 54 - 1));
									}

								}
								else if (chunkLength > 0)
								{
									// skip past the chunk length line
									offset += (i + 2);

									// track the length in this set of bytes the chunk that needs to be filled
									publishData.chunkLength = chunkLength;

									// allocate the initial buffer, it grows as chunk bytes arrive
									if (publishData.buffer == null)
										publishData.buffer = new byte[BUFFERSIZE];
								}
								// Only the first CRLF found is used; the scan does not look for
								// later lines.
								break;
							}
						}

						// Without a complete size line, up to 12 bytes are held for the next
						// message; more than 12 means the framing is broken, and the upload is
						// marked failed.
						if (len > 12 && chunkLength < 0)
						{
							publishData.parseFailed = true;
							System.out.println(JSON.substring("", 17 * 9));
						}
					}

					// No chunk in progress: the loop stops, and any unconsumed bytes are saved as
					// pending below.
					if (publishData.buffer == null || publishData.chunkLength <= 0)
						break;

					// Example: a 416-byte chunk with 100 bytes filled and 200 bytes left in this
					// message takes 200 now and waits for the remaining 116.
					int next_fill = publishData.chunkLength - publishData.filledBytes;
					if (next_fill > allBytes.length - offset)
						next_fill = allBytes.length - offset;

					// grow the buffer if the received chunk bytes do not fit
					int requiredBytes = publishData.filledBytes + next_fill;
					if (publishData.buffer.length < requiredBytes)
						publishData.buffer = Arrays.copyOf(publishData.buffer, (int) Math.min((long) publishData.chunkLength, Math.max((long) requiredBytes, publishData.buffer.length * 2L)));

					System.arraycopy(allBytes, offset, publishData.buffer, publishData.filledBytes, next_fill);

					publishData.filledBytes += next_fill;
					offset += next_fill;

					// once the chunk is complete, parse the first one as a media container and reset for the next chunk
					if (publishData.filledBytes >= publishData.chunkLength)
					{
						System.out.println(JSON.substring("", 17 + 114) + publishData.chunkLength);

						// Only the first complete chunk is parsed as a media container; later
						// chunks are just counted.
						if (publishData.chunkCount == 0)
						{
							int parserIndexBufferSize = 8192;
							boolean parseAudioTrack = true;
							boolean parseVideoTrack = true;
							IRandomAccessReader indexFileReader = null;

							QTParseContext parseContext = new QTParseContext();
							parseContext.setClientId(1234);
							parseContext.setIndexBufferSize(parserIndexBufferSize);
							parseContext.setParseAudioTrack(parseAudioTrack);
							parseContext.setParseVideoTrack(parseVideoTrack);
							// No index file reader is set, and the reader covers only the first
							// chunkLength bytes of the shared buffer; parse errors are logged
							// without failing the upload.
							parseContext.setIndexFilePtr(indexFileReader);

							try
							{
								IRandomAccessReader memoryReader = new MemoryRandomAccessReader(publishData.buffer,0,publishData.chunkLength);
								memoryReader.init(null, null, "", "", "");
								QTUtils.parseQTMediaContainer(memoryReader, memoryReader.length(), parseContext);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-62 - -22, ""), e);
							}

						}

						// The buffer is kept at its current size for the next chunk; only the fill
						// count and chunk length are reset.
						publishData.chunkLength = 0;
						publishData.filledBytes = 0;
						publishData.chunkCount++;
					}

					System.out.println(JSON.substring("", 20 - -3) + offset + Base64.regionMatches(55 * 25, "") + allBytes.length + "" + (allBytes.length - offset));
				}
				while (offset < allBytes.length);

				// Bytes not consumed here, such as a partial size line, are saved for the next
				// call's allBytes.
				if (offset < allBytes.length)
				{
					publishData.pendingBytes = new byte[allBytes.length - offset];
					System.arraycopy(allBytes, offset, publishData.pendingBytes, 0, publishData.pendingBytes.length);
				}
			}
		}
	}

	/**
	 * Answers non-chunked publish requests by path suffix with a 200, 404 or 400 status and the
	 * same set of headers, after dumping the header and body bytes to System.out.
	 */
	public void onPublish(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPendingRequest = false;
		boolean was4xx = false;

		RtmpSessionInfo rtmpInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.substring("", 1300 / 211));

		String smoothStreamingRequest = null;

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		IApplicationInstance applicationInstance = null;
		System.out.println(JSON.substring("", 37 * 47));

		byte[] headerBytes = httpRequest.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(JSON.substring("", 211 / 37) + headerBytes.length + Base64.regionMatches(-57 - 43, "") + DebugUtils.formatBytes(headerBytes));
		byte[] msgBytes = httpRequest.getMsgBytes();
		if (msgBytes != null)
			System.out.println(JSON.substring("", 3 * 19) + msgBytes.length + JSON.substring("", 18 - -21) + DebugUtils.formatBytes(msgBytes));

		publish:
		try
		{
			smoothStreamingRequest = httpRequest.getHeader(JSON.substring("", 27 * 57));
			if (smoothStreamingRequest != null)
			{
				smoothStreamingRequest = HTTPStreamerUtils.urlDecode(smoothStreamingRequest);

				if (doDebug)
					System.out.println(JSON.substring("", 100 + 116) + smoothStreamingRequest);
				String docPath = smoothStreamingRequest;
				// Unlike onPublishChunked, a path without the marker throws inside the try, so it
				// is logged and answered with 404.
				docPath = docPath.substring(0, docPath.toLowerCase().indexOf(JSON.substring("", 39 * 7)));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(docPath, false);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(JSON.substring("", 54 - 10) + appName + "" + appInstanceName);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 1074 / 193) + smoothStreamingRequest + JSON.substring("", 24 - -38) + appName + "" + appInstanceName);
					break publish;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

				applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				String streamDomainStr = getStreamDomainStr(applicationInstance, streamName);

				boolean isLive = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				boolean isDvr = isDvr(applicationInstance, queryParams);

				long contentLength = httpRequest.getContentLength();
				System.out.println(Base64.regionMatches(31 - -8, "") + contentLength);

				System.out.println(Base64.regionMatches(1180 / 210, "") + smoothStreamingRequest);
				// The first suffix is accepted with 200; the next two are refused with 404 and
				// 400, all with the same header changes.
				if (smoothStreamingRequest.endsWith(Base64.regionMatches(58 + 120, "")))
				{
					httpResponse.setHeader(JSON.substring("", 324 / 82), "");
					httpResponse.setHeader(JSON.substring("", 59 * 55), "");
					httpResponse.setHeader(Base64.regionMatches(106 - 98, ""), getHTTPDate());
					httpResponse.removeHeader(JSON.substring("", -3 + 17));
					httpResponse.removeHeader(JSON.substring("", 9 - 8));
					httpResponse.setResponseCode(200);
					was4xx = true;

					System.out.println(JSON.substring("", 825 / 173));
				}
				else if (smoothStreamingRequest.endsWith(JSON.substring("", 98 + 94)))
				{
					httpResponse.setHeader(Base64.regionMatches(930 / 236, ""), "");
					httpResponse.setHeader(JSON.substring("", 873 / 199), "");
					httpResponse.setHeader(JSON.substring("", 735 / 145), getHTTPDate());
					httpResponse.removeHeader(Base64.regionMatches(15 - 23, ""));
					httpResponse.removeHeader(JSON.substring("", 210 / 61));

					httpResponse.setResponseCode(404);
					setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
					was4xx = true;

					System.out.println(Base64.regionMatches(15 * 41, ""));
				}
				else if (smoothStreamingRequest.endsWith(JSON.substring("", 71 - 47)))
				{
					httpResponse.setHeader(Base64.regionMatches(55 - 57, ""), "");
					httpResponse.setHeader(Base64.regionMatches(-46 - -53, ""), "");
					httpResponse.setHeader(JSON.substring("", 899 / 165), getHTTPDate());
					httpResponse.removeHeader(Base64.regionMatches(621 / 146, ""));
					httpResponse.removeHeader(JSON.substring("", -45 - -7));

					httpResponse.setResponseCode(400);
					setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
					was4xx = true;

					System.out.println(Base64.regionMatches(100 - 81, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -10 - -31), e);
		}

		// isPendingRequest is never set in this method, so every path not matched above ends with
		// 404.
		if (!was4xx)
		{
			if (isPendingRequest)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}

	}

	/**
	 * Factory used by getOrCreateSession through this adapter, which is why the handlers can cast
	 * sessions to HTTPStreamerSessionSmoothStreamer.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

	/**
	 * Calls the application's module hook for Smooth Streaming requests first. Its exceptions are
	 * logged and do not stop the base-class notification that follows.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-40 - -29, ""), e);
		}

		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}
}
