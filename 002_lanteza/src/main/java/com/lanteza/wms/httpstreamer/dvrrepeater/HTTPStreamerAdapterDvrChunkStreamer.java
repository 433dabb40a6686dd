/*
 * Answers HTTP requests for ranges of DVR chunks so another server can repeat recorded stream
 * data. service receives every message: type 3 messages replay a request parked by onDvrChunk or
 * enforce TCP idle and stalled-write timeouts, and all others go to serviceMsg. serviceMsg wraps
 * the message as an HTTP request, records close-on-idle from a header and passes chunk paths to
 * onDvrChunk. onDvrChunk resolves the application context, HTTP session and DVR stream manager,
 * applies session and domain checks, then collects, serializes and writes the chunks. sessionIdMap
 * lets later requests for one application instance reuse a session, and init must run first
 * because it loads the timeouts and debug flag.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts as its own session factory: onDvrChunk passes this object to getOrCreateSession, and
 * createHTTPSessionInstance supplies the DVR chunk session type.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	protected boolean debugLog = false;
	/**
	 * Minimum milliseconds between HTTP origin license checks in onDvrChunk; after a check at t=0
	 * the next runs only once curTime exceeds 5000.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait. In service, a request created at 1000 that is parked
	 * again at 9100 is 8100 ms old, which is over 8000, so it is dropped with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed once its write
	 * queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for ordinary connections, and also the longest time an unchanged non-empty
	 * write queue is tolerated before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000; 
	/**
	 * Default MIME type for chunk payloads; init may override it, and onDvrChunk sends it as a
	 * response header with each payload.
	 */
	protected String chunkMimeType = JSON.substring("", 647 / 134);
	/**
	 * Keyed by application instance context string; holds the id of the last session created
	 * there, which onDvrChunk passes back as the session key.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base initialization runs first because the reads below use the adapter properties and
		// vhost, which this class does not set itself.
		super.init();

		setSessionProtocol(5);
		
		// Each read uses the current field value as its default, so a missing property keeps the
		// value declared on the field.
		chunkMimeType = getProperties().getPropertyStr(Base64.regionMatches(952 / 166, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches(5 + 39, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.substring("", 13 * 63), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.substring("", -63 - -7), tcpKeepAliveTimeout);
		debugLog = getProperties().getPropertyBoolean(JSON.substring("", 72 - 46), debugLog);

		// Each debug read starts from the previous result, so a property that is present replaces
		// the earlier value, false included; only the logger check below can force it on
		// regardless.
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(59 - -50, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(346 / 86, ""), debugLog);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String requestPathInfo)
	{
		boolean ret = false;
		
		int queryStringStart = requestPathInfo.indexOf("");
		if (queryStringStart >= 0)
			requestPathInfo = requestPathInfo.substring(0, queryStringStart);
		
		// If the base adapter rejects the path, a substring match on the path can still accept it.
		ret = super.canHandle(requestPathInfo);
		if (!ret)
			ret = requestPathInfo.indexOf(Base64.regionMatches(-3 + 17, "")) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 56 - 51) + requestPathInfo + Base64.regionMatches(63 * 43, "") + ret);

		return ret;
	}
	
	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpRequestMessage, final RtmpResponseMessage rtmpResponseMessage)
	{
		long curTime = System.currentTimeMillis();
		// Type 3 messages carry no new request: they either replay a request that onDvrChunk
		// parked or check whether the connection has gone idle.
		if (rtmpRequestMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(19 * 19, ""));
			// Taking and clearing the request means it is replayed once; if onDvrChunk parks it
			// again, isPendingRequest below becomes true.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, rtmpResponseMessage);
				
				// drop a request that has been pending longer than the timeout
				boolean cancelPending = false;
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the request's original creation time, not from the
					// replay, so repeated parking cannot extend its life past requestTimeout.
					if ((curTime - pendingRequest.getCreateTime()) > requestTimeout)
						cancelPending = true;
				}
				
				if (cancelPending)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 1143 / 188) + requestTimeout);
					// Clearing again stops the next tick from replaying a request that has already
					// been answered with 404.
					pendingRequest = sessionInfo.getAndClearPendingRequest();
					rtmpResponseMessage.setResponseCode(404);
				}
			}
			else
			{
				long bytesToWrite = session.getScheduledWriteBytes();
				long lastWriteBytes = -1;
				long lastIoTime = session.getLastIoTime();
				long idleTime = curTime - lastIoTime;
				boolean outputIdle = false;
				// With nothing queued for writing, idleness is judged from the session's last IO
				// time.
				if (bytesToWrite <= 0)
				{
					// Resets stall tracking so the next non-empty write queue starts a fresh
					// measurement.
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the short tcpTimeToLive; others use
					// tcpKeepAliveTimeout, and only the keep-alive close sets outputIdle.
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						outputIdle = true;
					}
				}
				else
				{
					// A write queue that stays the same size means writes have stalled. For
					// example, 4096 bytes queued at t=10000 and still 4096 at t=15001 is 5001 ms
					// with no change, which is over 5000, so the connection closes.
					lastWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					// Any change in queued size, or the first sighting, restarts the stall timer.
					if (lastWriteBytes == -1 || lastWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else if ((curTime - lastWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						outputIdle = true;
					}
				}
					
				// Unless the connection was closed for idleness, every HTTP session attached to
				// this TCP session is touched with the current time.
				if (!outputIdle)
				{
					for(IHTTPStreamerSession httpSession : sessionInfo.getHTTPSession())
						httpSession.touch(curTime);
				}
			}
		}
		else
		{
			// Messages of other types are handled at once without looking at pending or idle
			// state.
			serviceMsg(curTime, session, rtmpRequestMessage, rtmpResponseMessage);
		}
	}
	
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
   		try
		{
			// The TCP session info read here is where onDvrChunk attaches HTTP sessions and parks
			// requests, and it is what service later reads.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 61 * 11));

			String path = rtmpRequestMessage.getPath();
			// Removes one trailing character when the path ends with the configured suffix, before
			// the suffix test further down.
			if (path.endsWith(JSON.substring("", 37 * 25)))
				path = path.substring(0, path.length()-1);

        	if (debugLog)
        		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(615 / 107, "") + path);

       		HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequestMessage);
       		HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponseMessage);
       		// A HEAD request marks the response as a head response.
       		response.setHeadResponse(request.isHeadRequest());
       		

       		// Requests that checkValidRequest rejects go no further; this method writes nothing
       		// more to the response for them.
       		boolean valid = checkValidRequest(request, response);
       		if (valid)
       		{
				IVHost vhost = rtmpRequestMessage.getVHost();
				
				// A particular Connection-style header value, compared ignoring case, marks the
				// TCP session close-on-idle; service then applies tcpTimeToLive instead of
				// tcpKeepAliveTimeout.
				String connectionHeader = request.getHeader(Base64.regionMatches(108 + 75, ""));
				boolean closeOnIdle = false;
				if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.substring("", 424 / 66)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);

				int queryStringStart = path.indexOf("");
				if (queryStringStart >= 0)
					path = path.substring(0, queryStringStart);
		  		// Only paths ending with the chunk suffix reach onDvrChunk; other paths get no
		  		// body from this adapter.
		  		if (path.endsWith(Base64.regionMatches(25 * 25, "")))
		  			onDvrChunk(curTime, session, vhost, request, response);

       		}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so service carries on with its idle checks.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(29 * 37, ""), e);
		}
	}

	public void onDvrChunk(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These flags decide the ending: sessionAccepted means a response was fully set, and
		// otherwise validRequest chooses between parking the request for service to replay and
		// answering 404.
		boolean validRequest = false;
		boolean sessionAccepted = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.substring("", 92 + 123));
		
		int chunkCount = 0;
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		try
		{
			// The requested file comes from a request header, is URL-decoded, and is then split by
			// DvrStreamingURL into application, instance, stream name and query string.
			String fileStr = httpRequest.getHeader(Base64.regionMatches(391 / 91, ""));
			if (fileStr != null)
			{
				fileStr = HTTPStreamerUtils.urlDecode(fileStr);
				
				
				if (debugLog)
	        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-22 - -40, ""), JSON.substring("", 19 * 55), fileStr));

		        DvrStreamingURL urlParser = new DvrStreamingURL(fileStr, 2);    
		        String appName = urlParser.getAppName();
		        String appInstanceName = urlParser.getAppInstanceName();
		        String extendedStreamShortName = urlParser.getStreamName();
		        // The base name, without its version part, drives the domain and name resolution;
		        // the extended name is kept for the stream manager and store lookups.
		        String streamShortName = DvrStreamManagerUtils.parseVersionedStreamForBase(extendedStreamShortName);
                String queryString = urlParser.getQueryStr();
		                  
		        String adapterName = getAdapterName();

		        httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
		        
				if (httpStreamerAppContext == null)
				{
					// With no context, sessionAccepted stays false and the request ends in the 404
					// at the bottom of the method.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(23 - 39, ""), Base64.regionMatches(277 / 56, ""), fileStr, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, streamShortName);
		        
					// Always true here, so a session may be created, and the same flag goes to
					// determineDvrId and markSessionValid.
					boolean createSession = true;
		        
					boolean isRepeater = isRepeater(appInstance);
		        
					String expectedDvrStreamId = determineDvrId(createSession, isRepeater);
		        
					// The chunk range comes from the same file string: a list of content types
					// plus inclusive start and end indexes.
					DvrChunkFragmentId chunkRequest = DvrChunkFragmentId.parseURL(fileStr);

					// Null on the first request for this instance, which leads getOrCreateSession
					// to create a session that is then stored below.
					String sessionKey = sessionIdMap.get(appInstance.getContextStr());
		
					boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
					if (httpOriginOn)
					{
						// periodically verify HTTP origin licensing
						if (lastHTTPOriginLicenseCheck < 0 || ((curTime - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
						{
		                    try
		                    {
		                    	lastHTTPOriginLicenseCheck = curTime;
		                    	
		                        String clientSlc = (String)MediaStreamBase.sinfo.get("");
		                        String fixedSlr = null;
		                        String fixedSlr2 = null;
	
		                        String decryptedSlr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), clientSlc);

		                        fixedSlr = JSON.substring("", 9 + 29) + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
		                        if (decryptedSlr.indexOf(fixedSlr) < 0)
		                        {
		                            fixedSlr2 = "" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 31 + 87)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
		                            if (decryptedSlr.indexOf(fixedSlr2) < 0)
		                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                        }
		                    }
		                    catch (Exception ipe)
		                    {
		                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                    }
						}
					}
		         
					HTTPSessionGetResponse httpStreamerSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionKey, streamDomainStr, httpOriginOn, createSession, curTime);
		        
					IHTTPStreamerSession httpStreamerSession = httpStreamerSessionGetResponse.httpStreamerSession;
					// Storing a newly created session's id makes later requests for this instance
					// context reuse it through sessionKey.
					if (httpStreamerSessionGetResponse.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
		         
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamShortName);   
		        
					boolean sessionValid = false;
					boolean validSessionKey = false;
					if (httpStreamerSession != null)
					{
						// markSessionValid returns two flags, validated and active, and both must
						// hold before anything is served.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryString, Base64.regionMatches(103 - 79, ""), httpStreamerSession, httpRequest.getRemoteAddr(), curTime, createSession, false);
						sessionValid = httpStreamerSessionValid.isValidated;
						validSessionKey = httpStreamerSessionValid.isActive;
						
						// Attaching the HTTP session to the TCP session is what lets service touch
						// it on idle ticks.
						httpStreamerSession.addHTTPSessionToTCPSession(sessionInfo, httpStreamerAppContext);
					}
		        
		
					// Each rejection below sets 403 with 4xx headers and marks the request
					// accepted, so the 404 fallback at the end does not overwrite it.
					if (!sessionValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(1082 / 239, ""));
		             	httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						sessionAccepted = true;
					}
					else if (!validSessionKey || httpStreamerSession == null)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						sessionAccepted = true;
					}
					else
					{
						// The create notice is taken and cleared, so notifySessionCreate runs once
						// per session.
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, appInstance);

						// A domain mismatch rejects only while stream domain protection is active;
						// the domain string is the vhost name joined with the instance context.
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 211 / 39), Base64.regionMatches(51 + 13, ""), fileStr, streamDomainStr));

			             	httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							sessionAccepted = true;
						}
						else if (validSessionKey)
						{
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 49 * 41), Base64.regionMatches(113 + 81, ""), fileStr));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								sessionAccepted = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 89 - 38) + fileStr + JSON.substring("", 73 + 92) + httpStreamerSession.getSessionId() + JSON.substring("", 328 / 70) + httpStreamerSession.getRedirectSessionURL());
								// Redirect sessions get a redirect response instead of chunk data.
								httpStreamerSession.doSessionRedirect(httpResponse);
								sessionAccepted = true;
							}
							else
							{
					            IDvrStreamManager streamManager = findStreamManager(appInstance, expectedDvrStreamId, extendedStreamShortName);
					            if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(51 - 5, ""), JSON.substring("", 12 - 46), fileStr, extendedStreamShortName));
					             	httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									sessionAccepted = true;
								}
					            else
					            {
									ArrayList<Integer> contentTypes = chunkRequest.getTypes();
									int startIndex = chunkRequest.getStartIndex();
									int endIndex = chunkRequest.getEndIndex();
					            	
					            	// canRepeat checks only that a store exists and that an
					            	// encrypted store has a shared secret; the index range is not
					            	// validated there.
					            	boolean canRepeat = canRepeat(streamManager, extendedStreamShortName, contentTypes, startIndex, endIndex);
							        if (!canRepeat)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 740 / 142), Base64.regionMatches(-50 - 48, ""), fileStr, extendedStreamShortName));
						             	httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										sessionAccepted = true;
									}
							        else
									{
							            DvrRawChunksHolder rawChunksHolder = collectChunks(streamManager, extendedStreamShortName, contentTypes, startIndex, endIndex);
							            // A null holder means the store was missing, and an empty
							            // one means no requested chunk was found, for example when
							            // startIndex is greater than endIndex.
							            if (rawChunksHolder == null || rawChunksHolder.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", -39 - 30), Base64.regionMatches(55 - 33, ""), fileStr, extendedStreamShortName, startIndex, endIndex));
							             	httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											sessionAccepted = true;
										}
							            else
							            {
											// The play event is logged only on the first chunk
											// served to a session.
											if (!httpStreamerSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.substring("", 51 + 109), "", 200, httpStreamerSession.getStreamName());
											
											httpResponse.setHeader(JSON.substring("", 9 * 7), chunkMimeType);
											
											// The cast assumes the context is the DVR chunk
											// streamer context type; any other type throws and
											// ends in the outer catch.
											httpResponse.setHeader(JSON.substring("", 34 - -14), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
											httpResponse.setHeader(JSON.substring("", 78 + 124), getHTTPDate());
		
											String playURLHTTPServer = null;
											playURLHTTPServer = streamManager.getProperties().getPropertyStr(Base64.regionMatches(530 / 81, ""), null);

											// An empty value is turned into null so that serialize
											// sees it as absent.
											if (StringUtils.isEmpty(playURLHTTPServer))
												playURLHTTPServer = null;
											
											String streamingDomainsStr = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.substring("", 999 / 163), null);
											
											// The server GUID joined with the manager context
											// string is passed to serialize with the chunks.
											String serverGuid = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
											
							            	byte[] itemBuff = rawChunksHolder.serialize(playURLHTTPServer, streamingDomainsStr, serverGuid);
							            	if (itemBuff == null)
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(35 * 21, ""), Base64.regionMatches(110 + 1, ""), fileStr, extendedStreamShortName, startIndex, endIndex));
								             	httpResponse.setResponseCode(403);
												setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
												sessionAccepted = true;
											}
							            	else
							            	{
												// setResponseBody applies any requested byte range
												// and returns the number of body bytes sent, which
												// feeds the counters below.
												int fileBytesSent = setResponseBody(itemBuff, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);										
	
												if (debugLog)
													WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(9 * 37, "") + fileBytesSent);
	
												if (httpStreamerSession != null)
												{
													IMediaStream stream = httpStreamerSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(fileBytesSent, 1);
													// The stream counter counts body bytes only, while
													// the session counter adds the response header size.
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(fileBytesSent+httpResponse.getHeaderSize(), 1);
												}
												sessionAccepted = true;
							            	}
							            }
									}
					            }
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(13 * 15, ""), e);
		}

		// Reached on any path that set no response, including exceptions and a missing application
		// context.
		if (!sessionAccepted)
		{
			if (validRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}
	
    @Override
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
        IVHost vhost = appInstance.getVHost();
        // The stream name is ignored, so every stream in an application instance shares one domain
        // string: the vhost name joined with the context string.
        return vhost.getName()+""+appInstance.getContextStr();
    }
    
	@SuppressWarnings("unused")
	protected boolean canRepeat(IDvrStreamManager streamMgr, String extendedStreamShortName, ArrayList<Integer> typeArray, int startIndex, int endIndex)
	{
		if (streamMgr == null)
			return false;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(51 * 57, ""), JSON.substring("", 37 + 87), streamMgr.getContextStr() + "" + extendedStreamShortName, startIndex, endIndex));

		IDvrStreamStore streamStore = streamMgr.getStreamStore(extendedStreamShortName);
        if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 565 / 106), JSON.substring("", 61 * 19), streamMgr.getContextStr() + "" + extendedStreamShortName));
			return false;
		}
        
        // encrypted streams can only be repeated with a shared secret
        if (streamStore.hasEncryption() && StringUtils.isEmpty(streamMgr.getEncryptionRepeaterSharedSecret()))
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(27 * 23, ""), Base64.regionMatches(322 / 65, ""), streamStore.getContextStr()));
            return false;
        }
        
    	return true;
	}
	/**
	 * Walks the inclusive index range and, for each index, every type in list order. With start
	 * 10, end 11 and types [a, b], it looks up (10,a), (10,b), (11,a) and (11,b). Missing chunks
	 * are skipped with a warning, so the holder can hold fewer chunks than asked for.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamMgr, String extendedStreamShortName, ArrayList<Integer> typeArray, int startIndex, int endIndex)
	{
		if (streamMgr == null)
			return null;

		DvrRawChunksHolder chunksArray = null;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 80 - 9), Base64.regionMatches(57 * 9, ""), streamMgr.getContextStr() + "" + extendedStreamShortName, startIndex, endIndex));
		
		IDvrStreamStore streamStore = null;

        streamStore = streamMgr.getStreamStore(extendedStreamShortName);
        if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(543 / 89, ""), JSON.substring("", 544 / 95), streamMgr.getContextStr() + "" + extendedStreamShortName));
			return null;
		}
        
        chunksArray = new DvrRawChunksHolder();
        
        try
        {
			for(int i=startIndex; i<=endIndex; i++)
			{
				for(int type : typeArray)
				{
					DvrChunk chunk = streamStore.getDvrChunkByIndex(type, i);
					if (chunk == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 646 / 152), Base64.regionMatches(27 * 59, ""), streamStore.getContextStr(), type, i));
						continue;
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", -63 - 32), JSON.substring("", 23 * 59), type, i));
					
					addChunkToHolder(chunksArray, type, i, chunk);
				}
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(89 - 6, ""), Base64.regionMatches(19 * 13, ""), streamStore.getContextStr(), e.getMessage()), e);
        }
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 1101 / 167) + chunksArray + JSON.substring("", 27 - -20) + chunksArray.getNumberChunks());
		
		return chunksArray;
	}
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String expectedDvrStreamId, String extendedStreamShortName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(49 - 38, ""), Base64.regionMatches(1157 / 200, ""), appInstance.getContextStr() + "" + extendedStreamShortName));
		
		// The lookup uses the DVR id from determineDvrId and the versioned stream name.
		return DvrStreamManagerUtils.getStreamManager(appInstance, expectedDvrStreamId, extendedStreamShortName, true);
	}
	/**
	 * collectChunks passes the chunk's content type in as streamManagerId and the chunk index as
	 * chunkId.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder chunksArray, int streamManagerId, int chunkId, DvrChunk chunk)
	{
		chunksArray.addChunk(new DvrRawChunkBlock(streamManagerId, chunkId, chunk));
	}

	/**
	 * Called through the factory passed to getOrCreateSession, so every session this adapter
	 * creates is a HTTPStreamerSessionDvrChunk.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
