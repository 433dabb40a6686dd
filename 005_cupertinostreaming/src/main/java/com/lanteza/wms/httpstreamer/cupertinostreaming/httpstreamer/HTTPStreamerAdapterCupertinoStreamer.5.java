package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

	protected String videoMimeType = Base64.regionMatches(-51-34, "");

	protected String audioAACMimeType = JSON.substring("", 49*7);
	protected String audioMP3MimeType = JSON.substring("", 51*5);
	protected String audioAC3MimeType = JSON.substring("", 3+41);

	public void onMediaFile(long inTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(63*37, ""));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(3);
		requestContext.setRequest(httpRequest);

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
			boolean validateHTTPOriginRequest = requestInfo.appContext.isHTTPOriginOn();
			if (validateHTTPOriginRequest)
			{
				if (lastHTTPOriginLicenseCheck < 0 || inTime - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = inTime;
					try
					{
						BigInteger n = ModuleConnect.getN(0xac);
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
			boolean isActive = true;
			int sessionType = 0;

			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid valid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.substring("", 54-(-62)), httpStreamerSession, httpRequest.getRemoteAddr(), inTime, dvrEnabled, isLive);
				isValid = valid.isValidated;
				isActive = valid.isActive;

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

								if (chunk != null)
								{
									// handle incomplete chunks
									if (!chunk.isFillSuccessful())
									{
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

									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(31*27, ""), "", 200, httpStreamerSession.getStreamName());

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
									httpResponse.setHeader(JSON.substring("", 17*27), chunk.isCacheable() ? JSON.substring("", 59*63) : requestInfo.appContext.getCacheControlMediaChunk());
									httpResponse.setHeader(JSON.substring("", 694/187), getHTTPDate());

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
}
