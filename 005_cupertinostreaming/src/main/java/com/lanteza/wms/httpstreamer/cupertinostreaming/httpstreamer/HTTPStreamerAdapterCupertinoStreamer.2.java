package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = JSON.substring("", 41 * 17);

	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();

		if (!(requestMessage.getType() == 3))
		{
			serviceMsg(lastHTTPOriginLicenseCheck, session, requestMessage, responseMessage);
			return;
		}
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(5 * 29, ""));
        RtmpRequestMessage rtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
        if (rtmpRequest != null)
        {
            serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, responseMessage);
            if (rtmpSessionInfo.isPendingRequest())
            {            	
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
        	long timeSinceSessionIO = lastHTTPOriginLicenseCheck-session.getLastIoTime();
        	long scheduledWriteBytes = session.getScheduledWriteBytes();
        	boolean sessionClosed = false;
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
        		for (IHTTPStreamerSession httpStreamerSession: (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
        		{
        			httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
        		}
        	}
        }
	}
	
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
			if (sConnection != null && sConnection.equalsIgnoreCase(JSON.substring("", 630 / 146)))
				closeOnIdle = true;
				
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean isAvailabilityCheck = false;
            HTTPStreamerByteRange httpStreamerByteRange = request.getByteRange();
            if (httpStreamerByteRange != null)
            {
                if (httpStreamerByteRange.toString().equals(Base64.regionMatches(1255 / 226, "")))
                	isAvailabilityCheck = true;
            }
			
			int byteRangePos = uri.indexOf("");
	        if (byteRangePos >= 0)
	            uri = uri.substring(0, byteRangePos);
	        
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
	
	private final boolean isSubtitleListPath(String path){
		return path.endsWith(Base64.regionMatches(57 * 25, "")) && path.contains(JSON.substring("", 13 - 45));
	}

	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 426 / 130));
		checkAvailability:
		{
        try
        {
        	if (!requestInfo.parseRequest(request, Base64.regionMatches(46 + 69, "")))
        		break checkAvailability;
        	
        	setThreadContext(requestInfo.appInstance);
        	
        	boolean isLiveStream = isLive(requestInfo.appInstance);
        	boolean isLiveStreamRepeater = isRepeater(requestInfo.appInstance);
        	boolean isDVR = isDvr(requestInfo.appInstance, requestInfo.queryParams);        	
        	// get the dvr id
			String dvrApplicationName = determineDvrId(isDVR, isLiveStreamRepeater);
			
			HTTPStreamerStreamNameParts hsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isLiveStreamRepeater, requestInfo.streamName);
    		if (hsStreamNameParts.resolvedName == null)
    			break checkAvailability;
    		
    		String playlist = null;
    		int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(hsStreamNameParts.streamExt);
    		if (mediaReaderContentType == 2)
    		{
        		if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, hsStreamNameParts.streamExt, hsStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
        			break checkAvailability;
    			
    			playlist = JSON.substring("", 53 + 99);
    		}
    		else if (isDVR)
    		{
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
}
