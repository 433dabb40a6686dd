package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
 
    protected String playlistMimeType = JSON.substring("", 41 * 17);
    
	public void onPlaylist(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req,
			IHTTPResponse resp)
    {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(12 - 55, ""));
		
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

				String streamKey = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
				
				boolean doHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				if (doHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > 5000))
				{			
					lastHTTPOriginLicenseCheck = currentTime;
					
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
				boolean isDVR = enableDvrForRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrId = determineDvrId(isDVR, isRepeater);
				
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

				TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
			
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break processRequest;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(57 * 63, "") + requestInfo.requestUrl + JSON.substring("", 32 - 15) + requestInfo.appName + "" + requestInfo.appInstanceName);
					break processRequest;
				}
				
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
					if (requestInfo.closed)
						break processRequest;
				}
				
				if (isSessionCreated)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				if (isDVR && httpStreamerSession != null && (isSessionCreated || httpStreamerSession.getDvrSessionInfo() == null))
				{
					String alignmentId = null;
					if (alignment != null)
						alignmentId = alignment.getId();
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, alignmentId));
				}
				
				String queryStr = HTTPUtils.assembleQueryStr(getPlaylistQueryParams(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
				
				if (httpStreamerSession != null)
					httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				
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
			    	if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
			    	
			    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, requestInfo.appInstance, requestContext);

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
						String content = "";
						boolean needToAppendUserQueryStr = false;
						boolean emptyPlaylist = false;
						boolean useGzip = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex index = null;
					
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
							
							boolean addRedundantAudioRendition = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
							
							boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
							boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
							boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
							boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
							boolean keyFrameRenditionIncluded = !isLive && !isDVR && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
							
							boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
							int extXVersion = requestInfo.appContext.getExtXVersion();
							boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
							int newStyleCodecsFormatVersion = requestInfo.appContext.getCodecStringFormatId();
							requestInfo.appContext.isFloatingPointDurations();
							
							int videoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
							int audioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
							int videoOnlyBitrate = requestInfo.appContext.getDefaultVideoBitrate();
							
							int keyFrameBitrate = 0;
							int avvideoBitrate = 0;
							int videoOnlyAverageBitrate = 0;
							int dvrAudioBitrate = audioBitrate;
							int dvrBitrate = videoBitrate;
							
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
											
											if (iCodecStr.length() > 0)
												iCodecStr = Base64.regionMatches(29 - 46, "")+iCodecStr+"";
											if (iResolutionStr.length() > 0)
												iResolutionStr = JSON.substring("", 333 / 91)+iResolutionStr;
											
											String programStr = "";
											if (programId >= 0)
												programStr = JSON.substring("", -9 - -34)+programId+"";
											
											content2.append(Base64.regionMatches(1 - -29, "")+programStr+JSON.substring("", 930 / 175)+key+(iCodecStr)+(iResolutionStr)+"\n");
											
											String pathTemplate;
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
								boolean audioVideoRenditionIncluded = true;
								IHTTPStreamerCupertinoIndex indexTemp = null;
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
								    			DvrPlaylistRequest playlistManifestRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);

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
											if (isRepeater && livepacketizer.isEmptyAllPlaylist())
											{
												requestInfo.closed = true;
											}
											else
											{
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
												
												audioRenditionIncluded = livepacketizer.isAudioOnlyRendition();
												videoRenditionIncluded = livepacketizer.isVideoOnlyRendition();
												audioVideoRenditionIncluded = livepacketizer.isAudioVideoRendition();
												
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
										if (!success)
											break processRequest;
									}
								}
								if (requestInfo.closed)
									break processRequest;
								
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
								
								if(extXVersion >0 && enableExtXVersionInMasterPlaylist)
									contentBuffer.append(JSON.substring("", 1283 / 232).replace("", extXVersion+"")+"\n");
								
								if (encInfo.length() > 0)
									contentBuffer.append(JSON.substring("", 5 * 11).replace("", encInfo)+"\n");
								if (playSeek > 0 && !isDVR && !isLive)
								{
									String seconds = playSeek / 1000.0 + "";
									contentBuffer.append(JSON.substring("", -28 - -51)+seconds+Base64.regionMatches(1123 / 166, "")+(requestInfo.appContext.isPreciseStartValue()?Base64.regionMatches(684 / 155, ""):Base64.regionMatches(-32 - -49, ""))+"\n");
								}
								
								if (textProviderWebVTT != null && captionLanguages != null && extXVersion >= 3)
								{
									boolean hasCaptionChunks = true;
									if(isLive)
										hasCaptionChunks = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false)).hasCaptionChunks();
									if (hasCaptionChunks && !captionLanguages.isEmpty())
									{
										String captionGroup = requestInfo.appContext.getSubtitleGroupName();
										boolean defaultCaption = true;
										boolean addedDefault = false;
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
								
								String bandwidthStr = JSON.substring("", 236 / 66) + videoBitrate;
								String averageBandwidthStr = "";
								if (avvideoBitrate > 0)
									averageBandwidthStr = JSON.substring("", 124 + 68) + avvideoBitrate;
								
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
										bandwidthStr = JSON.substring("", 17 * 3) + (audioBitrate+videoOnlyBitrate);
										if (videoOnlyAverageBitrate > 0)
											averageBandwidthStr = Base64.regionMatches(-22 - -50, "") + (audioBitrate+videoOnlyAverageBitrate);
										streamInfoHeader = streamInfoHeader.replace(Base64.regionMatches(936 / 219, ""), "");
									}
									else if (audioRenditionIncluded && !videoRenditionIncluded)
									{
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
								
								if (!enableAverageBandwidth)
									averageBandwidthStr = "";
								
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
							HTTPStreamerStreamNameParts chunkNameParts = streamNameParts;
							String streamName = requestInfo.streamName;
							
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
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									requestInfo.closed = true;
									break processRequest;
								}
								
								boolean isMultibitrate = alignment != null && alignment.size() > 1;
				    			boolean isAudioOnly = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
				    			byte[] playlistBytes;
				    			if (isMultibitrate)
				    				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, alignment);
				    			else
				    				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, alignment);
				    			if (ArrayUtils.isEmpty(playlistBytes))
				    			{
				    				requestInfo.closed = true;
				    				break processRequest;
				    			}
				    			String playlist = new String(playlistBytes);
								if (queryStr.length() == 0)
									content = playlist.replace(JSON.substring("", 16 + 8), queryStr).replace(Base64.regionMatches(35 * 29, ""), queryStr);
								else
									content = playlist.replace(Base64.regionMatches(77 + 50, ""), queryStr);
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
	
						if (content != null && content.length() > 0)
						{
							String appendStr = "";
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
								
								String token = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, req);
								content = content.replace(JSON.substring("", 46 - -50), token!=null?(JSON.substring("", 22 + 1)+token):"");
												
								if (queryStr.length() == 0)
									content = content.replace(Base64.regionMatches(49 * 57, ""), queryStr).replace(JSON.substring("", 1024 / 249), queryStr);
								else
									content = content.replace(Base64.regionMatches(-51 - -9, ""), queryStr);
							}
						
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							
							boolean acceptGzip = acceptsGzipEncoding(req);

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
								
								setResponseBody(
									contentBytes, 
									((HTTPStreamerRequest)req).getByteRange(),
									(HTTPStreamerResponse)resp
								);
								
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
}
