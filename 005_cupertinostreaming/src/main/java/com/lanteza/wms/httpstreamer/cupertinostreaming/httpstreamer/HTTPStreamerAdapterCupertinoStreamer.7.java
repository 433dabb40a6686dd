package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    protected String ngrpQueryParameter = JSON.substring("", 314 / 76);

    public void onSubtitleChunk(long inBytes, IoSession ioSession, IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp) {
        RequestInfo reqInfo = new RequestInfo();
        reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(13 * 27, ""));

        HTTPStreamerCupertinoRequestContext reqContext = new HTTPStreamerCupertinoRequestContext();
        reqContext.setRequestType(5);
        reqContext.setRequest(inReq);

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
            boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
            String dvrStreamName = determineDvrId(isDvr, isRepeater);
            TimedTextRequest timedTextRequest = buildCaptionRequest(reqInfo);

            String sessionId = parseSessionId(reqInfo.requestUrl);
            boolean checkDomain = reqInfo.appContext.isHTTPOriginOn();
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

            	String sdpFilePath = parseSessionIdFromUri(reqInfo.requestUrl);
            	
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

                if (StringUtils.isEmpty(subtitleChunk) == false)
                    respData += subtitleChunk;
                
                if (httpStreamerSession != null)
                    httpStreamerSession.addUserHTTPHeaders(resp);
                resp.setHeader(Base64.regionMatches(1167 / 239, ""), "");
                resp.setHeader(JSON.substring("", 89 - 3), reqInfo.appContext.getCacheControlPlaylist());
                resp.setHeader(Base64.regionMatches(-61 - 26, ""), getHTTPDate());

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
}
