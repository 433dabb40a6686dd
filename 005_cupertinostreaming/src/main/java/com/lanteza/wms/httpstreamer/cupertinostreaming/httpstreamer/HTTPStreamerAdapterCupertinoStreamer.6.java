package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected String playlistMimeType = JSON.substring("", 41 * 17);

	public void onSubtitlelist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response) {
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 25 * 47));
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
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
									int compress = 0;
									int compressThreshold = 4000;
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

									int replaceParams = 1;
									if (subtitleList != null && subtitleList.length() > 0) {
										String sessionIdStr = "";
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
}
