/*
 * Serves MPEG-DASH manifests and media chunks for HTTP requests that arrive on the server's MINA
 * sessions. service sends each message to serviceMsg, except type 3 messages, which retry a
 * request parked on the RtmpSessionInfo or close idle and stalled connections. serviceMsg checks
 * the request, records whether the connection closes when idle, and picks onManifest or
 * onMediaFile by path suffix. Both handlers resolve the application context, the HTTP session and
 * the stream, then write a body, a redirect or an error. When a source is not ready yet,
 * onManifest parks the raw request so a later type 3 message can retry it. Settings read in init
 * are shared by every request this adapter handles.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter for MPEG-DASH that also acts as its own session factory, handing out
 * HTTPStreamerSessionMPEGDash instances.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private final static Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;
	
    
	/**
	 * When true, request paths, chunk ids and byte counts are logged; init turns it on from
	 * properties or a debug-level logger.
	 */
	protected boolean debugLog = false;
	/**
	 * Adapter-level redirect defaults; onManifest copies them into locals and lets
	 * application-context properties override them per request.
	 */
	protected boolean httpRedirectEnabled = false;
	/**
	 * Status code used for manifest redirects unless the 302 override applies.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	/**
	 * When true, onManifest keeps httpRedirectDefaultStatusCode even when the request protocol
	 * would otherwise force 302.
	 */
	protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Longest wait in milliseconds for a parked request; service drops it with a 404 once its age
	 * exceeds this.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which a connection marked close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds before a normal keep-alive connection is closed; also the longest
	 * time the queued write byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;	
	
    /**
     * Names of the query parameters that carry play start, duration, seek and the transcode group;
     * init may replace each of them from properties.
     */
    protected String playStartQueryParameter = Base64.regionMatches(52 - -56, "");
    protected String playDurationQueryParameter = Base64.regionMatches(3 - -2, "");
    protected String playSeekQueryParameter = JSON.substring("", 1022 / 147);
    protected String ngrpQueryParameter = JSON.substring("", 401 / 89);

	
	/**
	 * Content type written on manifest responses.
	 */
	protected String playlistMimeType = Base64.regionMatches(350 / 100, "");
	
	/**
	 * Name of the query parameter read by buildTimedTextRequest; init never overrides it.
	 */
	protected String captionLanguageQueryParameter = JSON.substring("", 61 * 47);

	/**
	 * super.init runs first, so the properties read below are available. Each setting keeps its
	 * field default unless a property of the same type overrides it.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(4);

		playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches(-55 - 14, ""), playlistMimeType);
		
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches(-46 - 30, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.substring("", 113 - 82), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches(32 - -9, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.substring("", 1335 / 225), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(59 * 59, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.substring("", 7 * 15), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.substring("", 27 * 23), ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.substring("", 61 + 3), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.substring("", 17 - 4), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.regionMatches(-84 + 110, ""), httpRedirectDisableStatusCode302Override);

		// The debug flag is resolved in a chain: the adapter property first, then two vhost
		// properties that can each override the result. A debug-level logger forces it on whatever
		// the properties say.
		debugLog = getProperties().getPropertyBoolean(Base64.regionMatches(-23 - -45, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(-48 + 123, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.substring("", 40 - 62), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Returns the chunk duration target from the application's HTTP streamer properties. The hard
	 * default is 10000, the first property may replace it, and the second property, when present,
	 * wins over both. With neither set the result is 10000; with only the first set to 6000 it is
	 * 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

		int chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.regionMatches(126 - 42, ""), 10000);
		chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.substring("", 1020 / 231), chunkDurationTarget);
		return chunkDurationTarget;
	}
	
	/**
	 * Cuts the path at the marker found by indexOf before delegating to the base class, so only
	 * the part before that marker decides the match. The result is logged when debugging is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0,pos);
		boolean canHandle = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 240 / 41)+path+Base64.regionMatches(-24 - -44, "")+canHandle);
		
		return canHandle;
	}



	/**
	 * Entry point for every message on the connection. Type 3 messages do connection housekeeping:
	 * they retry a parked request if there is one, or else check idle and stalled connections. Any
	 * other type is handled right away by serviceMsg. The begin time is taken once and used for
	 * all latency and idle arithmetic in this call.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long serviceTimeBegin = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(1458 / 212, ""));
	        // Taking the parked request also clears it, so it is serviced once; serviceMsg parks
	        // it again if the source is still not ready.
	        RtmpRequestMessage tstreq = rtmpSessionInfo.getAndClearPendingRequest();
	        if (tstreq != null) 
	        {
	        	serviceMsg(serviceTimeBegin, session, tstreq, rtmpResponse);
	        	// still pending
	        	if (rtmpSessionInfo.isPendingRequest())
	        	{
	        		// Age is measured from when the original request was created, not from when it
	        		// was parked. For example, a request created at 1000 and retried at 9500 is
	        		// 8500 ms old, which is past the default 8000, so it is dropped with a 404.
	        		long reqTime = tstreq.getCreateTime();
	        		long lat = serviceTimeBegin - reqTime;
	        		if (lat > requestTimeout)
	        		{
	        			WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 3 * 33)+requestTimeout);
	        			// Clearing here throws away the copy that serviceMsg just parked again, so
	        			// the client gets the 404 and no further retries happen.
	        			rtmpSessionInfo.getAndClearPendingRequest();
	        			rtmpResponse.setResponseCode(404);
	        		}
	        	}
	        } 
	        else 
	        {
	        	// close an inactive session
	        	long idleTime = serviceTimeBegin - session.getLastIoTime();
	        	// Bytes still queued for writing decide which rule applies: an empty queue means
	        	// idle-time rules, a non-empty queue means stall detection.
	        	long bytesToWrite = session.getScheduledWriteBytes();
	        	boolean tcpClosed = false;
	        	if (bytesToWrite <= 0)
	        	{
	        		// Resets stall tracking, so the next time bytes are queued the timer starts
	        		// fresh.
	        		rtmpSessionInfo.setLastBytesToWriteBytes(-1);
	        		
	        		// Connections marked close-on-idle by serviceMsg use the shorter
	        		// tcpTimeToLive. All others use tcpKeepAliveTimeout.
	        		if (rtmpSessionInfo.isCloseOnIdle())
	        		{
	        			// close directly after idle
	        			if (idleTime >= tcpTimeToLive)
	        				session.close();
	        		}
	        		else if (idleTime >= tcpKeepAliveTimeout)
	        		{
	        			session.close();
	        			tcpClosed = true;
	        		}
	        	}
	        	else
	        	{
		        	// Stall detection remembers the queued byte count and when it was first seen
		        	// at that value.
		        	long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
		        	long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
		        	
		        	// A changed count means data is flowing, so the count and time are recorded
		        	// again. A count of -1 means no earlier value is stored.
		        	if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
		        	{
		        		rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
		        		rtmpSessionInfo.setLastBytesToWriteTimecode(serviceTimeBegin);
		        	}
		        	else
		        	{
		        		// close a session if the same amount of bytes are present for the specified time
		        		long lat = serviceTimeBegin - lastBytesToWriteTC;
		    			if (lat > tcpKeepAliveTimeout)
		    			{
		    				session.close();
		    				tcpClosed = true;
		    			}
		        	}
	        	}
	        	// While the connection stays open, every HTTP streamer session attached to it (see
	        	// addHTTPSessionToTCPSession) is touched with this time so it stays alive between
	        	// client requests.
	        	if (!tcpClosed)
	        	{
	        		// touch sessions that are active 
	        		Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
	        		IHTTPStreamerSession httpSession;
	        		for(Iterator<IHTTPStreamerSession> it = httpSessions.iterator(); it.hasNext();)
	        		{
	        			httpSession = it.next();
	        			httpSession.touch(serviceTimeBegin);
	        		}
	        	}
	        }
		}
		else
		{
			serviceMsg(serviceTimeBegin, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Handles one HTTP request carried in an RTMP message. Exceptions are logged and swallowed
	 * here, so this method itself writes no error response for them.
	 */
	public void serviceMsg(long serviceTimeBegin, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(120 - 92, ""));
			String requestPath = rtmpRequest.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches(1035 / 169, "")+requestPath);
			
			// Wraps the RTMP request and response in the HTTP views that every later check and
			// handler works with.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);
	        // Requests rejected by checkValidRequest stop here, before any session state changes.
	        if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse))
				return;

	        IVHost vhost = rtmpRequest.getVHost();
	        
			// A request header compared with a fixed value decides close-on-idle. It is stored on
			// the connection's session info, where service reads it when choosing which idle
			// timeout applies.
			String connectiontype = httpStreamerRequest.getHeader(Base64.regionMatches(58 - -16, ""));
			boolean closeOnIdle = false;
			
			if (connectiontype != null && connectiontype.equalsIgnoreCase(JSON.substring("", 18 - -33)))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// Drops everything from the found marker onward, so the suffix test below sees only
			// the path.
			int i = requestPath.indexOf("");
			if (i >= 0)
				requestPath = requestPath.substring(0,i);
			// Three suffixes go to the media-chunk handler and one goes to the manifest handler.
			// Any other path gets no handling from this method.
			if (requestPath.endsWith(Base64.regionMatches(733 / 225, "")) || requestPath.endsWith(Base64.regionMatches(41 * 33, "")) || requestPath.endsWith(JSON.substring("", -30 - -4)))
			{
				onMediaFile(serviceTimeBegin, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestPath.endsWith(Base64.regionMatches(1 + 1, "")))
			{
				onManifest(serviceTimeBegin, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(61 - -10, ""),e);
		}
	}
	
	/**
	 * Returns the given session, or a fresh HTTPStreamerSessionMPEGDash filled from the request
	 * when it is null. This gives resolveStreamName a non-null session even before a real one
	 * exists. The fresh instance does not come from getOrCreateSession.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession newSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = newSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	
	/**
	 * Builds and sends one manifest. It resolves the application, session and stream, checks that
	 * the DVR, repeater or live source is ready, then fills a manifest template taken from the
	 * stream index. If a source is not ready, the request is parked for retry instead of failing.
	 * Exactly one of these happens at the end: a body, a redirect or error written inside, a
	 * parked request, or a 404.
	 */
	public void onManifest(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean didWriteBody = false;
		// the request is kept and retried on the next timer tick
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(-53 - -44, ""));

		// Stays empty unless a configured domain or a request header provides a host. It is used
		// both for template substitution and for redirect URLs.
		String playlistHost = "";
		
		// A duration and seek of -1 and a start of 0 mean unset. Only positive values are later
		// written into the manifest.
		long playStart = 0;
		long playDuration = -1;
		long playSeek = -1;
		
		IHTTPStreamerApplicationContext appContext = null;
		IHTTPStreamerSession httpSession = null;
		IApplicationInstance appInstance = null;
		String connAppName=null,connAppInstanceName=null,streamName=null;
		String queryStr = null;
		String streamDomainStr = null;
		String streamNameFilteredVOD = null;

        boolean isDvr = false;
        String dvrAppInstanceId = null;
        // Collects the DVR stream versions chosen during this request; a new DvrSessionInfo stores
        // them so later requests reuse the same versions.
        HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
        DvrPlaylistRequest dvrPlaylistRequest = null;
    	IDvrMbrPlaylistAlignment dvrAlignment = null;

		// Request context passed to module listeners through notifyStreamerRequest.
		HTTPStreamerMPEGDashRequestContext mpegRequestContext = new HTTPStreamerMPEGDashRequestContext();
		mpegRequestContext.setRequestType(30);
		mpegRequestContext.setRequest(httpRequest);
		
		// Every break processRequest jumps past the try block to the final handling, where
		// isPendingRequest chooses between parking the request and sending a 404.
		processRequest:
		try
		{
			// The encoded request path comes from a request header. Without it nothing is written,
			// so the request ends in a 404.
			String encodedRequestPath = httpRequest.getHeader(Base64.regionMatches(195 / 51, ""));
			if (encodedRequestPath != null)
			{
				String requestPath = HTTPStreamerUtils.urlDecode(encodedRequestPath);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(418 / 93, "")+requestPath);
				
				String protocol = httpRequest.getProtocol();

				// Splits the decoded path into application, instance, stream name and query
				// string.
				MPEGDashStreamingURL requestInfo = new MPEGDashStreamingURL(requestPath, true);
				connAppName = requestInfo.getAppName();
				connAppInstanceName = requestInfo.getAppInstanceName();
				streamName = requestInfo.getStreamName();
				queryStr = requestInfo.getQueryStr();
				
				String fileName = extractChunkFileName(requestPath);
				
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// The chunk id parsed from the file name carries the session id, play window
				// values and the manifest profile and format that pick which manifest the index
				// returns.
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				int manifestProfileId = mpegDashChunkId.getManifestProfile();
				int manifestFormatId = mpegDashChunkId.getManifestId();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(439 / 108, "")+mpegDashChunkId.toManifestString());

				
				String uri = ""+requestPath+Base64.regionMatches(1322 / 213, "")+ connAppName+""+ connAppInstanceName;
				// With no matching application context the request ends in a 404; appContext then
				// stays null for the error headers.
				appContext = getHTTPStreamerAppContext(vhost, connAppName, connAppInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(121 + 46, "")+uri+JSON.substring("", -66 - 21));
					break processRequest;
				}
				
				HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
				
				// determine playlist host
				String ppdStr = httpStreamerAppContext.getPlaylistHostDomain();
				String host = httpRequest.getHeader(Base64.regionMatches(-26 - 50, ""));
				if (ppdStr != null)
					playlistHost = httpStreamerAppContext.getPlaylistHostProtocol()+ppdStr;
				else if (host != null)
					playlistHost = httpStreamerAppContext.getPlaylistHostProtocol()+host;
				
				appInstance = appContext.getAppInstance();
				// Sets the thread context to this application instance before any stream lookups.
				setThreadContext(appInstance);
			
				streamDomainStr = getStreamDomainStr(appInstance, streamName);

				// These flags choose which readiness branch runs below: DVR first, then repeater
				// with live, then live alone. For anything else there is no readiness check and
				// the index is built on demand.
				boolean isMediaCasterSrc = isLive(appInstance);
				
				boolean isMediaCasterRepeater = isRepeater(appInstance);
				isDvr = isDvr(appInstance, queryStrMap);
				dvrAppInstanceId = determineDvrId(isDvr, isMediaCasterRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
				
				// The session id comes from the chunk file name first, then from the query string.
				// If neither has one, the empty id goes to getOrCreateSession.
				String sessionId = mpegDashChunkId.getSessionId();
				if (sessionId.length() <= 0)
				{
					String querySessionId = parseSessionId(queryStr);
					if (querySessionId != null)
						sessionId = querySessionId;
				}


				// This parameter is taken out of the map before it is filtered and reassembled
				// into the custom query string, so it is not echoed into manifest URLs.
				queryStrMap.remove(Base64.regionMatches(29 * 61, ""));

				// The license check runs only when HTTP origin mode is on, and at most once per
				// 5000 ms across requests, using the inherited timestamp. For example, with the
				// last check at 10000, a request at 14000 skips it and one at 15001 runs it. A
				// failed match or any error becomes a LicensingException, which the outer catch
				// logs, so the request ends in a 404.
				boolean doLicenseCheck = appContext.isHTTPOriginOn();
				if (doLicenseCheck)
				{
					// redo the check if the last check was more than 5s ago
					if(super.lastHTTPOriginLicenseCheck < 0 || reqTime-super.lastHTTPOriginLicenseCheck>5000)
					{
						super.lastHTTPOriginLicenseCheck = reqTime;
						
						try
						{
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							
							String info = RTMPRequestAdapter.fS(k, licenseKey);
							boolean vl = info.indexOf(JSON.substring("", 80 + 119)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0;
							if (!vl)
								vl = info.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.substring("", -60 - 54))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0;
							
							if (!vl)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
								
				// Looks up or creates the HTTP session; didCreate tells whether it is new, which
				// controls below whether saved DVR state is reused.
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, doLicenseCheck, isDvr, reqTime);
				
				httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean isNewSession = httpSessionGetResponse.didCreate;

                // For secure sessions, a host starting with the matched prefix has its first four
                // characters replaced with another prefix.
                if (httpSession.isSecure() && playlistHost.startsWith(Base64.regionMatches(725 / 112, "")))
                    playlistHost = JSON.substring("", -29 - -52)+playlistHost.substring(4);
                
                // These locals hide the fields and start at hard defaults: redirects off, 307.
                // They take the adapter and application settings only when HTTP origin mode is
                // off, so with origin mode on, manifests are never redirected.
                boolean httpRedirectEnabled = false;
                boolean httpRedirectDisableStatusCode302Override = false;
                int httpRedirectDefaultStatusCode = 307;

                if (!doLicenseCheck)
                {
                    httpRedirectEnabled = this.httpRedirectEnabled;
                    httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
                    httpRedirectDefaultStatusCode = this.httpRedirectDefaultStatusCode;	
                    	
                    httpRedirectEnabled = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.regionMatches(45 - 56, ""), httpRedirectEnabled);
                    httpRedirectDisableStatusCode302Override = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.regionMatches(112 + 35, ""), httpRedirectDisableStatusCode302Override);
                    httpRedirectDefaultStatusCode = httpStreamerAppContext.getProperties().getPropertyInt(JSON.substring("", 53 * 19), httpRedirectDefaultStatusCode);
                }
                
				HTTPStreamerStreamNameParts streamNameParts;
                
				// DVR readiness. A phantom session is used to resolve the name, because the real
				// session may be null at this point.
				if (isDvr)
				{
					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isMediaCasterRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break processRequest;
					
					// Content type 2 is handled as a multi-stream index: each stream named in the
					// index gets its own DVR store check.
					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerMPEGDashIndex index = null;
						if (httpSession != null)
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						// An index that is missing or has no bitrates cannot produce a manifest,
						// so the request ends in a 404 rather than being parked.
						if (index == null || index.getBitratesStrings().isEmpty())
							break processRequest;
	
						Iterator<String> streamNameIterator = index.getStreamNames().iterator();

						String srcStreamName;
						List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();

						// The loop goes on after a missing manager or an unloaded store. This way
						// every repeater is started and every store is checked in one pass before
						// the request is parked.
						while(streamNameIterator.hasNext())
						{
							srcStreamName = streamNameIterator.next();
							
							if (isMediaCasterRepeater)
								startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, srcStreamName));

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstanceId, srcStreamName, true);
							if (dvrStreamManager == null)
							{
								isPendingRequest = true;
								continue;
							}
							
							String srcStreamVersion = null; 

							// An existing session reuses the stream version and playlist request
							// saved in its DvrSessionInfo, so a client stays on the same recording
							// across manifest reloads.
							if (!isNewSession)
							{
		                        DvrSessionInfo dvrSessionInfo = null;
		                        if (httpSession != null)
		                            dvrSessionInfo = httpSession.getDvrSessionInfo();
                            	
                        		if (dvrSessionInfo != null)
                        		{
                        			srcStreamVersion = dvrSessionInfo.getStreamVersionName(srcStreamName, false);
                        			dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                        		}
							}

							// With no saved version, one is determined and recorded in
							// dvrStreamVersions for the session info created later.
							if (srcStreamVersion == null)
								srcStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, srcStreamName);
							
							IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(srcStreamVersion);
							if (streamStore != null && streamStore.isLoaded())
							{
								dvrStreamStoreList.add(streamStore);
							}
							else
							{
								isPendingRequest = true;
							}
						}
						if (isPendingRequest)
							break processRequest;
						
						// A playlist request inherited from the session is kept. Otherwise one is
						// built from all loaded stores and the query map, and a null result parks
						// the request.
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStoreList, queryStrMap);
						if (dvrPlaylistRequest == null)
						{
							isPendingRequest = true;
							break processRequest;
						}
	
						// Multi-bitrate alignment is computed over the index bitrates and the
						// stores; only its id is kept, in the DvrSessionInfo.
						if (dvrAlignment == null)
						{
							DvrMbrAlignmentManager mbrManager = DvrMbrAlignmentManager.getInstance();
							dvrAlignment = mbrManager.getDvrMbrPlaylistAlignment(appContext, index.getBitratesLongs(), dvrStreamStoreList);
						}
	
						// Stores that are loaded but not yet ready for this playlist request still
						// park the request.
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
						{
							isPendingRequest = true;
							break processRequest;
						}
					}
					else
					{
						if (isMediaCasterRepeater)
							startDvrRepeat(appContext, streamNameParts.repeaterName);
						streamNameFilteredVOD = streamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstanceId, streamNameFilteredVOD, true);
						if (dvrStreamManager == null)
						{
							isPendingRequest = true;
							break processRequest;
						}
						
						String srcStreamVersion = null; 

						if (!isNewSession)
						{
	                        DvrSessionInfo dvrSessionInfo = null;
	                        if (httpSession != null)
	                            dvrSessionInfo = httpSession.getDvrSessionInfo();
	                        
	                		if (dvrSessionInfo != null)
	                		{
	                			srcStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameFilteredVOD, false);
	                			dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
	                		}
						}
						
						if (srcStreamVersion == null)
							srcStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamNameFilteredVOD);
						
						IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(srcStreamVersion);
						if (streamStore == null || !streamStore.isLoaded())
						{
							isPendingRequest = true;
							break processRequest;
						}
						
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryStrMap);
						
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
						{
							isPendingRequest = true;
							break processRequest;
						}
					}
				}
				else if (isMediaCasterRepeater && isMediaCasterSrc)
				{
					MediaStreamMap streams = appInstance.getStreams();

					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isMediaCasterRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break processRequest;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break processRequest;
						
						IHTTPStreamerMPEGDashIndex index = null;
						if (httpSession != null)
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						
						if (index == null)
							break processRequest;

						List<String> streamNames = index.getStreamNames();
						String srcStreamName;
						ILiveStreamPacketizer liveStreamPacketizer;
						
						// As in the DVR loop, a missing packetizer or an unready playlist only
						// marks the request pending, so every stream is started before the request
						// is parked.
						for(Iterator<String> it = streamNames.iterator();it.hasNext();)
						{
							srcStreamName = it.next();
							
							if (isMediaCasterRepeater)
								startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, srcStreamName));
							liveStreamPacketizer = streams.getLiveStreamPacketizer(srcStreamName, super.liveStreamPacketizer, false);
							
							if (liveStreamPacketizer == null)
							{
								isPendingRequest = true;
								continue;
							}
							
							// The packetizer is cast to the MPEG-DASH type; a packetizer of
							// another type would throw, and the outer catch turns that into a 404.
							LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
							if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
								isPendingRequest = true;
	
						}	
						if (isPendingRequest)
							break processRequest;
					}
					else
					{
						if (isMediaCasterRepeater)
							startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

						if (liveStreamPacketizer == null)
						{
							isPendingRequest = true;
							break processRequest;
						}
						
						LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
						if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
						{
							isPendingRequest = true;
							break processRequest;
						}
					}
				}
				else if (isMediaCasterSrc)
				{
					MediaStreamMap streams = appInstance.getStreams();

					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isMediaCasterRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break processRequest;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					{
						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

						if (liveStreamPacketizer == null)
						{
							if(isMediaCasterRepeater)
								isPendingRequest = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 7 + 51)+requestPath+Base64.regionMatches(-24 - 13, "")+streamNameParts.resolvedName);
							break processRequest;
						}
						
						LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
						if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
						{
							isPendingRequest = true;
							break processRequest;
						}
					}
				}
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 27 - 62)+sessionId);

				// The name is resolved again, now with the real session when there is one, because
				// the result below is stored on that session.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isMediaCasterRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break processRequest;

				// Past this point a session is required; without one the request ends in a 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 89 - 37)+requestPath+JSON.substring("", 444 / 77)+connAppName+""+connAppInstanceName);
					break processRequest;
				}
				
				// Only a new session records the resolved name and extension; existing sessions
				// keep the values from their first request.
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}
				if (isDvr)
				{
					// Attaches DVR state once: the versions, playlist request and alignment id
					// gathered above. Later requests then take the reuse path in the DVR branch.
					if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
					{
                        String dvrAlignmentId = null;
						if (dvrAlignment != null)
							dvrAlignmentId = dvrAlignment.getId();
						
                		httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrAppInstanceId, dvrStreamVersions, dvrPlaylistRequest, dvrAlignmentId));
					}
				}
				// Links the HTTP session to this connection, so the touch loop in service keeps it
				// alive.
				if (httpSession != null)
					httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);

				// A second DVR check for single-stream repeater sources, using the session now
				// available. A missing manager or unloaded store parks the request when a repeater
				// feeds it, and otherwise logs and ends in a 404.
				if (isDvr && (isMediaCasterRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
				{
					if (isMediaCasterRepeater)
						startDvrRepeat(appContext, streamNameParts.repeaterName);
					streamNameFilteredVOD = streamNameParts.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstanceId, streamNameFilteredVOD, true);
					if (dvrStreamManager == null)
					{
						if (isMediaCasterRepeater)
							isPendingRequest = true;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(884 / 151, ""), JSON.substring("", 11 + 4), requestPath, streamNameFilteredVOD));
						break processRequest;	
					}
					
					String srcStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameFilteredVOD);
					
					IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(srcStreamVersion);
					if (streamStore == null || !streamStore.isLoaded())
					{
						if (isMediaCasterRepeater)
							isPendingRequest = true;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 33 * 21), JSON.substring("", 38 - 25), requestPath, streamNameFilteredVOD, srcStreamVersion));
						break processRequest;
					}
					
				}
				else if (isMediaCasterSrc && isMediaCasterRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
				{
					MediaStreamMap streams = appInstance.getStreams();
					
					if (isMediaCasterRepeater)
						startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

					if (liveStreamPacketizer == null)
					{
						if (isMediaCasterRepeater)
							isPendingRequest = true;
						else
							WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 51 * 41)+requestPath+Base64.regionMatches(39 * 5, "")+streamNameParts.resolvedName);
						break processRequest;
					}	
				}

				String ngrp = null;
				
					boolean isAuthenticated = false;
					boolean isActive = false;
					if (httpSession != null)
					{
							// markSessionValid yields two flags. A session that fails validation,
							// or that is validated but inactive, gets a 403 and nothing more.
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 1757 / 253), httpSession, httpRequest.getRemoteAddr(), reqTime, isDvr, isMediaCasterSrc);
						isAuthenticated = httpStreamerSessionValid.isValidated;
						isActive = httpStreamerSessionValid.isActive;
					}
					if (!isAuthenticated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 25 * 13)+requestPath+Base64.regionMatches(29 * 15, ""));
						sendErrorResponse(httpResponse, 403, appContext);
						didWriteBody = true;
					}
					else if (!isActive)
					{
						sendErrorResponse(httpResponse, 403, appContext);
						didWriteBody = true;
					}
					else
					{
						// The create notification fires once per session, because the flag is
						// cleared as it is read.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, mpegRequestContext);

						// The transcode group set on the session is overridden by the query
						// parameter when one is present.
						ngrp = httpSession != null?httpSession.getVODTranscodeNGRP():null;
						String ngrpQs = queryStrMap.get(ngrpQueryParameter);
						if (ngrpQs != null)
							ngrp = ngrpQs;

						// The play window is chosen by rising precedence: session values, then
						// positive values from the chunk id, then query values that parse. Parsed
						// query values are removed from the map so they are not echoed in the
						// custom query string. For example, session start 0, chunk id 5000 and a
						// query value of 12000 give 12000; a query value that fails to parse keeps
						// 5000 and stays in the map.
						playStart = httpSession != null?httpSession.getPlayStart():0;
						playDuration = httpSession != null?httpSession.getPlayDuration():-1;
						playSeek = httpSession != null?httpSession.getPlaySeek():-1;

		                if (mpegDashChunkId.getPlayStart() > 0)
		                	playStart = mpegDashChunkId.getPlayStart();
		                if (mpegDashChunkId.getPlayDuration() > 0)
		                	playDuration = mpegDashChunkId.getPlayDuration();
		                if (mpegDashChunkId.getPlaySeek() > 0)
		                    playSeek = mpegDashChunkId.getPlaySeek();
		                	
						String qsPlayStart = queryStrMap.get(playStartQueryParameter);
						if (qsPlayStart != null)
						{
							try
							{
								playStart = Long.parseLong(qsPlayStart);
								queryStrMap.remove(playStartQueryParameter);
							}
							catch(Exception e)
							{}
						}						

						String qsPlayDuration = queryStrMap.get(playDurationQueryParameter);
						if (qsPlayDuration != null)
						{
							try
							{
								playDuration = Long.parseLong(qsPlayDuration);
								queryStrMap.remove(playDurationQueryParameter);
							}
							catch(Exception e)
							{}
						}						
						
						String qsPlaySeek = queryStrMap.get(playSeekQueryParameter);
						if (qsPlaySeek != null)
						{
							try
							{
								playSeek = Long.parseLong(qsPlaySeek);
								queryStrMap.remove(playSeekQueryParameter);
							}
							catch(Exception e)
							{}
						}						
						
						// Token parameters are removed and the rest is filtered by the application
						// context. The result is carried into manifest URLs as an encoded query
						// string.
						removeTokenQueryParameters(appInstance, queryStrMap);
						String encodedRequest = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStrMap));

						// The first matching case wins: a session not accepted gets a 403; a
						// redirect session follows its own redirect; a stream domain mismatch
						// under active protection gets a 403; a redirect is built when redirects
						// are on; otherwise the manifest is written.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(34 - 1, "")+requestPath+Base64.regionMatches(46 - -4, "")+httpSession.getSessionId()+"");
							sendErrorResponse(httpResponse, 403, appContext);
							didWriteBody = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(47 * 43, "")+requestPath +JSON.substring("", 104 + 116)+httpSession.getSessionId()+JSON.substring("", 112 - 72)+httpSession.getRedirectSessionURL());
							sendSessionRedirect(httpSession, httpResponse);
							didWriteBody = true;
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(33 * 39, "")+requestPath+Base64.regionMatches(347 / 96, "")+httpSession.getSessionId()+Base64.regionMatches(17 - -27, "")+streamDomainStr +JSON.substring("", 63 - -54)+httpSession.validStreamDomainToString());
							sendErrorResponse(httpResponse, 403, appContext);
							didWriteBody = true;
						}
						else if (httpRedirectEnabled && (fileName.contains(Base64.regionMatches(2 - -5, "")) == false))
						{
							// The session id text is inserted at the split point found by
							// lastIndexOf, ahead of whatever follows it in the file name. The URL
							// is then built from the host, the encoded application, instance and
							// stream names, and the modified file name.
							int qsPos = fileName.lastIndexOf("");
							String modifiedPath = fileName.substring(0, qsPos);
							modifiedPath += Base64.regionMatches(101 - 39, "")+httpSession.getSessionId();
							modifiedPath += fileName.substring(qsPos,fileName.length());
							String url = playlistHost;
							url += ""+HTTPStreamerUtils.urlEncode(connAppName);
							url += ""+HTTPStreamerUtils.urlEncode(connAppInstanceName);
							url += ""+HTTPStreamerUtils.urlEncode(streamName);
							url += ""+modifiedPath;
							
							// The configured status is used unless the request protocol contains
							// the matched token, which forces 302. The disable flag keeps the
							// configured status even then.
							int redirectStatusCode = httpRedirectDefaultStatusCode;
									
							if (!httpRedirectDisableStatusCode302Override && protocol.contains(JSON.substring("", 59 * 35)))
								redirectStatusCode = 302;

							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 536 / 124)+requestPath +JSON.substring("", 27 * 33)+httpSession.getSessionId()+Base64.regionMatches(642 / 101, "")+url+Base64.regionMatches(-14 + 50, "")+redirectStatusCode);
							
							sendSessionRedirectTo(httpSession, httpResponse, url, null, redirectStatusCode);
							didWriteBody = true;
						}
						else
						{
							String strBuf = "";
						
							// Always true, so template substitution always runs when a manifest
							// body exists.
							boolean doCustomQueryString = true;

							// Only the non-DVR paths fill strBuf here. For DVR requests it stays
							// empty and goes to the empty-manifest handling below.
							if (!isDvr)
							{
								if (isMediaCasterSrc)
								{
									// For live sources, a missing index parks the request instead
									// of failing it, because the packetizer may not have produced
									// one yet.
									IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (index == null)
									{
										isPendingRequest = true;
										break processRequest;
									}
									
									// A profile and format the index does not have leave strBuf
									// empty.
									MPEGDashProfileManifest mpegDashProfileManifest = index.getManifest(manifestProfileId, manifestFormatId);
									if (mpegDashProfileManifest != null)
										strBuf = mpegDashProfileManifest.getManifest();
								}
								else 
								{
									// For on-demand files, the index is built with the play
									// window, timed text request and transcode group, so these
									// values shape the manifest's content.
									if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
										break processRequest;
									
									IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (index == null)
										break processRequest;
									
									MPEGDashProfileManifest mpegDashProfileManifest = index.getManifest(manifestProfileId, manifestFormatId);
									if (mpegDashProfileManifest != null)
										strBuf = mpegDashProfileManifest.getManifest();
								}							
							}
							
							// The template is filled by replacing markers, one after another.
							// fileName is modified before its own marker is replaced, so the
							// session id and encoded query string end up inside the chunk URLs.
							if (strBuf != null && strBuf.length() > 0)
							{
								if (doCustomQueryString)
								{
                                    // Markers for session-specific text are removed outright in
                                    // origin mode, so manifests served as origin carry no session
                                    // ids.
                                    if (doLicenseCheck)
                                        strBuf = strBuf.replace(Base64.regionMatches(46 + 111, ""), "");
                                    else
                                        strBuf = strBuf.replace(JSON.substring("", 14 + 14), "");
                                    strBuf = strBuf.replace(JSON.substring("", 123 + 46), "");
                                    strBuf = strBuf.replace(JSON.substring("", 67 - 35), playlistHost);
                                    strBuf = strBuf.replace(JSON.substring("", 692 / 164), HTTPStreamerUtils.urlEncode(connAppName));
                                    strBuf = strBuf.replace(Base64.regionMatches(33 * 43, ""), HTTPStreamerUtils.urlEncode(connAppInstanceName));
                                    strBuf = strBuf.replace(JSON.substring("", 9 * 63), HTTPStreamerUtils.urlEncode(streamName));
                                    
                                    // Outside origin mode, the session id is put into fileName
                                    // unless the name already contains the marker.
                                    if (!doLicenseCheck && (fileName.contains(JSON.substring("", 105 + 53)) == false))
                                    {
                                        int qsPos = fileName.lastIndexOf("");
                                        String modifiedPath = fileName.substring(0, qsPos);
                                        modifiedPath += JSON.substring("", 27 - 57)+httpSession.getSessionId();
                                        modifiedPath += Base64.regionMatches(45 - -37, "")+Base64.regionMatches(-13 - 62, "")+JSON.substring("", 53 * 57);
                                        modifiedPath += fileName.substring(qsPos,fileName.length());
                                        fileName = modifiedPath;
                                    }
									
									// A non-empty filtered query string is encoded with
									// Base64.encodeBytes using option 8, has characters replaced,
									// and is inserted into fileName. An empty one adds nothing.
									String encodedRequestStr = encodedRequest; 
									if (encodedRequestStr == null)
										encodedRequestStr = "";
									String encodedRequestStrNew = null;
									if	(encodedRequestStr.length()>0)
									{
										encodedRequestStrNew = Base64.encodeBytes((encodedRequestStr).getBytes(JSON.substring("", -40 - -58)), 8).replace("", "").replace("", "");
									}
									if (encodedRequestStrNew != null)
									{
										int qsPos = fileName.lastIndexOf("");
										String modifiedPath = fileName.substring(0, qsPos);
										modifiedPath += JSON.substring("", 531 / 134)+encodedRequestStrNew;
										modifiedPath += fileName.substring(qsPos,fileName.length());
										fileName = modifiedPath;
									}
									strBuf = strBuf.replace(Base64.regionMatches(20 + 78, ""), fileName);
									if (doLicenseCheck)
                                        strBuf = strBuf.replace(Base64.regionMatches(31 * 41, ""), "");
                                    else
                                        strBuf = strBuf.replace(JSON.substring("", 81 + 124), JSON.substring("", 559 / 83)+httpSession.getSessionId());
									strBuf = strBuf.replace(Base64.regionMatches(1533 / 227, ""), "");
									strBuf = strBuf.replace(Base64.regionMatches(260 / 48, ""), "");
									if (encodedRequestStrNew != null)
										strBuf = strBuf.replace(JSON.substring("", 262 / 71), Base64.regionMatches(7 + 17, "")+encodedRequestStrNew);
									else
										strBuf = strBuf.replace(Base64.regionMatches(46 - 30, ""), "");
									// Play window values are added only when positive, so the
									// unset defaults (0 and -1) simply remove their markers.
									if (playStart > 0)
										strBuf = strBuf.replace(Base64.regionMatches(56 + 59, ""), JSON.substring("", 73 + 85)+playStart);
									else
										strBuf = strBuf.replace(Base64.regionMatches(32 + 76, ""), "");
									if (playDuration > 0)
										strBuf = strBuf.replace(Base64.regionMatches(-16 - 57, ""), Base64.regionMatches(27 * 37, "")+playDuration);
									else
										strBuf = strBuf.replace(Base64.regionMatches(738 / 112, ""), "");
									if (playSeek > 0)
										strBuf = strBuf.replace(Base64.regionMatches(11 * 19, ""), JSON.substring("", 1081 / 184)+playSeek);
									else
										strBuf = strBuf.replace(Base64.regionMatches(120 / 38, ""), "");
									if (ngrp != null)
										strBuf = strBuf.replace(Base64.regionMatches(-64 - -60, ""), JSON.substring("", 48 + 31)+HTTPStreamerUtils.urlEncodeParam(ngrp));
									else
										strBuf = strBuf.replace(Base64.regionMatches(719 / 113, ""), "");
									// The security token for this request is carried into the
									// manifest when ModuleCoreSecurity supplies one, and its
									// marker is removed when it does not.
									String encodedRequestStrToken = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
									if (encodedRequestStrToken != null)
										strBuf = strBuf.replace(JSON.substring("", -29 - 48), Base64.regionMatches(53 * 5, "")+encodedRequestStrToken);
									else
									    strBuf = strBuf.replace(JSON.substring("", 63 * 13), "");
								}
								
							    // Session-specific user headers go first, then the manifest
							    // content type, the playlist cache control from the application
							    // context, the date and fixed headers.
							    if (httpSession != null)
							        httpSession.addUserHTTPHeaders(httpResponse);

		                        httpResponse.setHeader(JSON.substring("", 13 * 27), playlistMimeType);
		                        HTTPStreamerApplicationContextMPEGDashStreamer mpegdashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
		                        String cacheControl = mpegdashAppContext.getCacheControlPlaylist();
								httpResponse.setHeader(Base64.regionMatches(-25 - -55, ""), cacheControl);
								httpResponse.setHeader(JSON.substring("", 55 - -39), getHTTPDate());
								httpResponse.setHeader(Base64.regionMatches(117 - 92, ""), "");
								httpResponse.setHeader(Base64.regionMatches(1581 / 226, ""), "");

								httpResponse.setHeader(Base64.regionMatches(451 / 68, ""), "");
								httpResponse.setHeader(JSON.substring("", -51 - -12), "");
								httpResponse.setHeader(Base64.regionMatches(13 * 17, ""), "");
	
								// getBytes uses the platform default charset.
								byte[] body = strBuf.getBytes();
								
								HTTPStreamerRequest httpRequestObj = (HTTPStreamerRequest) httpRequest;    
								
								// setResponseBody applies the request's byte range to the manifest
								// bytes.
								setResponseBody(body, httpRequestObj.getByteRange(), (HTTPStreamerResponse)httpResponse);
								didWriteBody = true;
								
								// I/O counters count the body length plus the header size as one
								// message.
								if (body != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(body.length+httpResponse.getHeaderSize(),1);

							}
							else if (isMediaCasterRepeater)
							{
								isPendingRequest = true;
							}
						}
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -61 - 53),e);		
		}

		if (!didWriteBody)
		{
			// A parked request is the raw RTMP message, stored for service to retry on a later
			// type 3 message until requestTimeout passes.
			if (isPendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, appContext);
			}
		}
	}
	
	/**
	 * Sets three fixed headers, then lets the session write its own configured redirect.
	 */
	private final void sendSessionRedirect(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(JSON.substring("", 30 - 27), "");
		httpResponse.setHeader(Base64.regionMatches(942 / 208, ""), "");
		httpResponse.setHeader(Base64.regionMatches(21 * 47, ""), "");			
		httpStreamerSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Like sendSessionRedirect, but with an explicit URL, query string and status code; onManifest
	 * passes a null query string.
	 */
	private final void sendSessionRedirectTo(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse, String url, String queryStr, int statusCode)
	{
		httpResponse.setHeader(Base64.regionMatches(27 * 63, ""), "");
		httpResponse.setHeader(JSON.substring("", -27 - -34), "");
		httpResponse.setHeader(Base64.regionMatches(-6 - -5, ""), "");			
		httpStreamerSession.doSessionRedirect(httpResponse,url, queryStr, statusCode);
	}
	
	/**
	 * Writes only the status and headers, with no body. appContext may be null when the context
	 * lookup failed.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int statusCode, IHTTPStreamerApplicationContext appContext)
	{
		httpResponse.setResponseCode(statusCode);
		setHTTPResponseHeader4xx(httpResponse, appContext);
	
		httpResponse.setHeader(Base64.regionMatches(33 * 23, ""), getHTTPDate());
		httpResponse.setHeader(Base64.regionMatches(15 + 114, ""), "");
		httpResponse.setHeader(Base64.regionMatches(1019 / 195, ""), "");
		httpResponse.setHeader(Base64.regionMatches(47 - 62, ""), "");			
	}
	
	/**
	 * Keeps the last path segment, then cuts it at the first marker, so the name passed to
	 * MPEGDashChunkId.parseFilename has no trailing part.
	 */
	private final String extractChunkFileName(String requestPath)
	{
		String fileName = requestPath;
		
		int filenamePos = requestPath.lastIndexOf("");
		if (filenamePos >= 0)
			fileName = requestPath.substring(filenamePos+1);

		filenamePos = fileName.indexOf("");
		if (filenamePos >= 0)
			fileName = fileName.substring(0, filenamePos);
		
		return fileName;
	}
	
	/**
	 * Serves one media chunk. It resolves the application and session, validates the session,
	 * picks a live or on-demand index by session type, then writes the chunk's fragments. It never
	 * parks a request: every path that writes nothing ends in a 404.
	 */
	public void onMediaFile(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean didWriteBody = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.substring("", -28 - 55));

		IHTTPStreamerApplicationContext appContext = null;
		IHTTPStreamerSession httpSession = null;
		
		String encodedRequestPath = null;

		// Request context passed to module listeners through notifyStreamerRequest.
		HTTPStreamerMPEGDashRequestContext mpegRequestContext = new HTTPStreamerMPEGDashRequestContext();
		mpegRequestContext.setRequestType(31);
		mpegRequestContext.setRequest(httpRequest);
		
		processRequest:
		try
		{			
			encodedRequestPath = httpRequest.getHeader(JSON.substring("", 13 * 63));
			if (encodedRequestPath != null)
			{
				String requestPath = HTTPStreamerUtils.urlDecode(encodedRequestPath);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(32 - 36, "")+requestPath);
				
				MPEGDashStreamingURL requestInfo = new MPEGDashStreamingURL(requestPath, true);
				String connAppName = requestInfo.getAppName();
				String connAppInstanceName = requestInfo.getAppInstanceName();
				String streamName = requestInfo.getStreamName();
				String queryStr = requestInfo.getQueryStr();
				
				String fileName = extractChunkFileName(requestPath);
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				
				// Parameters embedded in the chunk file name are merged with the URL's, and putAll
				// lets URL values win. For example, a=1 in the file name and a=2 in the URL give
				// a=2. The merged string is what markSessionValid sees.
				Map<String, String> queryStrMapFromFilename = HTTPUtils.splitQueryStr(mpegDashChunkId.getQueryStr());
				// query string parameters override the parameters from the file name
				queryStrMapFromFilename.putAll(queryStrMap);
				queryStr = HTTPUtils.assembleQueryStr(queryStrMapFromFilename);
				
				int chunkType = mpegDashChunkId.getChunkType();
				int chunkFormat = mpegDashChunkId.getChunkFormat();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(-12 - 2, "")+mpegDashChunkId.toChunkString());
				
				appContext = getHTTPStreamerAppContext(vhost, connAppName, connAppInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(229 / 64, "")+requestPath+JSON.substring("", -13 + 110)+connAppName+""+connAppInstanceName+Base64.regionMatches(4 + 38, ""));
					break processRequest;
				}
				
				HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean isMediaCasterSrc = isLive(appInstance);
				boolean isMediaCasterRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				String dvrAppInstanceId = determineDvrId(isDvr, isMediaCasterRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
				
				// The session id comes from the file name first, otherwise from the merged query
				// string.
				String sessionId = mpegDashChunkId.getSessionId();
				if (sessionId.length() <= 0)
					sessionId = parseSessionId(queryStr);

				queryStrMap.remove(JSON.substring("", 39 * 5));
				
				// The same throttled license check as in onManifest: at most once per 5000 ms, and
				// a failure ends in a 404 through the outer catch.
				boolean doLicenseCheck = appContext.isHTTPOriginOn();
				if (doLicenseCheck)
				{
					// redo the check if the last check was more than 5s ago
					if(super.lastHTTPOriginLicenseCheck < 0 || reqTime-super.lastHTTPOriginLicenseCheck>5000)
					{
						super.lastHTTPOriginLicenseCheck = reqTime;
						
						try
						{
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							
							String info = RTMPRequestAdapter.fS(k, licenseKey);
							boolean vl = info.indexOf(JSON.substring("", 261 / 49)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0;
							if (!vl)
								vl = info.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(-66 - 48, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0;
							
							if (!vl)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
								
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, doLicenseCheck, isDvr, reqTime);
			
				httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean isNewSession = httpSessionGetResponse.didCreate;

				// With no session yet, a phantom session stands in for name resolution.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isMediaCasterRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break processRequest;
				
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDvr)
				{
					// Chunk requests attach only a bare DvrSessionInfo, with no versions or
					// playlist request. Full DVR state is attached by manifest requests.
					if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrAppInstanceId)); 
					}
				}

				long playStart = 0;
				long playDuration = -1;
				long playSeek = -1;

				String ngrp = null;

				boolean isAuthenticated = false;
				boolean isActive = false;
				int sessionType = 0;
				
				// The session type is read before validation, and the session is linked to this
				// connection so service keeps it alive.
				if (httpSession != null)
				{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.substring("", 274 / 83), httpSession, httpRequest.getRemoteAddr(), reqTime, isDvr, isMediaCasterSrc);
					isAuthenticated = httpStreamerSessionValid.isValidated;
					isActive = httpStreamerSessionValid.isActive;
					
					sessionType = httpSession.getSessionType();
					httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
				}

				if (!isAuthenticated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-8 - -51, "")+requestPath+JSON.substring("", 33 * 3));
					sendErrorResponse(httpResponse, 403, appContext);
					didWriteBody = true;
				}
				else if (!isActive)
				{
					sendErrorResponse(httpResponse, 403, appContext);
					didWriteBody = true;
				}
				else
				{
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, appInstance);

					notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, mpegRequestContext);

					// validate current streamDomainStr with session streamDomainStrs
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 7 * 29)+requestPath+JSON.substring("", -62 - -56)+streamDomainStr +JSON.substring("", -3 - -20)+httpSession.validStreamDomainToString());
						sendErrorResponse(httpResponse, 403, appContext);
						didWriteBody = true;
					}
					else if (isActive)
					{
						if (httpSession == null || httpSession.isAcceptSession())
						{
							if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 45 - 35)+requestPath +Base64.regionMatches(67 - 14, "")+httpSession.getSessionId()+Base64.regionMatches(28 - -30, "")+httpSession.getRedirectSessionURL());
								sendSessionRedirect(httpSession, httpResponse);
								didWriteBody = true;
							}
							else
							{
								// A session type of 0 is derived from the live and DVR flags.
								if (sessionType == 0)
								{
									sessionType = determineSessionType(isMediaCasterSrc, isDvr);
								}

								ngrp = httpSession != null?httpSession.getVODTranscodeNGRP():null;
								String ngrpQs = queryStrMap.get(ngrpQueryParameter);
								if (ngrpQs != null)
									ngrp = ngrpQs;

								// Unlike onManifest, chunk ids do not set the play window here,
								// and query values are not removed from the map.
								playStart = httpSession != null?httpSession.getPlayStart():0;
								playDuration = httpSession != null?httpSession.getPlayDuration():-1;
								playSeek = httpSession != null?httpSession.getPlaySeek():-1;

								String qsPlayStart = queryStrMap.get(playStartQueryParameter);
								if (qsPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(qsPlayStart);
									}
									catch(Exception e)
									{}
								}						

								String qsPlayDuration = queryStrMap.get(playDurationQueryParameter);
								if (qsPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(qsPlayDuration);
									}
									catch(Exception e)
									{}
								}						
								
								String qsPlaySeek = queryStrMap.get(playSeekQueryParameter);
								if (qsPlaySeek != null)
								{
									try
									{
										playSeek = Long.parseLong(qsPlaySeek);
									}
									catch(Exception e)
									{}
								}						

								MPEGDashDashChunk mpegDashDashChunk = null;
								String contentType = null;
								// Type 1 reads from the live index and type 2 from the on-demand
								// index built with the play window. Type 3 reads neither, so with
								// no chunk it ends in a 404. Any other type is logged and ends in
								// a 404.
								if (sessionType == 1)
								{
						        	IHTTPStreamerMPEGDashIndex indexLiveObj = httpSession==null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						        	if (indexLiveObj == null)
						        		break processRequest;
	
									// A failed chunk lookup is logged and leaves the chunk null,
									// which ends in a 404.
									try
									{
										mpegDashDashChunk = indexLiveObj.getChunk(mpegDashChunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(26 - 16, ""),e);
									}

									contentType = mpegDashChunkId.getMimeType();

									// Only media chunks are logged on the session; init chunks are
									// skipped.
									if(!mpegDashChunkId.isInit() && (mpegDashDashChunk != null))
										((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(mpegDashDashChunk);
								}
								else if (sessionType == 2)
								{
						        	IHTTPStreamerMPEGDashIndex indexObj = httpSession==null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
						        	if (indexObj == null)
						        		break processRequest;
	
									try
									{
										mpegDashDashChunk = indexObj.getChunk(mpegDashChunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 30 + 34),e);
									}

									contentType = mpegDashChunkId.getMimeType();
									
									if(!mpegDashChunkId.isInit() && (mpegDashDashChunk != null))
										((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(mpegDashDashChunk);
								}
								else if (sessionType != 3)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 5 * 3)+sessionType+JSON.substring("", 325 / 76));
									break processRequest;
								}


								if (mpegDashDashChunk != null)
								{
									// A chunk that was not fully filled gets the application's
									// configured status when that value is positive. With 0 or
									// less, the partial chunk is served. For example, a configured
									// 503 sends 503; 0 sends the chunk as it is.
									int incompleteChunkResponseCode = 404;
									if (!mpegDashDashChunk.isFillSuccessful() && (incompleteChunkResponseCode=appContext.getResponseOnIncompleteChunk() ) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(63 + 71, "")+requestPath+Base64.regionMatches(21 - 5, "")+incompleteChunkResponseCode);
										sendErrorResponse(httpResponse, incompleteChunkResponseCode, appContext);
										didWriteBody = true;									
									}
									else
									{
										// The play is logged once per session, because the check
										// sets the flag.
										if (!httpSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.substring("", -48 - 62), "", 200, httpSession.getStreamName());
	
										int bytesWritten = 0;
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);

			                                httpResponse.setHeader(Base64.regionMatches(63 + 70, ""), contentType);
			                                HTTPStreamerApplicationContextMPEGDashStreamer mpegdashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
			                                String cacheControl = mpegdashAppContext.getCacheControlMediaChunk();
										httpResponse.setHeader(JSON.substring("", 41 - 8), cacheControl);
										httpResponse.setHeader(JSON.substring("", 37 * 29), getHTTPDate());
										httpResponse.setHeader(Base64.regionMatches(82 + 76, ""), "");
										httpResponse.setHeader(Base64.regionMatches(1110 / 186, ""), "");

										httpResponse.setHeader(Base64.regionMatches(27 * 31, ""), "");
										httpResponse.setHeader(Base64.regionMatches(-2 - 46, ""), "");
	
										HTTPStreamerRequest httpRequestObj = (HTTPStreamerRequest) httpRequest;    
	
										// The chunk's fragments are written within the requested
										// byte range. The bytes written are added to the stream
										// counter and, with the header size, to the session
										// counter.
										bytesWritten = setResponseBody(mpegDashDashChunk.getFragments().getFragments(), httpRequestObj.getByteRange(), (HTTPStreamerResponse)httpResponse);

										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 63 - 39)+bytesWritten);
										
										if (httpSession != null) 
										{
											IMediaStream mediaStream = httpSession.getStream();
											if (mediaStream != null)
												mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResponse.getHeaderSize(),1);
										}								
										didWriteBody = true;
									}
								}
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(36 + 13, "")+requestPath+Base64.regionMatches(1486 / 235, ""));
							sendErrorResponse(httpResponse, 403, appContext);
							didWriteBody = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(6 - 48, ""),e);		
		}

		// Every path that wrote nothing, including exceptions, ends in a 404.
		if (!didWriteBody)
		{
			sendErrorResponse(httpResponse, 404, appContext);
		}
	}

	/**
	 * Factory method used when getOrCreateSession needs a new session for this adapter.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		IHTTPStreamerSession streamSession = new HTTPStreamerSessionMPEGDash();
		return streamSession;
	}

	/**
	 * Always returns a request object. When the caption parameter is present, its lowercased value
	 * is parsed into language ids. A parse failure is swallowed and leaves the request without
	 * languages.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap) 
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		String captionLanguageQSStr = queryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionLanguageQSStr))
		{
			String languageRequestStr = captionLanguageQSStr.toLowerCase();
			try
			{
				List timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageRequestStr);
				timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
			}
			catch (Exception e)
			{
				
			}
		}
		
		return timedTextRequest;
	}

	/**
	 * Removes from the map every key that ModuleCoreSecurity reports as a token parameter, so
	 * tokens are not copied into manifest URLs.
	 */
	private final void removeTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> queryStrMap)
	{
		Set<String> tokenParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrMap).keySet();
		for(String token : tokenParams)
			queryStrMap.remove(token);
	}

	/**
	 * Calls the application's module hook for MPEG-DASH requests first; an exception there is
	 * logged and does not stop the base-class notification that follows.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(7 + 13, ""),e);
		}

		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}

}
