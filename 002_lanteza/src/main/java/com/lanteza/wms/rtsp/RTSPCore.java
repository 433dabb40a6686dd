/*
 * Handles RTSP requests through one static handler per request method, each taking the session,
 * the parsed request and the response list it adds to. Nearly every handler calls the session's
 * matching on-method hook first; if the hook leaves the session invalid, the request gets status
 * 403. State is shared through the session's RTSP stream: describe creates it in mode 1 (play) and
 * announce in mode 2 (record), setup attaches tracks and can create the stream itself, play,
 * record and pause act on it, and teardown detaches and shuts it down. Outcomes build up in an
 * RTPRequestStatus that becomes the response code; most handlers shut the session down and mark
 * the connection closed when that status is not good.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	/**
	 * options sends this as the value of one of its response headers.
	 */
	public static final String HEADER_PUBLIC = "";
	/**
	 * options sends this as the value of a second response header.
	 */
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds a stream for the request URL in the given mode (1 for play, 2 for record), decodes
	 * the SDP into it when one is given, and names it through the application's play-alias
	 * resolution. A denied name sets 404 in reqStatus and invalidates the session, but the stream
	 * is still returned. Any exception is logged, and the method returns whatever it had built by
	 * then; this is null if the failure came before the stream was constructed.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus reqStatus, RTPSession session, RTSPRequestMessage message, RTSPResponseMessages messages, int mode, String sdp, boolean isSetup)
	{
		RTPStream rtpStream = null;
		
		try
		{
			// isSetup is passed through to URL parsing, so setup can parse its URL differently;
			// the URL id serves as the client type for the stream and for the context's stream
			// cache.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(message, isSetup);
			String clientType = rtpUrl.getUrlId();
			RTPContext rtpContext = message.getVHost().getRTPContext();
			// With SDP (the announce path), the tracks come from RTPUtils.decodeStreamInfo;
			// without it, an empty stream is created and filled later by describe or setup.
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, clientType);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, clientType, sdp);

			
			String ipAddress = message.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			// The client's IP address from the WMS session info becomes the stream's outgoing
			// host.
			rtpStream.setOutHost(ipAddress);

			// The stream joins the session before its name is resolved, so a stream whose name is
			// denied below stays attached to the session.
			session.addRTSPStream(rtpStream);

			// use the URL's host if the stream has none yet
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String queryStr = rtpUrl.getQueryStr();
			//setup the stream
			String inputStreamName = rtpUrl.getStreamName();
			// Delimiter that ModuleUtils.decodeStreamExtension uses to split the resolved name
			// into index 0 (stream name) and index 1 (extension).
			String streamExtDelim = JSON.substring("", 85+71);

			IApplicationInstance appInstance = session.getAppInstance();	
			// resolve stream name and check for stream alias
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(inputStreamName, session); // resolve play alias and allow/deny

			if (resolvedStreamName == null)
			{
				// Denied stream name
				RTSPStatics.setStatus(reqStatus, 404);
				session.setSessionValid(false);
			}
			else
			{
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExtDelim);
				String streamName = streamAndExt[0];
				String streamExt = streamAndExt[1];
			
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				// createStream reports failure through reqStatus rather than by throwing, so
				// callers must check reqStatus.isGood().
				rtpStream.createStream(reqStatus, appInstance);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(-50-46,""), e);
		}		
		
		return rtpStream;
	}

    /**
     * Locks only the stream's own name, passed as a one-element list, through lockRepeaterStreams.
     */
    private static void lockStream(RTPStream rtpStream)
    {
		List<String> lockedStreamNames = new ArrayList<String>();
		lockedStreamNames.add(rtpStream.getStreamName());
        rtpStream.lockRepeaterStreams(lockedStreamNames);
    }
	
	/**
	 * Answers DESCRIBE with the stream's SDP, answers with a redirect, or defers. Order matters:
	 * the stream is created or reused first, the hook runs next, and only then is validity
	 * checked. If defer is set, the request is flagged for deferral and no response is added this
	 * time.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			String sdp = null;
			boolean defer = false;
			
			RTPStreamPlayResult playResult = null;
			
			IApplicationInstance appInstance = null;
			
			// The client URL is read once here; it is used in the redirect log line and to derive
			// the optional connection header further down.
			String clientURL = requestMessage.getHeader(JSON.substring("", 3+85));
			
			// A stream left from an earlier request is reused; otherwise a fresh play-mode (1)
			// stream is created without SDP.
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				rtpStream = RTSPCore.createRTSPStream(reqStatus, session, requestMessage, responseMessages, 1, null, false);
			
			if (session != null)
				session.onDescribe(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else if (session != null && session.isRedirectSession())
	        {
				// The redirect code, optional message and optional target URL all come from
				// session state set earlier, typically by the onDescribe hook.
				RTSPStatics.setStatus(reqStatus, session.getRedirectSessionCode());
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(reqStatus.getResponseCode());
				
				String redirectMessage = session.getRedirectSessionMessage();
				if (redirectMessage != null)
					responseMessage.setResponseMessage(redirectMessage);
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(Base64.regionMatches(62-(-31),""), "");

				String newUrl = session.getRedirectSessionURL();
				if (newUrl != null)
					responseMessage.setHeader(Base64.regionMatches(-66-3,""), newUrl);
					
				if (session != null)
				{
					responseMessage.setSession(session.getSessionId());
				}
				
				responseMessages.addMessage(responseMessage);

				WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.substring("",-42-35)+clientURL +
														   Base64.regionMatches(73+31,"")+redirectMessage +
														   ""+session.getRedirectSessionCode() +
														   JSON.substring("",62+3)+newUrl);
	        }
			else
			{
                // The stream name is locked before the application instance is checked, so locking
                // also happens when the instance turns out to be missing.
                RTSPCore.lockStream(rtpStream);
                
				appInstance = rtpStream.getAppInstance();
	    		if (appInstance == null)
		        {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(910/170,"") + rtpStream.getAppName() + Base64.regionMatches(1075/204,""));
					RTSPStatics.setStatus(reqStatus, 403);
					session.setSessionValid(false);		        	
		        }
		        else
		        {
		        	if (session != null)
		        		session.setDescribe(true);

		        	// SDP is produced only if the published stream is ready or this is the final
		        	// deferral attempt; otherwise defer is set and the request waits. On the last
		        	// attempt describe runs even if the stream is not ready.
		        	if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
		        	{
						sdp = rtpStream.describe(session, reqStatus);
						if (sdp != null && session.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches(719/185,"") + sdp);		        		
		        	}
		        	else
		        		defer = true;
		        }
	        }

	        // A failed status, such as the 404 from alias denial or the 403 cases, shuts the
	        // session down, marks the response list closed and drops any SDP, so the response has
	        // no body.
	        if (!reqStatus.isGood())
	        {
		        session.setSessionValid(false);
		        session.shutdown(reqStatus);
	        	responseMessages.setIsDidClose(true);
	        	sdp = null;
	        }

	        if (defer)
	        {
	        	requestMessage.setDefer(true);
	        }
	        else
	        {
	        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	        	responseMessage.setResponseCode(reqStatus.getResponseCode());
	        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
	        	responseMessage.setCSeq(requestMessage.getCSeq());
	        	responseMessage.setHeader(Base64.regionMatches(-5-7,""), "");
	        	
			    // Formats the current time with the system default zone and Locale.US, so any
			    // month or day names come out in English whatever the host locale; the same string
			    // fills two headers.
			    Date d = new Date();
			    TimeZone zone = SystemUtils.defaultTimeZone;
		        Locale dateLocale = Locale.US;
		        FastDateFormat fastDateFmtRFC1123 = FastDateFormat.getInstance(Base64.regionMatches(49+13,""), zone, dateLocale);
		        String dateStr = fastDateFmtRFC1123.format(d);
	
	        	responseMessage.setHeader(JSON.substring("",21-6), dateStr);
	        	responseMessage.setHeader(JSON.substring("",79-39), dateStr);
	        	responseMessage.setHeader(Base64.regionMatches(79+55,""), "");
	        	
	        	// Stays null, and its header is left out, when the client URL header is missing or
	        	// does not contain the searched text; otherwise the value is the trimmed URL,
	        	// possibly cut and given a suffix.
	        	String connection = null;
	        	if (clientURL != null)
	        	{
		        	int idx = clientURL.indexOf(Base64.regionMatches(18-7,""));
		        	if (idx >= 0)
		        	{
		        		connection = clientURL.trim();
		        		idx = connection.indexOf("");
		        		if (idx >= 0)
		        			connection = connection.substring(0, idx);
		        		if (!connection.endsWith(""))
		        		connection += "";
		        	}
	        	}
	        	
	        	if (connection != null)
	           		responseMessage.setHeader(JSON.substring("",72-7), connection);	            
	            
	            if (session != null)
	            	responseMessage.setSession(session.getSessionId());
	            
	            if (sdp != null)
	            {
		            try 
		            {
			            // The SDP is encoded with the platform default charset. If writing fails,
			            // only a warning is logged and the response is still sent without a
			            // complete body.
			            responseMessage.getOutputStream().write(sdp.getBytes());
					}
		            catch (Exception e)
					{
		            	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",39+39), e);
					}
	            }
	        	
	        	responseMessages.addMessage(responseMessage);

		        // The logging values are filled only around this one access-log entry (code 200)
		        // and cleared right after, so they do not leak into other log calls.
		        if (session.isSessionValid())
				{
		        	session.updateLoggingValues();
			        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.substring("",1478/229), "", 200, session.getSessionId());  
					session.clearLoggingValues();
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(106+19,""), e);
		}		
	}

	/**
	 * Answers ANNOUNCE by building a record-mode (2) stream from the SDP in the request body and
	 * announcing it. A single response carrying the final status is always added unless an
	 * exception occurs.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
	        IApplicationInstance appInstance = null;

			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			if (session != null)
				session.onAnnounce(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else
			{
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

				// The request body is the SDP. It is logged in full only when RTSP debugging is on
				// for the session.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && session.isDebugRTSPSession())				
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.substring("",13*61) + sdp);

				RTPStream rtpStream = RTSPCore.createRTSPStream(reqStatus, session, requestMessage, responseMessages, 2, sdp, false);

				// With no session the stream is kept in the context's cache, where setup can later
				// find it through uncacheRTPStream by client type.
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
	        		session.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();	
	    		if (appInstance == null)
		        {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.substring("",23*5) + rtpStream.getAppName() + Base64.regionMatches(-25-41,""));
					RTSPStatics.setStatus(reqStatus, 403);
					session.setSessionValid(false);		        	
		        }
		        else
		        {
		        	if (session != null)
		        		session.setAnnounce(true);
		        	
	        		// announce reports its result through reqStatus; the access log entry below is
	        		// written only if the session is still valid afterwards.
	        		rtpStream.announce(reqStatus);

					if (session.isSessionValid())
					{
						session.updateLoggingValues();
				        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches(57*55,""), "", 200, session.getSessionId());
						session.clearLoggingValues();
					}
		        }
			}
	        
	        // Same failure handling as describe: invalidate, shut down and mark the connection
	        // closed before the response is built.
	        if (!reqStatus.isGood())
	        {
		        session.setSessionValid(false);
		        session.shutdown(reqStatus);
	        	responseMessages.setIsDidClose(true);
	        }
	        
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(15*9,""), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",712/110), e);
		}		
	}

	/**
	 * Runs the session hook and answers with the CSeq, one header and the session id. No response
	 * code is set here, so the code is whatever RTSPResponseMessage starts with.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onGetParameter(requestMessage, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(reqStatus, 403);
					// When the hook invalidates the session, the method returns at once without
					// adding a response message, and the 403 status is not used.
					return;
				}
			}
			
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(JSON.substring("",346/61), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(88+1,""), e);
		}		
	}

	/**
	 * Works like getParameter: runs the hook, returns early with no response if the session is
	 * invalid, and otherwise adds a minimal response with the CSeq and session id.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onSetParameter(requestMessage, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(reqStatus, 403);
					return;
				}
			}
			
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(65+111,""), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(109+72,""), e);
		}		
	}

	/**
	 * Like getParameter, but the response also carries the HEADER_PUBLIC and HEADER_USERAGENT
	 * constants as header values.
	 */
	public static void options(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onOptions(requestMessage, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(reqStatus, 403);
					return;
				}
			}
			
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(45*39,""), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
           	responseMessage.setHeader(Base64.regionMatches(3-26,""), RTSPCore.HEADER_PUBLIC);
           	responseMessage.setHeader(JSON.substring("",-64-(-20)), RTSPCore.HEADER_USERAGENT);
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(-4-(-49),""), e);
		}		
	}
	
	/**
	 * Pauses the session's stream. If the session has no stream, only a warning with the client
	 * URL is logged and the status keeps its initial value. The response always carries the
	 * session id, so this path expects a non-null session.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackName = requestMessage.getTrackId();
			
			RTPRequestStatus reqStatus = null;
			boolean defer = false;
			
			IApplicationInstance appInstance = null;
			
			reqStatus = new RTPRequestStatus();
	        
			if (session != null)
				session.onPause(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else
			{
		        RTPStream rtpStream = session.getRTSPStream();
				// No stream means PLAY or SETUP never created one for this session; the request is
				// still answered.
				if (rtpStream == null)
				{
					String clientUrl = requestMessage.getHeader(JSON.substring("",1-(-58)));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",25*9)+clientUrl);			
				}
				else 
				{
					appInstance = rtpStream.getAppInstance();
				
					rtpStream.pause(reqStatus);
				}
			}
	        
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(-4-(-64),""), "");
        	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);

	        if (session.isSessionValid())
			{
	        	session.updateLoggingValues();
		        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.substring("",30-(-35)), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(33+42,""), e);
		}		
	}
	
	/**
	 * Starts playback of the session's stream, optionally over a requested range, and answers with
	 * range and RTP-Info headers. rangeStart and rangeStop stay at -1 when no range is requested;
	 * a negative value means no bound.
	 */
	public static void play(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackName = requestMessage.getTrackId();
			
			RTPRequestStatus reqStatus = null;
			boolean defer = false;
			
			RTPStream rtpStream = null;
			
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			
			double rangeStart = -1;
			double rangeStop = -1;
			
			reqStatus = new RTPRequestStatus();
			
			if (session != null)
				session.onPlay(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else
			{
		        rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String clientUrl = requestMessage.getHeader(JSON.substring("",371/123));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(19*33,"")+clientUrl);			
				}
				else 
				{
					String rangeStr = requestMessage.getHeader(JSON.substring("",49*13));
					if(rangeStr != null)
					{
						// The decoded pair is {start, stop}, and a negative stop is replaced by
						// the stream duration. For example, a requested start of 10 with no stop
						// on a 120-second stream becomes 10 to 120.
						double[] rangeStartStop = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = rangeStartStop[0];
						rangeStop = rangeStartStop[1];
						
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}
					
					// The stream can adjust the requested range, so the values echoed in the
					// response are those returned in playResult, not the requested ones.
					playResult = rtpStream.play(reqStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					appInstance = rtpStream.getAppInstance();		
					
					// Attaching links the stream to the connection's WMS session; teardown undoes
					// this with detachFromWMSSession.
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());					        							
				}
			}
	        
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(JSON.substring("",-18-59), "");
        	responseMessage.setSession(session.getSessionId());
        	
        	if (rtpStream != null)
        	{
	        	// A live stream gets a fixed header with no range numbers. A stored stream gets
	        	// start and stop when both are non-negative (for example 10 and 120), start alone
	        	// when only start is non-negative, and no range header when start is -1.
	        	if (rtpStream.isLive())
	        	{
	        		responseMessage.setHeader(Base64.regionMatches(-58-(-19),""), "");
	        	}
	        	else
	        	{
	    	        if (rangeStart >= 0 && rangeStop >= 0)
	    	        {
	    	    		responseMessage.setHeader(Base64.regionMatches(-21-59,""), JSON.substring("",53*29)+rangeStart+""+rangeStop);
	    	        }
	    	        else if (rangeStart >= 0)
	    	        {
	    	    		responseMessage.setHeader(Base64.regionMatches(675/157,""), Base64.regionMatches(43*9,"") + rangeStart + "");
	    	        }		            		
	        	}
        	}
        	
        	// RTP-Info comes only from a successful play call; if the stream was missing,
        	// playResult is null and the header is left out.
        	if (playResult != null && playResult.getRTPInfo() != null)
        		responseMessage.setHeader(Base64.regionMatches(88-54,""), playResult.getRTPInfo());
            
        	responseMessages.addMessage(responseMessage);

	        if (session.isSessionValid())
			{
	        	session.updateLoggingValues();
		        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.substring("",57*39), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(3*15,""), e);
		}		
	}

	/**
	 * Mirrors play for a record-mode stream: the same range decoding, duration fill-in and
	 * response headers, but it calls rtpStream.record and writes a different access log entry.
	 */
	public static void record(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackName = requestMessage.getTrackId();
			
			RTPRequestStatus reqStatus = null;
			boolean defer = false;
			
			RTPStream rtpStream = null;
			
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			
			double rangeStart = -1;
			double rangeStop = -1;
			
			reqStatus = new RTPRequestStatus();
			
			if (session != null)
				session.onRecord(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else
			{
		        rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String clientUrl = requestMessage.getHeader(Base64.regionMatches(39*33,""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(13-47,"")+clientUrl);			
				}
				else 
				{
					String rangeStr = requestMessage.getHeader(JSON.substring("",148/45));
					if(rangeStr != null)
					{
						double[] rangeStartStop = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = rangeStartStop[0];
						rangeStop = rangeStartStop[1];
						
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}
					
					// record returns the same result type as play, so the actual range and RTP
					// info are read back the same way.
					playResult = rtpStream.record(reqStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					appInstance = rtpStream.getAppInstance();		
					
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());					        							
				}
			}
	        
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(JSON.substring("",57*11), "");
        	responseMessage.setSession(session.getSessionId());
        	
        	if (rtpStream != null)
        	{
            	if (rtpStream.isLive())
            	{
            		responseMessage.setHeader(Base64.regionMatches(39*57,""), "");
            	}
            	else
            	{
        	        if (rangeStart >= 0 && rangeStop >= 0)
        	        {
        	    		responseMessage.setHeader(JSON.substring("",23+58), Base64.regionMatches(37*53,"")+rangeStart+""+rangeStop);
        	        }
        	        else if (rangeStart >= 0)
        	        {
        	    		responseMessage.setHeader(JSON.substring("",1256/248), JSON.substring("",428/65) + rangeStart + "");
        	        }		            		
            	}
        	}

        	if (playResult != null && playResult.getRTPInfo() != null)
        		responseMessage.setHeader(JSON.substring("",118+110), playResult.getRTPInfo());
            
        	responseMessages.addMessage(responseMessage);

	        if (session.isSessionValid())
			{
	        	session.updateLoggingValues();
		        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches(114-67,""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",103-13), e);
		}		
	}	
	
	/**
	 * Handles a client-sent REDIRECT the same way as getParameter: hook, early return with no
	 * response when the session is invalid, and otherwise a minimal response with CSeq and session
	 * id.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onRedirect(requestMessage, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(reqStatus, 403);
					return;
				}
			}
			
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(51+80,""), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(270/85,""), e);
		}		
	}
		
	/**
	 * Maps a transport header value to a stream mode, 1 or 2, defaulting to 1 when the value is
	 * null or no parameter matches. Entries are split, then split into parameters, lowercased,
	 * trimmed and stripped of spaces. A parameter with the searched prefix is checked for the
	 * mode-1 marker before the mode-2 marker.
	 */
	private static int parseTransportMode(String transport)
	{
		int transportMode = 1;

		if (transport != null)
		{
			String[] entries = transport.split(JSON.substring("", 824/134));
			for(int i = 0; i < entries.length; i++)
			{
				String[] params = entries[i].split(Base64.regionMatches(-45-9,""));
				for(int j = 0; j < params.length; j++)
				{
					String param = params[j].toLowerCase().trim();

					if (param.length() > 0)
					{
						param = param.replace(" ", "");

						if (param.startsWith(Base64.regionMatches(410/100,"")))
						{
							int k = param.indexOf("");
							if (k >= 0)
							{
								param = param.substring(k + 1);
								
								if (param.contains(JSON.substring("", 794/230)))
								{
									transportMode = 1;
									// break leaves only the parameter loop, so later entries are
									// still scanned: if the first entry sets 2 and a later entry
									// matches the mode-1 marker, the result is 1. The last
									// matching entry decides.
									break;
								}
								else if (param.contains(JSON.substring("", 663/203)))
								{
									transportMode = 2;
									break;
								}
							}
						}
							
					}
				}
			}
		}
		
		return transportMode;
	}
	
	/**
	 * Sets up one track from the transport header, creating the stream first if no DESCRIBE or
	 * ANNOUNCE came before. Refused UDP transport gives 461, which keeps the connection open. On
	 * success the track's transport string and date headers are echoed back.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			
			String transport = null;
			
			if (session != null)
				session.onSetup(requestMessage, responseMessages);
			
			if (session != null && !session.isSessionValid())
			{
				RTSPStatics.setStatus(reqStatus, 403);
			}
			else
			{
				RTPStream rtpStream = session.getRTSPStream();
	    		// Without a transport header, nothing is set up and the status stays at its
	    		// initial value, so the response only echoes CSeq and session.
	    		transport = requestMessage.getHeader(Base64.regionMatches(-35-22,""));
	    		if (transport == null)
	    		{
	    			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(61+122,""));		    						    			
	    		}
	    		else
	    		{	
					boolean isRefused = false;
					if (rtpStream != null && transport != null)
					{
						// A transport value lacking the searched text counts as a UDP request. It
						// is refused only if the stream's mode forbids that direction: outgoing
						// UDP for play mode 1, incoming UDP for record mode 2.
						boolean isRTPRefused = transport.toLowerCase(Locale.ENGLISH).indexOf(Base64.regionMatches(14-(-26),"")) < 0;
						if (isRTPRefused)
						{
							switch (rtpStream.getMode())
							{
								case 1:
									isRefused = rtpStream.isRefuseOutgoingUDPConnections();
									break;
								case 2:
									isRefused = rtpStream.isRefuseIncomingUDPConnections();
									break;
							}
								
							if(isRefused)
							{
								WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.substring("",1207/193)+ transport);
								// 461 is the RTSP status for an unsupported transport; the client
								// may retry SETUP with another transport on the same connection.
								RTSPStatics.setStatus(reqStatus, 461);
							}
						}
					}
	    				    		
					if (!isRefused)
					{
						String clientURL = requestMessage.getHeader(JSON.substring("",-25-(-46)));
						if (rtpStream == null)
						{
							RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
							String clientType = rtpUrl.getUrlId();
							// A stream cached by an ANNOUNCE that arrived without a session is
							// taken over here and removed from the cache.
							RTPStream cachedStream = requestMessage.getVHost().getRTPContext().uncacheRTPStream(clientType);
							if (cachedStream != null)
							{
								rtpStream = cachedStream;
							}
							else
							{
								// With neither a session stream nor a cached one, the mode is
								// inferred from the transport header, and the stream is created
								// and then described or announced as the matching request would
								// have done.
								int mode = RTSPCore.parseTransportMode(transport);
								rtpStream = RTSPCore.createRTSPStream(reqStatus, session, requestMessage, responseMessages, mode, null, true);
								if (rtpStream != null)
								{
									switch (mode)
									{
										// Play mode repeats describe's steps: lock the stream
										// name, mark the session as described, and build the
										// stream description. The returned SDP is not used.
										case 1:
										{
											RTSPCore.lockStream(rtpStream);
											
											session.setDescribe(true);
											rtpStream.describe(session, reqStatus);
											break;
										}
										
										case 2:
											session.setAnnounce(true);
											rtpStream.announce(reqStatus);
											break;
									}
								}
							}
							
							if (rtpStream != null)
								session.addRTSPStream(rtpStream);
						}

						if (rtpStream == null)
						{
							String clientUrl = requestMessage.getHeader(Base64.regionMatches(216/57,""));
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",61+73)+clientUrl);		    						    			
						}
						else
						{
							String streamId = null; 
							// A track id from the request is used only once the session has been
							// described or announced; otherwise streamId stays null and the
							// MPEG-TS path below is taken.
							if (session.isAnnounceOrDescribe())
							{
								streamId = requestMessage.getTrackId();
							}
							
							boolean isPlayerStarted = false;
							
							// without a track id, switch the stream to MPEG-TS output and start it once the track is set up
							RTPTrack rtpTrack;
							// Track lookup order: with no id, the stream switches to MPEG-TS
							// output and uses its single stream track. An id equal to the stream
							// name uses the stream track, switching to MPEG-TS only if that track
							// is missing and MPEG-TS output is not already on. Any other id tries
							// an exact match, then sloppyGetTrack.
							if (streamId == null)
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								
								rtpTrack = rtpStream.getStreamTrack();
								// Only this path starts the stream player during setup, because no
								// later PLAY is expected to name tracks for it.
								isPlayerStarted = true;
							}
							else if (streamId.equals(rtpStream.getStreamName()))
							{
								rtpTrack = rtpStream.getStreamTrack();
								if (rtpTrack == null && !rtpStream.isMPEGTSOut())
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									
									rtpTrack = rtpStream.getStreamTrack();
								}
							}
							else
							{
								rtpTrack = rtpStream.getTrack(streamId);
								if (rtpTrack == null)
									rtpTrack = rtpStream.sloppyGetTrack(streamId);
							}
							
							// Last fallback: a track under a fixed id, used when every lookup
							// above returned null.
							if (rtpTrack == null)
								rtpTrack = rtpStream.getTrack(JSON.substring("", 22-5));
							
							if (rtpTrack == null)
							{
				    			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",31*33)+streamId);		    						    			
							}
							else
							{
								// The stream is created here if describe or announce did not
								// already create it, so setup also works as the first request.
								if (!rtpStream.streamExists())
									rtpStream.createStream(reqStatus);
								
								// Ports from any earlier setup of this track are cleared before
								// the new transport is applied.
								rtpTrack.clearPorts();
								rtpTrack.setRTSPSetupURL(clientURL);
								rtpTrack.setup(reqStatus, transport);
								// On success the transport is replaced by the track's own
								// transport string, and that value is echoed in the response's
								// transport header.
								if (reqStatus.isGood())
									transport = rtpTrack.getTransportStr(transport);
				    	        
								// The track is started in play or record direction by mode; the
								// false argument is passed unchanged to the track's play or record
								// method.
								if (rtpStream.getMode() == 1)
									rtpTrack.play(reqStatus, false);	    		
				    			else
				    				rtpTrack.record(reqStatus, false);		    			
					    				    			
				    			if (isPlayerStarted)
				    			{
				    				rtpStream.play(reqStatus);
				    				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				    			}		
				    			
							}
							
						}
					}
	    		}
			}
	        
	        // if the status isn't good close the connection
	        if (!reqStatus.isGood())
	        {
	        	// don't close the connection on a 461
	        	if (reqStatus.getResponseCode() != 461)
	        	{
			        session.setSessionValid(false);
			        session.shutdown(reqStatus);
		        	responseMessages.setIsDidClose(true);
	        	}
	        }
	        
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	       	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(-55-53,""), "");
			
			responseMessage.setSession(session.getSessionId());
			
	        // Only a good status gets the transport header; a 461 gets just the two date headers,
	        // and other failures get neither.
	        if (reqStatus.isGood())
	        {
	        	Date d = new Date();
	        	responseMessage.setHeader(JSON.substring("",971/223), transport);
			    TimeZone zone = SystemUtils.defaultTimeZone;
		        Locale dateLocale = Locale.US;
		        FastDateFormat fastDateFmtRFC1123 = FastDateFormat.getInstance(JSON.substring("",59*3), zone, dateLocale);
		        String dateStr = fastDateFmtRFC1123.format(d);
		        responseMessage.setHeader(Base64.regionMatches(48+61,""), dateStr);
		        responseMessage.setHeader(JSON.substring("",40+37), dateStr);
	        }
	        else if (reqStatus.getResponseCode() == 461)
	        {
	        	Date d = new Date();
		        TimeZone zone = SystemUtils.defaultTimeZone;
		        Locale dateLocale = Locale.US;
		        FastDateFormat fastDateFmtRFC1123 = FastDateFormat.getInstance(Base64.regionMatches(-21-(-1),""), zone, dateLocale);
		        String dateStr = fastDateFmtRFC1123.format(d);
		        responseMessage.setHeader(Base64.regionMatches(31*27,""), dateStr);
		        responseMessage.setHeader(JSON.substring("",-54-(-62)), dateStr);
	        }
				        
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("",17*39), e);
		}		
	}	
	
	/**
	 * Tears down the session: runs the hook, detaches the stream from the WMS session, shuts the
	 * session down and always marks the connection closed. The response code is whatever reqStatus
	 * holds after shutdown. The stream is read from the session without a null check, so this path
	 * expects a non-null session.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (session != null)
				session.onTeardown(requestMessage, responseMessages);
			
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			if (session != null)
				session.shutdown(reqStatus);
			// The connection is marked closed whatever shutdown reported, so the response is the
			// last one sent on it.
			responseMessages.setIsDidClose(true);
        	
        	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
        	responseMessage.setResponseCode(reqStatus.getResponseCode());
        	responseMessage.setResponseMessage(reqStatus.getResponseMessage());
        	responseMessage.setCSeq(requestMessage.getCSeq());
        	responseMessage.setHeader(Base64.regionMatches(-53+57,""), "");
            
            if (session != null)
            	responseMessage.setSession(session.getSessionId());
            
        	responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(25-(-41),""), e);
		}		
	}		
}
