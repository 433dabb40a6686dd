/*
 * Serves a playlist-and-chunk streaming protocol over RTMP-wrapped HTTP messages. It answers
 * availability probes, master playlists, chunklists, media chunks, encryption keys, subtitle lists
 * and subtitle chunks for live, DVR and file-index (VOD) sources. service() handles each
 * connection message, serviceMsg() wraps it and picks a handler by path ending, and every handler
 * parses a RequestInfo, finds or creates a streamer session, validates it, picks the media source
 * and writes the response. A handler that cannot answer yet parks the request on the
 * RtmpSessionInfo, and service() retries it until requestTimeout runs out. Adapter fields are
 * shared by all requests: init() configures them, enableDvrForRequest() rewrites the DVR parameter
 * names, and the handlers read the licence-check timestamp.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	// Values parsed from an incoming request
	public class RequestInfo
	{
		/**
		 * Set once a handler has written a complete answer, whether content, a 403, a redirect or
		 * an incomplete-chunk status. If it is still false when the handler ends, the shared
		 * fall-through code answers 404 or parks the request.
		 */
		boolean initialized = false;
		/**
		 * Marks a source that is not ready yet, mostly on repeater setups where the stream may
		 * still be arriving. When initialized is false, this flag makes the handler store the
		 * request as pending on rtmpSessionInfo instead of sending 404, so service() can retry it.
		 */
		boolean closed = false;
		/**
		 * Connection-level state taken from the IoSession by each handler, not by parseRequest. It
		 * is needed for parking requests and for attaching streamer sessions to the TCP
		 * connection.
		 */
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String pathStr = null;
		String queryStr = null;
		/**
		 * A value of 0 or less means no particular rendition was asked for. Handlers test for a
		 * value above 0 before they look up a stream name by bitrate in a file index.
		 */
		long bitrate = 0L;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		/**
		 * Filled by parseRequest. enableDvrForRequest, buildCaptionRequest and
		 * filterRequestParameters read it without a null check, so they are only called after
		 * parseRequest returned true.
		 */
		Map<String, String> queryParams = null;
		/**
		 * Combines the audio-only, video-only and key-frame-only switches from the URL and the
		 * query string. Playlist, chunk and subtitle lookups pick their variant through it.
		 */
		public CupertinoStreamingRendition rendition = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		/**
		 * Prefix put in place of the host placeholder in generated playlists. parseRequest sets it
		 * to the configured protocol plus the configured domain, or else the request header value,
		 * or else empty.
		 */
		String playlistHostUrl = null;
		IApplicationInstance appInstance = null;

		/**
		 * Left empty on purpose: each handler creates a RequestInfo, sets rtmpSessionInfo itself
		 * and then calls parseRequest to fill the rest.
		 */
		RequestInfo()
		{
		}

		// Returns true when the request header was found and the application context resolved
		final boolean parseRequest(IHTTPRequest request, String requestName)
		{
			boolean ret = false;
			// The request URL comes from a request header, not from the message path, and it is
			// URL-decoded before parsing. If the header is missing, parseRequest returns false and
			// the handler falls through to its 404 or parking code.
			requestUrl = request.getHeader(JSON.substring("", 41 * 41));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (HTTPStreamerAdapterCupertinoStreamer.this.debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(Base64.regionMatches(412 / 91, "") + requestName + JSON.substring("", 819 / 185) + requestUrl);

				// Values taken from the parsed URL are only defaults. The query-parameter checks
				// below can override them.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				dvr = streamingUrl.isDVR();
				boolean audioOnly = streamingUrl.isAudioOnly();
				boolean videoOnly = streamingUrl.isVideoOnly();
				boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();

				// The query string can only switch the rendition flags on. For example, a URL
				// marked audio-only stays audio-only whatever the query contains, and a query key
				// adds its flag even if the URL did not set it.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.audioOnlyQueryParameter))
					audioOnly = true;
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.videoOnlyQueryParameter))
					videoOnly = true;
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.keyFrameOnlyQueryParameter))
					keyFrameOnly = true;
				rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);

				ngrpStr = streamingUrl.getNGRPStr();

				// A fixed query key also forces DVR mode, in addition to the DVR marker in the
				// URL.
				if (queryParams.containsKey(Base64.regionMatches(973 / 184, "")))
					dvr = true;
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playStartQueryParameter))
					playStartStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.playStartQueryParameter);
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playSeekQueryParameter))
					playSeekStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.playSeekQueryParameter);
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistStartQueryParameter);
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playDurationQueryParameter))
					playDurationStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.playDurationQueryParameter);
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistDurationQueryParameter);
				if (queryParams.containsKey(JSON.substring("", 47 * 41)))
					wowzaSessionId = queryParams.get(JSON.substring("", 7 * 57));
				// The transcode-group value from the URL is replaced when the configured query key
				// is present.
				if (queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.ngrpQueryParameter))
					ngrpStr = queryParams.get(HTTPStreamerAdapterCupertinoStreamer.this.ngrpQueryParameter);

				HTTPStreamerAdapterCupertinoStreamer streamer = HTTPStreamerAdapterCupertinoStreamer.this;
				// Looks up the application context for this adapter with the create flag set. A
				// null result is logged below and parseRequest then returns false.
				this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer) streamer.getHTTPStreamerAppContext(streamer.vhost, appName, appInstanceName, streamer.getAdapterName(), true);
				if (this.appContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.substring("", 27 * 33) + requestName + Base64.regionMatches(49 * 15, "") + requestUrl + Base64.regionMatches(5 - 36, "") + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = this.appContext.getPlaylistHostDomain();
					playlistHostUrl = request.getHeader(Base64.regionMatches(288 / 94, ""));
					// A configured playlist host domain takes precedence over the request header.
					// With neither, playlistHostUrl becomes empty and the placeholder is simply
					// removed.
					if (playlistHostDomain != null)
						playlistHostUrl = this.appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHostUrl != null)
						playlistHostUrl = this.appContext.getPlaylistHostProtocol() + playlistHostUrl;
					else
						playlistHostUrl = "";

					// ret becomes true only on this path, so appInstance and appContext are
					// non-null whenever parseRequest returns true.
					appInstance = this.appContext.getAppInstance();
					ret = true;
				}
			}
			return ret;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	/**
	 * Set in init() from the adapter properties, two vhost properties and the logger level. It
	 * turns on per-request info and debug logging.
	 */
	protected boolean debugLog = false;
	/**
	 * Read only from the adapter properties. It controls extra logging in
	 * getDvrCupertinoFragments.
	 */
	protected boolean debugDvr = false;
	/**
	 * Milliseconds a parked pending request may wait. service() answers 404 once a retried request
	 * is still pending and is older than this. The default is 8000.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service() closes a connection whose client asked for
	 * close-on-idle. The default is 500.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service() closes other connections. It is also how long queued
	 * write bytes may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content types sent with playlists, media chunks by stream mode, and keys. init() can replace
	 * each default from the adapter properties.
	 */
	protected String playlistMimeType = JSON.substring("", 41 * 17);
	protected String videoMimeType = Base64.regionMatches(-51 - 34, "");
	protected String audioAACMimeType = JSON.substring("", 49 * 7);
	protected String audioMP3MimeType = JSON.substring("", 51 * 5);
	protected String audioAC3MimeType = JSON.substring("", 3 + 41);
	protected String keyMimeType = JSON.substring("", 3 * 63);
	/**
	 * Names of the query keys that switch on audio-only, video-only and key-frame-only renditions.
	 * parseRequest and filterRequestParameters compare incoming keys against these fields.
	 */
	protected String audioOnlyQueryParameter = JSON.substring("", 80 + 108);
	protected String videoOnlyQueryParameter = Base64.regionMatches(43 * 35, "");
	protected String keyFrameOnlyQueryParameter = Base64.regionMatches(27 * 45, "");
	protected String playStartQueryParameter = JSON.substring("", 35 * 3);
	/**
	 * Besides init(), enableDvrForRequest overwrites this field and
	 * dvrPlaylistDurationQueryParameter from the DVR properties whenever a request enables DVR.
	 * The change applies to every later request served by this adapter.
	 */
	protected String dvrPlaylistStartQueryParameter = JSON.substring("", 33 * 13);
	protected String playDurationQueryParameter = Base64.regionMatches(24 - -12, "");
	protected String playSeekQueryParameter = Base64.regionMatches(538 / 144, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(51 * 51, "");
	protected String ngrpQueryParameter = JSON.substring("", 314 / 76);
	/**
	 * Names of the query keys that buildCaptionRequest reads for caption language and caption file
	 * name.
	 */
	protected String captionLanguageQueryParameter = JSON.substring("", 54 + 69);
	protected String captionFilenameQueryParameter = JSON.substring("", 105 + 45);

	@Override
	public void init()
	{
		// super.init() must run first because the property reads below use this.getProperties()
		// and vhost.
		super.init();
		this.setSessionProtocol(1);

		// Every DVR path in the handlers casts super.dvrPlayerAdapter to
		// DvrPlayerAdapterCupertino, so requests must not be served before init() has created it.
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each property read passes the current field value as its default, so an absent property
		// keeps the built-in value.
		playlistMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(37 * 13, ""), playlistMimeType);
		videoMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(333 / 101, ""), videoMimeType);
		audioAACMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(33 + 48, ""), audioAACMimeType);
		audioMP3MimeType = this.getProperties().getPropertyStr(Base64.regionMatches(736 / 126, ""), audioMP3MimeType);
		audioAC3MimeType = this.getProperties().getPropertyStr(JSON.substring("", -56 - 50), audioAC3MimeType);
		keyMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(52 + 83, ""), keyMimeType);

		// Timeouts are read as integer milliseconds; service() uses them.
		requestTimeout = this.getProperties().getPropertyInt(Base64.regionMatches(1203 / 208, ""), requestTimeout);
		tcpTimeToLive = this.getProperties().getPropertyInt(JSON.substring("", 119 - 100), tcpTimeToLive);
		tcpKeepAliveTimeout = this.getProperties().getPropertyInt(Base64.regionMatches(768 / 224, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = this.getProperties().getPropertyStr(Base64.regionMatches(77 + 74, ""), audioOnlyQueryParameter);
		videoOnlyQueryParameter = this.getProperties().getPropertyStr(Base64.regionMatches(63 * 19, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = this.getProperties().getPropertyStr(JSON.substring("", 795 / 250), keyFrameOnlyQueryParameter);

		playStartQueryParameter = this.getProperties().getPropertyStr(JSON.substring("", 107 - 55), playStartQueryParameter);
		playSeekQueryParameter = this.getProperties().getPropertyStr(Base64.regionMatches(71 + 14, ""), playSeekQueryParameter);
		playDurationQueryParameter = this.getProperties().getPropertyStr(JSON.substring("", 49 * 7), playDurationQueryParameter);

		ngrpQueryParameter = this.getProperties().getPropertyStr(JSON.substring("", 27 * 53), ngrpQueryParameter);

		captionLanguageQueryParameter = this.getProperties().getPropertyStr(JSON.substring("", 620 / 98), captionLanguageQueryParameter);
		captionFilenameQueryParameter = this.getProperties().getPropertyStr(Base64.regionMatches(997 / 238, ""), captionFilenameQueryParameter);

		// Later sources override earlier ones: the adapter property first, then two vhost
		// properties. Finally debug logging is forced on whenever the logger itself is at debug
		// level.
		debugLog = this.getProperties().getPropertyBoolean(Base64.regionMatches(5 * 47, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.substring("", -66 - -20), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(-21 - 6, ""), debugLog);
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).isDebugEnabled())
			debugLog = true;

		debugDvr = this.getProperties().getPropertyBoolean(Base64.regionMatches(47 * 37, ""), debugDvr);
	}

	/**
	 * Used by onPlaylist and onSubtitlelist. The session id is first searched for in the URL, and
	 * only if none is found does the base-class parser read it from the query string.
	 */
	protected String parseSessionId(String uri, String sessionIdStr)
	{
		String sessionId = parseSessionId(uri);
		if (sessionId == null)
		{
			sessionId = super.parseSessionId(sessionIdStr);
		}
		return sessionId;
	}

	/**
	 * Takes the last path segment of the URI, splits it, and returns the first trimmed non-empty
	 * part that starts with the session marker. The marker's first character is dropped, and the
	 * id ends at a terminator if one follows. The method returns null when no part matches.
	 */
	@Override
	protected String parseSessionId(String uri)
	{
		String sessionId = null;
		if (uri != null && uri.length() > 0)
		{
			// Only a separator found after position 0 trims the URI, so a URI that starts with the
			// separator is searched whole.
			int sIdx = uri.lastIndexOf("");
			if (sIdx > 0)
				uri = uri.substring(sIdx + 1);

			String[] parts = uri.split("");
			for (int i = 0; parts != null && i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					if (part.startsWith(""))
					{
						int idx = part.indexOf("");
						if (idx > 0)
							return part.substring(1, idx);
						return part.substring(1);
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Finds a session token in the URL for the subtitle handlers. It first cuts the URI at the
	 * last occurrence of a fixed token, then keeps the last segment and returns the first split
	 * part that starts with the marker, minus its first character. Unlike parseSessionId it does
	 * not trim parts or look for a terminator.
	 */
	private final String parseSessionIdFromUri(String uri)
	{
		String sessionId = null;

		if (uri != null && uri.length() > 0)
		{
			int sIdx = 0;
			sIdx = uri.lastIndexOf(Base64.regionMatches(57 * 33, ""));
			if (sIdx > 0)
				uri = uri.substring(0, sIdx);

			sIdx = uri.lastIndexOf("");
			if (sIdx > 0)
				uri = uri.substring(sIdx + 1);

			String[] parts = uri.split("");
			if (parts != null && parts.length > 0)
			{
				for (String sessionStr : parts)
				{
					if (sessionStr.startsWith(""))
						return sessionStr.substring(1);
				}
				// Returns null when parts exist but none starts with the marker.
				return sessionId;
			}
		}

		return sessionId;
	}

	/**
	 * Reads the chunk duration target in milliseconds from the application's HTTP streamer
	 * properties. The second property overrides the first, and 10000 is used when neither is set.
	 * For example, if the first is 6000 and the second is absent, the result is 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();

		int intChunkDurationTarget = (int) (props.getPropertyInt(Base64.regionMatches(45 * 35, ""), 10000));
		intChunkDurationTarget = (int) (props.getPropertyInt(JSON.substring("", 72 - 7), intChunkDurationTarget));
		return intChunkDurationTarget;
	}

	@Override
	public boolean canHandle(String uri)
	{
		// Anything from the separator on is removed before matching, so only the path part
		// decides.
		int idx = uri.indexOf("");
		if(idx >= 0)
			uri = uri.substring(0, idx);

		boolean b = super.canHandle(uri);

		// The base-class answer is vetoed when the URI contains one fixed token but not the other.
		if (uri.contains(Base64.regionMatches(67 + 41, "")) && !uri.contains(Base64.regionMatches(31 + 24, "")))
			b = false;

		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).debug(JSON.substring("", 197 / 45) + uri + Base64.regionMatches(1674 / 244, "") + b);

		return b;
	}

	/**
	 * Called for each connection message. Messages other than type 3 are served directly, while a
	 * type 3 message is used to retry a parked request or, if none is waiting, to manage the idle
	 * connection.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Despite its name, this local holds the current time for this pass. It is handed to
		// serviceMsg and the handlers as the request time.
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();

		if (!(requestMessage.getType() == 3))
		{
			serviceMsg(lastHTTPOriginLicenseCheck, session, requestMessage, responseMessage);
			return;
		}
		
		// RtmpSessionInfo is stored as an attribute on the IoSession. The handlers park pending
		// requests on it and attach streamer sessions to it.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(5 * 29, ""));
        // The pending request is removed before it is retried. A handler that still cannot answer
        // parks it again, and that is what isPendingRequest() detects below.
        RtmpRequestMessage rtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
        if (rtmpRequest != null)
        {
            serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, responseMessage);
            if (rtmpSessionInfo.isPendingRequest())
            {            	
	            // The age is measured from the request's creation time. For example, a request
	            // created at t=0 that is still pending at t=9000 with a timeout of 8000 is removed
	            // and answered 404.
	            if (lastHTTPOriginLicenseCheck - rtmpRequest.getCreateTime() > requestTimeout)
	            {
	            	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 57 - 22)+requestTimeout);
	
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
	            }            			
            }
        }
        else
        {
        	// With no pending request, the connection is checked for idleness instead.
        	long timeSinceSessionIO = lastHTTPOriginLicenseCheck-session.getLastIoTime();
        	long scheduledWriteBytes = session.getScheduledWriteBytes();
        	boolean sessionClosed = false;
        	// Nothing is queued for writing, so the write-progress marker is reset to -1 and the
        	// idle time decides. For example, a close-on-idle connection idle for 600 ms closes
        	// under the 500 ms default, while other connections wait 5000 ms.
        	if (scheduledWriteBytes <= 0)
        	{
        		rtmpSessionInfo.setLastBytesToWriteBytes(-1);
        		if (rtmpSessionInfo.isCloseOnIdle())
        		{
    	        	if (timeSinceSessionIO >= tcpTimeToLive)
    	        	{
    	        		session.close();
    	        	}        			
        		}
        		else
        		{
    	        	if (timeSinceSessionIO >= tcpKeepAliveTimeout)
    	        	{
    	        		session.close();
                		sessionClosed = true;
    	        	}        			
        		}
        	}
        	else
        	{
        		// Bytes are still queued. If the amount changed since the last pass, the new
        		// amount and time are recorded. If it stayed the same for more than
        		// tcpKeepAliveTimeout, the connection is closed. For example, 20000 bytes queued
        		// at t=0 and still 20000 at t=5200 means a close.
        		long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
        		long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
        		if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
        		{
        			rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
        			rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
        		}
        		else
        		{
    	        	if (lastHTTPOriginLicenseCheck - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
    	        	{
    	        		session.close();
                		sessionClosed = true;
    	        	}
        		}
        	}
        	
        	if (!sessionClosed)
        	{
        		// Every streamer session attached to this connection is touched with the current
        		// time, so that live connections keep their sessions from expiring. The double
        		// cast reinterprets the raw set returned by getHTTPSession().
        		for (IHTTPStreamerSession httpStreamerSession: (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
        		{
        			httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
        		}
        	}
        }
	}
	
	/**
	 * Wraps the RTMP request and response as HTTP objects and passes them to one handler. Any
	 * exception is logged here, and the response is left as the handler set it.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
        try
        {
        	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 36 + 91));

			String uri = requestMessage.getPath();
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.substring("", 11 * 17)+uri);
			}
			
			// wrap the RTMP messages as HTTP request and response
			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);
			// validate the request
			if (!checkValidRequest(request, response))
	            return;

	        IVHost vhost = requestMessage.getVHost();
	        
			String sConnection = request.getHeader(Base64.regionMatches(111 + 30, ""));
			
			boolean closeOnIdle = false;
			// The Connection header is compared case-insensitively. Its result decides whether
			// service() uses the short or the long idle timeout for this connection.
			if (sConnection != null && sConnection.equalsIgnoreCase(JSON.substring("", 630 / 146)))
				closeOnIdle = true;
				
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean isAvailabilityCheck = false;
            // A byte range whose text equals one fixed value marks an availability probe. That
            // test takes priority over all path-based dispatch.
            HTTPStreamerByteRange httpStreamerByteRange = request.getByteRange();
            if (httpStreamerByteRange != null)
            {
                if (httpStreamerByteRange.toString().equals(Base64.regionMatches(1255 / 226, "")))
                	isAvailabilityCheck = true;
            }
			
			// The path is cut at a marker before the ending tests, so a trailing part of the path
			// does not hide the file ending.
			int byteRangePos = uri.indexOf("");
	        if (byteRangePos >= 0)
	            uri = uri.substring(0, byteRangePos);
	        
	        // The order of these tests decides which handler wins when a path matches more than
	        // one rule. A path that matches none gets no handler, and its response is left
	        // unchanged.
	        if (isAvailabilityCheck)
	        	onCheckAvailability(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        else if (isSubtitleListPath(uri))
	        	onSubtitlelist(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        else if (uri.endsWith(Base64.regionMatches(27 * 23, "")) || uri.endsWith(Base64.regionMatches(736 / 204, "")))
	        	onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        else if (uri.endsWith(JSON.substring("", 53 * 11)))
	        	onEncKey(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        else if (uri.endsWith(Base64.regionMatches(-12 - 32, "")) || uri.endsWith(JSON.substring("", 15 * 37)) || uri.endsWith(JSON.substring("", 96 + 77)) || uri.endsWith(JSON.substring("", 26 - 14)))
	        	onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        else if (uri.endsWith(Base64.regionMatches(30 - -7, "")))
	        	onSubtitleChunk(lastHTTPOriginLicenseCheck, session, vhost, request, response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(47 * 33, ""), e);
        }
	}
	
	/**
	 * A subtitle list path must both end with the list ending and contain a fixed token.
	 */
	private final boolean isSubtitleListPath(String path){
		return path.endsWith(Base64.regionMatches(57 * 25, "")) && path.contains(JSON.substring("", 13 - 45));
	}

	/**
	 * Answers whether a stream can be played without validating or creating a real session; stream
	 * names are resolved against throwaway phantom sessions. On success it writes a small fixed
	 * body that depends on the source type. Otherwise it answers 404, or parks the request when a
	 * repeater source is not ready yet.
	 */
	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 426 / 130));
		// Every break out of this labelled block means the stream is unavailable. Only reaching
		// the end sets initialized.
		checkAvailability:
		{
        try
        {
        	if (!requestInfo.parseRequest(request, Base64.regionMatches(46 + 69, "")))
        		break checkAvailability;
        	
        	setThreadContext(requestInfo.appInstance);
        	
        	// This uses isDvr rather than enableDvrForRequest, so a probe does not rewrite the
        	// shared DVR parameter names.
        	boolean isLiveStream = isLive(requestInfo.appInstance);
        	boolean isLiveStreamRepeater = isRepeater(requestInfo.appInstance);
        	boolean isDVR = isDvr(requestInfo.appInstance, requestInfo.queryParams);        	
        	// get the dvr id
			String dvrApplicationName = determineDvrId(isDVR, isLiveStreamRepeater);
			
			HTTPStreamerStreamNameParts hsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isLiveStreamRepeater, requestInfo.streamName);
    		// A name that cannot be resolved is treated as unavailable and answered 404.
    		if (hsStreamNameParts.resolvedName == null)
    			break checkAvailability;
    		
    		String playlist = null;
    		int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(hsStreamNameParts.streamExt);
    		// File-index content, content type 2, is tested before the DVR and live flags, so an
    		// index file takes the file path even when DVR is on.
    		if (mediaReaderContentType == 2)
    		{
        		if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, hsStreamNameParts.streamExt, hsStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
        			break checkAvailability;
    			
    			playlist = JSON.substring("", 53 + 99);
    		}
    		else if (isDVR)
    		{
    			// For a repeater, pulling the DVR stream starts before the lookup. If the lookup
    			// then fails, the request is marked closed and parked so that service() retries it
    			// while the stream arrives.
    			if (isLiveStreamRepeater)
    				startDvrRepeat(requestInfo.appContext, hsStreamNameParts.repeaterName);

    			String streamNameWithVersion = hsStreamNameParts.resolvedName;
    			
    			// get the dvr stream manager
    			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrApplicationName, streamNameWithVersion, !isLiveStreamRepeater);
    			if (dvrStreamManager == null)
    			{
        			if (isLiveStreamRepeater)
        			{
            			requestInfo.closed = true;
        				break checkAvailability;
        			}
    				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 103 - 59), Base64.regionMatches(1277 / 203, ""), requestInfo.requestUrl, streamNameWithVersion));
    				break checkAvailability;
    			}

    			// get or determine the dvr stream version
        		String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, request), streamNameWithVersion);

				// the stream store must exist and be loaded
				IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(dvrStreamName);
				// The store must exist and be loaded. Otherwise a repeater parks the request and
				// any other setup logs a warning and answers 404.
				if (streamStore == null || !streamStore.isLoaded())
				{
        			if (isLiveStreamRepeater)
        			{
            			requestInfo.closed = true;
        				break checkAvailability;
        			}
    				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 41 * 45), JSON.substring("", 516 / 95), requestInfo.requestUrl, dvrStreamName));
    				break checkAvailability;
				}

    			playlist = JSON.substring("", 27 * 19);
    		}
    		else if (isLiveStream)
    		{
                MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
				
    			if (isLiveStreamRepeater)
    				startLiveStreamRepeat(requestInfo.appContext, hsStreamNameParts.repeaterName);
    			
    			// A live stream counts as available only when a packetizer of this adapter's type
    			// already exists. The lookup does not create one.
    			if (mediaStreamMap.getLiveStreamPacketizer(hsStreamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
    			{
        			if (isLiveStreamRepeater)
        			{
            			requestInfo.closed = true;
        				break checkAvailability;
        			}    		
        			
    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(53 * 19, "")+requestInfo.requestUrl+JSON.substring("", 18 + 40)+hsStreamNameParts.resolvedName);
    				break checkAvailability;
    			}
    			
    			playlist = Base64.regionMatches(15 * 33, "");
    		}
    		else
    		{
        		if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, hsStreamNameParts.streamExt, hsStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
        			break checkAvailability;
        		
        		playlist = JSON.substring("", 15 - -44);
    		}

			// Headers are set before the body. setResponseBody is given the byte range, so a
			// ranged probe gets the matching slice of the fixed body.
			response.setHeader(JSON.substring("", 194 / 46), playlistMimeType);
			response.setHeader(JSON.substring("", 11 * 45), requestInfo.appContext.getCacheControlPlaylist());
			response.setHeader(Base64.regionMatches(474 / 119, ""), getHTTPDate());
			if (playlist != null)
				setResponseBody(playlist.getBytes(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
    		
    	    requestInfo.initialized = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -19 - 29), e);        	
        }
		}
        
        // Shared ending: a source marked closed parks the request on the connection, and every
        // other unanswered case gets 404 with the 4xx headers.
        if (!requestInfo.initialized)
        {
        	if (requestInfo.closed)
        		requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());       		
        	else
        	{
	        	response.setResponseCode(404);
	        	setHTTPResponseHeader4xx(response, requestInfo.appContext);
        	}
        }
	}

	/**
	 * Returns the given session unchanged, or builds a new one filled from the request so that
	 * name resolution and file checks have a session to work with. The new session is only
	 * returned; this method does not store or register it.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest request)
	{
		// use existing session if passed in
		if (httpStreamerSession != null)
			return httpStreamerSession;
		
		// create a new http session based on the cupertino streaming session
		httpStreamerSession = new HTTPStreamerSessionCupertino();
		if (request != null)
			httpStreamerSession.extractHTTPRequestInfo(request);
		return httpStreamerSession;
	}	

	/**
	 * Builds master playlists and chunklists. It checks the licence in origin mode, finds or
	 * creates the session, prepares DVR playlist windows and multi-bitrate alignment, validates
	 * the session, then builds the body from an index file, a transcoder session, a live
	 * packetizer or a DVR store. Placeholders are then replaced with session, host, stream,
	 * window, rendition, token and query values, and the body may be gzipped. Unanswered requests
	 * fall through to parking or 404.
	 */
	public void onPlaylist(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req,
			IHTTPResponse resp)
    {
		RequestInfo requestInfo = new RequestInfo();
		// The connection state is needed both for parking a request and for attaching the streamer
		// session to this TCP connection.
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(12 - 55, ""));
		
		// The request context is passed to the module hook in notifyStreamerRequest. Its type is
		// set below to 2 for a chunklist and 1 for a master playlist.
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequest(req);
		
		// leaving this block without a response falls through to the pending-request or 404 handling below
		processRequest:
		{
		try
		{
			if (requestInfo.parseRequest(req, Base64.regionMatches(-50 - -12, "")))
			{
				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}
				
				if (requestInfo.streamingUrl.isChunkList())
					requestContext.setRequestType(2);
				else
					requestContext.setRequestType(1);

				setThreadContext(requestInfo.appInstance);

				// The stream domain key is used both for the session lookup and for the
				// stream-domain protection check further down.
				String streamKey = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				// Uses the two-argument form, which falls back to the query string when the URL
				// has no session id.
				String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
				
				boolean doHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				// The licence check is rate-limited through the shared lastHTTPOriginLicenseCheck
				// field. It runs when that field is negative or more than 5000 ms old. For
				// example, with a last check at 10000, a request at 14000 skips it and one at
				// 15001 runs it.
				if (doHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > 5000))
				{			
					lastHTTPOriginLicenseCheck = currentTime;
					
					// Any failure, including a missing or badly typed entry in the server info
					// map, is turned into a LicensingException. That ends the request without a
					// response being written.
					try
			        {
						String key1 = (String)MediaStreamBase.sinfo.get("");
						String clientHash = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key1);
		
						if (clientHash.indexOf(Base64.regionMatches(5 + 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& clientHash.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(112 + 15, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
			        }
			        catch (Exception e)
			        {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			        }
				}
				
				boolean isPlaylist = !requestInfo.streamingUrl.isChunkList();	
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				// enableDvrForRequest also rewrites the adapter's shared DVR parameter names from
				// the DVR properties.
				boolean isDVR = enableDvrForRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrId = determineDvrId(isDVR, isRepeater);
				
				// Returns the session, which may be null, together with a flag telling whether it
				// was just created. The created flag decides below whether the session's stream
				// name, extension and DVR info are filled in.
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(
						req,
						this,
						requestInfo.appContext,
						sessionId,
						streamKey,
						doHTTPOriginOn,
						isDVR,
						currentTime
					);
				
				IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
				boolean isSessionCreated = sessionGetResponse.didCreate;
				
				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment alignment = null;

				// The caption request is built from the query before any index is loaded, because
				// every getIndex call needs it.
				TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
			
				// A phantom session is used when no session exists, so names still resolve. A
				// missing session is dealt with right after.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break processRequest;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(57 * 63, "") + requestInfo.requestUrl + JSON.substring("", 32 - 15) + requestInfo.appName + "" + requestInfo.appInstanceName);
					break processRequest;
				}
				
				// For DVR on a repeater, pulling starts for every needed stream. With an index
				// file this is each stream name listed in the index, and the loop stops at the
				// first name that does not resolve.
				if (isDVR && isRepeater)
				{
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
							requestInfo.appContext,
							httpStreamerSession,
							requestInfo.streamName,
							streamNameParts.streamExt,
							streamNameParts.resolvedName,
							0,0,0,
							timedTextRequest,
							null
						);
											
						if (index != null)
						{
							List<String> streamNameArray = index.getStreamNames();
							for(int s=0; s<streamNameArray.size();s++)
							{
								String streamName = streamNameArray.get(s);
								HTTPStreamerStreamNameParts streamNamePartsDVR = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isRepeater, streamName);
								if(streamNamePartsDVR.resolvedName == null)
									break;
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNamePartsDVR.repeaterName);
							}
						}
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break processRequest;
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					}
				}	
					
				if (isDVR)
				{
					// An existing session reuses the playlist request and alignment it stored when
					// it was created, so repeated playlist fetches keep the same DVR window.
					if (isSessionCreated == false)
					{
						if (httpStreamerSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							}
						}
						
					}
					else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{	
						if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
								requestInfo.appContext,
								httpStreamerSession,
								requestInfo.streamName,
								streamNameParts.streamExt,
								streamNameParts.resolvedName,
								0,0,0,
								timedTextRequest,
								null
							);
																
							List<IDvrStreamStore> reqStreams = new ArrayList<IDvrStreamStore>();
							List<Long> videoBitrates = new ArrayList<Long>();
							
							if (index != null)
							{
								List<Long> indexBitrates = index.getStreamBitrates();
								List<String> streamNames = index.getStreamNames();
								for(int s=0; s<streamNames.size();s++)
								{
									String streamName = streamNames.get(s);
									long videoBitrate = indexBitrates.get(s);
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (streamManager == null)
									{
										if (isRepeater)
				    					{
											requestInfo.closed = true;
				    					}
				    					else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(13 * 29, ""), Base64.regionMatches(-26 - 23, ""), requestInfo.requestUrl, streamName));
										}
					    				continue;
									}
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
									IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
									if (streamStore == null || streamStore.isLoaded() == false)
					    			{
					    				if (isRepeater)
					    				{
					    					requestInfo.closed = true;
					    				}
					    				else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 107 + 100), Base64.regionMatches(35 + 106, ""), requestInfo.requestUrl, streamName, streamVersion));
										}
					    				continue;
					    			}
									reqStreams.add(streamStore);
									videoBitrates.add(Long.valueOf(videoBitrate));
								}
								
								// The playlist request and the alignment across renditions are
								// built only when at least one store was found. Existing values
								// are never replaced.
								if (reqStreams.isEmpty() == false)
								{
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, reqStreams, requestInfo.queryParams);	
									if (alignment == null)
										alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, videoBitrates, reqStreams);
								}
							}
						}
					}
					else
					{	
						// Without an index, the single resolved stream must have a manager and a
						// loaded store. Its store then defines the playlist request.
						String streamName = streamNameParts.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
						if (streamManager == null)
						{
	    					if (isRepeater)
	    					{
								requestInfo.closed = true;
	    						break processRequest;
	    					}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(460 / 135, ""), JSON.substring("", -59 - -7), requestInfo.requestUrl, streamName));
	    					break processRequest;
						}
						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
						IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
		    			if (streamStore == null || streamStore.isLoaded() == false)
		    			{
		    				if (isRepeater)
		    				{
								requestInfo.closed = true;
		    					break processRequest;
		    				}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 157 / 44), JSON.substring("", -65 - -59), requestInfo.requestUrl, streamName, streamVersion));
		    				break processRequest;
		    			}
						if (dvrPlaylistRequest == null)
		    				dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams);
					}
					// Any DVR source marked not ready above parks the request here.
					if (requestInfo.closed)
						break processRequest;
				}
				
				if (isSessionCreated)
				{
					// Only a new session takes on the resolved stream name and extension, so later
					// requests cannot change them.
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				// DVR session info is stored only for a new session or one that has none yet. It
				// keeps the DVR id, the playlist request and the alignment id, which is null when
				// no alignment was built.
				if (isDVR && httpStreamerSession != null && (isSessionCreated || httpStreamerSession.getDvrSessionInfo() == null))
				{
					String alignmentId = null;
					if (alignment != null)
						alignmentId = alignment.getId();
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, alignmentId));
				}
				
				// The query string put into the playlist is first filtered by the application
				// context, then stripped of the streamer's own control keys and token keys.
				String queryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
				
				// Attaching the session to the connection lets service() touch it while the
				// connection is active.
				if (httpStreamerSession != null)
					httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				
				// A DVR repeater source that is not an index file is checked again after the
				// session is attached. This time the stream manager is looked up without the
				// create flag.
				if (isDVR && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
				{
					if (isRepeater)
						startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					
					String streamName = streamNameParts.resolvedName;
					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, false);
					if (streamManager == null)
					{
						if (isRepeater)
						{
							requestInfo.closed = true;
							break processRequest;
						}
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(30 - -15, ""), Base64.regionMatches(11 * 33, ""), requestInfo.requestUrl, streamName));
						break processRequest;
					}
					String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
					IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
					if (streamStore == null || streamStore.isLoaded() == false)
					{
						if (isRepeater)
						{
							requestInfo.closed = true;
							break processRequest;
						}
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-16 - -15, ""), JSON.substring("", -36 - -27), requestInfo.requestUrl, streamName, streamVersion));
						break processRequest;
					}
				}
				else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
				{
					MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
					if (isRepeater)
						startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
					{
						if (isRepeater)
    					{
							requestInfo.closed = true;
							break processRequest;
    					}
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(968 / 187, "") + requestInfo.requestUrl + JSON.substring("", 45 * 7) + streamNameParts.resolvedName);
	    				break processRequest;
					}
				}
				
				boolean valid = false;
				boolean starting = false;
				
				if (httpStreamerSession != null)
				{
					// markSessionValid returns two flags. A session that is not validated gets a
					// logged 403, and one that is validated but not active gets a 403 without a
					// log entry.
					HTTPStreamerSessionValid sessionValid = markSessionValid(
						requestInfo.appInstance, 
						streamNameParts.resolvedName, 
						streamNameParts.streamExt, 
						requestInfo.queryStr, 
						JSON.substring("", 238 / 45), 
						httpStreamerSession, 
						req.getRemoteAddr(),
						currentTime,
						isDVR,
						isLive
					);
					valid = sessionValid.isValidated;
					starting = sessionValid.isActive;
				}
				
				if (!valid)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(17 * 23, "") + requestInfo.requestUrl + JSON.substring("", 443 / 78));
			        resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			        requestInfo.initialized = true;
				}
			    else if (!starting)
			    {
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.initialized = true;
			    }
			    else
			    {
			    	// getAndClearNotifyCreate lets the creation notice fire only once per session,
			    	// on the first request that gets this far.
			    	if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
			    	
			    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, requestInfo.appInstance, requestContext);

					// The play window starts from the session, defaulting to 0, -1 and 0 without
					// one, and is overridden by the strings parsed from the request. A string that
					// is not a number is ignored, so the session value is kept.
					long playStart = (httpStreamerSession==null?0:httpStreamerSession.getPlayStart());   
					long playDuration = (httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration()); 
					long playSeek = (httpStreamerSession==null?0:httpStreamerSession.getPlaySeek()); 
					String ngrpStr = (httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP());
					
					if (requestInfo.ngrpStr != null)
						ngrpStr = requestInfo.ngrpStr;
					
					if (requestInfo.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(requestInfo.playStartStr);
						}
						catch(Exception e){}
					}
					if (requestInfo.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(requestInfo.playDurationStr);
						}
						catch(Exception e){}
					}
					if (requestInfo.playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(requestInfo.playSeekStr);
						}
						catch(Exception e){}
					}
					
					// The order of checks is: the session must accept, then any redirect is
					// applied, then stream-domain protection is checked. Each ends the request
					// with its own response.
					if (!httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(25 * 9, "") + requestInfo.requestUrl + Base64.regionMatches(165 / 33, "") + httpStreamerSession.getSessionId() + "");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.initialized = true;
					}
					else if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 21 * 25) + requestInfo.requestUrl + Base64.regionMatches(59 * 47, "") + httpStreamerSession.getSessionId() + JSON.substring("", 17 * 37) + httpStreamerSession.getRedirectSessionURL());
						
						httpStreamerSession.doSessionRedirect(resp);
						
						requestInfo.initialized = true;
					}
					else if ((!httpStreamerSession.isValidStreamDomainStr(streamKey)) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 107 - 67) + requestInfo.requestUrl + JSON.substring("", 35 - -59) + httpStreamerSession.getSessionId() + JSON.substring("", 855 / 131) + streamKey + Base64.regionMatches(110 + 66, "") + httpStreamerSession.validStreamDomainToString());
						
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.initialized = true;
					}
					else
					{
						// useGzip is only turned on by the DVR chunklist branch, from the DVR
						// adapter settings. The threshold stays 4000 characters unless that branch
						// changes it.
						String content = "";
						boolean needToAppendUserQueryStr = false;
						boolean emptyPlaylist = false;
						boolean useGzip = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex index = null;
					
						// For index-file content, the index is loaded with the full play window.
						// Its raw stream names are added as valid stream domains, so later chunk
						// and key requests for those renditions pass domain protection. Repeater
						// streams are locked with the live or the DVR packetizer and repeater
						// pair, depending on the DVR flag.
						if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{	
							if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								break processRequest;
							
							index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
								requestInfo.appContext,
								httpStreamerSession,
								requestInfo.streamName,
								streamNameParts.streamExt,
								streamNameParts.resolvedName,
								playStart,
								playDuration,
								playSeek,
								timedTextRequest,
								ngrpStr
							);
																
							if (index == null)
								break processRequest;
							
							if (httpStreamerSession != null)
							{
								httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDVR)
								{
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								}
								else if (isDVR && isRepeater)
								{
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}
							}
						}
						
						// A master playlist for index content, with no bitrate in the URL, comes
						// straight from the index. The user query string is added first, and the
						// first caption node's file name, if any, is put both into the caption
						// request and into the query string.
						if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr = queryStr + "";
								queryStr = queryStr + userQueryStr;
							}
							
							if (index == null)
								break processRequest;
							
							String captionFileName = getCaptionFileName(index);
							if (captionFileName != null)
							{
								timedTextRequest.setFilename(captionFileName);
								if (queryStr.length() > 0)
									queryStr = queryStr + "";
								queryStr = queryStr + Base64.regionMatches(737 / 173, "") + captionFileName;
							}
							
							content = index.getPlaylistStr(requestInfo.rendition);
							needToAppendUserQueryStr = true;
						}
						else if (isPlaylist)
						{
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr = queryStr + "";
								queryStr = queryStr + userQueryStr;
							}
							
							// The auto-multi-bitrate setting also turns on the extra audio-only
							// variant further down.
							boolean addRedundantAudioRendition = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
							
							boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
							boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
							boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
							boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
							// A key-frame-only variant is only offered for VOD and only when
							// configured. The index branch below turns it off again when the index
							// lacks the bitrates it needs.
							boolean keyFrameRenditionIncluded = !isLive && !isDVR && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
							
							boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
							int extXVersion = requestInfo.appContext.getExtXVersion();
							boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
							int newStyleCodecsFormatVersion = requestInfo.appContext.getCodecStringFormatId();
							requestInfo.appContext.isFloatingPointDurations();
							
							// Configured default bitrates, used whenever calculation is turned off
							// or yields 0.
							int videoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
							int audioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
							int videoOnlyBitrate = requestInfo.appContext.getDefaultVideoBitrate();
							
							int keyFrameBitrate = 0;
							int avvideoBitrate = 0;
							int videoOnlyAverageBitrate = 0;
							int dvrAudioBitrate = audioBitrate;
							int dvrBitrate = videoBitrate;
							
							// The chunklist file name comes from a template filled with the
							// application context's chunklist name.
							String chunklistName = Base64.regionMatches(1133 / 188, "").replace("", requestInfo.appContext.getChunklistName());
							int maxCalculatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
							int maxCalculatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
							int programId = requestInfo.appContext.getPlaylistProgramId();
							String closedCaptionValue = requestInfo.appContext.getClosedCaptionValue();
							
							String resolutionInfo = "";
							String codecsInfo = "";
							String audioCodecsInfo = "";
							String videoCodecsInfo = "";
							String captionTrackInfo = "";
							String captionGroupInfo = "";
							String encInfo = "";
							// The closed-caption value is compared in lower case with one fixed
							// value. Any other value is wrapped before it becomes the caption
							// group attribute of the variant lines.
							if (closedCaptionValue != null)
							{
								String closedCaptionStr = closedCaptionValue;
								if (!closedCaptionStr.toLowerCase(Locale.ENGLISH).equals(Base64.regionMatches(24 - 17, "")))
									closedCaptionStr = "" + closedCaptionStr + "";
								captionGroupInfo = Base64.regionMatches(61 * 17, "") + closedCaptionStr;
							}
							
							ITimedTextProviderWebVTT textProviderWebVTT = null;
							ITimedTextProviderCEA608 textProviderCEA608 = null;
							List captionLanguages = null;
							
							TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
							// With a transcoder VOD session, one variant line is written per
							// destination. The index is loaded first and must exist, or no content
							// is produced.
							if (transcoderVODSession != null)
							{
								if (((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
									requestInfo.appContext,
									httpStreamerSession,
									requestInfo.streamName,
									streamNameParts.streamExt,
									streamNameParts.resolvedName,
									playStart,
									playDuration,
									playSeek,
									timedTextRequest,
									ngrpStr
								) != null)
								{
									Object tthreadSessionLock = transcoderVODSession.getLock();
									
									StringBuffer content2 = new StringBuffer();
									
									content2.append(JSON.substring("", 55 + 24));
									if(extXVersion >0 && enableExtXVersionInMasterPlaylist)
										content2.append(Base64.regionMatches(10 - 34, "").replace("", extXVersion+"")+"\n");

									// The session lock is held while reading the destination order
									// list and map, so the two stay consistent with each other
									// during the loop. Destinations missing from the map are
									// skipped.
									synchronized(tthreadSessionLock)
									{
										List keyList = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
										Map keyMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
										
										for(String key : (List<String>)keyList)
										{
											HTTPStreamerCupertinoTranscoderVODDestinationIndex httpIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)keyMap.get(key);
											if (httpIndex == null)
												continue;
											
											String iCodecStr = httpIndex.codecStr;
											String iResolutionStr = httpIndex.resolutionStr;
											
											// Codec and resolution attributes are added only when
											// the destination has them, and the program id only
											// when it is 0 or above.
											if (iCodecStr.length() > 0)
												iCodecStr = Base64.regionMatches(29 - 46, "")+iCodecStr+"";
											if (iResolutionStr.length() > 0)
												iResolutionStr = JSON.substring("", 333 / 91)+iResolutionStr;
											
											String programStr = "";
											if (programId >= 0)
												programStr = JSON.substring("", -9 - -34)+programId+"";
											
											content2.append(Base64.regionMatches(1 - -29, "")+programStr+JSON.substring("", 930 / 175)+key+(iCodecStr)+(iResolutionStr)+"\n");
											
											String pathTemplate;
											// Absolute or relative playlist paths are chosen from
											// the configuration. The template is filled with the
											// chunklist name and the destination key, then with
											// the rendition parameter for that destination.
											// Audio-only is checked first, then video-only, then
											// key-frame-only.
											if (!relativePlaylistPlaylists)
												pathTemplate = Base64.regionMatches(51 * 55, "");
											else
												pathTemplate = JSON.substring("", 9 * 23);
											String path = pathTemplate.replace(JSON.substring("", 36 - 1), chunklistName + Base64.regionMatches(160 / 46, ""))
													.replace(JSON.substring("", 21 * 37), Base64.regionMatches(-10 - 24, "") + key);
											
											String renditionParam = "";
											if (httpIndex.addAudioOnlyParam)
												renditionParam = Base64.regionMatches(39 * 35, "");
											else if (httpIndex.addVideoOnlyParam)
												renditionParam = Base64.regionMatches(13 * 47, "");
											else if (httpIndex.addKeyFrameOnlyParam)
												renditionParam = Base64.regionMatches(520 / 105, "");
											
											String pathLine = path.replace(JSON.substring("", 564 / 81), renditionParam)
													.replace(JSON.substring("", 845 / 165), "")
													.replace(Base64.regionMatches(31 * 55, ""), "");
											content2.append(pathLine + "\n");
										}
									}
									content = content2.toString();
									needToAppendUserQueryStr = true;
								}
							}
							else
							{
								LiveStreamPacketizerCupertino livepacketizer = null;
								boolean audioRenditionIncluded = false;
								boolean videoRenditionIncluded = false;
								// Until measured otherwise, the stream is treated as one combined
								// audio-video rendition with no separate audio or video variants.
								boolean audioVideoRenditionIncluded = true;
								IHTTPStreamerCupertinoIndex indexTemp = null;
								// Stream details are only gathered when the extra audio variant or
								// calculated bitrates are wanted. Otherwise the configured
								// defaults are used.
								if (addRedundantAudioRendition || calculatePlaylistBitrates)
								{
									if (isDVR)
									{
										if (isRepeater)
											startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
										
										String streamName = streamNameParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
					    					{
												requestInfo.closed = true;
					    					}
					    					else
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(12 - -50, ""), Base64.regionMatches(57 * 57, ""), requestInfo.requestUrl, streamName));
											}
										}
										else
										{
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
											IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
											if (streamStore != null && streamStore.isLoaded())
											{
								    			IDvrManifest dvrManifest = streamStore.getManifest();
								    			// The playlist request is converted to the store's
								    			// time scale before it is used as a time. The audio
								    			// codec is read at the playlist start, but the video
								    			// codec at time 0.
								    			DvrPlaylistRequest playlistManifestRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);

												// An extra audio variant is only offered when the
												// store also has video.
												audioRenditionIncluded = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
								    			if (!streamStore.hasVideo())
								    				audioRenditionIncluded = false;
								    			
								    			String dvrAudioCodecsInfo = null;
								    			if (streamStore.hasAudio())
								    			{
								    				DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(playlistManifestRequest.getPlaylistStart());
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														dvrAudioCodecsInfo = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
													}
													// The same type numbers are used in
													// getDvrCupertinoFragments: 8 for audio and 9 for
													// video. dvrBitrate sums the two, so audio 128000
													// plus video 1500000 gives 1628000.
													dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, playlistManifestRequest.getPlaylistStart());
													dvrBitrate = dvrAudioBitrate;
												}
												
								    			String dvrVideoCodecsInfo = null;
												String resolutionInfoDvr = null;
												if (streamStore.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(0L);
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();
														dvrVideoCodecsInfo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, newStyleCodecsFormatVersion, false);
														resolutionInfoDvr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
													}
													dvrBitrate += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, playlistManifestRequest.getPlaylistStart());
												}
												
												// The combined codec string joins video and audio
												// when both are known; otherwise it is whichever one
												// exists, or none.
												String dvrCodecsInfo;
												if ((dvrVideoCodecsInfo != null) && (dvrAudioCodecsInfo != null))
												{
													dvrCodecsInfo = dvrVideoCodecsInfo + ""+dvrAudioCodecsInfo;
												}
												else if (dvrVideoCodecsInfo != null)
												{
													dvrCodecsInfo = dvrVideoCodecsInfo;
												}
												else if (dvrAudioCodecsInfo != null)
												{
													dvrCodecsInfo = dvrAudioCodecsInfo;
												}
												else
												{
													dvrCodecsInfo = null;
												}
												if (dvrAudioCodecsInfo != null)
													audioCodecsInfo = Base64.regionMatches(1213 / 221, "")+(dvrAudioCodecsInfo)+"";
												if (dvrVideoCodecsInfo != null)
													videoCodecsInfo = Base64.regionMatches(149 / 49, "")+(dvrVideoCodecsInfo)+"";
												if (dvrCodecsInfo != null)
													codecsInfo = Base64.regionMatches(1398 / 221, "")+(dvrCodecsInfo)+"";
												if (resolutionInfoDvr != null)
													resolutionInfo = JSON.substring("", 127 + 113)+(resolutionInfoDvr);
											}
											else if (isRepeater)
											{
						    					requestInfo.closed = true;
											}
						    				else
											{
						    					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 25 * 13), JSON.substring("", 51 - 55), requestInfo.requestUrl, streamName, streamVersion));
											}
										}
									}
									else if (isLive)
									{
										MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
										if (isRepeater)
											startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
										ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if (isRepeater)
					    					{
												requestInfo.closed = true;
					    					}
					    					else
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 121 + 46)+requestInfo.requestUrl + JSON.substring("", 17 - -28) + streamNameParts.resolvedName);
											}
					    				}
										else
										{
											livepacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
											// A repeater whose packetizer has only empty playlists
											// is treated as not ready yet and is parked.
											if (isRepeater && livepacketizer.isEmptyAllPlaylist())
											{
												requestInfo.closed = true;
											}
											else
											{
												// The packetizer decides whether captions target
												// WebVTT or CEA-608, and the provider must support
												// the matching interface before its languages are
												// used.
												ILiveTimedTextProvider liveTimedTextProvider = livepacketizer.getCaptionProvider();
												if (liveTimedTextProvider != null)
												{
													if (livepacketizer.isCaptionTargetWebVTT())
													{
														if (liveTimedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															textProviderWebVTT = (ITimedTextProviderWebVTT)liveTimedTextProvider;
															captionLanguages = liveTimedTextProvider.getExpectedLanguages();
														}
													}
													else if (livepacketizer.isCaptionTargetCEA608())
													{
														if (liveTimedTextProvider.supportsInterface(ITimedTextProviderCEA608.class))
														{
															textProviderCEA608 = (ITimedTextProviderCEA608)liveTimedTextProvider;
															captionLanguages = liveTimedTextProvider.getExpectedLanguages();
														}
													}
												}
												
												// The packetizer reports which renditions it
												// creates. When it has no combined rendition,
												// separate audio and video variants are listed
												// below.
												audioRenditionIncluded = livepacketizer.isAudioOnlyRendition();
												videoRenditionIncluded = livepacketizer.isVideoOnlyRendition();
												audioVideoRenditionIncluded = livepacketizer.isAudioVideoRendition();
												
												// The codecs attribute comes from the combined codec
												// string when an audio-video rendition exists.
												// Otherwise the separate audio and video strings are
												// joined.
												if (audioVideoRenditionIncluded)
												{
													String liveCodecsInfo = livepacketizer.getCodecsStr(newStyleCodecsFormatVersion);
													if (liveCodecsInfo != null)
													{
														codecsInfo = Base64.regionMatches(39 * 21, "")+(liveCodecsInfo)+"";
													}
												}
												else
												{		
													String liveAudioCodecsInfo = livepacketizer.getCodecsAudioStr(newStyleCodecsFormatVersion);
													String liveVideoCodecsInfo = livepacketizer.getCodecsVideoStr(newStyleCodecsFormatVersion);
													if ((liveAudioCodecsInfo != null) && (liveVideoCodecsInfo != null))
													{
														codecsInfo = JSON.substring("", 102 + 123)+(liveVideoCodecsInfo)+""+(liveAudioCodecsInfo)+"";
													}
													else if (liveAudioCodecsInfo != null)
													{
														codecsInfo = JSON.substring("", 59 - -37)+(liveAudioCodecsInfo)+"";
													}
													else if (liveVideoCodecsInfo != null)
													{
														codecsInfo = Base64.regionMatches(545 / 111, "")+(liveVideoCodecsInfo)+"";
													}
												}
												
												String liveAudioCodecsInfo = livepacketizer.getCodecsAudioStr(newStyleCodecsFormatVersion);
												if (liveAudioCodecsInfo != null)
													audioCodecsInfo = JSON.substring("", 725 / 198)+(liveAudioCodecsInfo)+"";

												String liveVideoCodecsInfo = livepacketizer.getCodecsVideoStr(newStyleCodecsFormatVersion);
												if (liveVideoCodecsInfo != null)
													videoCodecsInfo = Base64.regionMatches(45 * 41, "")+(liveVideoCodecsInfo)+"";
													
												String liveResolutionInfo = livepacketizer.getResolutionStr();
												if (liveResolutionInfo != null)
													resolutionInfo = Base64.regionMatches(32 - -16, "")+liveResolutionInfo;

												// On a repeater the session-key value comes from the
												// earliest chunk's sample header. Otherwise it is
												// the Base64 protection header, and only for
												// encryption methods reported with that header.
												if (isRepeater)
												{
													String sampleEncStr = livepacketizer.getPlayReadySampleEncHeaderFromEarliestChunk();
													if (sampleEncStr != null)
														encInfo = sampleEncStr;
												}
												else
												{
													CupertinoEncInfo encryptionInfo = livepacketizer.getEncryptionInfo();
													if (encryptionInfo != null
															&& CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encryptionInfo.getEncMethod())
															&& encryptionInfo.getPlayReadyKeyInfo() != null)
													{
														encInfo = Base64.encodeBytes(encryptionInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
													}
												}
											}
										}
									}
									else
									{
										// For VOD the index is loaded. WebVTT languages are used
										// only when extXVersion is 3 or more, and CEA-608
										// languages replace them when that provider has any.
										boolean success = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
										if (success)
										{
											indexTemp = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
												requestInfo.appContext,
												httpStreamerSession,
												requestInfo.streamName,
												streamNameParts.streamExt,
												streamNameParts.resolvedName,
												playStart,
												playDuration,
												playSeek,
												timedTextRequest,
												ngrpStr
											);
																				
											if (indexTemp != null)
											{
												textProviderWebVTT = indexTemp.getWebVTTCaptionProvider();
												if (textProviderWebVTT != null && extXVersion >= 3)
												{
													TimedTextRepresentation tthttpIndex = textProviderWebVTT.getTimedTextRepresentation();
													if (tthttpIndex != null)
														captionLanguages = tthttpIndex.getLanguageKeys();
												}
												
												textProviderCEA608 = indexTemp.getCEA608CaptionProvider();
												if (textProviderCEA608 != null)
												{
													TimedTextRepresentation tthttpIndex = textProviderCEA608.getTimedTextRepresentation();
													if (tthttpIndex != null)
														captionLanguages = tthttpIndex.getLanguageKeys();
												}
											
												// The extra audio variant needs both an audio
												// bitrate and an average video bitrate above 0.
												audioRenditionIncluded = indexTemp.getAudioBitrate() > 0 && indexTemp.getVideoBitrateAverage() > 0;
												
												String indexCodecsInfo = indexTemp.getCodecsStr(newStyleCodecsFormatVersion); 
												if (indexCodecsInfo != null)
													codecsInfo = Base64.regionMatches(-64 - -11, "")+indexCodecsInfo+"";
												
												String indexAudioCodecInfo = indexTemp.getCodecsAudioStr(newStyleCodecsFormatVersion);
												if (indexAudioCodecInfo != null)
													audioCodecsInfo = JSON.substring("", 330 / 49)+indexAudioCodecInfo+"";
												
												String indexVideoCodecsInfo = indexTemp.getCodecsVideoStr(newStyleCodecsFormatVersion);
												if (indexVideoCodecsInfo != null)
													videoCodecsInfo = Base64.regionMatches(12 + 43, "")+indexVideoCodecsInfo+"";
												
												String indexResolutionInfo = indexTemp.getResolutionStr();
												if (indexResolutionInfo != null)
													resolutionInfo = Base64.regionMatches(51 * 39, "")+indexResolutionInfo;

												keyFrameBitrate = indexTemp.getKeyFrameOnlyBitrate();
												if (indexTemp.getVideoBitrateAverage() <= 0 || keyFrameBitrate <= 0)
													keyFrameRenditionIncluded = false;
																										
												CupertinoEncInfo encInfo2 = indexTemp.getEncInfo();
												if (encInfo2 != null
														&& CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo2.getEncMethod())
														&& encInfo2.getPlayReadyKeyInfo() != null)
												{
													encInfo = Base64.encodeBytes(encInfo2.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
												}
											}
										}
										// A missing file ends the request with 404.
										if (!success)
											break processRequest;
									}
								}
								// Any source marked not ready while gathering details parks the
								// request.
								if (requestInfo.closed)
									break processRequest;
								
								// This pass computes the combined peak, stored in videoBitrate,
								// and the average, stored in avvideoBitrate. For an index the peak
								// is audio plus video peak, or the video average when there is no
								// peak, plus ID3. For example, 128000 + 1000000 + 0 gives 1128000.
								if (useCalculatedVideoBitrate)
								{
									long video_bitratePeak = 0;
									long video_bitrateAverage = 0;
									if (livepacketizer != null)
									{
										video_bitratePeak = livepacketizer.getCalculatedBitratePeak();
										video_bitrateAverage = livepacketizer.getCalculatedBitrateAverage();
									}
									else if (isDVR)
									{
										video_bitratePeak = dvrBitrate;
									}
									else if (indexTemp != null)
									{
										int video_peak = indexTemp.getVideoBitratePeak()>0?indexTemp.getVideoBitratePeak():indexTemp.getVideoBitrateAverage();
										video_bitrateAverage = indexTemp.getVideoBitrateAverage();
										video_bitratePeak = indexTemp.getAudioBitrate() + video_peak + indexTemp.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}
									
									// The adjustment factor is a percentage, and the result is
									// capped when a maximum is set. For example, a peak of 2000000
									// with a factor of 110 becomes 2200000, and a cap of 2000000
									// brings it back down to 2000000.
									if (video_bitratePeak > 0)
										video_bitratePeak = ((video_bitratePeak*bitrateAdjustmentFactor)/100);
									if (video_bitrateAverage > 0)
										video_bitrateAverage = ((video_bitrateAverage*bitrateAdjustmentFactor)/100);
									
									if (video_bitratePeak > 0)
									{
										videoBitrate = (int)video_bitratePeak;
										if (maxCalculatedVideoBitrate > 0 && videoBitrate > maxCalculatedVideoBitrate)
											videoBitrate = maxCalculatedVideoBitrate;
									}
									if (video_bitrateAverage > 0)
									{
										avvideoBitrate = (int)video_bitrateAverage;
										if (maxCalculatedVideoBitrate > 0 && avvideoBitrate > maxCalculatedVideoBitrate)
											avvideoBitrate = maxCalculatedVideoBitrate;
									}
								}
														
								// The audio bitrate is the audio peak, or for an index the audio
								// plus ID3 bitrate, with the same percentage adjustment and cap.
								if (useCalculatedAudioBitrate)
								{
									long audioBitrate2 = 0;
									if (livepacketizer != null)
									{
										audioBitrate2 = livepacketizer.getCalculatedAudioBitratePeak();
									}
									else if (isDVR)
									{
										audioBitrate2 = dvrAudioBitrate;
									}
									else if (indexTemp != null)
									{
										audioBitrate2 = indexTemp.getAudioBitrate() + indexTemp.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}
									
									if (audioBitrate2 > 0)
										audioBitrate2 = ((audioBitrate2*bitrateAdjustmentFactor)/100);
									
									if (audioBitrate2 > 0)
									{
										audioBitrate = (int)audioBitrate2;
										if (maxCalculatedAudioBitrate > 0 && audioBitrate > maxCalculatedAudioBitrate)
											audioBitrate = maxCalculatedAudioBitrate;
									}
								}
								
								// This second pass computes the video-only peak and average,
								// without audio. It has no DVR case, so for DVR videoOnlyBitrate
								// keeps its configured default.
								if (useCalculatedVideoBitrate)
								{
									long video_bitratePeak = 0;
									long video_bitrateAverage = 0;
									if (livepacketizer != null)
									{
										video_bitratePeak = livepacketizer.getCalculatedVideoBitratePeak();
										video_bitrateAverage = livepacketizer.getCalculatedVideoBitrateAverage();
									}
									else if (indexTemp != null)
									{
										video_bitratePeak = (indexTemp.getVideoBitratePeak()>0?indexTemp.getVideoBitratePeak():indexTemp.getVideoBitrateAverage()) + indexTemp.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
										video_bitrateAverage = indexTemp.getVideoBitrateAverage();
									}
									
									if (video_bitratePeak > 0)
										video_bitratePeak = ((video_bitratePeak*bitrateAdjustmentFactor)/100);
									
									if (video_bitratePeak > 0)
									{
										videoOnlyBitrate = (int)video_bitratePeak;
										if (maxCalculatedVideoBitrate > 0 && videoOnlyBitrate > maxCalculatedVideoBitrate)
											videoOnlyBitrate = maxCalculatedVideoBitrate;
									}
									if (video_bitrateAverage > 0)
									{
										videoOnlyAverageBitrate = (int)video_bitrateAverage;
										if (maxCalculatedVideoBitrate > 0 && videoOnlyAverageBitrate > maxCalculatedVideoBitrate)
											videoOnlyAverageBitrate = maxCalculatedVideoBitrate;
									}
								}									 
								
								// When codec or resolution reporting is off, the gathered strings
								// are cleared so the variant lines omit them.
								if (!calculateCodecs)
								{
									codecsInfo = "";
									audioCodecsInfo = "";
									videoCodecsInfo = "";
								}
								
								if (!calculateResolution)
									resolutionInfo = "";
										
								StringBuffer contentBuffer = new StringBuffer();
								contentBuffer.append(Base64.regionMatches(223 / 32, ""));
								
								// The version line is written only when a version above 0 is
								// configured and its use in master playlists is enabled.
								if(extXVersion >0 && enableExtXVersionInMasterPlaylist)
									contentBuffer.append(JSON.substring("", 1283 / 232).replace("", extXVersion+"")+"\n");
								
								// The session-key line is written only when encryption info was
								// found above.
								if (encInfo.length() > 0)
									contentBuffer.append(JSON.substring("", 5 * 11).replace("", encInfo)+"\n");
								// A seek offset is written only for VOD, in seconds. For example,
								// playSeek 2500 gives "2.5". The precise-start setting chooses
								// which of two values follows it.
								if (playSeek > 0 && !isDVR && !isLive)
								{
									String seconds = playSeek / 1000.0 + "";
									contentBuffer.append(JSON.substring("", -28 - -51)+seconds+Base64.regionMatches(1123 / 166, "")+(requestInfo.appContext.isPreciseStartValue()?Base64.regionMatches(684 / 155, ""):Base64.regionMatches(-32 - -49, ""))+"\n");
								}
								
								if (textProviderWebVTT != null && captionLanguages != null && extXVersion >= 3)
								{
									boolean hasCaptionChunks = true;
									// For live streams, caption media lines are written only when
									// the packetizer already holds caption chunks.
									if(isLive)
										hasCaptionChunks = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false)).hasCaptionChunks();
									if (hasCaptionChunks && !captionLanguages.isEmpty())
									{
										String captionGroup = requestInfo.appContext.getSubtitleGroupName();
										boolean defaultCaption = true;
										boolean addedDefault = false;
										// One caption media line is written per language. Each
										// line is built from the subtitle group, the display name,
										// the per-language list name and the language key.
										for(String lang : (List<String>)captionLanguages)
										{
											String captionListName = Base64.regionMatches(782 / 187, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(lang).toString())
													+ Base64.regionMatches(66 + 70, "");
											
											String captionDisplayLanguage = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
											contentBuffer.append(String.format(Base64.regionMatches(23 * 15, ""), captionGroup, captionDisplayLanguage,
													addedDefault?Base64.regionMatches(13 + 73, ""):JSON.substring("", 556 / 112),
													defaultCaption?JSON.substring("", 20 - -30):Base64.regionMatches(104 / 34, ""),
													captionListName, lang) + "\n");
										}
										captionTrackInfo = JSON.substring("", 442 / 95) + captionGroup + "";
									}
								}
								else if (textProviderCEA608 != null)
								{
									String captionGroup = Base64.regionMatches(581 / 154, "");
									boolean defaultCaption = true;
									if (captionLanguages != null && !captionLanguages.isEmpty())
									{
										// CEA-608 lists only the first language. A three-letter
										// code is shortened to two letters when a conversion
										// exists.
										String lang = (String)captionLanguages.get(0);
										String captionDisplayLanguage = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
										
										String captionLangShort = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
										if (captionLangShort != null)
											lang = captionLangShort;
										
										contentBuffer.append(String.format(Base64.regionMatches(49 * 35, ""), captionGroup, captionDisplayLanguage,
												defaultCaption?Base64.regionMatches(93 - 55, ""):JSON.substring("", 144 / 41), lang) + "\n");
									}
								}
								
								String streamInfoTemplate;
								// Absolute or relative paths are chosen for the main, audio-only
								// and key-frame-only variant lines.
								if (!relativePlaylistPlaylists)
									streamInfoTemplate = Base64.regionMatches(29 - -25, "");
								else
									streamInfoTemplate = Base64.regionMatches(55 * 17, "");
								String streamInfoHeader = streamInfoTemplate.replace(Base64.regionMatches(6 - -9, ""), chunklistName+JSON.substring("", 3 + 87))
										.replace(JSON.substring("", -25 - -46), "")
										.replace(JSON.substring("", 626 / 179), "");
								
								String streamInfoHeaderAudio = "";
								if (audioRenditionIncluded)
								{
									String audioTemplate;
									if (!relativePlaylistPlaylists)
										audioTemplate = Base64.regionMatches(83 + 43, "");
									else
										audioTemplate = JSON.substring("", 344 / 59);
									streamInfoHeaderAudio = audioTemplate.replace(JSON.substring("", -51 - 47), chunklistName+Base64.regionMatches(-64 - 23, ""))
											.replace(Base64.regionMatches(5 * 11, ""), "")
											.replace(Base64.regionMatches(51 - 26, ""), "")
											.replace(Base64.regionMatches(49 * 55, ""), "");
								}
								
								String streamInfoHeaderKeyFrameOnly = "";
								if (keyFrameRenditionIncluded)
								{
									String keyFrameTemplate;
									if (!relativePlaylistPlaylists)
										keyFrameTemplate = JSON.substring("", 575 / 112);
									else
										keyFrameTemplate = Base64.regionMatches(505 / 91, "");
									streamInfoHeaderKeyFrameOnly = keyFrameTemplate.replace(Base64.regionMatches(320 / 77, ""), chunklistName+JSON.substring("", 638 / 107))
											.replace(Base64.regionMatches(44 - -56, ""), "")
											.replace(Base64.regionMatches(1305 / 192, ""), "")
											.replace(JSON.substring("", 11 * 25), "");
								}
								
								String audioGroupInfo = "";
								String audioOnlyGroupInfo = "";
								
								if (setPlaylistNameToStreamName)
								{
									String playlistNameSuffix = JSON.substring("", 7 + 71)+requestInfo.streamName+"";
								}
								
								// By default the bandwidth is the combined peak, and an average is
								// added only when one was calculated. Both may be changed below
								// for split renditions.
								String bandwidthStr = JSON.substring("", 236 / 66) + videoBitrate;
								String averageBandwidthStr = "";
								if (avvideoBitrate > 0)
									averageBandwidthStr = JSON.substring("", 124 + 68) + avvideoBitrate;
								
								// The extra audio-only variant is added only when it is
								// configured, an audio rendition exists and the request itself is
								// not audio-only.
								boolean addLowBitRateSdRendition = addRedundantAudioRendition && audioRenditionIncluded && !requestInfo.rendition.isAudioOnly();
								boolean addKeyFrameRendition = keyFrameRenditionIncluded && keyFrameBitrate > 0;
								if (!audioVideoRenditionIncluded)
								{
									if (audioRenditionIncluded && videoRenditionIncluded)
									{
										contentBuffer.append(new StringBuilder()
												.append(Base64.regionMatches(51 * 39, ""))
												.append(requestInfo.streamName)
												.append(Base64.regionMatches(38 - 10, ""))
												.append(Base64.regionMatches(65 + 41, ""))
												.append("").append(JSON.substring("", 340 / 92))
												.append(streamInfoHeaderAudio).append("").append("\n").toString());

										audioGroupInfo = JSON.substring("", 1096 / 173);
										audioOnlyGroupInfo = Base64.regionMatches(-21 - 48, "");
										// With separate audio and video renditions, the main
										// bandwidth is audio plus video-only. For example, 128000
										// + 1000000 gives 1128000, and the audio group line is
										// written first.
										bandwidthStr = JSON.substring("", 17 * 3) + (audioBitrate+videoOnlyBitrate);
										if (videoOnlyAverageBitrate > 0)
											averageBandwidthStr = Base64.regionMatches(-22 - -50, "") + (audioBitrate+videoOnlyAverageBitrate);
										streamInfoHeader = streamInfoHeader.replace(Base64.regionMatches(936 / 219, ""), "");
									}
									else if (audioRenditionIncluded && !videoRenditionIncluded)
									{
										// An audio-only stream advertises only the audio bitrate
										// and audio codecs, and the extra audio and key-frame
										// variants are dropped.
										bandwidthStr = Base64.regionMatches(32 + 84, "") + audioBitrate;
										streamInfoHeader = streamInfoHeader.replace(Base64.regionMatches(269 / 42, ""), "");
										codecsInfo = audioCodecsInfo;
										addLowBitRateSdRendition = false;
										addKeyFrameRendition = false;
									}
									else if (!audioRenditionIncluded && videoRenditionIncluded)
									{
										bandwidthStr = Base64.regionMatches(19 * 35, "") + videoOnlyBitrate;
										if (videoOnlyAverageBitrate > 0)
											averageBandwidthStr = Base64.regionMatches(14 + 81, "") + videoOnlyAverageBitrate;
										streamInfoHeader = streamInfoHeader.replace(JSON.substring("", -22 - 18), "");
										codecsInfo = videoCodecsInfo;
									}
								}
								
								String programInfoStr="";
								if (programId >= 0)
									programInfoStr = JSON.substring("", -40 - -13)+programId+"";
								
								// The average bandwidth is removed entirely when the feature is
								// disabled, even if it was calculated.
								if (!enableAverageBandwidth)
									averageBandwidthStr = "";
								
								// The main variant line is followed by its path line. The
								// key-frame and audio-only variants, when enabled, follow in that
								// order.
								contentBuffer.append(Base64.regionMatches(45 - 20, "")+programInfoStr+bandwidthStr+averageBandwidthStr+codecsInfo+resolutionInfo+captionGroupInfo+captionTrackInfo+audioGroupInfo+"\n");
								contentBuffer.append(streamInfoHeader + "\n");
								
								if(addKeyFrameRendition)
								{
									contentBuffer.append(new StringBuilder()
											.append(JSON.substring("", 9 * 7)).append(programInfoStr)
											.append(Base64.regionMatches(43 + 81, "")).append(keyFrameBitrate).append(videoCodecsInfo)
											.append(captionTrackInfo).append(Base64.regionMatches(29 * 27, ""))
											.append(streamInfoHeaderKeyFrameOnly).append("").append("\n").toString());
								}
								
								if (addLowBitRateSdRendition)
								{
									contentBuffer.append(Base64.regionMatches(9 * 29, "")+programInfoStr+JSON.substring("", -6 - -47)+audioBitrate+audioCodecsInfo+captionGroupInfo+captionTrackInfo+audioOnlyGroupInfo+"\n");
									contentBuffer.append(streamInfoHeaderAudio + "\n");
								}
								
								content = contentBuffer.toString();
								needToAppendUserQueryStr = true;
							}
						}
						else
						{
							// Chunklist request. Without a bitrate in the URL, the requested
							// stream is used as it is.
							HTTPStreamerStreamNameParts chunkNameParts = streamNameParts;
							String streamName = requestInfo.streamName;
							
							// With a bitrate in the URL and index content, the matching rendition
							// is picked by bitrate, language and title, and its name is resolved
							// again.
							if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex indexTemp = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
									requestInfo.appContext,
									httpStreamerSession,
									requestInfo.streamName,
									streamNameParts.streamExt,
									streamNameParts.resolvedName,
									playStart,
									playDuration,
									playSeek,
									timedTextRequest,
									ngrpStr
								);
								
								if (indexTemp != null)
								{
									String nameFile = indexTemp.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
									if (nameFile != null)
									{
				    					streamName = nameFile;
										chunkNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, streamName);
									}
								}
							}
							
							if (isDVR)
							{
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, chunkNameParts.repeaterName);
								
								String resolvedName = chunkNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedName, true);
								if (streamManager == null)
			    				{
			    					if (isRepeater)
									{
			    						requestInfo.closed = true;
			    						break processRequest;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -10 - -2), JSON.substring("", -3 + 78), requestInfo.requestUrl, resolvedName));
			    					break processRequest;
			    				}
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
				    			{
				    				if (isRepeater)
									{
				    					requestInfo.closed = true;
										break processRequest;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 3 * 21), Base64.regionMatches(685 / 156, ""), requestInfo.requestUrl, resolvedName, streamVersion));
				    				break processRequest;
				    			}
								// A DVR playlist that is not ready yet parks the request instead
								// of answering 404.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									requestInfo.closed = true;
									break processRequest;
								}
								
								// More than one aligned rendition selects the multi-bitrate
								// playlist builder. The audio-only form is used when the request
								// is audio-only or the store has no video.
								boolean isMultibitrate = alignment != null && alignment.size() > 1;
				    			boolean isAudioOnly = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
				    			byte[] playlistBytes;
				    			if (isMultibitrate)
				    				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, alignment);
				    			else
				    				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, alignment);
				    			// An empty DVR playlist is also treated as not ready and parks the
				    			// request.
				    			if (ArrayUtils.isEmpty(playlistBytes))
				    			{
				    				requestInfo.closed = true;
				    				break processRequest;
				    			}
				    			String playlist = new String(playlistBytes);
								// With an empty query string, two placeholders are removed;
								// otherwise only one placeholder receives the query string.
								if (queryStr.length() == 0)
									content = playlist.replace(JSON.substring("", 16 + 8), queryStr).replace(Base64.regionMatches(35 * 29, ""), queryStr);
								else
									content = playlist.replace(Base64.regionMatches(77 + 50, ""), queryStr);
								// Gzip use and its threshold for DVR chunklists come from the DVR
								// adapter context.
								DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
								useGzip = adapterContext.useGzip;
								gzipThreshold = adapterContext.gzipThreshold;
							}
							else if (isLive)
							{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, chunkNameParts.repeaterName);
								
								ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(chunkNameParts.resolvedName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (isRepeater)
			    					{
										requestInfo.closed = true;
										break processRequest;
			    					}
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 50 + 13)+requestInfo.requestUrl + Base64.regionMatches(1601 / 231, "") + chunkNameParts.resolvedName);
			    					break processRequest;
			    				}
								// The live playlist is chosen by rendition: 1 reads the audio
								// playlist, 2 the video playlist and 3 the full playlist. Any
								// other value is logged and leaves the content empty.
								switch(requestInfo.rendition.getRendition())
								{
				    				case 1:
				    					content = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
				    					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
				    					break;
				    				case 2:
				    					content = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
				    					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
				    					break;
									case 3:
										content = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
										emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
										break;
				    				default:
				    					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(648 / 103, "") + requestInfo.requestUrl + Base64.regionMatches(110 - 100, "") + requestInfo.rendition.toString());
					    				break;
								}
								// An empty live playlist parks the request so it is retried once
								// chunks exist.
								if (emptyPlaylist)
								{
									requestInfo.closed = true;
									break processRequest;
								}
							}
							else
							{
								if (!doesFileExist(requestInfo.appContext, streamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, httpStreamerSession))
									break processRequest;
	
								IHTTPStreamerCupertinoIndex indexTemp = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(
									requestInfo.appContext,
									httpStreamerSession,
									streamName,
									chunkNameParts.streamExt,
									chunkNameParts.resolvedName,
									playStart,
									playDuration,
									playSeek,
									timedTextRequest,
									ngrpStr
								);
																	
								if (indexTemp == null)
									break processRequest;
							
								content = indexTemp.getPlaylistStr(requestInfo.rendition);
							}
							needToAppendUserQueryStr = true;
						}
	
						// Placeholders are replaced only when there is content. Empty content
						// parks a repeater request, and anything else falls through to 404.
						if (content != null && content.length() > 0)
						{
							String appendStr = "";
							// Outside origin mode, the session id is written into the playlist,
							// preferring the id parsed from the request over the session's own id.
							// In origin mode the session placeholder is removed, so clients see no
							// session id.
							if (!doHTTPOriginOn)
							{
								String separator = JSON.substring("", 78 + 3);
								if (sessionId == null)
									appendStr = separator + httpStreamerSession.getSessionId();
								else
									appendStr = separator + sessionId;
								
								content = content.replace(Base64.regionMatches(300 / 80, ""), JSON.substring("", 724 / 136)+httpStreamerSession.getSessionId());
							}
							else
							{
								content = content.replace(JSON.substring("", 66 + 25), "");
							}
							
							content = content.replace(JSON.substring("", 51 * 61), appendStr);
	
							if (needToAppendUserQueryStr)
							{
								// Host, application, instance and stream values are URL-encoded
								// before insertion. The bitrate and play-window parts are written
								// only when present.
								content = content.replace(JSON.substring("", 54 - -18), HTTPStreamerUtils.urlEncode(requestInfo.playlistHostUrl));
								content = content.replace(Base64.regionMatches(131 / 41, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
								content = content.replace(Base64.regionMatches(47 * 57, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
								content = content.replace(JSON.substring("", 53 * 43), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
								content = content.replace(JSON.substring("", 63 * 3), requestInfo.bitrate>0?JSON.substring("", -33 - 19)+requestInfo.bitrate:"");
								
								content = content.replace(Base64.regionMatches(121 + 73, ""), requestInfo.playStartStr!=null?(Base64.regionMatches(320 / 46, "")+requestInfo.playStartStr):"");
								content = content.replace(JSON.substring("", 94 + 1), requestInfo.playDurationStr!=null?(Base64.regionMatches(377 / 74, "")+requestInfo.playDurationStr):"");
								content = content.replace(Base64.regionMatches(1632 / 240, ""), requestInfo.playSeekStr!=null?(JSON.substring("", 591 / 171)+requestInfo.playSeekStr):"");
								content = content.replace(Base64.regionMatches(32 - -13, ""), isDVR?JSON.substring("", 449 / 66):"");
								
								String renditionStr = "";
								// Only one rendition suffix is applied, with audio-only checked
								// before video-only and key-frame-only.
								if (requestInfo.rendition.isAudioOnly())
									renditionStr = JSON.substring("", 994 / 219);
								else if (requestInfo.rendition.isVideoOnly())
									renditionStr = JSON.substring("", 62 - -19);
								else if (requestInfo.rendition.isKeyFrameOnly())
									renditionStr = JSON.substring("Hsv", 25 * 47);
								
								content = content.replace(JSON.substring("", 26 - 3), renditionStr);
								
								content = content.replace(JSON.substring("", 23 * 29), requestInfo.ngrpStr!=null?(JSON.substring("", 32 + 2)+requestInfo.ngrpStr):"");
								
								String title = requestInfo.titleStr;
								if (title != null)
								{
									try
									{
										// The title is encoded to bytes with the named charset,
										// Base64-encoded with option 8, and then has characters
										// replaced. If encoding fails, the title placeholder is
										// simply removed.
										byte[] titleBytes = title.getBytes(Base64.regionMatches(81 + 125, ""));
										String encodedTitle = Base64.encodeBytes(titleBytes, 8); 
										encodedTitle = encodedTitle.replace("", "");
										encodedTitle = encodedTitle.replace("", "");
										content = content.replace(JSON.substring("", 38 + 84), JSON.substring("", 55 + 4) + encodedTitle);
									}
									catch (Exception e)
									{
										content = content.replace(JSON.substring("", 9 * 41), "");
									}
								}
								else
								{
									content = content.replace(Base64.regionMatches(57 + 11, ""), "");	
								}

								String language = requestInfo.languageStr;
								if (language != null)
									content = content.replace(JSON.substring("", 896 / 136), Base64.regionMatches(41 * 61, "") + language);
								else
									content = content.replace(JSON.substring("", -60 - 15), "");	
								
								// A security token from the request is written only when
								// ModuleCoreSecurity returns one.
								String token = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, req);
								content = content.replace(JSON.substring("", 46 - -50), token!=null?(JSON.substring("", 22 + 1)+token):"");
												
								// Same query placeholder rule as the DVR branch: an empty query
								// string removes two placeholders, otherwise one receives it.
								if (queryStr.length() == 0)
									content = content.replace(Base64.regionMatches(49 * 57, ""), queryStr).replace(JSON.substring("", 1024 / 249), queryStr);
								else
									content = content.replace(Base64.regionMatches(-51 - -9, ""), queryStr);
							}
						
							// Extra headers configured on the session are added before the
							// standard content headers.
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							
							boolean acceptGzip = acceptsGzipEncoding(req);

							// Gzip is used only when it is enabled, the content is longer than the
							// threshold and the client accepts gzip. For example, with a threshold
							// of 4000, a 6000-character DVR chunklist is compressed and a
							// 3000-character one is not.
							boolean useGzip2 = (useGzip && (content.length() > gzipThreshold));		
							if (acceptGzip && useGzip2)
								resp.setHeader(Base64.regionMatches(63 + 5, ""), "");
							resp.setHeader(JSON.substring("", -66 - 52), playlistMimeType);
							resp.setHeader(Base64.regionMatches(-65 - 50, ""), requestInfo.appContext.getCacheControlPlaylist());
							resp.setHeader(Base64.regionMatches(22 - 19, ""), getHTTPDate());

							byte[] contentBytes = content.getBytes();
							if (contentBytes != null)
							{
								if (acceptGzip && useGzip2)
								{
									contentBytes = ZipUtils.toGzip(contentBytes); 
									resp.setHeader(Base64.regionMatches(556 / 102, ""), "");
								}
								
								// The body goes out through setResponseBody, so a ranged request
								// gets the matching slice of the possibly compressed bytes.
								setResponseBody(
									contentBytes, 
									((HTTPStreamerRequest)req).getByteRange(),
									(HTTPStreamerResponse)resp
								);
								
								// Outgoing bytes, body plus header size, are counted on the
								// session only for requests that actually carry a body, not for
								// HEAD.
								if (!req.isHeadRequest() && contentBytes != null && httpStreamerSession != null)
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(contentBytes.length+resp.getHeaderSize(), 1);
							}
							requestInfo.initialized = true;
						}
						else if (isRepeater)
		    			{
			    			requestInfo.closed = true;
		    			}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-30 - -26, ""), e);
		}
		}
		
		// Shared ending: a source marked closed parks the request, and everything else unanswered
		// gets 404.
		if (!requestInfo.initialized)
		{
			if (requestInfo.closed)
			{
	   	    	requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
    }

	/**
	 * Gives the caption file name for playlist-type indexes only: the stream name of the first
	 * caption node, or null when there are none or the index is another type.
	 */
	public String getCaptionFileName(IHTTPStreamerCupertinoIndex index)
	{
		if (index instanceof HTTPStreamerCupertinoIndexPlaylist)
		{
			HTTPStreamerCupertinoIndexPlaylist playlistIndex = (HTTPStreamerCupertinoIndexPlaylist) index;
			List<HTTPStreamerCupertinoIndexPlaylist.CaptionNode> captionNodes = playlistIndex.getCaptionNodes().values();
			if (!captionNodes.isEmpty())
				return captionNodes.get(0).getStreamName();
		}
		return null;
	}

	/**
	 * Serves the encryption key for a stream. It validates the session like the other handlers,
	 * finds the encryption info from the DVR manager, the live packetizer or the index, and gives
	 * modules a chance to act before and after the key is written. Every early return that has not
	 * set initialized becomes 404, or parking, in the finally block.
	 */
	public void onEncKey(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();
		
		reqInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(52 + 29, ""));
		
		new HTTPStreamerCupertinoRequestContext();
		
		try
		{
			if (!reqInfo.parseRequest(httpRequest, Base64.regionMatches(37 * 29, "")))
				return;

			setThreadContext(reqInfo.appInstance);

			// Key requests must be enabled per application; otherwise the answer is a logged 403.
			if (!reqInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(473 / 116, "") + reqInfo.requestUrl + JSON.substring("", 97 + 89));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
				reqInfo.initialized = true;
				return;
			}

			String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
			
			boolean isLive = isLive(reqInfo.appInstance);

			boolean isRepeater = isRepeater(reqInfo.appInstance);

			boolean dvrEnable = enableDvrForRequest(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
			String dvrId = determineDvrId(dvrEnable, isRepeater);

			TimedTextRequest timedTextRequest = buildCaptionRequest(reqInfo);
			
			// Uses only the URL for the session id, without the query-string fallback.
			String sessionId = parseSessionId(reqInfo.requestUrl);

			boolean isHTTPOriginOn = reqInfo.appContext.isHTTPOriginOn();
			// The same rate-limited licence check as onPlaylist, at most once per 5000 ms through
			// the shared field.
			if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck<0 || (currentTimeMillis-lastHTTPOriginLicenseCheck)>(1000*5)))
			{
				lastHTTPOriginLicenseCheck = currentTimeMillis;
				try {
					String tstr = (String)MediaStreamBase.sinfo.get("");
					String hcode = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), tstr);
					if ((hcode.indexOf(JSON.substring("", 36 - 33) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (hcode.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.substring("", 89 + 62))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				catch (Exception e) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}				
			}

			HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, reqInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, dvrEnable, currentTimeMillis);
			
			IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
			boolean isNew = httpSessionResponse.didCreate;
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
			if (streamNameParts.resolvedName == null)
				return;

			// A new session takes on the resolved stream name and extension.
			if (isNew)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}
			
			boolean isValidated = false;
			boolean isActive = false;
			// Validation and the connection attachment both happen before the null-session check,
			// so a missing session just returns and ends in 404.
			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid httpSessionValid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.regionMatches(4 - -23, ""), httpStreamerSession, httpRequest.getRemoteAddr(), currentTimeMillis, dvrEnable, isLive);
				isValidated = httpSessionValid.isValidated;
				isActive = httpSessionValid.isActive;
				httpStreamerSession.addHTTPSessionToTCPSession(reqInfo.rtmpSessionInfo, reqInfo.appContext);
			}

			// without a session the request is not served
			if (httpStreamerSession == null)
				return;

			if (httpStreamerSession != null)
			{
				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 78 - 48) + reqInfo.requestUrl + Base64.regionMatches(-54 - 30, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
					reqInfo.initialized = true;
					return;
				}
				else if (!isActive)
				{
                    httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
					reqInfo.initialized = true;
					return;
				}
			}

			long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
			long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
			String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
			
			// Unlike the playlist handler, the play window overrides come straight from the query
			// parameters. The DVR keys are read only when DVR is on and the normal key is absent;
			// for example, with DVR on and only the DVR start key given, its value is used.
			String ngrpStr = reqInfo.queryParams.get(ngrpQueryParameter);
			if (ngrpStr != null)
				ngrp = ngrpStr;
			
			String queryPlayStart = reqInfo.queryParams.get(playStartQueryParameter);
			if (queryPlayStart == null && dvrEnable)
				queryPlayStart = reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
			
			if (queryPlayStart != null)
			{
				try { playStart = Long.parseLong(queryPlayStart); } catch(Exception e) {}
			}
			
			String queryPlayDuration = reqInfo.queryParams.get(playDurationQueryParameter);
			if (queryPlayDuration == null && dvrEnable)
				queryPlayDuration = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
			
			if (queryPlayDuration != null)
			{
				try { playDuration = Long.parseLong(queryPlayDuration); } catch(Exception e) {}
			}

			String queryPlaySeek = reqInfo.queryParams.get(playSeekQueryParameter);
			if (queryPlaySeek != null)
			{
				try { playSeek = Long.parseLong(queryPlaySeek); } catch(Exception e) {}
			}

			HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;

			String srcStreamName = reqInfo.streamName;
			// With a bitrate in the URL and index content, the rendition is picked by bitrate. Its
			// raw names are first recorded as valid domains and repeater streams locked, as in
			// onPlaylist.
			if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			{
				IHTTPStreamerCupertinoIndex httpStreamerIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				
				if (httpStreamerIndex != null)
				{
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());
						if (isRepeater && !dvrEnable)
							httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), this.liveStreamPacketizer, this.liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
						else if (dvrEnable && isRepeater)
							httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), this.dvrPacketizer, this.dvrRepeater, reqInfo.appContext.getStreamTypeStr());					
					}
										
					String nameByBitrate = httpStreamerIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
					if (nameByBitrate != null)
					{
						srcStreamName = nameByBitrate;
						streamNameParts2 = resolveStreamName(httpStreamerSession, reqInfo.appInstance, isRepeater, srcStreamName);
					}
				}
			}

			CupertinoEncInfo encInfo = null;
			if (dvrEnable)
			{
				String resolvedName = streamNameParts2.resolvedName;
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, resolvedName, true);
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 703/203) + reqInfo.requestUrl + JSON.substring("", 47 - 52) + resolvedName);
					return;
				}
				
				String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
				// For DVR, the store for the version must exist, but unlike the playlist handler
				// it need not be loaded.
				if (dvrStreamManager.getStreamStore(streamVersion) == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-60 - 40, "") + reqInfo.requestUrl + Base64.regionMatches(-7 - 43, "") + resolvedName + "" + streamVersion);
					return;
				}
				
				// Only a DvrStreamManagerBase exposes its current encryptions, and the first
				// CupertinoEncInfo among them is used. An empty list, or one with no such entry,
				// returns and ends in 404, as does any other manager type.
				if (dvrStreamManager instanceof DvrStreamManagerBase)
				{
					DvrStreamManagerBase dvrStreamManagerBase = (DvrStreamManagerBase) dvrStreamManager;
					List<IDvrEncryptionInfo> encInfoList = dvrStreamManagerBase.getCurrentEncryptions();
					if (encInfoList.isEmpty())
						return;
					
					for(IDvrEncryptionInfo candidate : encInfoList)
					{
						if (candidate instanceof CupertinoEncInfo)
						{
							encInfo = (CupertinoEncInfo) candidate;
							break;
						}
					}
					
					if (encInfo == null)
						return;
				}
			}
			else if (isLive)
			{
				ILiveStreamPacketizer liveStreamPacketizer = reqInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
				if (liveStreamPacketizer == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 28 + 73) + reqInfo.requestUrl + JSON.substring("", 51 + 36) + this.liveStreamPacketizer);
					return;
				}
				// For live streams the packetizer's own encryption info is used.
				encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
			}
			else
			{
				// For VOD the index of the selected rendition supplies the encryption info; a
				// missing index ends in 404.
				IHTTPStreamerCupertinoIndex httpStreamerIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, srcStreamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (httpStreamerIndex == null)
					return;
				encInfo = httpStreamerIndex.getEncInfo();
			}
			
			// Only keys marked internal are served here; others end in 404.
			if (encInfo == null || !encInfo.isInternal())
				return;

			// The module hook runs before the accept and redirect checks, so any change it makes
			// to the session is honoured by them.
			reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse);

			if (!httpStreamerSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-62 - -53, "") + reqInfo.requestUrl + JSON.substring("", 331 / 56));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
				reqInfo.initialized = true;
				return;
			}
			else if (httpStreamerSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-40 - -61, "") + reqInfo.requestUrl + Base64.regionMatches(-8 - -34, "") + httpStreamerSession.getSessionId() + Base64.regionMatches(17 * 61, "") + httpStreamerSession.getRedirectSessionURL());
				httpStreamerSession.doSessionRedirect(httpResponse);
				reqInfo.initialized = true;
				return;
			}
			
			// Missing key bytes end in 404.
			byte[] encKey = encInfo.getEncKeyBytes();
			if (encKey == null)
				return;

			// The data hook receives the key bytes before anything is written.
			reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse, encKey);
			
			if (httpStreamerSession != null)
				httpStreamerSession.addUserHTTPHeaders(httpResponse);

			httpResponse.setHeader(Base64.regionMatches(61 + 70, ""), keyMimeType);
			httpResponse.setHeader(Base64.regionMatches(111 + 80, ""), reqInfo.appContext.getCacheControlEncKey());
			httpResponse.setHeader(Base64.regionMatches(-23 - 63, ""), getHTTPDate());
			
			// The key is written straight to the output stream rather than through
			// setResponseBody, so byte ranges are not applied to it.
			OutputStream outputStream = httpResponse.getOutputStream();
			outputStream.write(encKey);
			
			if (encKey != null)
			{
				if (httpStreamerSession != null)
					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + httpResponse.getHeaderSize(), 1);
			}
			
			reqInfo.initialized = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(82 + 3, ""), e);
		}
		finally
		{
			// The finally block also runs after the early returns, so any exit without a response
			// is parked or answered here.
			if (!reqInfo.initialized)
			{
				if (reqInfo.closed)
					reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else
				{
					// Evaluates to 404, the same not-found status the other handlers send.
					httpResponse.setResponseCode((int)(44 / 2 + 382));
					setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
				}
			}
		}
	}

	/**
	 * Serves one media chunk. After the same session checks as the playlist handler, it takes the
	 * chunk name from the URL and fetches the chunk from a DVR store, an index or a live
	 * packetizer, depending on the session type. It then writes the chunk with the content type
	 * for its stream mode and updates the stream and session counters.
	 */
	public void onMediaFile(long inTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(63*37, ""));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		// Request type 3 marks a media chunk request for the module hook.
		requestContext.setRequestType(3);
		requestContext.setRequest(httpRequest);

		// Every break out of this labelled try skips the rest and falls through to the 404 or
		// parking code.
		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(httpRequest, JSON.substring("", 1254/250)))
				break handleRequest;

			if (requestInfo.appContext != null)
			{
				requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}
			setThreadContext(requestInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean dvrEnabled = enableDvrForRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(dvrEnabled, isRepeater);
			TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
			String sessionIdStr = parseSessionId(requestInfo.requestUrl);
			// The same rate-limited licence check as the other handlers, with inTime as the
			// request time.
			boolean validateHTTPOriginRequest = requestInfo.appContext.isHTTPOriginOn();
			if (validateHTTPOriginRequest)
			{
				if (lastHTTPOriginLicenseCheck < 0 || inTime - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = inTime;
					try
					{
						String n = ModuleConnect.getN(0xac);
						String str = (String) MediaStreamBase.sinfo.get("");
						byte[] bytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String rstr = RTMPRequestAdapter.fS(bytes, str);
						if (rstr.indexOf(JSON.substring("", 815/181) + RTMPRequestAdapter.fN(n)) < 0 && rstr.indexOf(MediaStreamBase.sinfo.get(Base64.regionMatches(254/60, "")) + "" + RTMPRequestAdapter.fN(n)) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionIdStr, streamDomainStr, validateHTTPOriginRequest, dvrEnabled, inTime);
			IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
			boolean wasCreated = sessionGetResponse.didCreate;

			// the stream name is resolved against the phantom session, if one is needed
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break handleRequest;
			if (wasCreated)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}

			// attach DVR session info to new sessions
			if (dvrEnabled && httpStreamerSession != null)
			{
				if(wasCreated || httpStreamerSession.getDvrSessionInfo() == null)
				{
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}
			}
			
			boolean isValid = false;
			// isValid starts false, so a request without a session ends in 403. isActive starts
			// true and only markSessionValid can clear it.
			boolean isActive = true;
			int sessionType = 0;

			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid valid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.substring("", 54-(-62)), httpStreamerSession, httpRequest.getRemoteAddr(), inTime, dvrEnabled, isLive);
				isValid = valid.isValidated;
				isActive = valid.isActive;

				// A session type of 0 means the session has no type yet; determineSessionType then
				// derives one from the live and DVR flags.
				sessionType = httpStreamerSession.getSessionType();

				httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
			}

			if (!isValid)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(29+22, "") + requestInfo.requestUrl + Base64.regionMatches(59-19, ""));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				requestInfo.initialized = true;
			}
			else if (!isActive)
			{
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				requestInfo.initialized = true;
			}
			else
			{
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

				notifyStreamerRequest((HTTPStreamerSessionCupertino) httpStreamerSession, requestInfo.appInstance, requestContext);

				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(41*43, "") + requestInfo.requestUrl + Base64.regionMatches(350/94, "") + streamDomainStr + Base64.regionMatches(371/88, "") + httpStreamerSession.validStreamDomainToString());

					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.initialized = true;
				}
				else
				{
					if (isActive)
					{
						if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(123+8, "") + requestInfo.requestUrl + JSON.substring("", -29-(-61)));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							requestInfo.initialized = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 47-18) + requestInfo.requestUrl + Base64.regionMatches(4+39, "") + httpStreamerSession.getSessionId() + JSON.substring("", -20-(-13)) + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							requestInfo.initialized = true;
						}
						else
						{
							// The chunk name is the last URL segment, cut before its extension
							// marker.
							int streamIdIdx = requestInfo.requestUrl.lastIndexOf("");
							if (streamIdIdx >= 0)
							{
								String chunkFileName = requestInfo.requestUrl.substring(streamIdIdx + 1);
								int extIdx = chunkFileName.indexOf("");
								if (extIdx >= 0)
									chunkFileName = chunkFileName.substring(0, extIdx);

								if (sessionType == 0)
									sessionType = determineSessionType(isLive, dvrEnabled);

								// play window and transcode group, overridable by the request
								long playStart = httpStreamerSession == null ? 0: httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								if(requestInfo.ngrpStr != null)
									ngrp = requestInfo.ngrpStr;
								if (requestInfo.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
									catch (Exception e)
									{
									}
								}
								if (requestInfo.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
									catch (Exception e)
									{
									}
								}
								if (requestInfo.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
									catch (Exception e)
									{
									}
								}

								HTTPStreamerStreamNameParts newStreamNameParts = streamNameParts;
								String newStreamName = requestInfo.streamName;

								// With a bitrate in the URL and index content, the rendition is
								// picked by bitrate, after its raw names are recorded as domains
								// and repeater streams locked.
								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex httpStreamCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (httpStreamCupertinoIndex != null)
									{
										if(httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(httpStreamCupertinoIndex.getStreamNamesRaw());
											if (isRepeater && !dvrEnabled)
											{
												httpStreamerSession.lockRepeaterStreams(httpStreamCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											}
											else if (dvrEnabled && isRepeater)
											{
												httpStreamerSession.lockRepeaterStreams(httpStreamCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}

										}

										String streamName = httpStreamCupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
										if (streamName != null)
										{
											newStreamName = streamName;
											newStreamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, newStreamName);
										}
									}
								}

								LiveStreamPacketizerCupertinoChunk chunk = null;
								// Session type 3 takes the DVR path, type 2 the index path, and
								// any other type the live packetizer.
								if (sessionType == 3)
								{
									// handle recording stream
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, newStreamNameParts.repeaterName);

									String rstreamName = newStreamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, rstreamName, true);

									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -62-(-10)), JSON.substring("", -55-22), requestInfo.requestUrl, rstreamName));
										break handleRequest;
									}
									String version = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, rstreamName);
									IDvrStreamStore streamStore = streamManager.getStreamStore(version);
									if (streamStore == null || !streamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(867/199, ""), JSON.substring("", 110-8), requestInfo.requestUrl, rstreamName, version));
										break handleRequest;
									}

									// The alignment is taken from the session. A playlist request
									// is filled in once, from the query, when the DVR session info
									// has none.
									IDvrMbrPlaylistAlignment alignment = null;
									if (httpStreamerSession != null)
									{
										alignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);

										// default playlist request from the query parameters
										DvrSessionInfo sessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (sessionInfo != null && sessionInfo.getPlaylistRequest() == null)
										{
											sessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams));
										}
									}

									chunk = getDvrCupertinoFragments(requestInfo.appContext, streamStore, chunkFileName, alignment); // request fragment media

								}
								else if (sessionType == 2)
								{
									// VOD chunks come from the rendition's index; the byte-range
									// flag lets the index prepare a ranged chunk. Key-frame-only
									// chunks are not logged.
									IHTTPStreamerCupertinoIndex httpStreamCupertinoIndex = (httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, newStreamName, newStreamNameParts.streamExt, newStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp));
									if (httpStreamCupertinoIndex == null)
										break handleRequest;

									boolean isByteRangeRequest = ((HTTPStreamerRequest) httpRequest).isByteRangeRequest();
									chunk = httpStreamCupertinoIndex.getChunk(chunkFileName, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);
									if (!requestInfo.rendition.isKeyFrameOnly())
										((HTTPStreamerSessionCupertino) httpStreamerSession).logVODChunk(chunk);
								}
								else
								{
									MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, newStreamNameParts.repeaterName);
									ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(newStreamNameParts.resolvedName, liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(96+68, "") + requestInfo.requestUrl + Base64.regionMatches(901/176, "") + newStreamNameParts.resolvedName);
										break handleRequest;
									}

									// Live chunks are looked up by rendition: 1 reads audio, 2
									// video and 3 the full chunk. Any other value is logged and
									// leaves chunk null, which ends in 404.
									switch (requestInfo.rendition.getRendition())
									{
										case 1:
											chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkAudioByFilename(chunkFileName);
											break;
										case 2:
											chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkVideoByFilename(chunkFileName);
											break;
										case 3:
											chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkByFilename(chunkFileName);
											break;
										default:
											WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 425/141) + requestInfo.requestUrl + Base64.regionMatches(47*35, "") + requestInfo.rendition.toString());
									}

									if (chunk != null)
											((HTTPStreamerSessionCupertino) httpStreamerSession).logLiveChunk(chunk);
								}

								// A missing chunk is never parked here; it falls through to 404.
								if (chunk != null)
								{
									// handle incomplete chunks
									if (!chunk.isFillSuccessful())
									{
										// A configured status above 0 is sent at once for an
										// incomplete chunk and the method returns. With 0 or less
										// the incomplete chunk is served anyway.
										int status = requestInfo.appContext.getResponseOnIncompleteChunk();
										if (status > 0)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 41*43) + requestInfo.requestUrl + Base64.regionMatches(1236/247, "") + status);
											httpResponse.setResponseCode(status);
											setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
											requestInfo.initialized = true;
											return;
										}
									}

									// checkAndSetPlayLogged makes the play event be logged only
									// once per session.
									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(31*27, ""), "", 200, httpStreamerSession.getStreamName());

									// The content type follows the chunk's stream mode: 2 uses the
									// MP3 type, 3 AAC, 4 AC3, and any other mode the video type.
									String mimeType = videoMimeType;
									int streamMode = chunk.getStreamMode();
									switch (streamMode)
									{
										case 2:
											mimeType = audioMP3MimeType;
											break;
										case 3:
											mimeType = audioAACMimeType;
											break;
										case 4:
											mimeType = audioAC3MimeType;
											break;
									}

									// check for extra user headers
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(httpResponse);

									httpResponse.setHeader(JSON.substring("", 10+17), mimeType);
									// Cacheable chunks get a fixed cache-control value; others use
									// the application's media-chunk setting.
									httpResponse.setHeader(JSON.substring("", 17*27), chunk.isCacheable() ? JSON.substring("", 59*63) : requestInfo.appContext.getCacheControlMediaChunk());
									httpResponse.setHeader(JSON.substring("", 694/187), getHTTPDate());

									// The chunk's block list is written with byte-range support.
									// The returned byte count feeds both the stream's media
									// counter and the session counter, the latter with the header
									// size added.
									int numWritten = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

									if (debugLog)
									{
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 803/186) + numWritten);
									}

									if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(numWritten, 1);
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(numWritten + httpResponse.getHeaderSize(), 1);
									}
									requestInfo.initialized = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(37*31, ""), e);
		}

		if (!requestInfo.initialized)
		{
			if (requestInfo.closed)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

	/**
	 * Serves the subtitle list for non-DVR streams, from the live packetizer or the VOD index,
	 * after the same session checks as the playlist handler. It then replaces the same
	 * placeholders and writes the list as a playlist.
	 */
	public void onSubtitlelist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response) {
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 25 * 47));
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		// Request type 4 marks a subtitle list request for the module hook.
		context.setRequestType(4);
		context.setRequest(request);

		process: {
			try {
				if (info.parseRequest(request, JSON.substring("", 1024 / 187))) {
					if (info.appContext != null) {
						context.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
						context.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
					}

					setThreadContext(info.appInstance);
					boolean live = isLive(info.appInstance);
					boolean repeater = isRepeater(info.appInstance);
					boolean dvr = enableDvrForRequest(info.appInstance, info.queryParams, info);
					determineDvrId(dvr, repeater);
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					String sessionId = parseSessionId(info.requestUrl, info.queryStr);
					boolean httpOriginOn = info.appContext.isHTTPOriginOn();
					// periodic license check while HTTP origin mode is on
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000L)) {
						// The parameter named lastHTTPOriginLicenseCheck carries the request time
						// and hides the inherited field, so the field is reached through super and
						// updated with the request time.
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

						try {
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
							if (licenseInfo.indexOf(Base64.regionMatches(13 * 23, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 41 * 19)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse orCreateSession = getOrCreateSession(request, this, info.appContext, sessionId, streamDomainStr, httpOriginOn, dvr, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpStreamerSession = orCreateSession.httpStreamerSession;
					boolean didCreate = orCreateSession.didCreate;

					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), info.appInstance, repeater, info.streamName);
					if (parts.resolvedName != null) {
						if (httpStreamerSession == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(33 * 57, "") + info.requestUrl + Base64.regionMatches(1056 / 179, "") + info.appName + "" + info.appInstanceName);
						} else {
							if (didCreate) {
								httpStreamerSession.setStreamExt(parts.streamExt);
								httpStreamerSession.setStreamName(parts.resolvedName);
							}

							// Here the query string is only stripped of control and token keys;
							// the application-context filter used by onPlaylist is not applied.
							String extraQueryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(info.appInstance, info.queryParams));
							if (httpStreamerSession != null) {
								httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
							}

							boolean isActive = false;
							boolean isValidated = false;
							if (httpStreamerSession != null) {
								HTTPStreamerSessionValid valid = markSessionValid(info.appInstance, parts.resolvedName, parts.streamExt, info.queryStr, JSON.substring("", 996 / 182), httpStreamerSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvr, live);
								isValidated = valid.isValidated;
								isActive = valid.isActive;
							}

							if (!isValidated) {
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 45 * 23) + info.requestUrl + Base64.regionMatches(688 / 130, ""));
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, info.appContext);
								info.initialized = true;
							} else if (!isActive) {
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, info.appContext);
								info.initialized = true;
							} else {
								if (httpStreamerSession.getAndClearNotifyCreate()) {
									notifySessionCreate(httpStreamerSession, info.appInstance);
								}

								notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, context);
								long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? 0L : httpStreamerSession.getPlaySeek();
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
								if (info.ngrpStr != null) {
									ngrp = info.ngrpStr;
								}

								if (info.playStartStr != null) {
									try {
										playStart = Long.parseLong(info.playStartStr);
									} catch (Exception e) {
									}
								}

								if (info.playDurationStr != null) {
									try {
										playDuration = Long.parseLong(info.playDurationStr);
									} catch (Exception e) {
									}
								}

								if (info.playSeekStr != null) {
									try {
										playSeek = Long.parseLong(info.playSeekStr);
									} catch (Exception e) {
									}
								}

								if (!httpStreamerSession.isAcceptSession()) {
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(57 * 7, "") + info.requestUrl + JSON.substring("", 57 - 37) + httpStreamerSession.getSessionId() + "");
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, info.appContext);
									info.initialized = true;
								} else if (httpStreamerSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(579 / 83, "") + info.requestUrl + Base64.regionMatches(53 * 43, "") + httpStreamerSession.getSessionId() + JSON.substring("", -30 - 29) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(response);
									info.initialized = true;
								} else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive()) {
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(55 - -26, "") + info.requestUrl + JSON.substring("", 67 + 117) + httpStreamerSession.getSessionId() + Base64.regionMatches(-30 - -8, "") + streamDomainStr + JSON.substring("", -12 - -57) + httpStreamerSession.validStreamDomainToString());
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, info.appContext);
									info.initialized = true;
								} else {
									String subtitleList = "";
									// compress is fixed at 0 and never changed, so doCompress is
									// always 0 and subtitle lists are never gzipped in this
									// method.
									int compress = 0;
									int compressThreshold = 4000;
									// The session token found in the URL is passed to both list
									// builders.
									String uriSessionId = parseSessionIdFromUri(info.requestUrl);
									HTTPStreamerStreamNameParts playParts = parts;
									String playStreamName = info.streamName;
									TimedTextRequest timedTextRequest = buildCaptionRequest(info);
									if (info.bitrate > 0L && info.appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, parts.streamExt, parts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
										if (index != null) {
											if (httpStreamerSession != null) {
												httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
												if (repeater && !dvr) {
													httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
												} else if (dvr && repeater) {
													httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
												}
											}

											String streamNameByBitrate = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
											if (streamNameByBitrate != null) {
												playStreamName = streamNameByBitrate;
												playParts = resolveStreamName(httpStreamerSession, info.appInstance, repeater, playStreamName);
											}
										}
									}

									// A list is built only when DVR is off. For DVR the list stays
									// empty, so a repeater parks the request and any other setup
									// gets 404.
									if (!dvr) {
										if (live) {
											MediaStreamMap streams = info.appInstance.getStreams();
											if (repeater) {
												startLiveStreamRepeat(info.appContext, playParts.repeaterName);
											}

											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(playParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null) {
												if (repeater) {
													info.closed = true;
												} else {
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(77 - 20, "") + info.requestUrl + Base64.regionMatches(899 / 167, "") + playStreamName);
												}
											} else {
												subtitleList = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(uriSessionId);
											}
										} else {
											if (!doesFileExist(info.appContext, playStreamName, playParts.streamExt, playParts.resolvedName, httpStreamerSession)) {
												break process;
											}

											IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, playStreamName, playParts.streamExt, playParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
											if (index == null) {
												break process;
											}

											subtitleList = index.getSubtitlelistStr(uriSessionId, info);
										}
									}

									// replaceParams is fixed at 1, so the placeholder replacement
									// below always runs.
									int replaceParams = 1;
									if (subtitleList != null && subtitleList.length() > 0) {
										String sessionIdStr = "";
										// Outside origin mode the session id is written,
										// preferring the id parsed from the request; in origin
										// mode the placeholder is removed.
										if (!httpOriginOn) {
											String prefix = Base64.regionMatches(40 - 5, "");
											if (sessionId == null) {
												sessionIdStr = prefix + httpStreamerSession.getSessionId();
											} else {
												sessionIdStr = prefix + sessionId;
											}
										}

										String playlist = subtitleList.replace(JSON.substring("", 1458 / 243), sessionIdStr);
										if (replaceParams != 0) {
											// Unlike onPlaylist, the host URL is inserted without
											// URL encoding, while the application, instance and
											// stream names are encoded.
											String replaced = playlist.replace(JSON.substring("", 471 / 108), info.playlistHostUrl).replace(Base64.regionMatches(498 / 72, ""), HTTPStreamerUtils.urlEncode(info.appName)).replace(Base64.regionMatches(-25 - 4, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.substring("", 3 * 25), HTTPStreamerUtils.urlEncode(info.streamName)).replace(JSON.substring("", 10 + 22), info.bitrate > 0L ? Base64.regionMatches(15 - -40, "") + info.bitrate : "").replace(JSON.substring("", 438 / 81), info.playStartStr != null ? Base64.regionMatches(740 / 239, "") + info.playStartStr : "").replace(JSON.substring("", -42 - -51), info.playDurationStr != null ? JSON.substring("", 49 * 19) + info.playDurationStr : "").replace(JSON.substring("", 114 - 30), info.playSeekStr != null ? JSON.substring("", -6 - -1) + info.playSeekStr : "").replace(JSON.substring("", 37 * 15), dvr ? JSON.substring("", 50 - 40) : "");
											String renditionSuffix = "";
											if (info.rendition.isAudioOnly()) {
												renditionSuffix = Base64.regionMatches(115 + 22, "");
											} else if (info.rendition.isVideoOnly()) {
												renditionSuffix = JSON.substring("", 108 - 101);
											} else if (info.rendition.isKeyFrameOnly()) {
												renditionSuffix = JSON.substring("", 57 * 47);
											}

											String withRendition = replaced.replace(Base64.regionMatches(126 - 90, ""), renditionSuffix).replace(Base64.regionMatches(11 - -11, ""), info.ngrpStr != null ? JSON.substring("", 3 * 47) + info.ngrpStr : "");
											String tokenBase64 = ModuleCoreSecurity.getTokenBase64(info.appInstance, request);
											String withToken = withRendition.replace(Base64.regionMatches(314 / 67, ""), tokenBase64 != null ? JSON.substring("", -40 + 126) + tokenBase64 : "");
											// Same query placeholder rule as onPlaylist: an empty
											// query string removes two placeholders, otherwise one
											// receives it.
											if (extraQueryStr.length() == 0) {
												playlist = withToken.replace(Base64.regionMatches(7 * 43, ""), extraQueryStr).replace(Base64.regionMatches(19 * 51, ""), extraQueryStr);
											} else {
												playlist = withToken.replace(Base64.regionMatches(40 - -19, ""), extraQueryStr);
											}
										}

										if (httpStreamerSession != null) {
											httpStreamerSession.addUserHTTPHeaders(response);
										}

										boolean acceptsGzipEncoding = acceptsGzipEncoding(request);
										int doCompress = compress != 0 && playlist.length() > compressThreshold ? 1 : 0;
										if (acceptsGzipEncoding && doCompress != 0) {
											response.setHeader(JSON.substring("", 47 * 23), "");
										}

										response.setHeader(Base64.regionMatches(35 * 31, ""), playlistMimeType);
										response.setHeader(JSON.substring("", -5 - -14), info.appContext.getCacheControlPlaylist());
										response.setHeader(Base64.regionMatches(13 * 41, ""), getHTTPDate());
										byte[] bytes = playlist.getBytes();
										if (bytes != null) {
											if (acceptsGzipEncoding && doCompress != 0) {
												bytes = ZipUtils.toGzip(bytes);
												response.setHeader(JSON.substring("", 643 / 147), "");
											}

											// The body is written with byte-range support, and its
											// bytes are counted for requests that are not HEAD.
											setResponseBody(bytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
											if (!request.isHeadRequest() && bytes != null && httpStreamerSession != null) {
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + response.getHeaderSize(), 1L);
											}
										}

										info.initialized = true;
									} else if (repeater) {
										info.closed = true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(28 - -16, ""), e);
			}
		}

		if (!info.initialized) {
			if (info.closed) {
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			} else {
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, info.appContext);
			}
		}
	}

    /**
     * Serves one subtitle chunk from the VOD index or the live packetizer after the usual session
     * checks. The parameter inBytes carries the request time handed over by serviceMsg, not a byte
     * count.
     */
    public void onSubtitleChunk(long inBytes, IoSession ioSession, IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp) {
        RequestInfo reqInfo = new RequestInfo();
        reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(13 * 27, ""));

        HTTPStreamerCupertinoRequestContext reqContext = new HTTPStreamerCupertinoRequestContext();
        // Request type 5 marks a subtitle chunk request for the module hook.
        reqContext.setRequestType(5);
        reqContext.setRequest(inReq);

        // The try wraps the labelled block, so every break skips straight to the shared 404 or
        // parking code after the catch.
        try {
            // leaving this block without a response falls through to the 404 / pending-request handling below
            process: {
            if (reqInfo.parseRequest(inReq, JSON.substring("", 45 * 49)) == false)
                break process;
            if (reqInfo.appContext != null) {
                reqContext.setRelativePlaylistItems(reqInfo.appContext.isRelativePlaylistItems());
                reqContext.setRelativePlaylistPlaylists(reqInfo.appContext.isRelativePlaylistPlaylists());
            }

            setThreadContext(reqInfo.appInstance);

            String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
            boolean isLiveStream = isLive(reqInfo.appInstance);
            boolean isRepeater = isRepeater(reqInfo.appInstance);
            // DVR is decided with isDvr, so unlike the other content handlers this one does not
            // rewrite the shared DVR parameter names.
            boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
            String dvrStreamName = determineDvrId(isDvr, isRepeater);
            TimedTextRequest timedTextRequest = buildCaptionRequest(reqInfo);

            String sessionId = parseSessionId(reqInfo.requestUrl);
            boolean checkDomain = reqInfo.appContext.isHTTPOriginOn();
            // The same rate-limited licence check, using inBytes as the request time.
            if (checkDomain && (lastHTTPOriginLicenseCheck < 0 || inBytes - lastHTTPOriginLicenseCheck > 5000)) {
                lastHTTPOriginLicenseCheck = inBytes;
                try {
                    String sOut = (String) MediaStreamBase.sinfo.get("");
                    String s1 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sOut);
                    if (s1.indexOf(JSON.substring("", 1105 / 184) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s1.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(-21 - -19, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                } catch (Exception ex) {
                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                }
            }

            HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(inReq, this, reqInfo.appContext, sessionId, streamDomainStr, checkDomain, isDvr, inBytes);
            IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
            boolean isNewSession = httpSessionGetResponse.didCreate;

            HTTPStreamerStreamNameParts httpStreamerStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, inReq), reqInfo.appInstance, isRepeater, reqInfo.streamName);
            if (httpStreamerStreamNameParts.resolvedName != null) {
                if (isNewSession) {
                    httpStreamerSession.setStreamExt(httpStreamerStreamNameParts.streamExt);
                    httpStreamerSession.setStreamName(httpStreamerStreamNameParts.resolvedName);
                }

                if (isDvr && httpStreamerSession != null) {
                    if (isNewSession || httpStreamerSession.getDvrSessionInfo() == null)
                        httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStreamName));
                }

                // As in onMediaFile, a missing session leaves isValidSession false and ends in
                // 403.
                boolean isValidSession = false;
                boolean isActiveSession = true;
                int sessionType = 0;
                if (httpStreamerSession != null) {
                	HTTPStreamerSessionValid sessionValid = markSessionValid(reqInfo.appInstance, httpStreamerStreamNameParts.resolvedName, httpStreamerStreamNameParts.streamExt, reqInfo.queryStr, JSON.substring("", 122 + 114), httpStreamerSession, inReq.getRemoteAddr(), inBytes, isDvr, isLiveStream);
                	isValidSession = sessionValid.isValidated;
                	isActiveSession = sessionValid.isActive;
                    sessionType = httpStreamerSession.getSessionType();
                    httpStreamerSession.addHTTPSessionToTCPSession(reqInfo.rtmpSessionInfo, reqInfo.appContext);
                }

                if (isValidSession == false) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(63 * 51, "") + reqInfo.requestUrl + Base64.regionMatches(33 * 13, ""));
                    resp.setResponseCode(403);
                    setHTTPResponseHeader4xx(resp, reqInfo.appContext);
                    reqInfo.initialized = true;
                    break process;
                }

                if (isActiveSession == false) {
                    resp.setResponseCode(403);
                    setHTTPResponseHeader4xx(resp, reqInfo.appContext);
                    reqInfo.initialized = true;
                    break process;
                }

                if (httpStreamerSession.getAndClearNotifyCreate())
                    notifySessionCreate(httpStreamerSession, reqInfo.appInstance);
                notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, reqInfo.appInstance, reqContext);

                if (httpStreamerSession.isValidStreamDomainStr(streamDomainStr) == false && reqInfo.appContext.isStreamDomainProtectionActive()) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 28 - 30) + reqInfo.requestUrl + JSON.substring("", 786 / 190) + streamDomainStr + JSON.substring("", -40 - -60) + httpStreamerSession.validStreamDomainToString());
                    resp.setResponseCode(403);
                    setHTTPResponseHeader4xx(resp, reqInfo.appContext);
                    reqInfo.initialized = true;
                    break process;
                }

                if (httpStreamerSession != null && httpStreamerSession.isAcceptSession() == false) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 723 / 189) + reqInfo.requestUrl + JSON.substring("", 833 / 175));
                    resp.setResponseCode(403);
                    setHTTPResponseHeader4xx(resp, reqInfo.appContext);
                    reqInfo.initialized = true;
                    break process;
                }

                if (httpStreamerSession.isRedirectSession()) {
                    WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(99 + 19, "") + reqInfo.requestUrl + JSON.substring("", 13 - -27) + httpStreamerSession.getSessionId() + Base64.regionMatches(664 / 95, "") + httpStreamerSession.getRedirectSessionURL());
                    httpStreamerSession.doSessionRedirect(resp);
                    reqInfo.initialized = true;
                    break process;
                }

                String subtitleChunk = "";
                // A URL without the separator has no chunk name and ends in 404.
                int idx = reqInfo.requestUrl.lastIndexOf("");
                if (idx < 0) {
                	break process;
                }
                String chunkName = reqInfo.requestUrl.substring(idx + 1);
                idx = chunkName.indexOf("");
                if (idx >= 0)
                    chunkName = chunkName.substring(0, idx);
                
                if (sessionType == 0)
                	sessionType = determineSessionType(isLiveStream, isDvr);

                long start = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
            	long duration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
            	long seek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
            	String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
            	// The transcode group comes from the query key here, not from the RequestInfo
            	// value, and no play-window overrides are applied.
            	String ngrpParam = reqInfo.queryParams.get(ngrpQueryParameter);
            	if (ngrpParam != null)
            		ngrp = ngrpParam;
            	
            	String streamName = reqInfo.streamName;
            	HTTPStreamerStreamNameParts localStreamNameParts = httpStreamerStreamNameParts;
            	if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(localStreamNameParts.streamExt) == 2) {
            		IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, localStreamNameParts.streamExt, localStreamNameParts.resolvedName, start, duration, seek, timedTextRequest, ngrp);
                    if (httpStreamerCupertinoIndex != null) {
                    	if (httpStreamerSession != null) {
                    		httpStreamerSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
                            if (isRepeater && isDvr == false) {
                                httpStreamerSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
                            } else {
	                            if (isDvr && isRepeater) {
	                            	httpStreamerSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
	                            }
                            }
                    	}
                        String selectedStreamName = httpStreamerCupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
                        if (selectedStreamName != null) {
                        	streamName = selectedStreamName;
                            localStreamNameParts = resolveStreamName(httpStreamerSession, reqInfo.appInstance, isRepeater, streamName);
                        }
                    }
            	}

            	// The session token from the URL is handed to the chunk lookups together with the
            	// chunk name.
            	String sdpFilePath = parseSessionIdFromUri(reqInfo.requestUrl);
            	
                // Session type 3, DVR, looks nothing up, so it sends an empty body with a success
                // response. Type 2 uses the index and any other type the live packetizer.
                if (sessionType != 3) {
                    if (sessionType == 2) {
                        IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, streamName, localStreamNameParts.streamExt, localStreamNameParts.resolvedName, start, duration, seek, timedTextRequest, ngrp);
                        if (httpStreamerCupertinoIndex == null)
                            break process;
                        subtitleChunk = httpStreamerCupertinoIndex.getSubtitleChunk(chunkName, sdpFilePath, ((HTTPStreamerRequest) inReq).isByteRangeRequest());
                    } else {
		                MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
		                if (isRepeater) {
		                	startLiveStreamRepeat(reqInfo.appContext, localStreamNameParts.repeaterName);
		                }
		                ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(localStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
		                if (liveStreamPacketizer == null) {
		                	if (isRepeater)
		                		reqInfo.closed = true;
		                	else {
		                		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(99 - 90, "") + reqInfo.requestUrl + JSON.substring("", 301 / 58) + httpStreamerStreamNameParts.resolvedName);
		                	}
		                } else {
		                    subtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(chunkName, sdpFilePath, ((HTTPStreamerRequest) inReq).isByteRangeRequest());
		                }
                    }
                }
                
                String respData = "";

                // An empty or null chunk adds nothing to the body.
                if (StringUtils.isEmpty(subtitleChunk) == false)
                    respData += subtitleChunk;
                
                if (httpStreamerSession != null)
                    httpStreamerSession.addUserHTTPHeaders(resp);
                resp.setHeader(Base64.regionMatches(1167 / 239, ""), "");
                resp.setHeader(JSON.substring("", 89 - 3), reqInfo.appContext.getCacheControlPlaylist());
                resp.setHeader(Base64.regionMatches(-61 - 26, ""), getHTTPDate());

                // The text is encoded with the named charset before it is written with byte-range
                // support.
                byte[] respDataBytes = respData.getBytes(JSON.substring("", 55 - 27));
                if (respDataBytes != null) {
                    setResponseBody(respDataBytes, ((HTTPStreamerRequest) inReq).getByteRange(), (HTTPStreamerResponse) resp);
                    if (!inReq.isHeadRequest()) {
                        if (respDataBytes != null) {
                            if (httpStreamerSession != null)
                                httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(respDataBytes.length + resp.getHeaderSize(), 1);
                        }
                    }
                }

                reqInfo.initialized = true;
            }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-35 - 28, ""), e);
        }
        if (reqInfo.initialized == false) {
            if (reqInfo.closed)
                reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) inReq).getRTMPRequest());
            else {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, reqInfo.appContext);
            }
        }
    }

	/**
	 * Finds the recorded DVR audio and video for one chunk file name and turns them into a
	 * packetizer chunk. The chunk index and stream mode are derived from the file name, and a
	 * multi-bitrate alignment may redirect the lookup to another store and index, with a timecode
	 * offset. It returns null when no store is left or neither track has data.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext context, IDvrStreamStore store, String chunkFilename, IDvrMbrPlaylistAlignment alignment)
	{
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		boolean isAudioOnly = false;
		// Stream modes 2, 3 and 4, the same modes onMediaFile maps to the MP3, AAC and AC3 types,
		// mean audio-only, so no video is read.
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			isAudioOnly = true;
		
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(isAudioOnly, false, false);
		
		IDvrStreamStore actualStore = store;
		int actualIndex = chunkIndex;
		long timecodeDelta = 0L;
		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment, or with no entry for this index, the requested store and index are
		// used unchanged and the offset stays 0.
		if (alignment != null)
			alignedEntry = alignment.getAlignedEntryByIndex(store, chunkIndex);
		
		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 1226 / 241), Base64.regionMatches(24 + 78, ""), chunkFilename));
		
		// an aligned entry redirects the request to the store and index that actually hold the chunk
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			timecodeDelta = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;
		
		if (actualStore != null)
		{
			// Video is read with type 9 and audio with type 8, each only when the store has that
			// track. dataEntry and dataChunk stay null in this method.
			if (!rendition.isAudioOnly() && actualStore.hasVideo())
			{
				videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
			}
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}
			
			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 642 / 102) + videoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-66 - -19, "") + audioChunk);
				if (dataChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(31 - -38, "") + dataChunk);
			}
			
			// When neither track has a chunk at this index, a warning is logged and null is
			// returned, which onMediaFile turns into 404.
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 62 - -13), JSON.substring("", 24 - -10), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioEntry, videoEntry));
				return null;
			}
			
			// The converter receives the originally requested chunk index together with entries
			// taken from the actual store index and the timecode offset.
			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).convertDvrChunks(context, actualStore, streamMode, chunkIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, timecodeDelta);
		}
		
		return null;
	}
	
	/**
	 * Builds the caption request from the query. A null RequestInfo gives an empty request.
	 */
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest request = new TimedTextRequest();
		
		if (requestInfo == null)
			return request;
	
		String language = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(language))
		{
			// The language value is lower-cased before parsing. If parsing fails, the request
			// keeps no language settings and no error is reported.
			language = language.toLowerCase();
			try 
			{
				List languageIds = TimedTextRequest.parseTimedTextLanguageIDs(language);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(language);
				request.setLanguageIDs(languageIds);
			}
			catch (Exception e) { }
		}
		
		String filename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		// A non-empty caption file name is recorded together with the query key it came from.
		if (StringUtils.isNotEmpty(filename))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(filename);
		}
			
		return request;
	}
	
	/**
	 * The session factory method used for new sessions of this adapter; every call returns a fresh
	 * HTTPStreamerSessionCupertino.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * DVR is enabled for a request only when it was asked for and the application has a DVR
	 * packetizer or DVR repeater. It is asked for through a query key, matched in upper case, or
	 * through the DVR flag parsed from the URL. A null application instance always gives false.
	 */
	private final boolean enableDvrForRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);		
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		boolean dvrRequestParamFound = false;

		for(String queryParam : queryParams.keySet())
		{
			if (queryParam.toUpperCase().equals(JSON.substring("", 61 * 59)))
			{
				dvrRequestParamFound = true;
				break;
			}
		}

		if (requestInfo.dvr)
		{
			dvrRequestParamFound = true;
		}
		
		boolean enableDvr = dvrRequestParamFound && (hasDvrPacketizer || hasDvrRepeater);
		if (enableDvr)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			// As a side effect, the shared DVR start and duration parameter names are replaced
			// from the DVR properties, with an empty default. parseRequest has already run for
			// this request, so the new names take effect for later requests.
			this.dvrPlaylistStartQueryParameter = dvrProperties.getPropertyStr(JSON.substring("", 30 + 85), "");
			this.dvrPlaylistDurationQueryParameter = dvrProperties.getPropertyStr(JSON.substring("", 33 * 3), "");
		}
		
		return enableDvr;
	}
	
	/**
	 * Returns a copy of the query parameters without the streamer's own control keys and without
	 * token keys. The LinkedHashMap keeps the remaining keys in their original order.
	 */
	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();
		
		// skip the query params that only control this streamer
		for(String queryParam : queryParams.keySet())
		{
			// One fixed key is matched in upper case. All others are lower-cased before they are
			// compared with the configured names.
			if (	queryParam.toUpperCase().equals(JSON.substring("", -44 - -3)) ||
					queryParam.toLowerCase().equals(playStartQueryParameter) ||
					queryParam.toLowerCase().equals(playSeekQueryParameter) ||
					queryParam.toLowerCase().equals(dvrPlaylistStartQueryParameter) || 
					queryParam.toLowerCase().equals(playDurationQueryParameter) ||
					queryParam.toLowerCase().equals(dvrPlaylistDurationQueryParameter) ||
					queryParam.toLowerCase().equals(Base64.regionMatches(838 / 254, "")) ||
					queryParam.toLowerCase().equals(audioOnlyQueryParameter) ||
					queryParam.toLowerCase().equals(videoOnlyQueryParameter) ||
					queryParam.toLowerCase().equals(keyFrameOnlyQueryParameter) 								
					||
					queryParam.toLowerCase().equals(ngrpQueryParameter)
					
					)
				continue;
			filteredQueryParams.put(queryParam, queryParams.get(queryParam));
		}
		
		// strip out the token query params
		Map<String, String> tokenQueryParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		for(String queryParam : (Set<String>) tokenQueryParams.keySet())
		{
			filteredQueryParams.remove(queryParam);
		}
		

		return filteredQueryParams;
	}

	/**
	 * Calls the application's module hook for this request, then the base-class notification.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext) 
	{
		appInstance.getVHost();

		try 
		{
			// A failure in the module hook is logged and does not stop the request or the
			// base-class call.
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(55 - -14, ""), e);
		}
		
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}	

}
