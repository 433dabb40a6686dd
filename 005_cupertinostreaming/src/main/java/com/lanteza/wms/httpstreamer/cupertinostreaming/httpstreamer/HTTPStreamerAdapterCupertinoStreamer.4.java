package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String keyMimeType = JSON.substring("", 3 * 63);
	
	protected String playStartQueryParameter = JSON.substring("", 35 * 3);
	protected String dvrPlaylistStartQueryParameter = JSON.substring("", 33 * 13);
	protected String playDurationQueryParameter = Base64.regionMatches(24 - -12, "");
	protected String playSeekQueryParameter = Base64.regionMatches(538 / 144, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(51 * 51, "");
	protected String ngrpQueryParameter = JSON.substring("", 314 / 76);
	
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
			
			String sessionId = parseSessionId(reqInfo.requestUrl);

			boolean isHTTPOriginOn = reqInfo.appContext.isHTTPOriginOn();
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

			if (isNew)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}
			
			boolean isValidated = false;
			boolean isActive = false;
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
				if (dvrStreamManager.getStreamStore(streamVersion) == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-60 - 40, "") + reqInfo.requestUrl + Base64.regionMatches(-7 - 43, "") + resolvedName + "" + streamVersion);
					return;
				}
				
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
				encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
			}
			else
			{
				IHTTPStreamerCupertinoIndex httpStreamerIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, srcStreamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (httpStreamerIndex == null)
					return;
				encInfo = httpStreamerIndex.getEncInfo();
			}
			
			if (encInfo == null || !encInfo.isInternal())
				return;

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
			
			byte[] encKey = encInfo.getEncKeyBytes();
			if (encKey == null)
				return;

			reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse, encKey);
			
			if (httpStreamerSession != null)
				httpStreamerSession.addUserHTTPHeaders(httpResponse);

			httpResponse.setHeader(Base64.regionMatches(61 + 70, ""), keyMimeType);
			httpResponse.setHeader(Base64.regionMatches(111 + 80, ""), reqInfo.appContext.getCacheControlEncKey());
			httpResponse.setHeader(Base64.regionMatches(-23 - 63, ""), getHTTPDate());
			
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
			if (!reqInfo.initialized)
			{
				if (reqInfo.closed)
					reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else
				{
					httpResponse.setResponseCode((int)(44 / 2 + 382));
					setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
				}
			}
		}
	}
}
