/*
 * Serves HTTP streaming requests that arrive as messages on an IoSession: manifests, bootstrap
 * data, media fragments and a crossdomain file. service() either handles a request message
 * directly or, for message type 3, retries a parked request and applies idle and stalled-write
 * timeouts to the connection. serviceMsg() routes each request by its URL to onPlaylist,
 * onMediaFile or onCrossdomain. The playlist and media handlers each work out the application
 * context, the HTTP session and the stream kind (DVR, live repeater, live, or file). They then
 * either write a response, park the request on the RtmpSessionInfo so a later type-3 tick retries
 * it, or answer 404. Settings read in init() and the cached crossdomain text are shared across all
 * requests the adapter serves.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Fields used here but not declared here, such as properties, vhost, dvrPlayerAdapter,
 * liveStreamPacketizer and the DVR packetizer and repeater references, come from
 * HTTPStreamerAdapterBase. As IHTTPSessionFactory it supplies HTTPStreamerSessionSanJose
 * instances, which is the type every handler below casts its session to.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every log call in this class uses this class as the logger key, except one fragment-range
	 * info line in onMediaFile that logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Gates the extra info lines in canHandle, serviceMsg and onMediaFile; init() can switch it on
	 * from three property sources or from the logger's debug level.
	 */
	protected boolean debugLog = false;
	/**
	 * Only read in getDvrLiveChunk; this class never assigns it true, so per-fragment DVR logging
	 * depends on a subclass or other code changing it.
	 */
	protected boolean dvrLog = false;
	/**
	 * Milliseconds a cached crossdomain text stays fresh; a read at 10000 serves requests up to
	 * 15000 from cache, and a request at 15001 rereads the file.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a parked request may wait; service() compares it with the request's create time
	 * on each tick and answers 404 once exceeded. init() may override the 8000 default.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service() closes a connection whose last request asked to
	 * close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for other connections, and also how long an unchanged backlog of unwritten
	 * bytes is tolerated before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME types; init() replaces each with its property value when one is configured.
	 */
	protected String playlistMimeType = Base64.regionMatches(839 / 131, "");
	protected String videoMimeType = Base64.regionMatches(43 - -63, "");
	protected String audioAACMimeType = JSON.substring("", -6 - -17);
	protected String audioMP3MimeType = Base64.regionMatches(1391 / 241, "");
	protected String keyMimeType = Base64.regionMatches(17 * 47, "");
	/**
	 * May contain variables that getCrossdomainFile expands once, in place, using the vhost name
	 * and home path.
	 */
	protected String crossdomainPath = Base64.regionMatches(721 / 133, "");
	

	/**
	 * Set after the first expansion so getCrossdomainFile does not expand an already expanded path
	 * again.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read attempt on an existing crossdomain file; -1 before any, which combined
	 * with a null cache forces the first read.
	 */
	protected long lastCrossdomainRead = -1L;
	/**
	 * Cached crossdomain text; null until a read succeeds, and kept across later failed reads.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * The names of these query parameters are configurable in init(). onPlaylist and
	 * buildTimedTextRequest look up the request's query map by these names to get play start,
	 * duration, seek, ngrp and caption settings.
	 */
	protected String playStartQueryParameter = JSON.substring("", 27 * 21);
	protected String playDurationQueryParameter = JSON.substring("", 14 - 6);
	protected String playSeekQueryParameter = JSON.substring("", 52 - 13);
	protected String ngrpQueryParameter = JSON.substring("", 55 * 57);
	protected String captionLanguageQueryParameter = JSON.substring("", 26 + 6);
	protected String captionFilenameQueryParameter = JSON.substring("", 1076 / 216);

	
	@Override
	public void init()
	{
		// Runs before anything below, so the base adapter's setup is done before this one reads
		// its own properties and replaces dvrPlayerAdapter.
		super.init();
		// Protocol 2 identifies sessions created through this adapter to the shared session code.
		setSessionProtocol(2);
		
		// The handlers cast dvrPlayerAdapter to DvrPlayerAdapterSanJose to build manifests,
		// bootstrap data and chunks, so this assignment must stay of that type.
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Each setting below is read with the current field value as the default, so a missing
		// property keeps the initializer value.
		String propName = JSON.substring("", 375 / 95);
		crossdomainPath = properties.getPropertyStr(propName, crossdomainPath);
		
		// Mime type for the playlist
		propName = Base64.regionMatches(109 - 9, "");
		playlistMimeType = getProperties().getPropertyStr(propName, playlistMimeType);	

		// Mime type for video segments
		propName = Base64.regionMatches(27 * 13, "");
		videoMimeType = getProperties().getPropertyStr(propName, videoMimeType);	

		propName = JSON.substring("", 965 / 192);
		audioAACMimeType = getProperties().getPropertyStr(propName, audioAACMimeType);

		// Mime type for MP3 audio segments
		propName = Base64.regionMatches(80 - 60, "");
		audioMP3MimeType = getProperties().getPropertyStr(propName, audioMP3MimeType);
		
		propName = Base64.regionMatches(52 - 61, "");
		keyMimeType = getProperties().getPropertyStr(propName, keyMimeType);
		
		// Integer settings go through getPropertyInt with the same fallback; the three timeouts
		// feed the idle and retry checks in service().
		propName = Base64.regionMatches(25 + 113, "");
		requestTimeout = getProperties().getPropertyInt(propName, requestTimeout);
		
		propName = Base64.regionMatches(-54 - 25, "");
		tcpTimeToLive = getProperties().getPropertyInt(propName, tcpTimeToLive);

		propName = JSON.substring("", 80 + 8);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(propName, tcpKeepAliveTimeout);

		// These parameter names decide which query keys onPlaylist and buildTimedTextRequest read,
		// not the values themselves.
		propName = Base64.regionMatches(788 / 187, "");
		playStartQueryParameter = getProperties().getPropertyStr(propName,playStartQueryParameter);
		
		propName = JSON.substring("", -41 - -30);
		playDurationQueryParameter = getProperties().getPropertyStr(propName,playDurationQueryParameter);
		
		propName = Base64.regionMatches(81 + 5, "");
		playSeekQueryParameter = getProperties().getPropertyStr(propName,playSeekQueryParameter);
		
		propName = Base64.regionMatches(55 * 7, "");
		ngrpQueryParameter = getProperties().getPropertyStr(propName,ngrpQueryParameter);
		
		propName = JSON.substring("", 423 / 141);
		captionLanguageQueryParameter = getProperties().getPropertyStr(propName,captionLanguageQueryParameter);
		
		propName = Base64.regionMatches(-31 - 23, "");
		captionFilenameQueryParameter = getProperties().getPropertyStr(propName,captionFilenameQueryParameter);
		
		// debugLog is resolved in a fixed order: adapter property, then two vhost properties, each
		// overriding the result before it.
		propName = JSON.substring("", 23 * 45);
		debugLog = getProperties().getPropertyBoolean(propName, debugLog);

		// The vhost values are read after the adapter value, so either vhost property set to false
		// turns debug logging off even when the adapter property turned it on.
		propName = Base64.regionMatches(24 + 48, "");
		debugLog = vhost.getProperties().getPropertyBoolean(propName, debugLog);
		propName = Base64.regionMatches(399 / 84, "");
		debugLog = vhost.getProperties().getPropertyBoolean(propName, debugLog);
		
		// A debug-enabled logger forces debugLog on last, so no property can disable it in that
		// case.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	
	/**
	 * Accepts whatever the base adapter accepts and, failing that, any path containing one further
	 * marker string. The decision is logged when debugLog is on.
	 */
	@Override
	public boolean canHandle(String urlPath)
	{
		int pathEnd = urlPath.indexOf("");
		if (pathEnd >= 0)
			urlPath = urlPath.substring(0, pathEnd);

		boolean res = super.canHandle(urlPath);
		if (!res)
		{
			res = urlPath.indexOf(JSON.substring("", 37 * 59)) >= 0;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 4 + 28)+urlPath+JSON.substring("", 52 - 8)+res);

		return res;
	}
	
	/**
	 * Message type 3 carries no request to parse. It is used to retry a parked request, or, when
	 * none is parked, to apply idle and stalled-write limits to the connection and refresh its
	 * HTTP sessions. Every other message goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		long msgTime = System.currentTimeMillis();
		
		if (message.getType() == 3) 
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(51 * 17, ""));
			
			// The pending request is removed before retrying, so a handler that still cannot
			// answer must park it again. That re-parking is what isPendingRequest checks
			// afterwards.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// A request was pending, so try again.
				serviceMsg(msgTime, session, pendingRequest, response);
				
				// Still pending means the handler re-parked the request. Its age is measured from
				// the original create time, not from this retry.
				if(rtmpSessionInfo.isPendingRequest())
				{
					// The request is still pending, so check for a time out.
					long deltaTime = msgTime - pendingRequest.getCreateTime();
					// For example, a request created at 1000 and still parked at a tick at 9500
					// has waited 8500 ms, which is more than 8000. It is dropped and the response
					// gets 404.
					if (deltaTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(1591 / 228, "")+requestTimeout);
						// Time out.
						rtmpSessionInfo.getAndClearPendingRequest();
						// Send back an error.
				        response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the connection's last I/O, not from the last request.
				long deltaTime = msgTime - session.getLastIoTime();
				boolean closedSocket = false;
				// Zero scheduled bytes means nothing is stuck in the write queue, so only plain
				// idleness matters.
				long outBytes = session.getScheduledWriteBytes();			// Are there any bytes pending to be written.
				if (outBytes <= 0)
				{
					// Resetting to -1 makes the next backlog start a fresh stall timer instead of
					// comparing with an old count.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// closeOnIdle comes from the connection header of the latest request in
					// serviceMsg and uses the shorter tcpTimeToLive limit.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (deltaTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Connections without closeOnIdle are kept for tcpKeepAliveTimeout of
						// idleness and then closed, with closedSocket set so the sessions below
						// are not touched.
						if (deltaTime >= tcpKeepAliveTimeout)
						{
							closedSocket = true;
							session.close();
						}
					}
				}
				else
				{
					// There is some data pending.
					long lastBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// A changed byte count means writing is progressing, so the stall timer
					// restarts at this tick. Only an identical count seen again is treated as
					// stalled.
					if (lastBytes == -1 || lastBytes != outBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(outBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(msgTime);
					}
					else
					{
						// For example, a backlog of 4096 bytes first seen at 0 and still 4096 at a
						// tick at 5001 exceeds the default 5000 ms, and the connection is closed.
						deltaTime = msgTime - lastTime;
						if (deltaTime > tcpKeepAliveTimeout)
						{
							closedSocket = true;
							session.close();
						}
					}
				}
				
				// Each HTTP session attached to this connection through addHTTPSessionToTCPSession
				// is touched with the tick time, unless closedSocket was set above.
				if (!closedSocket)
				{
					for(IHTTPStreamerSession httpStreamerSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpStreamerSession.touch(msgTime);	
				}
			}				
		}
		else
			serviceMsg(msgTime, session, message, response);
	}
	
	/**
	 * Wraps the raw message and response, validates them and records the connection's idle policy
	 * before routing by URL. An exception anywhere is logged here and sets no response code.
	 */
	public void serviceMsg(long currTime, IoSession session, RtmpRequestMessage message, RtmpResponseMessage httpResponse)
	{
		try
		{
			// RtmpSessionInfo is read as a connection attribute; the playlist and media handlers
			// read the same attribute to park requests.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 92 + 120));		

			String urlPath = message.getPath();
			
			// One trailing character matching the suffix is removed so that the suffix checks
			// below see the bare path.
			if (urlPath.endsWith(Base64.regionMatches(119 + 60, "")))
				urlPath = urlPath.substring(0, urlPath.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-49 - 37, "")+urlPath);

			HTTPStreamerRequest request = new HTTPStreamerRequest(message);
			HTTPStreamerResponse response = new HTTPStreamerResponse(httpResponse);
			// When checkValidRequest refuses the request, this method writes nothing further.
			if (!checkValidRequest(request, response)) 
				return;

			// Get the vhost.
			IVHost vhost = message.getVHost();
			String connectionHeader = request.getHeader(JSON.substring("", 103 + 10));
			boolean closeOnIdle = false;
			// The comparison ignores case. The flag is recomputed on every request, so the most
			// recent request decides how service() times out this connection.
			if (connectionHeader != null
					&& connectionHeader.equalsIgnoreCase(Base64.regionMatches(37 * 49, "")))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int queryStart = urlPath.indexOf("");
			if (queryStart >= 0)
				urlPath = urlPath.substring(0, queryStart);
			
			// Manifest suffixes are tested before the media marker. A URL ending in one of them
			// goes to onPlaylist even if it also contains that marker.
			if (urlPath.endsWith(JSON.substring("", 858 / 123)) || urlPath.endsWith(Base64.regionMatches(62 - 52, "")))
			{
				// The boolean tells onPlaylist which of the two suffixes matched. True produces
				// manifest text, false produces bootstrap data for one stream.
				onPlaylist(currTime, session, vhost, request, response, urlPath.endsWith(Base64.regionMatches(733 / 164, "")));
			}
			else if (urlPath.indexOf(Base64.regionMatches(33 * 11, "")) >= 0)
			{
				// A URL that matches none of the three routes gets no handler and no response code
				// from this method.
				onMediaFile(currTime, session, vhost, request, response);
			}
			else if (urlPath.endsWith(Base64.regionMatches(1225 / 252, "")))
			{
				onCrossdomain(currTime, session, vhost, request, response);
			}
		}
		catch (Exception ex)
		{
			// Errors thrown by the handlers are caught here and only logged.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 46 - -37),ex);
		}
	}
	
	
	/**
	 * resolveStreamName needs a session even before one exists. When none is given, a new
	 * HTTPStreamerSessionSanJose filled from the request is used for that call only and is not
	 * stored by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession httpStreamerSession = httpSession;
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionSanJose();
			// A null request leaves the new session without request details.
			if (req != null)
				httpStreamerSession.extractHTTPRequestInfo(req);
		}
		
		return httpStreamerSession;
	}

	/**
	 * Expansion replaces two variables with the vhost name and home path and writes the result
	 * back into crossdomainPath. While vhost is null the raw path is returned and expansion is
	 * tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.regionMatches(43 + 101, ""),vhost.getName());
			vars.put(Base64.regionMatches(100 - 46, ""),vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
			crossdomainResolved = true;
		}
		// A new File is built on every call; whether it exists is checked by the caller.
		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the crossdomain text from a cache that is refreshed at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms. Missing or empty text yields 404.
	 */
	public void onCrossdomain(long currTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// The file is read when nothing is cached yet or the cache is more than 5000 ms old.
			if (crossdomainStr == null || (currTime-lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// A missing file leaves the cache and its timestamp unchanged. A previously read
				// text keeps being served, and the file is checked again on every request.
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer crossdomainSb = new StringBuffer();
						// The file is read with FileReader, so it is decoded with the platform
						// default charset.
						br = new BufferedReader(new FileReader(crossdomainFile));
						String str = null;
						// readLine strips line terminators and each line gets a single newline, so
						// CRLF files are served with LF endings and always end with a newline.
						while ((str = br.readLine()) != null)
							crossdomainSb.append(str+"\n");
						// The cache is replaced only after a complete read. An exception during
						// reading is swallowed and leaves the previous text in place.
						crossdomainStr = crossdomainSb.toString();							
					}catch (Exception ex){}
					finally
					{
						if (br != null)
						{
							try { br.close(); }catch(Exception ex){}
						}
					}
					
					// The timestamp is updated even when the read failed, so a failing file is
					// retried only after another 5000 ms.
					lastCrossdomainRead = currTime;
				}
			}
			
			// Null and empty text are both treated as no crossdomain file, which produces 404.
			boolean validCrossdomain = true;
			if (crossdomainStr == null)
				validCrossdomain = false;
			else if (crossdomainStr.length() == 0)
				validCrossdomain = false;
			
			try
			{
				if (validCrossdomain)
				{
					// The three response headers are set before the body. Their values are fixed
					// and do not depend on the request.
					resp.setHeader(Base64.regionMatches(24 - -3, ""),"");
					resp.setHeader(Base64.regionMatches(-31 + 76, ""),"");
					resp.setHeader(JSON.substring("", 7 - -5),"");
					// setResponseBody applies the request's byte range, so partial requests get
					// the matching slice of the cached text.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				}
				else
					resp.setResponseCode(404);
			}catch(Exception ex) {WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 992 / 253),ex);}
		}catch(Exception ex){WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(49 * 37, ""),ex);}
	}
	
	/**
	 * Builds manifest text (sendDVRinfo true) or bootstrap data for one stream (false). It first
	 * checks that the stream's DVR stores or packetizers are ready, then resolves and validates
	 * the session, then produces the body. Leaving the labeled block early ends in one of three
	 * ways: a written response, a parked retry when repeatLater is set, or 404.
	 */
	public void onPlaylist(long currTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean sendDVRinfo)
	{
		// Set only when a response, including a 403 or redirect, has been fully prepared. It stops
		// the 404 or parking logic at the end.
		boolean sendResponse = false;
		// Set when data is expected later, for example a repeater that has not started or a DVR
		// store still loading. It makes the request park on the connection instead of failing.
		boolean repeatLater = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(123 - 32, ""));

		String sessionId = null;
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		String urlStr = "";
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		// The request context passed to the module notification records the request kind: 10 for
		// the manifest form and 11 once the bootstrap form is detected.
		HTTPStreamerSanJoseRequestContext requestContext = new HTTPStreamerSanJoseRequestContext();
		requestContext.setRequestType(10);
		requestContext.setRequest(req);
		
		// Each break processRequest skips straight to the final decision after the block, with
		// whatever sendResponse and repeatLater hold at that point.
		processRequest:
		{
			try
			{
				// The URL to serve is taken from a request header, not from the message path used
				// for routing in serviceMsg.
				String encodedUrl = req.getHeader(Base64.regionMatches(24 + 74, ""));
				if (encodedUrl != null)
				{
					String urlDecoded = HTTPStreamerUtils.urlDecode(encodedUrl);
					// A trailing character is dropped here as well, so SanJoseStreamingURL parses
					// the same bare form that serviceMsg routed.
					if (urlDecoded.endsWith(Base64.regionMatches(778 / 137, "")))
						urlDecoded = urlDecoded.substring(0,urlDecoded.length()-1);
					
					// Mode 1 is the manifest parse; onMediaFile parses fragment URLs with mode 2.
					SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(urlDecoded, 1);	
					String appName = sanJoseStreamingURL.getAppName();
					String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
					String streamName = sanJoseStreamingURL.getStreamName();
					req.getHeader(JSON.substring("", 25 - -20));
					String queryStr = sanJoseStreamingURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					// stream name whose first ABST request gets recorded on the session
					String abstStreamName = null;
					
					// urlStr is built only for log messages, including the one written when an
					// exception escapes.
					urlStr = "" + urlDecoded + Base64.regionMatches(47 * 29, "") + appName + "" + appInstanceName;
					
					// If no context is found, only a warning is logged. No flag is set, so the
					// request ends with 404.
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					
					if (httpStreamerAppContext == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 585 / 106)+urlStr+JSON.substring("", 82 + 90) + appName + "" + appInstanceName);
					else
					{
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						// Only parameters the application context lets through are kept. The
						// result is later substituted into manifest text, and the session's user
						// query string may be appended to it.
						String playlistQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrMap));
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						String bitrateStr = null;
						vhost.getHTTPStreamerContext();
						boolean isLive = isLive(appInstance);
						boolean streamIsRepeater = isRepeater(appInstance);
						// The DVR decision can depend on the query map as well as the application
						// instance; the dvrId derived from it selects the DVR stream managers
						// below.
						boolean isDVR = isDvr(appInstance, queryStrMap);
						String dvrId = determineDvrId(isDVR, streamIsRepeater);
						
						// Caption settings are taken from the query now. They only matter in the
						// file path, where they are passed to getIndex.
						TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
						
						// For bootstrap requests the session id and bitrate come from the URL
						// itself. bitrateStr stays null when no fragment id parses or its bitrate
						// is 0 or less.
						if (!sendDVRinfo)
						{
							requestContext.setRequestType(11);
							SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(urlDecoded, false);
							if (fragmentId != null)
							{
								sessionId = fragmentId.getSessionId();
								// The bitrate is kept as its decimal string because
								// index.bitrateStrToStreamName maps strings to stream names.
								if (fragmentId.getBitrate() > 0)
									bitrateStr = fragmentId.getBitrate()+"";
							}
						}
						
						// HTTP Origin license check.
						boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
						// When HTTP origin mode is on, a check runs at most once every 5000 ms,
						// timed by a field shared through the base class. Any failure inside it,
						// including its own exceptions, is rethrown as LicensingException; the
						// catch at the end of the block logs it, and the request ends with 404.
						if (httpOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || (currTime - super.lastHTTPOriginLicenseCheck) > 5000L)
							{
								super.lastHTTPOriginLicenseCheck = currTime;
								try 
								{
									String sKey = (String) MediaStreamBase.sinfo.get("");
									String dVal = RTMPRequestAdapter.fS((((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray()), sKey);
									
									if (dVal.indexOf(Base64.regionMatches(492 / 113, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
											&& dVal.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(49 + 33, "")) + "" 
													+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) 
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						
						// The session is looked up by sessionId, which is null for manifest
						// requests. didCreate reports whether a new session was made, which
						// decides below whether stored DVR choices can be reused.
						HTTPSessionGetResponse httpStreamerSessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, httpOriginOn, isDVR, currTime);

						IHTTPStreamerSession httpStreamerSession = httpStreamerSessionResp.httpStreamerSession;
						boolean isNewSession = httpStreamerSessionResp.didCreate;
						
						IHTTPStreamerSanJoseIndex index = null;
						
						// Readiness check before any session validation. Every DVR store the
						// request needs must exist, be loaded and have a ready playlist; otherwise
						// the request is parked or refused before the session is changed.
						if (isDVR)
						{
							// A session built only for this call is used here, so resolving the
							// name never depends on httpStreamerSession being non-null.
							HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, streamIsRepeater, streamName);
							if (names == null || names.resolvedName == null)
								break processRequest;
							
							// With reader content type 2 the resolved name leads to an index whose
							// getStreamNames and getBitrates list several streams. Each stream
							// must have its own loaded store.
							if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
							{
								if (!doesFileExist(httpStreamerAppContext, streamName, names.streamExt, names.resolvedName, createPhantomSessionIfNeeded(null, req)))
									break processRequest;
								
								// An existing session's cached index is preferred. Without a
								// session a fresh one is built through the static createIndexLive.
								if (httpStreamerSession != null)
									index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName);
								else
									index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, names.streamExt, names.resolvedName);
								
								// An index with no bitrates or no stream names cannot produce a
								// manifest, so the request ends with 404 rather than being parked.
								if (index == null || index.getBitrates().isEmpty())
									break processRequest;
								
								List<String>streamNames = index.getStreamNames();
								if (streamNames == null || streamNames.isEmpty())
									break processRequest;
								
								// The loop keeps going after a failure, so that every repeater
								// stream gets its startDvrRepeat call during the same pass. A
								// single failure is enough to park the request afterwards.
								boolean isDvrStoreLoadingError = false;
								List<IDvrStreamStore>dvrStreamStores = new ArrayList<IDvrStreamStore>();
								for (String dvrStreamName : streamNames)
								{
									// Repeater streams are started here before their managers are
									// looked up, so a first request triggers the pull and later
									// retries find the stores.
									if (streamIsRepeater)
										startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, dvrStreamName));
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (streamManager == null)
									{
										isDvrStoreLoadingError = true;
										continue;
									}
									
									// For a returning session the version name stored in its
									// DvrSessionInfo is reused, so the client keeps reading the
									// same recording. Only when none is stored is a version
									// determined, and streamVersionMap collects those choices for
									// the DvrSessionInfo built later.
									String streamVersionName = null; 
									if (!isNewSession)
									{
										DvrSessionInfo dvrSessionInfo = null;
										if (httpStreamerSession != null)
											dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

										if (dvrSessionInfo != null)
										{
											streamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
								
									// determineDvrStreamVersion records its choice in
									// streamVersionMap, which later seeds the new session's
									// DvrSessionInfo.
									if (streamVersionName == null)
										streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, dvrStreamName);
		
									IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
									if (streamStore == null || !streamStore.isLoaded())
									{
										isDvrStoreLoadingError = true;
										continue;
									}
									dvrStreamStores.add(streamStore);
								}
								
								// Any missing manager or unloaded store parks the request.
								// Multi-stream DVR never answers 404 at this stage, even for
								// non-repeaters.
								if (isDvrStoreLoadingError)
								{
									repeatLater = true;
									break processRequest;
								}
								
								// A playlist request stored in the session wins; otherwise one is
								// derived from the stores and the query parameters.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrMap);
								
								if (playlistRequest == null)
								{
									repeatLater = true;
									break processRequest;
								}
								
								// The alignment across bitrates is computed once per request here.
								// Its id is stored in the session's DvrSessionInfo so fragment
								// requests can find the same alignment.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), dvrStreamStores);
								
								// Stores that are loaded but whose playlist is not ready yet also
								// cause parking rather than failure.
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
								{
									repeatLater = true;
									break processRequest;
								}
							}
							else
							{
								// Single-stream DVR: the repeater is started with the mapped
								// repeater name from resolveStreamName.
								if (streamIsRepeater)
									startDvrRepeat(httpStreamerAppContext, names.repeaterName);

								String resolvedName = names.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
								if (streamManager == null)
								{
									// Without a manager only repeaters are parked, since their
									// data may still arrive; other streams get 404.
									if (streamIsRepeater)
										repeatLater = true;
									break processRequest;
								}
								
								String streamVersionName = null; 
								if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										streamVersionName = dvrSessionInfo.getStreamVersionName(resolvedName, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
									
								if (streamVersionName == null)
									streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, resolvedName);
					
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
								if (streamStore == null || !streamStore.isLoaded())
								{
									if (streamIsRepeater)
										repeatLater = true;
									break processRequest;
								}
								
								// A stored playlist request is reused; otherwise one is built from
								// this one store.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryStrMap);

								if (!dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
								{
									repeatLater = true;
									break processRequest;
								}
							}
						}
						else if (streamIsRepeater && isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, streamIsRepeater, streamName);
							if (names.resolvedName == null)
								break processRequest;
							
							if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
							{
								if (httpStreamerSession != null)
									index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName);
								else
									index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, names.streamExt, names.resolvedName);
								
								if (index == null)
									break processRequest;
								
								// The loop does not stop at the first unready stream, so every
								// stream gets its startLiveStreamRepeat call before the request is
								// parked.
								for (String segStreamName : index.getStreamNames())
								{
									if (streamIsRepeater)
										startLiveStreamRepeat(httpStreamerAppContext,MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, segStreamName));
									
									// The final false argument to getLiveStreamPacketizer is
									// passed on every packetizer lookup in this class.
									ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(segStreamName, liveStreamPacketizer,false);
									if (streamPacketizer == null)
									{
										repeatLater = true;
										continue;
									}
									
									if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady())
										repeatLater = true;
								}
								
								// Parking is decided after the loop; any stream without a
								// packetizer or with an unready playlist sets repeatLater.
								if (repeatLater)
									break processRequest;
							}
							else
							{
								if (streamIsRepeater)
									startLiveStreamRepeat(httpStreamerAppContext, names.repeaterName);
								
								ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(names.resolvedName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									repeatLater = true;
									break processRequest;
								}
								
								if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady())
								{
									repeatLater = true;
									break processRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, streamIsRepeater, streamName);
							if (names.resolvedName == null)
								break processRequest;
							
							if (appInstance.getMediaReaderContentType(names.streamExt) != 2)
							{
								// Recording the stream name lets a successful bootstrap response
								// mark this stream's first bootstrap request on the session.
								abstStreamName = names.resolvedName;
								
								ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(names.resolvedName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (streamIsRepeater)
										repeatLater = true;
									break processRequest;
								}
								
								if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady())
								{
									repeatLater = true;
									break processRequest;
								}
							}
						}
						
						// The name is resolved again, this time with the real session when there
						// is one, because the session may influence resolution and is updated with
						// the result.
						HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, streamIsRepeater, streamName);
						if (names.resolvedName != null)
						{
							// A null session at this point is only logged as a warning. No flag is
							// set, so the request ends with 404.
							if (httpStreamerSession == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-37 - -16, "")+urlDecoded+Base64.regionMatches(35 * 17, "")+appName+""+appInstanceName);
							}
							else
							{
								// Only a new session records the resolved stream extension and
								// name; an existing session keeps the values from its first
								// request.
								if (isNewSession)
								{
									httpStreamerSession.setStreamExt(names.streamExt);
									httpStreamerSession.setStreamName(names.resolvedName);
								}
								
								// A DVR session gets its DvrSessionInfo once, holding dvrId, the
								// chosen stream versions, the playlist request and the alignment
								// id. Later requests then reuse these choices instead of
								// recomputing them.
								if (isDVR && httpStreamerSession != null) 
								{
									if (isNewSession || httpStreamerSession.getDvrSessionInfo() == null) 
									{
										String dvrAlignmentId = null;
										if (playlistAlignment != null)
											dvrAlignmentId = playlistAlignment.getId();
										
										httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, playlistRequest, dvrAlignmentId));
									}
								}
								
								// The session id is put into the query map before the parameter
								// lookups below read from the same map.
								queryStrMap.put(Base64.regionMatches(-54 - 35, ""),httpStreamerSession.getSessionId());
								
								// Attaching the session to the connection is what lets the type-3
								// ticks in service() touch it.
								if (httpStreamerSession != null) httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
								
								boolean isSessionActive = false;
								boolean isSessionValid = false;
								
								if (httpStreamerSession != null)
								{
									// markSessionValid returns two flags. An unvalidated session
									// is logged and refused; a validated but inactive one is
									// refused silently. Both get 403.
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, names.resolvedName, names.streamExt, queryStr, Base64.regionMatches(-14 - -3, ""), httpStreamerSession, req.getRemoteAddr(), currTime, isDVR, isLive);			
									isSessionValid = sessionValid.isValidated;
									isSessionActive = sessionValid.isActive;
								}														
								
								if (!isSessionValid)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(46 + 49, ""));
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									sendResponse = true;
								}
								else if (!isSessionActive)
								{
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									sendResponse = true;
								}
								else
								{
									// The create notification fires only once per session, because
									// getAndClearNotifyCreate resets the flag. The request
									// notification fires on every manifest or bootstrap request.
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);
									// Module handlers run before the accept and redirect checks,
									// so they can change isAcceptSession or set a redirect for
									// this same request.
									notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstance, requestContext);
									
									// Checks run in a fixed order: rejection, then redirect, then
									// stream domain. The first that applies ends the request.
									if(!httpStreamerSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
										sendResponse = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 1629 / 240)+urlDecoded+Base64.regionMatches(57 - -43, "")+httpStreamerSession.getSessionId()+JSON.substring("", 921 / 148)+httpStreamerSession.getRedirectSessionURL());

										httpStreamerSession.doSessionRedirect(resp);
										sendResponse = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
										sendResponse = true;
									}
									else
									{
										// The user query string is joined onto the filtered
										// request query, with a separator only when the request
										// query was non-empty.
										String userQSTR = httpStreamerSession.getUserQueryStr();
										if (userQSTR != null)
										{
											if (playlistQueryStr.length() > 0)
												playlistQueryStr += "";
											playlistQueryStr += userQSTR;
										}
										
										// Play start, duration and seek default to the session's
										// values. They are overridden by the matching query
										// parameters when present.
										long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession == null ? -1L : httpStreamerSession.getPlaySeek();
										String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
										
										// allow the ngrp parameter to be overridden on the URL query string
										String ngrpStr = queryStrMap.get(ngrpQueryParameter);
										if (ngrpStr != null)
											ngrp = ngrpStr;
										
										// Values that do not parse as long are ignored silently.
										// For example, a start value of abc keeps the session's
										// value, while 30000 replaces it.
										String playStartStr = queryStrMap.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try { playStart = Long.parseLong(playStartStr); } catch (Exception ex) {}
										}
										
										String playDurationStr = queryStrMap.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try { playDuration = Long.parseLong(playDurationStr); } catch (Exception ex) {}
										}
										
										String playSeekStr = queryStrMap.get(playSeekQueryParameter);
										if (playSeekStr != null)
										{
											try { playSeek = Long.parseLong(playSeekStr); } catch (Exception ex) {}
										}
										
										// Exactly one body source is filled: playlistStr for
										// manifests, abstData for bootstrap data. version and
										// chunkRange are filled only when fragment-request
										// debugging is on, and become extra response headers.
										String playlistStr = null;
										byte[] abstData = null;
										int version = -1;
										long[]chunkRange = null;
										// DVR multi-stream: the session's index supplies the
										// stream names, which are added as allowed stream domains.
										// For repeaters they are also locked on the DVR packetizer
										// and repeater.
										if (isDVR)
										{
											if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
											{
												if (!doesFileExist(httpStreamerAppContext, streamName, names.streamExt, names.resolvedName, httpStreamerSession))
													break processRequest;
												
												if (httpStreamerSession != null)
												{
													index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName);
													if (index == null)
														break processRequest;
													
													List<String>streamNames = index.getStreamNames();
													httpStreamerSession.addStreamDomainStrs(streamNames);
													if (streamIsRepeater)
														httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
												
												// Manifest form: every store listed in the index
												// must load. Repeaters park on failure; other
												// streams log a warning and end with 404 once the
												// loop finishes.
												if (sendDVRinfo)
												{
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													if (dvrSessionInfo != null)
														playlistRequest = dvrSessionInfo.getPlaylistRequest();

													// storesLoaded turns false on any failure. The loop
													// still runs to the end, so each failing stream is
													// logged once.
													boolean storesLoaded = true;
													List<IDvrStreamStore>dvrStreamStores = new ArrayList<IDvrStreamStore>();
													for (String dvrStreamName : index.getStreamNames())
													{
														IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
														if (streamManager == null)
														{
															storesLoaded = false;
															if (streamIsRepeater)
															{
																repeatLater = true;
																continue;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 45 * 9),Base64.regionMatches(72 + 67, ""),urlDecoded,dvrStreamName));		
															continue;
														}
														
														String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, dvrStreamName);

														IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
														if (streamStore != null && streamStore.isLoaded())
														{
															dvrStreamStores.add(streamStore);
															continue;
														}
														
														storesLoaded = false;
														if (streamIsRepeater)
														{
															repeatLater = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 54 + 37),JSON.substring("", 33 * 37),urlDecoded,dvrStreamName,streamVersionName));			
													}
													
													// Whether this break parks or answers 404 depends on
													// whether any repeater set repeatLater inside the
													// loop.
													if (!storesLoaded)
														break processRequest;
													
													// The playlist request from the session info is
													// preferred. A new one is built only when the
													// session held none.
													if (playlistRequest == null)
														playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrMap);
													
													if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores,playlistRequest))
													{
														repeatLater = true;
														break processRequest;
													}
													
													// The manifest text is assembled from the index, the
													// playlist request and the alignment found during
													// the readiness check. A null result ends with 404.
													playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, urlDecoded, appInstance, dvrSessionInfo, names.resolvedName, index, playlistRequest, playlistAlignment);
													if (playlistStr == null)
														break processRequest;
												}
												else
												{
													// Bootstrap form: the bitrate from the URL picks one
													// stream. An unknown or null bitrateStr leaves
													// abstData null, which ends in 404 or parking
													// further down.
													String segmentStreamName = index.bitrateStrToStreamName(bitrateStr);
													if (segmentStreamName != null)
													{
														IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, segmentStreamName, false);
														if (streamManager == null)
														{
															if (streamIsRepeater)
															{
																repeatLater = true;
																break processRequest;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(13 * 55, ""),Base64.regionMatches(9 - -24, ""),urlDecoded,segmentStreamName));		
															break processRequest;
														}

														String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, segmentStreamName);

														IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
														if (streamStore == null || !streamStore.isLoaded())
														{
															if (streamIsRepeater)
															{
																repeatLater = true;
																break processRequest;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 37 * 53),JSON.substring("", 30 - 2),urlDecoded,segmentStreamName,streamVersionName));			
															break processRequest;
														}

														// The bootstrap data takes the alignment into
														// account, so fragment numbering agrees across
														// bitrates.
														abstData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, streamStore, playlistRequest, playlistAlignment);
													}
												}
											}
											else
											{
												// Single-stream DVR: missing manager, unloaded store
												// or unready playlist park repeaters. Non-repeaters
												// get 404, except an unready playlist, which always
												// parks.
												String resolvedName = names.resolvedName;
												
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
												if (streamManager == null)
												{
													if (streamIsRepeater)
													{
														repeatLater = true;
														break processRequest;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(41 * 57, ""),JSON.substring("", 79 + 44),urlDecoded,resolvedName));		
													break processRequest;
												}

												String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);

												IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
												if (streamStore == null || !streamStore.isLoaded())
												{
													if (streamIsRepeater)
													{
														repeatLater = true;
														break processRequest;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(41 * 7, ""),JSON.substring("", 13 * 41),urlDecoded,resolvedName,streamVersionName));			
													break processRequest;
												}

												if (playlistRequest == null)
													playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryStrMap); 
												
												if (!dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
												{
													repeatLater = true;
													break processRequest;
												}
												
												// The same store produces either the manifest text
												// or the bootstrap bytes, depending on the URL
												// suffix chosen in serviceMsg.
												if (sendDVRinfo)
												{
													playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, streamStore, playlistRequest);
													if (playlistStr == null)
														break processRequest;
												}
												else
												{
													abstData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, streamStore, playlistRequest);
													if (abstData == null)
														break processRequest;
												}
											}
										}
										else if (isLive)
										{
											// Live streams read from the application's
											// packetizers. The multi-stream case needs the index,
											// and the single-stream case uses the resolved name
											// directly.
											MediaStreamMap mediaStreamMap = appInstance.getStreams();

											// The cast to HTTPStreamerSessionSanJose here relies
											// on httpStreamerSession being non-null, which holds
											// in this branch because the null case was handled
											// earlier.
											if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName);
												if (indexLive == null)
													break processRequest;
												
												if (httpStreamerSession != null)
												{
													List<String>streamNames = indexLive.getStreamNames();
													httpStreamerSession.addStreamDomainStrs(streamNames);
													if (streamIsRepeater)
														httpStreamerSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
												
												if (sendDVRinfo)
												{
													// Only streams whose packetizer exists and whose
													// playlist is ready are collected, in index order,
													// with their names in bitratesVector.
													Map<String, LiveStreamPacketizerSanJose>	streamPacktizersMap = new HashMap<String, LiveStreamPacketizerSanJose>();
													List<String>bitratesVector = new ArrayList<String>();

													boolean locatedSegmenterStreams = true;
													Iterator<?> itSegments = indexLive.getStreamNames().iterator();
													while(itSegments.hasNext())
													{
														String segStreamName = (String)itSegments.next();
														ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(segStreamName, liveStreamPacketizer,false);
														if (streamPacketizer == null)
														{
															// error occured with at least one segmented stream, keep trying
															locatedSegmenterStreams = false;

															if (streamIsRepeater)
															{
																repeatLater = true;
																continue;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(20 - -56, "")+urlDecoded+JSON.substring("", 29 * 43)+names.resolvedName);
															continue;
														}	
														
														LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streamPacketizer;
														if (!packetizer.isPlaylistReady())
														{
															locatedSegmenterStreams = false;
															repeatLater = true;
															continue;
														}
												
														streamPacktizersMap.put(segStreamName,packetizer);
														bitratesVector.add(segStreamName);
													}
												
													// A single stream that is missing or unready stops
													// the manifest. It is parked when it is a repeater
													// or merely unready, and answered with 404 when it
													// is a missing non-repeater.
													if (!locatedSegmenterStreams)
														break processRequest;
													
													playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(names.resolvedName, indexLive, bitratesVector, streamPacktizersMap);
												}
												else
												{
													// Bootstrap form for multi-stream live: bitrateStr
													// picks the stream. An unmapped bitrate leaves
													// abstData null, which becomes 404.
													String segmentStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
													if (segmentStreamName != null)
													{
														abstStreamName = segmentStreamName;
														ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(segmentStreamName, liveStreamPacketizer,false);
														if (streamPacketizer == null)
														{
															if (streamIsRepeater)
															{
																repeatLater = true;
																break processRequest;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", -31 - 25)+urlDecoded+JSON.substring("", 1590 / 230)+names.resolvedName);		
															break processRequest;
														}
														
														LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streamPacketizer;
														// Reading under the packetizer's lock keeps the
														// bootstrap bytes, chunk range and version from one
														// packetizer state.
														Object lock = packetizer.getLock();
														// The session remembers which streams already got a
														// bootstrap response. The first request gets the
														// start data and later requests get the full data.
														boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
														synchronized (lock)
														{
															abstData = firstABSTRequest?packetizer.getABSTStartData():packetizer.getABSTFullData();
															if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = packetizer.getChunkRange();
																version = packetizer.getABSTBoostrapVersion();
															}
														}
													}
												}
											}
											else
											{
												// Single-stream live: a missing packetizer parks
												// repeaters and gives 404 otherwise; an unready
												// playlist always parks.
												abstStreamName = names.resolvedName;
												
												ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(names.resolvedName, liveStreamPacketizer,false);
												if (streamPacketizer == null)
												{
													if (streamIsRepeater)
													{
														repeatLater = true;
														break processRequest;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(790 / 198, "")+urlDecoded+Base64.regionMatches(35 - -52, "")+names.resolvedName);		
													break processRequest;
												}
												
												LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streamPacketizer;
												if (!packetizer.isPlaylistReady())
												{
													repeatLater = true;
													break processRequest;
												}
												
												// The manifest comes straight from the packetizer.
												// The bootstrap bytes use the same first-request
												// rule and lock as the multi-stream case.
												if (sendDVRinfo)
													playlistStr = packetizer.getPlaylistStr();
												else
												{
													Object lock = packetizer.getLock();
													boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
													synchronized (lock)
													{
														abstData = firstABSTRequest?packetizer.getABSTStartData():packetizer.getABSTFullData();
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = packetizer.getChunkRange();
															version = packetizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// File playback: the file must exist. Its index is
											// built with the play window, caption request and ngrp
											// gathered above, so those values shape the manifest
											// and bootstrap output.
											if (!doesFileExist(httpStreamerAppContext, streamName, names.streamExt, names.resolvedName, httpStreamerSession))
												break processRequest;
											
											IHTTPStreamerSanJoseIndex fileIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext,
													httpStreamerSession, 
													streamName, 
													names.streamExt, 
													names.resolvedName,
													playStart,
													playDuration,
													playSeek,
													timedTextRequest,
													ngrp);
											
											if (fileIndex == null)
												break processRequest;
											
											// The same index yields either the manifest or the
											// bootstrap bytes for the bitrate from the URL.
											if (sendDVRinfo)
												playlistStr = fileIndex.getPlaylistStr();
											else
												abstData = fileIndex.getABSTData(bitrateStr);
										}
										
										// Manifest text carries placeholders for the query string,
										// an encoded query string, the session id and a security
										// token. Each placeholder is replaced or removed before
										// sending.
										if (playlistStr != null)
										{
											String qstr = playlistQueryStr.replace("", Base64.regionMatches(644 / 108, ""));
											
											playlistStr = playlistStr.replace(JSON.substring("", 55 * 55), qstr.length() > 0 ? "" + qstr : "");
											// With a non-empty query string its bytes are encoded
											// with Base64.encodeBytes and substituted after a
											// prefix. Without one the placeholder is simply
											// removed.
											if (playlistQueryStr.length() > 0)
											{
												String qstr2 = Base64.encodeBytes(playlistQueryStr.getBytes(JSON.substring("", 19 + 43)), 8).replace("", "").replace("", "");
												
												playlistStr = playlistStr.replace(Base64.regionMatches(57 + 25, ""), JSON.substring("", 55 * 49) + qstr2);	
											}
											else
											{
												playlistStr = playlistStr.replace(JSON.substring("", 394 / 59), "");	
											}
											
											// In HTTP origin mode the session id placeholder
											// becomes empty, so the manifest carries no session
											// id; otherwise the current session id is inserted.
											if (httpOriginOn)
												playlistStr = playlistStr.replace(JSON.substring("", 1103 / 219), "");
											else
												playlistStr = playlistStr.replace(Base64.regionMatches(1077 / 209, ""), httpStreamerSession.getSessionId());
											
											// A token from ModuleCoreSecurity is inserted with a
											// prefix, or the placeholder is removed when no token
											// is returned.
											String token = ModuleCoreSecurity.getTokenBase64(appInstance, req);
											playlistStr = playlistStr.replace(Base64.regionMatches(378 / 100, ""), token != null? JSON.substring("", 39 - 13)+token : "");
										}
										
										// Manifest text is converted to bytes and becomes the body
										// in place of abstData; the MIME type is chosen to match.
										String mimeType;
										if (playlistStr != null)
										{
											abstData = playlistStr.getBytes();
											mimeType = Base64.regionMatches(53 + 12, "");
										}
										else
											mimeType = Base64.regionMatches(37 + 54, "");

										// No body at this point parks repeaters, which may still
										// be filling. Others fall through to 404.
										if (abstData == null)
										{
											if (streamIsRepeater)
												repeatLater = true;
										}
										else
										{
											// The session's own headers are added first; the type,
											// cache-control and date headers follow.
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(resp);
											
											resp.setHeader(Base64.regionMatches(25 * 57, ""),mimeType);
											resp.setHeader(JSON.substring("", 1105 / 191), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
											resp.setHeader(JSON.substring("", 35 + 97), getHTTPDate());
											// The version and chunk range headers appear only when
											// fragment-request debugging filled them; the range is
											// sent as its two bounds.
											if (version >= 0)
												resp.setHeader(Base64.regionMatches(565 / 90, ""), version+"");
											if(chunkRange!=null)
												resp.setHeader(JSON.substring("", 99 + 117),chunkRange[0]+""+chunkRange[1]);
											// setResponseBody applies the request's byte range to
											// the body.
											setResponseBody(abstData, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
											sendResponse = true;
											
											// Marking the first bootstrap request happens only
											// after a successful response. A failed first attempt
											// therefore still gets the start data on the next try.
											if (!sendDVRinfo && abstStreamName != null)
												((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
											// The session's output counter includes the header
											// size as well as the body length.
											if (abstData != null && httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length + resp.getHeaderSize(), 1L);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// An exception, including LicensingException from the origin check, is logged with
				// urlStr. The request then ends with 404 unless a response was already marked
				// sent.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(1309 / 249, ""),JSON.substring("", 5 * 29),urlStr),ex);
			}
		}
		
		// The stored RTMP request is retried by the next type-3 tick in service(). It is dropped
		// with 404 once it has waited longer than requestTimeout.
		if (!sendResponse)
		{
			if (repeatLater)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				// The 4xx header helper runs even when httpStreamerAppContext is still null, for
				// example when the URL header was missing or no context was found.
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Serves one media fragment. It parses the fragment URL, validates the session with the same
	 * sequence as onPlaylist, picks DVR, file or live retrieval from the session type, and writes
	 * the chunk bytes. Failures end with a configured error code, 403 or 404.
	 */
	public void onMediaFile(long currTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sendResponse = false;
		boolean repeatLater = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(162 / 54, ""));

		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		HTTPStreamerSanJoseRequestContext requestContext = new HTTPStreamerSanJoseRequestContext();
		// Request type 11 is the same value onPlaylist uses for bootstrap requests.
		requestContext.setRequestType(11);
		requestContext.setRequest(req);
		
		processRequest:
		{
			try
			{
				// The URL is read from the same header onPlaylist uses, not from the message path.
				String encodedUrl = req.getHeader(Base64.regionMatches(67 + 94, ""));

				if (encodedUrl != null)
				{
					String urlDecoded = HTTPStreamerUtils.urlDecode(encodedUrl);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", -39 - -45)+urlDecoded);
						
					// Mode 2 parses the fragment form of the URL.
					SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(urlDecoded, 2);	
					String appName = sanJoseStreamingURL.getAppName();
					String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
					String streamName = sanJoseStreamingURL.getStreamName();

					String queryStr = sanJoseStreamingURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpStreamerAppContext == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 17 + 100)+urlDecoded+JSON.substring("", 45 * 9)+appName+""+appInstanceName);
					else
					{
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean streamIsRepeater = isRepeater(appInstance);
						
						// isAudioRequest decides the dvrId, the flag given to getOrCreateSession
						// and markSessionValid, and whether a DvrSessionInfo is created below.
						boolean isAudioRequest = isAudioRequest(urlDecoded);
						String dvrId = determineDvrId(isAudioRequest, streamIsRepeater);
						
						TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
						
						// Fragment URLs carry the session id, bitrate, fragment number and play
						// window. bitrateStr stays empty when the bitrate is 0 or less.
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(urlDecoded, true);
						String sessionId = fragmentId.getSessionId();
						String bitrateStr = "";
						if (fragmentId.getBitrate() > 0)
							bitrateStr = fragmentId.getBitrate()+"";
						
						// if we have query string parameters in fragmentId, then need to merge in with queryStr
						String fragmentQueryStr = fragmentId.getQueryStr();
						// Query parameters embedded in the fragment id are joined onto the URL
						// query, so markSessionValid sees both.
						if (fragmentQueryStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += fragmentQueryStr;
						}
						
						// HTTP Origin license check.
						boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
						// Same throttled origin check as in onPlaylist, sharing the same timestamp
						// field. A failure is logged by the outer catch and the request ends with
						// 404.
						if (httpOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || (currTime - super.lastHTTPOriginLicenseCheck) > 5000L)
							{
								super.lastHTTPOriginLicenseCheck = currTime;
								try 
								{
									String sKey = (String) MediaStreamBase.sinfo.get("");
									String dVal = RTMPRequestAdapter.fS((((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray()), sKey);
			
									if (dVal.indexOf(JSON.substring("", 126 + 52) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
											&& dVal.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(1062 / 172, "")) + "" 
													+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) 
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						 
						// The session id comes from the fragment, so fragment requests normally
						// find the session the manifest request created.
						HTTPSessionGetResponse httpStreamerSessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, httpOriginOn, isAudioRequest, currTime);

						IHTTPStreamerSession httpStreamerSession = httpStreamerSessionResp.httpStreamerSession;
						boolean isNewSession = httpStreamerSessionResp.didCreate;
						
						// The real session is used for name resolution when present; otherwise a
						// session built only for this call stands in.
						HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, streamIsRepeater, streamName);
						if (names.resolvedName != null)
						{
							// A session first created by a fragment request records its stream
							// extension and name here.
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(names.streamExt);
								httpStreamerSession.setStreamName(names.resolvedName);
							}
							
							// A DvrSessionInfo created here holds only the application instance
							// and dvrId. Stream versions and the alignment id are filled in later
							// by the DVR fragment path.
							if (isAudioRequest && httpStreamerSession != null) 
							{
								if (isNewSession || httpStreamerSession.getDvrSessionInfo() == null) 
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId)); 
							}
							
							boolean isSessionActive = false;
							boolean isSessionValid = false;
							// Zero means not yet known. It is replaced by the session's stored
							// type, or later by determineSessionType when the session has none.
							int sessionType = 0;
										
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, names.resolvedName, names.streamExt, queryStr, JSON.substring("", 53 * 31), httpStreamerSession, req.getRemoteAddr(), currTime, isAudioRequest, isLive);			
								isSessionValid = sessionValid.isValidated;
								isSessionActive = sessionValid.isActive;
								sessionType = httpStreamerSession.getSessionType();
								
								// Attaching the session lets the connection's type-3 ticks keep it
								// touched between fragment requests.
								httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
							}
							
							// verify that the session is valid
							if (!isSessionValid)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 9 * 3));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								sendResponse = true;
							}
							else if (!isSessionActive)
							{
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								sendResponse = true;
							}
							else
							{
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstance,requestContext);
								
								// Unlike onPlaylist, the stream domain check comes before the
								// accept and redirect checks.
								if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									sendResponse = true;
								}
								else if (isSessionActive)
								{
									if(httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
										sendResponse = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 51 * 41)+urlDecoded+JSON.substring("", 57 * 63)+httpStreamerSession.getSessionId()+JSON.substring("", 855 / 194)+httpStreamerSession.getRedirectSessionURL());

										httpStreamerSession.doSessionRedirect(resp);
										sendResponse = true;
									}
									else
									{
										// The play window and ngrp come from the fragment id, not
										// from query parameters. They must match what the manifest
										// request used for the file index to line up.
										long playStart = fragmentId.getPlayStart();				
										long playDuration = fragmentId.getPlayDuration();
										long playSeek = fragmentId.getPlaySeek();
										String vodTranscodeNGRP = fragmentId.getVODTranscodeNGRP();
										
										int fragmentEnd = urlDecoded.lastIndexOf("");
										if (fragmentEnd >= 0)
										{
											String frag = urlDecoded.substring(fragmentEnd+1);
											int k = frag.indexOf("");
											if (k >= 0)
												frag.substring(0, k);
											
											// When neither the session nor earlier code set a
											// type, it is derived from isLive and isAudioRequest
											// before choosing the retrieval path.
											if (sessionType == 0)
												sessionType = determineSessionType(isLive, isAudioRequest);

											LiveStreamPacketizerSanJoseChunk chunk = null;
											long[] chunkRange = null;
											
											// Type 3 reads DVR stores, type 2 reads the file
											// index, and any other value reads the live
											// packetizer.
											if (sessionType == 3)
											{
												DvrSessionInfo dvrSessionInfo = null;
												if (httpStreamerSession != null)
													dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												
												String bitrateStream;

												if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
												{
													// The multi-stream DVR path needs the index both to
													// map the bitrate to a stream and to list the stores
													// for alignment.
													IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName);
													if (index == null)
														break processRequest;
									
													// The alignment id stored in the session is used
													// when present. Otherwise it is determined from the
													// session's stores and saved, so later fragments of
													// this session use the same alignment.
													if (dvrSessionInfo != null)
													{
														String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
														
														DvrMbrAlignmentManager playlistAlignmentManager = DvrMbrAlignmentManager.getInstance();
														
														if (playlistAlignmentManager != null)
														{
															if (playlistAlignmentId == null)
															{
																playlistAlignmentId = playlistAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames()));
																dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
															}
															
															playlistAlignment = playlistAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
															
															// When the manager no longer holds an alignment for
															// the id, a new one is built from the bitrates and
															// stores, and its id replaces the stored one.
															if (playlistAlignment == null)
															{
																List<IDvrStreamStore> streamStores = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
																
																playlistAlignment = playlistAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), streamStores);
																if (playlistAlignment != null)
																	dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
															}
														}
													}
													// An unknown bitrate gives a null stream name. That
													// skips chunk retrieval and leads to the warning and
													// 404 below.
													bitrateStream = index.bitrateStrToStreamName(bitrateStr);
												}
												else
												{
													bitrateStream = names.resolvedName;
												}
												
												// The manager is fetched with the same true flag the
												// DVR readiness checks in onPlaylist use.
												if (bitrateStream != null)
												{
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStream, true);
													if (streamManager == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 7 * 47),JSON.substring("", -43 - 30),urlDecoded,bitrateStream));
														break processRequest;
													}

													// Without session info the stream name itself is
													// used as the version name, so the null case below
													// only arises when session info exists. There the
													// determined version is stored for later fragments.
													String streamVersionName = dvrSessionInfo != null ? dvrSessionInfo.getStreamVersionName(bitrateStream, false) : bitrateStream;
													if (streamVersionName == null)
													{
														streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, bitrateStream); 
														dvrSessionInfo.putStreamVersionMapping(bitrateStream, streamVersionName);
													}

													IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
													if (streamStore == null || !streamStore.isLoaded())
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(71 + 73, ""),Base64.regionMatches(373 / 60, ""),urlDecoded,bitrateStream,streamVersionName));
														break processRequest;
													}
												
													// The store index is the fragment id minus one, so
													// fragment 1 reads entry 0 and fragment 10 reads
													// entry 9.
													chunk = getDvrLiveChunk(httpStreamerAppContext, streamStore, fragmentId.getFragmentId()-1L,playlistAlignment);
												}
												
												// A missing DVR chunk is only logged; with chunk
												// null the request ends with 404.
												if (chunk == null)
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 79 - 78),Base64.regionMatches(45 * 51, ""),Long.valueOf(fragmentId.getFragmentId()-1L),urlDecoded,bitrateStream));
											}
											else if (sessionType == 2)
											{	
												// The file index is rebuilt or fetched with the
												// fragment's play window, caption request and ngrp.
												IHTTPStreamerSanJoseIndex fileIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, 
														httpStreamerSession, 
														streamName, 
														names.streamExt, 
														names.resolvedName, 
														playStart, 
														playDuration, 
														playSeek,
														timedTextRequest,
														vodTranscodeNGRP);
												
												if (fileIndex == null)
													break processRequest;
												
												// File fragments are fetched with the fragment id
												// unchanged, unlike the DVR path, which subtracts
												// one.
												chunk = fileIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
												
												((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
											}
											else
											{
												// Live fragments come from the packetizer of the
												// requested bitrate's stream, or of the single
												// resolved stream.
												MediaStreamMap mediaStreamMap = appInstance.getStreams();
												ILiveStreamPacketizer streamPacketizer = null;
												if (appInstance.getMediaReaderContentType(names.streamExt) == 2)
												{
													// For multi-stream live an unknown bitrate leaves
													// streamPacketizer null. No chunk is fetched and the
													// request ends with 404.
													String bitrateStream = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext,httpStreamerSession, streamName, names.streamExt, names.resolvedName).bitrateStrToStreamName(bitrateStr);
													if (bitrateStream != null)
													{
														streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(bitrateStream, liveStreamPacketizer, false);
														if (streamPacketizer == null)
														{
															WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(88 - 22, "")+urlDecoded+JSON.substring("", 1153 / 246)+names.resolvedName);		
															break processRequest;
														}
													}
												}
												else
												{
													streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(names.resolvedName, liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(50 - -24, "")+urlDecoded+JSON.substring("", 838 / 167)+names.resolvedName);		
														break processRequest;
													}	
												}

												// The chunk range is read before the lookup, so a
												// miss can be logged with the fragment numbers the
												// packetizer currently holds.
												if (streamPacketizer != null)
												{
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														chunkRange = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkRange();
													
													// Live chunks are looked up by the fragment id as
													// given. A hit is recorded on the session, and a
													// miss is logged only with debugging on.
													chunk = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkByIndex(fragmentId.getFragmentId());
													if (chunk != null)
														((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
													else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
														WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.regionMatches(3 * 43, "")+appInstance.getContextStr() + "" + streamName+Base64.regionMatches(335 / 50, "")+fragmentId.getFragmentId()+JSON.substring("", 5 - 9)+chunkRange[0]+""+chunkRange[1]);
												}
											}
											
											// Only a found chunk is sent. Every path that leaves
											// chunk null ends in 404 after the block.
											if (chunk != null)
											{
												// A chunk that could not be filled completely is
												// refused with the configured code when it is
												// greater than 0. Otherwise it is sent as it is.
												if (!chunk.isFillSuccessful())
												{
													int responseCode = httpStreamerAppContext.getResponseOnIncompleteChunk();
													if (responseCode > 0)
													{
														// Return the error response code as one of the media segments could not be read correctly.
														WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 42 + 31)+urlDecoded+JSON.substring("", 55 - -27)+responseCode);
														resp.setResponseCode(responseCode);
														setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
														sendResponse = true;
														break processRequest;
													}
												}											

												// The play event is logged once per session, on its
												// first served fragment.
												if (!httpStreamerSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(loggerClass).info(null,
													httpStreamerSession.getStream(),
													Base64.regionMatches(15 + 66, ""),"",
													200,
													httpStreamerSession.getStreamName());

												// All fragments get the same MIME type, whatever
												// their retrieval path.
												String mimeType = Base64.regionMatches(115 - 54, "");
												
												if (httpStreamerSession != null)
													httpStreamerSession.addUserHTTPHeaders(resp);
												
												resp.setHeader(Base64.regionMatches(63 + 106, ""),mimeType);
												// Cacheable chunks get one fixed cache-control
												// value; others use the application's media-chunk
												// setting.
												resp.setHeader(JSON.substring("", -61 + 76), chunk.isCacheable() ? JSON.substring("", 59 + 25): ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
												resp.setHeader(Base64.regionMatches(736 / 199, ""),getHTTPDate());
												
												if(chunkRange!=null)
													resp.setHeader(Base64.regionMatches(43 * 19, ""),chunkRange[0]+""+chunkRange[1]);
												
												// The chunk's block list is written subject to the
												// request's byte range. The returned byte count
												// feeds the counters below and the debug log.
												int bytesWritten = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
												if (debugLog)
													WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(317 / 54, "")+bytesWritten);
												// Stream counters get the body bytes only, while the
												// session counter also counts the header size.
												if (httpStreamerSession != null)
												{
													IMediaStream stream = httpStreamerSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
													
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(), 1L);
												}
												
												sendResponse = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(25 + 15, ""),ex);
			}
		}
		
		// repeatLater is never set in this method, so an unsent fragment response always ends here
		// as 404.
		if (!sendResponse)
		{
			if (repeatLater)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}
	
	/**
	 * Builds a chunk from the DVR store entries at the given fragment index,
	 * using the playlist alignment when one is available.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrLiveChunk(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, long fragmentIndex, IDvrMbrPlaylistAlignment alignment)
	{
		// Logged only when dvrLog is true.
		if (dvrLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 96 - 85),JSON.substring("", -7 - -61),Long.valueOf(fragmentIndex)));
		
		// The data track is included unless the DVR properties turn this setting off; its default
		// is true.
		boolean dataTrackEnabled = getDvrProperties(httpContext).getPropertyBoolean(Base64.regionMatches(44 + 39, ""), true);
		
		IDvrStreamStore actualStore = store;
		// The index is narrowed to int here and at each store call, so only indexes within int
		// range address entries.
		long actualStoreIndex = (int)fragmentIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		// With an alignment, the entry for this index may point to a different store and index,
		// plus a delta. Without an alignment or an entry, the given store and index are used with
		// a delta of 0.
		if (alignment != null)
		{
			alignedEntry = alignment.getAlignedEntryByIndex(store, fragmentIndex);
		}
		
		// The delta from the aligned entry is passed to convertDvrChunks together with the
		// replacement store and index.
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualStoreIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		
		// Locate the media and data entry records for the given chunk id.
		DvrChunk mediaDvrChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioMediaDvrChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dataDvrChunk = null;
		DvrManifestEntry dataEntry = null;
		
		// When actualStore is null every entry stays null, and convertDvrChunks still runs with
		// those nulls.
		if (actualStore != null)
		{
			// The video, audio and data entries are fetched at the same index, each paired with
			// its chunk from the same track.
			if (actualStore.hasVideo())
			{
				videoEntry = actualStore.getRecordedEntryByIndex(9, (int)actualStoreIndex);
				mediaDvrChunk = actualStore.getDvrChunkByIndex(9, (int)actualStoreIndex);
				
				if (videoEntry == null || mediaDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 1327 / 208)+(int)actualStoreIndex);
				}
			}
			
			// A missing video or audio entry or chunk is only logged. The conversion still runs
			// with nulls for that track.
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, (int)actualStoreIndex);
				audioMediaDvrChunk = actualStore.getDvrChunkByIndex(8, (int)actualStoreIndex);
				if (audioEntry == null || audioMediaDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(55 * 5, "")+(int)actualStoreIndex);
				}
			}
			
			// Data entries are fetched only when the track is enabled and the store has data; a
			// missing data entry is not logged.
			if (dataTrackEnabled && actualStore.hasData())
			{
				dataEntry = actualStore.getRecordedEntryByIndex(18, (int)actualStoreIndex);
				dataDvrChunk = actualStore.getDvrChunkByIndex(18, (int)actualStoreIndex);
			}
		}
		
		// Convert the DVR entries and chunks into a packetizer chunk.
		LiveStreamPacketizerSanJoseChunk packetizerChunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(httpContext, actualStore, (int)actualStoreIndex, videoEntry, mediaDvrChunk, audioEntry, audioMediaDvrChunk, dataEntry, dataDvrChunk, delta);

		// The result comes from convertDvrChunks cast to the live packetizer chunk type, so DVR
		// and live fragments share the send path in onMediaFile.
		return packetizerChunk;

	}	
	
	/**
	 * Takes the URL text before the last separator, splits it and tests the final segment for a
	 * prefix. A URL that yields no segments returns false.
	 */
	private final boolean isAudioRequest(String urlDecoded)
	{
		int queryStart = urlDecoded.lastIndexOf("");
		if (queryStart >= 0)
		{
			String path = urlDecoded.substring(0, queryStart);
			String[] parts = path.split(JSON.substring("", 41 * 57));
			if (parts.length >= 1)
			{
				String lastPath = parts[parts.length-1];
				// The segment is upper-cased before the prefix test, so the case of the URL does
				// not affect the result.
				String ext = lastPath.toUpperCase();
				return ext.startsWith(Base64.regionMatches(28 - 49, ""));
			}
		}
		
		return false;
	}



	/**
	 * getOrCreateSession receives this adapter as its factory. The handlers cast the sessions it
	 * creates to HTTPStreamerSessionSanJose, so that type must be returned.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Always returns a request object. Parameters that are absent or empty leave its language or
	 * filename settings unset.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		// language codes
		String timedTextLanguageRequestStr = queryStrMap.get(captionLanguageQueryParameter);
		// StringUtils.isNotEmpty treats both null and the empty string as absent.
		if (StringUtils.isNotEmpty(timedTextLanguageRequestStr))
		{
			// The language value is lower-cased before parsing and storing, so a value such as EN
			// is handled as en.
			String timedTextLanguageRequestStrLC = timedTextLanguageRequestStr.toLowerCase();
			
			try
			{
				// Parsing happens before any setter, so a value that fails to parse leaves the
				// language settings completely unset instead of half filled.
				List<String> timedTextIds = TimedTextRequest.parseTimedTextLanguageIDs(timedTextLanguageRequestStrLC);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(timedTextLanguageRequestStrLC);
				timedTextRequest.setLanguageIDs(timedTextIds);
			}
			catch(Exception e)
			{
				// do nothing
			}
		}
			
		// caption filename query parameter
		String timedTextFilenameRequest = queryStrMap.get(captionFilenameQueryParameter);
		// The filename is stored as given, without changing its case; the parameter name is stored
		// alongside it.
		if (StringUtils.isNotEmpty(timedTextFilenameRequest))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(timedTextFilenameRequest);
		}	
		
		// Both handlers pass the result on: onPlaylist to getIndex for files, onMediaFile to
		// getIndex for file fragments.
		return timedTextRequest;
	}
	
	
	/* HTTP Streamer notifications */
	
	protected void notifyStreamerRequest(HTTPStreamerSessionSanJose session, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext requestContext)
	{
		appInstance.getVHost();
		// The module callback runs first and its exceptions are only logged, so a failing module
		// does not stop the base notification.
		try
		{
			appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(session, requestContext);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 709 / 229), ex);
		}
		
		// The base notification always runs after the module callback has returned or failed.
		super.notifyStreamerRequest(session, appInstance, requestContext);
	}
}
