package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	// Values parsed from an incoming request
	public class RequestInfo
	{
		boolean isHandled = false;
		boolean isFinished = false;
		RtmpSessionInfo sessionInfo = null;
		String urlStr = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String pathStr = null;
		String queryStr = null;
		long bitrate = 0L;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDVR = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryMap = null;
		public CupertinoStreamingRendition rendition = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHost = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}

		// Returns true when the request header was found and the application context resolved
		final boolean parseRequest(IHTTPRequest request, String requestName)
		{
			boolean ret = false;
			urlStr = request.getHeader(JSON.substring("", 41 * 41));
			if (urlStr != null)
			{
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);
				if (HTTPStreamerAdapterCupertinoStreamer.this.debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(Base64.regionMatches(412 / 91, "") + requestName + JSON.substring("", 819 / 185) + urlStr);

				streamingUrl = new CupertinoStreamingURL(urlStr, true);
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
				isDVR = streamingUrl.isDVR();
				boolean audioOnly = streamingUrl.isAudioOnly();
				boolean videoOnly = streamingUrl.isVideoOnly();
				boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();

				queryMap = HTTPUtils.splitQueryStr(queryStr);
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.audioOnlyQueryParameter))
					audioOnly = true;
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.videoOnlyQueryParameter))
					videoOnly = true;
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.keyFrameOnlyQueryParameter))
					keyFrameOnly = true;
				rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);

				ngrpStr = streamingUrl.getNGRPStr();

				if (queryMap.containsKey(Base64.regionMatches(973 / 184, "")))
					isDVR = true;
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playStartQueryParameter))
					playStartStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.playStartQueryParameter);
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playSeekQueryParameter))
					playSeekStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.playSeekQueryParameter);
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistStartQueryParameter))
					playStartStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistStartQueryParameter);
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.playDurationQueryParameter))
					playDurationStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.playDurationQueryParameter);
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistDurationQueryParameter))
					playDurationStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.dvrPlaylistDurationQueryParameter);
				if (queryMap.containsKey(JSON.substring("", 47 * 41)))
					wowzaSessionId = queryMap.get(JSON.substring("", 7 * 57));
				if (queryMap.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.ngrpQueryParameter))
					ngrpStr = queryMap.get(HTTPStreamerAdapterCupertinoStreamer.this.ngrpQueryParameter);

				HTTPStreamerAdapterCupertinoStreamer streamer = HTTPStreamerAdapterCupertinoStreamer.this;
				this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer) streamer.getHTTPStreamerAppContext(streamer.vhost, appName, appInstanceName, streamer.getAdapterName(), true);
				if (this.appContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.substring("", 27 * 33) + requestName + Base64.regionMatches(49 * 15, "") + urlStr + Base64.regionMatches(5 - 36, "") + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = this.appContext.getPlaylistHostDomain();
					playlistHost = request.getHeader(Base64.regionMatches(288 / 94, ""));
					if (playlistHostDomain != null)
						playlistHost = this.appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHost != null)
						playlistHost = this.appContext.getPlaylistHostProtocol() + playlistHost;
					else
						playlistHost = "";

					appInstance = this.appContext.getAppInstance();
					ret = true;
				}
			}
			return ret;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	protected String playlistMimeType = JSON.substring("", 41 * 17);
	protected String videoMimeType = Base64.regionMatches(-51 - 34, "");
	protected String audioAACMimeType = JSON.substring("", 49 * 7);
	protected String audioMP3MimeType = JSON.substring("", 51 * 5);
	protected String audioAC3MimeType = JSON.substring("", 3 + 41);
	protected String keyMimeType = JSON.substring("", 3 * 63);
	protected String audioOnlyQueryParameter = JSON.substring("", 80 + 108);
	protected String videoOnlyQueryParameter = Base64.regionMatches(43 * 35, "");
	protected String keyFrameOnlyQueryParameter = Base64.regionMatches(27 * 45, "");
	protected String playStartQueryParameter = JSON.substring("", 35 * 3);
	protected String dvrPlaylistStartQueryParameter = JSON.substring("", 33 * 13);
	protected String playDurationQueryParameter = Base64.regionMatches(24 - -12, "");
	protected String playSeekQueryParameter = Base64.regionMatches(538 / 144, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(51 * 51, "");
	protected String ngrpQueryParameter = JSON.substring("", 314 / 76);
	protected String captionLanguageQueryParameter = JSON.substring("", 54 + 69);
	protected String captionFilenameQueryParameter = JSON.substring("", 105 + 45);

	@Override
	public void init()
	{
		super.init();
		this.setSessionProtocol(1);

		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(37 * 13, ""), playlistMimeType);
		videoMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(333 / 101, ""), videoMimeType);
		audioAACMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(33 + 48, ""), audioAACMimeType);
		audioMP3MimeType = this.getProperties().getPropertyStr(Base64.regionMatches(736 / 126, ""), audioMP3MimeType);
		audioAC3MimeType = this.getProperties().getPropertyStr(JSON.substring("", -56 - 50), audioAC3MimeType);
		keyMimeType = this.getProperties().getPropertyStr(Base64.regionMatches(52 + 83, ""), keyMimeType);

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

		debugLog = this.getProperties().getPropertyBoolean(Base64.regionMatches(5 * 47, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.substring("", -66 - -20), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(-21 - 6, ""), debugLog);
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).isDebugEnabled())
			debugLog = true;

		debugDvr = this.getProperties().getPropertyBoolean(Base64.regionMatches(47 * 37, ""), debugDvr);
	}

	protected String parseSessionId(String uri, String sessionIdStr)
	{
		String sessionId = parseSessionId(uri);
		if (sessionId == null)
		{
			sessionId = super.parseSessionId(sessionIdStr);
		}
		return sessionId;
	}

	@Override
	protected String parseSessionId(String uri)
	{
		String sessionId = null;
		if (uri != null && uri.length() > 0)
		{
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
				return sessionId;
			}
		}

		return sessionId;
	}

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
		int idx = uri.indexOf("");
		if(idx >= 0)
			uri = uri.substring(0, idx);

		boolean b = super.canHandle(uri);

		if (uri.contains(Base64.regionMatches(67 + 41, "")) && !uri.contains(Base64.regionMatches(31 + 24, "")))
			b = false;

		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).debug(JSON.substring("", 197 / 45) + uri + Base64.regionMatches(1674 / 244, "") + b);

		return b;
	}

}
