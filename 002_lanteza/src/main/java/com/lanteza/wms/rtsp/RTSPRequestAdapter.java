/*
 * Routes RTSP traffic on one connection. service first retries any deferred request, then
 * dispatches by message type and protocol to plain decoding, tunnelled GET/POST handling, or idle
 * work. decodeMessage splits the byte stream into '$' interleaved packets and RTSP messages, and
 * keeps unfinished bytes as a session leftover that is put in front of the next chunk.
 * handleMessage finds or creates the RTPSession through getSession, picks a play or publish
 * authentication handler, calls the matching RTSPCore method, and stores a clone as the pending
 * request when the core defers. New sessions are checked against the application's connection
 * counter under the vhost application write lock, and idle ticks close clients whose write backlog
 * grows too large.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Stateless set of static entry points; all per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost RTPContext that each call reaches through its arguments.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession only by the RTSP session id already stored in the
	 * connection's session info. It never creates one, and it returns null when the vhost,
	 * context, session table or id is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost == null)
			return session;
		RTPContext context = vhost.getRTPContext();
		if (context == null)
			return session;
		RTPSessions sessions = context.getSessions();
		if (sessions == null)
			return session;
		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
			if (sessionInfo != null)
			{
				sessionId = sessionInfo.getRTSPSessionId();
			}
		}
		if (sessionId != null)
			session = sessions.getSession(sessionId);

		return session;
	}
	
	/**
	 * Resolves the RTPSession for a request in this order: the id already on the message, then a
	 * request header, then a new session when createNewSession is set and the application instance
	 * exists. An id that is not in the session table is treated as absent, so a stale id from the
	 * client leads to a new session rather than an error.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean createNewSession, boolean isSetup)
	{
		String sessionId = null;
		RTPSession session = null;
		boolean isUseSessionId = true;

		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		if (sessionId == null)
		{
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
			{
				// An id that was already on the message is not written back to it at the end of
				// the method; only ids taken from the header or freshly created are stored with
				// setSessionId.
				isUseSessionId = false;
			}
		}
		
		// get session id from request header
		if (sessionId == null)
		{
			String sessionHeader = requestMessage.getHeader(JSON.substring("", 826/163));
			if (sessionHeader != null)
			{
				sessionId = sessionHeader;
			}
		}
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}
		

		// isSetup only changes how the URL is parsed. OPTIONS requests pass createNewSession as
		// false, so they never create a session here.
		if (sessionId == null && createNewSession)
		{
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(requestMessage, isSetup);

			String appName = url.getAppName();
			String appInstName = url.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishAuthenticationHandler = null;
			IAuthenticateRTSP playAuthenticationHandler = null;
			
			// The application lookup runs under the vhost application write lock, and the lock is
			// released in finally even when getApplication or getAppInstance throws. An unknown
			// application is logged and leaves appInstance null, so no session is created.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(491/82, "")+appName+Base64.regionMatches(31-35, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.substring("", 40-(-2)), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				WMSProperties props = appInstance.getRTPProperties();
				// The application's RTP properties can override the connection's RTSP request
				// timeout; the current timeout is the default when the property is absent. service
				// later uses this value to decide when a deferred request has waited too long.
				sessionInfo.setRTSPRequestTimeout(props.getPropertyInt(Base64.regionMatches(630/105, ""), sessionInfo.getRTSPRequestTimeout()));
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				IAuthenticate authenticationHandler = null;
				
				// If either authentication method is null, both handlers stay null, and every
				// method other than OPTIONS and GET_PARAMETER is later answered with 403 by
				// handleMessage.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					// When publish and play use the same method, one handler instance is shared by
					// both roles. In this branch it is cast without an instanceof check, unlike
					// the two separate lookups below, which keep a handler only if it implements
					// IAuthenticateRTSP.
					if (publishAuthMethod.equals(playAuthMethod))
					{
						authenticationHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authenticationHandler != null)
						{
							publishAuthenticationHandler = (IAuthenticateRTSP)authenticationHandler;
							playAuthenticationHandler = (IAuthenticateRTSP)authenticationHandler;
						}
						
					}
					else
					{
						authenticationHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authenticationHandler != null && authenticationHandler instanceof IAuthenticateRTSP)
						{
							publishAuthenticationHandler = (IAuthenticateRTSP)authenticationHandler;
						}
						authenticationHandler = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authenticationHandler != null && authenticationHandler instanceof IAuthenticateRTSP)
						{
							playAuthenticationHandler = (IAuthenticateRTSP)authenticationHandler;
						}
					}
				}
			}
			
			if (appInstance != null)
			{
				// A new session gets the next id from the session table and takes the tunnelling
				// id recorded on the connection, which links it to a tunnelling session for idle
				// shutdown.
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(40-(-24), ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);
				// validateNewConnectionKey returns the raw key when the connection counter accepts
				// the session and null when it refuses. A refusal marks the session invalid and
				// disconnected but still registers it below, so later requests on this id find a
				// session that handleIdle ignores.
				byte[] response = RTSPRequestAdapter.validateNewConnectionKey(appInstance, session);
				if (response == null)
				{
					session.setSessionValid(false);
					response = RTSPRequestAdapter.buildRejectConnectionKey(appInstance, session, 0);
					session.setConnected(false);
					RTSPRequestAdapter.verifyConnectionKeyWithDiagnostics(response);
				}
				else
				{
					// On acceptance the raw key is verified first, then the masked key from
					// buildAcceptConnectionKey is verified. Either check ends the process on a
					// mismatch.
					RTSPRequestAdapter.verifyConnectionKey(response);
					response = RTSPRequestAdapter.buildAcceptConnectionKey(appInstance, session);
					session.setConnected(true);
					RTSPRequestAdapter.verifyConnectionKeyWithDiagnostics(response);
				}
				
				// The referrer comes from the first header that is present, trying two header
				// names in turn.
				String streamType = requestMessage.getHeader(Base64.regionMatches(-35-(-38), ""));
				if (streamType == null)
					streamType = requestMessage.getHeader(Base64.regionMatches(25*49, ""));
				session.setReferrer(streamType);
				
				String uriStr = null;
				String serverip = null;
				String query = null;
				// Default port used when the request URI carries no explicit port.
				int serverport = 554;
				
				uriStr = requestMessage.getHeader(JSON.substring("", 49*21));
				// The stored path is the URI header text before the marker found by indexOf; the
				// full string is kept separately for parsing host, port and query.
				String uriPath = uriStr;
				if (uriPath != null)
				{
					int qpos = uriPath.indexOf("");
					if (qpos >= 0)
						uriPath = uriPath.substring(0,qpos);
				}
				
				URI uri = null;
				// A java.net.URI is only built when the string contains the marker checked here. A
				// parse failure is swallowed and leaves uri null, which falls through to the
				// substring branch below.
				if (uriStr != null && uriStr.indexOf(Base64.regionMatches(248/38, "")) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch (Exception e)
					{
						
					}
				}
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverip = uri.getHost();
					
					if (uri.getPort() > 0)
						serverport = uri.getPort();
					
					if (uri.getQuery() != null)
						query = uri.getQuery();
				}
				else if (uriStr != null)
				{
					int qpos = uriStr.indexOf("");
					// Fallback when no URI object could be built: the query is everything after
					// the first marker, for example "a?b=1" would give "b=1" if the marker were
					// '?'.
					if (qpos >= 0)
						query = uriStr.substring(qpos + 1);
				}
				
				session.setUri(uriPath);
				session.setServerIp(serverip);
				session.setServerPort(serverport);
				session.setQueryStr(query);
				session.setUserAgent(requestMessage.getHeader(JSON.substring("", 25*49)));
				session.setCookieStr(requestMessage.getHeader(Base64.regionMatches(441/65, "")));
				
				session.setAuthenticatePublishHandler(publishAuthenticationHandler);
				session.setAuthenticatePlayHandler(playAuthenticationHandler);
				
				if (appInstance == null)
				{
					session.setSessionValid(false);
				}
				
				session.setIp(requestMessage.getIp());

				// The session's write listener is attached to the I/O session before the session
				// is published in the table, and create listeners are notified only after
				// addSession has run.
				ioSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}
		
		if (sessionId != null)
		{
			if (isUseSessionId)
			{
				requestMessage.setSessionId(sessionId);
			}
		}
		
		// touch runs for found and newly created sessions alike, on every request that resolves
		// one.
		if (session != null)
			session.touch();
		
		return session;
	}
	
	/**
	 * URL-decodes with the charset named by the lookup. The decoded text is also printed to
	 * standard output, and on any exception the input string is returned unchanged.
	 */
	public static String urlDecode(String urlStr)
	{
		String decodeUrl = urlStr;
		try
		{
			decodeUrl = URLDecoder.decode(decodeUrl, Base64.regionMatches(6+77, ""));
			System.out.println(JSON.substring("", 13*43)+urlStr+""+decodeUrl);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.substring("", 37*29)+urlStr+JSON.substring("", 11*35), e);
		}
		return decodeUrl;
	}
	
	/**
	 * URL-encodes the string and then applies four literal substring replacements to the encoded
	 * result. On an encoding exception the original string is returned unchanged.
	 */
	public static String urlEncode(String urlStr)
	{
		String encodeUrl = urlStr;
		try
		{
			encodeUrl = URLEncoder.encode(urlStr, Base64.regionMatches(-10-32, ""));
			encodeUrl = encodeUrl.replace(JSON.substring("", 697/114), "").replace(Base64.regionMatches(18+63, ""), "");
			encodeUrl = encodeUrl.replace(JSON.substring("", 336/49), "").replace(JSON.substring("", 430/133), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.substring("", 23-12)+urlStr+JSON.substring("", 325/55), e);
		}
		return encodeUrl;
	}
	
	/**
	 * Builds an RTPUrl from a request header. It returns null when the header is missing, after a
	 * warning, or when the RTPUrl constructor throws, after logging the exception.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean isSetup)
	{
		RTPUrl rtpUrl = null;

		try
		{
			String requestUrl = requestMessage.getHeader(Base64.regionMatches(61*13, ""));
			if (requestUrl == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", 53*23));
			else
				rtpUrl = new RTPUrl(requestUrl, isSetup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("", 9+13), e);
		}
		
		return rtpUrl;
	}

	/**
	 * Entry point per incoming message. A deferred request stored on the session info is retried
	 * first, and only if that retry does not defer again is the current message dispatched.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean continueProcessing = true;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtspTimeoutMS = sessionInfo.getRTSPRequestTimeout();

		RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingRequestMessage != null)
		{
			RtmpRequestMessage rtspRequestMessage = pendingRequestMessage;
			
			// lastDefer is true once the pending request is older than the session's RTSP timeout;
			// for example, created 6000 ms ago with a 5000 ms timeout gives true, so the core can
			// stop waiting. handlingDeferred=true skips the vhost request validator on this retry.
			continueProcessing = !handleMessage(ioSession, rtspRequestMessage, responseMessage, true, System.currentTimeMillis() - rtspRequestMessage.getCreateTime() > rtspTimeoutMS, rtspRequestMessage.getBody().array(), rtspRequestMessage.getBody().arrayOffset(), rtspRequestMessage.getBody().limit());
			// The retry deferred again, so the new data chunk of type 2 cannot be decoded yet. Its
			// bytes are appended after any existing leftover and stored as the only leftover, so
			// no data is lost while waiting.
			if (!continueProcessing && requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int oldDataLen = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					oldDataLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] newData = requestMessage.getBody().array();
				int newDataLen = requestMessage.getBody().limit();
				int off = 0;
				// Example: a 10-byte leftover and a 30-byte new body give a 40-byte buffer with
				// the old bytes at 0..9 and the new ones at 10..39.
				byte requestBuffer[] = new byte[newDataLen + oldDataLen];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, requestBuffer, off, leftover.len);
					off += leftover.len;
				}

				System.arraycopy(newData, 0, requestBuffer, off, newDataLen);

				leftover = new RtmpLeftover();
				leftover.buffer = requestBuffer;
				leftover.offset = 0;
				leftover.len = requestBuffer.length;
				
				sessionInfo.addLeftover(leftover);
			}
		}
		
		if (continueProcessing)
		{
			int protocol = requestMessage.getProtocol();
			// Type 2 carries data and type 3 is an idle tick; any other type is ignored.
			switch (requestMessage.getType())
			{
			case 2:
				// 38: tunneled GET, 39: tunneled POST
				if (protocol == 38)
				{
					RTSPRequestAdapter.handleTunellingGET(ioSession, requestMessage, responseMessage);
				}
				else if (protocol == 39)
				{
					RTSPRequestAdapter.handleTunellingPOST(ioSession, requestMessage, responseMessage);
				}
				else
				{
					RTSPRequestAdapter.decodeMessage(ioSession, requestMessage, responseMessage);
				}
				break;
			case 3:
				if (protocol == 38 || protocol == 39)
				{
					RTSPRequestAdapter.handleTunnelingIdle(ioSession, requestMessage, responseMessage);
				}
				else
				{
					RTSPRequestAdapter.handleIdle(ioSession, requestMessage, responseMessage);
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Parses as many complete units as the buffer holds. A previous leftover is placed in front of
	 * the new data, and any unfinished tail is saved as a new leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{       
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		byte[] newData = requestMessage.getBody().array();
		int newDataLen = requestMessage.getBody().limit();
		byte[] requestBuffer;
		int startOffset = 0;
		int endOffset = 0;

		// Only the first leftover entry is read, and clearLeftover drops it before the combined
		// buffer is built.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			int off = 0;
			requestBuffer = new byte[newDataLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, requestBuffer, off, leftover.len);
			off += leftover.len;
			System.arraycopy(newData, 0, requestBuffer, off, newDataLen);
			newData = requestBuffer;
			newDataLen = newData.length;
		}
		
		endOffset = newDataLen;
		while (true)
		{
			boolean complete = false;
			
			// '$' marks an interleaved RTP packet
			if (newData[startOffset] == 36)
			{
				// An interleaved frame is '$', a channel byte, then a 16-bit big-endian payload
				// length. For example, length bytes 0x01 0x00 give 256, so 260 bytes must be
				// present before it is consumed; otherwise the loop stops and the partial frame
				// becomes a leftover.
				if (endOffset - startOffset < 4)
					break;
				
				int payloadLength = (int)((newData[startOffset+2] & 0xff)<<8) + (int)(newData[startOffset+3] & 0xff);
				if (endOffset-startOffset < payloadLength + 4)
					break;
				
				int type = (int)(newData[startOffset+1] & 0xff);
				
				// The payload goes to the handler registered for that channel and is skipped
				// silently if none is registered. The offset always advances past the frame either
				// way.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(type);
				if (handler != null)
				{
					handler.handleMessage(null, newData, startOffset + 4, payloadLength);
				}
				startOffset += (4+payloadLength);
			}
			else
			{
				// quickParseHeader returns the header and body lengths, or null when no complete
				// header is present yet. Both null and a short body stop the loop and keep the
				// bytes as a leftover.
				int results[] = RTSPRequestMessage.quickParseHeader(newData, startOffset, endOffset - startOffset);
				if (results != null)
				{
					int headerLen = results[0];
					int bodyLen = results[1];
					
					if (endOffset-startOffset < headerLen + bodyLen)
					{
						break;
					}
		
					complete = handleMessage(ioSession, requestMessage, responseMessage, false, false, newData, startOffset, headerLen + bodyLen);
					startOffset += (headerLen + bodyLen);
				}
				else
				{
					break;
				}
			}
			
			// A deferred message (handleMessage returned true) stops parsing. Everything after it
			// is kept as a leftover, so later requests are not handled before the deferred one.
			if (complete)
				break;
			
			if (startOffset >= endOffset)
				break;
		}
		
		if (startOffset < endOffset)
		{
			int leftoverLen = endOffset - startOffset;
			byte unDecodedBytes[] = new byte[leftoverLen];
			System.arraycopy(newData, startOffset, unDecodedBytes, 0, leftoverLen);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = unDecodedBytes;
			leftover.offset = 0;
			leftover.len = unDecodedBytes.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	
	
	/**
	 * Chooses the play or publish handler for a method and remembers the choice on the session.
	 * Methods not listed in the switch, such as PAUSE or TEARDOWN, reuse the last choice, so their
	 * authentication follows the preceding DESCRIBE/PLAY or ANNOUNCE/RECORD.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateRTSP authenticationHandler = null;
		if (session == null)
			return null;
		
		// authentication method: 1 = play, 2 = publish
		int authMethodToUse = session.getLastAuthenticateMethod();
		
		switch (method)
		{
		case 0:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.substring("", 355/100)+method);
			break;
		case 1: // DESCRIBE
			authMethodToUse = 1;
			break;
		case 2: // ANNOUNCE
			authMethodToUse = 2;
			break;
		case 6: // PLAY
			authMethodToUse = 1;
			break;
		case 7: // RECORD
			authMethodToUse = 2;
			break;
		// SETUP keeps the earlier choice. For example, after ANNOUNCE has set 2 it uses the
		// publish handler, and only a session with no earlier choice falls back to play.
		case 9: // SETUP
			if (authMethodToUse == 0)
				authMethodToUse = 1;
			break;
		default:
			break;
		}

		session.setLastAuthenticateMethod(authMethodToUse);
		
		// Returns null when no session exists, when the remembered choice is still 0, or when the
		// session has no handler for that role.
		switch (authMethodToUse)
		{
		case 1:
			authenticationHandler = session.getAuthenticatePlayHandler();
			break;
		case 2:
			authenticationHandler = session.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		
		return authenticationHandler;
	}
	
	/**
	 * Handles one complete RTSP message held in newData between startOffset and
	 * startOffset+packetLen. It returns true only when the core marked the request as deferred, in
	 * which case a clone is stored as the session's pending request and nothing is serialized.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean handlingDeferred, boolean lastDefer, byte[] newData, int startOffset, int packetLen)
	{
		boolean retryLater = false;
		
		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, newData, startOffset, packetLen);

		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
		
		// Validator rejection answers 400, marks the response for closing and returns at once,
		// before any session is looked up or created.
		if (!handlingDeferred)
		{
			IVHostRTSPRequestValidator rtspRequestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			
			if (rtspRequestValidator != null)
			{
				if (!rtspRequestValidator.validateRTSPRequest(rtspRequestMessage))
				{
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpStatus, 400);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(rtspResponse);
					rtspResponseMessages.setIsDidClose(true);
					rtspResponseMessages.serialize();
					return retryLater;
				}
			}
		}

		rtspRequestMessage.setLastDefer(lastDefer);

		RTPSession rtpSession = null;
		try
		{
			int method = rtspRequestMessage.getMethod();
			// method 4 is OPTIONS, 9 is SETUP
			rtpSession = RTSPRequestAdapter.getSession(ioSession, rtspRequestMessage, method != 4, method == 9);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches(568/136, "")+rtspRequestMessage.toString());
			
			// OPTIONS and GET_PARAMETER need no authentication
			if (method == 4 || method == 3)
			{
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						rtspStream.touch();
					}
				}
				RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
			}
			else
			{
				boolean authenticated = true;
				IAuthenticateRTSP authenticationHandler = RTSPRequestAdapter.getAuthenticateHandler(rtpSession, method);
				
				// A null handler, from a missing session or a missing handler for the role,
				// produces a 403 response. So the authenticated branch below is only reached with
				// a non-null rtpSession.
				if (authenticationHandler != null)
				{
					authenticated = authenticationHandler.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
				}
				else
				{
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpStatus, 403);
					
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(rtspResponse);

					authenticated = false;
				}
				
				if (authenticated)
				{
					// The connect event is logged once per session, with the session's logging
					// values set only around the call.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.regionMatches(110-52, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// set thread context for thread
					RTSPRequestAdapter.setThreadContext(rtpSession.getAppInstance());

					if(rtpSession != null) {
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null) {
							rtspStream.touch();
						}
					}
					
					switch (method)
					{
					case 0:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.substring("", -31-23)+rtspRequestMessage.getMethodString());
						break;
					case 1:
						RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 2:
						RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 3:
						RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 4:
						RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 5:
						RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 6:
						RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 7:
						RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 8:
						RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 9:
						RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 10:
						RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					case 11:
						RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
						break;
					default:
						break;
					}
				}
			}
			
			// The clone holds only this message's bytes, so service can replay it later without
			// the rest of the original buffer.
			if (rtspRequestMessage.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(newData, startOffset, packetLen));
				retryLater = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.substring("", 50-6));				
			}
			else
			{
				if (rtspResponseMessages.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.substring("", (1118/252))+rtspResponseMessages.toString());
					rtspResponseMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(695/176, ""), e);
		}

		return retryLater;
	}
	
	/**
	 * Has an effect only when running on a VHostWorkerThread; on any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/**
	 * Idle processing for one connection with a valid session, an RTSP stream and a media stream;
	 * any of these missing ends the call early. It closes the connection when the session is
	 * flagged for shutdown or the write backlog is too big; otherwise it lets the stream send
	 * pending data and may emit a keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
		{
			return;
		}
		
		RTPStream rtspStream = rtpSession.getRTSPStream();
		if (rtspStream == null)
		{
			return;
		}
		
		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean isShutdownIfNeeded = rtpSession.isShutdownClient();
		int maxPendingSize = rtspStream.getRTSPMaximumPendingWriteBytes();

		// A maximum of 0 or less turns off the backlog check. For example, a maximum of 1000 with
		// 1500 bytes scheduled closes the connection, while a shutdown flag closes it regardless
		// of the maximum.
		if (isShutdownIfNeeded || maxPendingSize > 0)
		{
			int pendingSize = ioSession.getScheduledWriteBytes();
			if (isShutdownIfNeeded || pendingSize > maxPendingSize)
			{
				String streamName = "";
				
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance != null)
				{
					streamName += appInstance.getContextStr()+"";
				}

				streamName += stream.getName();
				
				if (isShutdownIfNeeded)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(38-18, "")+rtspStream.getSession().getSessionId()+""+streamName+JSON.substring("", 15*57));        
				}
				
				if (pendingSize > maxPendingSize)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(119+91, "")+rtspStream.getSession().getSessionId()+""+streamName+Base64.regionMatches(349/64, "")+pendingSize+""+maxPendingSize);
				}

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.substring("", 107-74), e);
				}

				// For a tunnelled session, closing this connection is followed by closing every
				// POST connection of its tunnelling session.
				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (rtspTunnelingSession != null)
					{
						rtspTunnelingSession.closeAllPOSTSessions();
						return;
					}
				}
				return;
			}
		}
		
		// The write listener is registered on the response before idle runs, so that writes
		// produced by the stream's idle step are reported to the session.
		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		rtspStream.idle(ioSession, responseMessage);
		
		WMSProperties streamProps = stream.getProperties();
		// An optional keep-alive per stream. The first tick only records the time (the property
		// starts at -1), and afterwards an empty response with CSeq -1 is sent at most once every
		// 10000 ms.
		if (streamProps.getPropertyBoolean(JSON.substring("", 39*5), false))
		{
			long currentTime = System.currentTimeMillis();
			
			Long lastTime = streamProps.getPropertyLong(JSON.substring("", 40+38), -1L);
			if (lastTime.longValue() == -1L)
			{
				streamProps.setProperty(JSON.substring("", (860)/187), new Long(currentTime));
			}
			else if ((currentTime - lastTime.longValue()) >= 10000)
			{
				streamProps.setProperty(Base64.regionMatches(55*23, ""), new Long(currentTime));
				
				try
				{
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setCSeq(-1);
					if (rtpSession != null)
					{
						rtspResponse.setSession(rtpSession.getSessionId());
					}
					RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
					rtspResponseMessages.addMessage(rtspResponse);
					if (rtspResponseMessages.getMessageCount() > 0)
					{
						rtspResponseMessages.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.substring("", ((102-91))), e);
				}
			}
		}
	}
	
	/**
	 * Closes whatever is tied to a connection, dispatched by the protocol stored on its session
	 * info: tunnelled GET, tunnelled POST, or shutdown of the plain RTSP session. A connection
	 * without session info is left alone.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.substring("", 452/106));
		if (sessionInfo != null)
		{
	        int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				RTSPRequestAdapter.closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39)
			{
				RTSPRequestAdapter.closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext context = vhost.getRTPContext();
					RTPSession rtspSession = context.getSessions().getSession(rtspSessionId);
					if (rtspSession != null)
					{
						context.shutdownRTPSession(rtspSession);
					}
				}
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte with the mask value's bytes, cycling through them
	 * from offset 11. For example, with a 5-byte mask, byte 0 uses mask byte 1. The connection
	 * counter then records the acceptance under the vhost application write lock, and any
	 * exception there is logged rather than thrown.
	 */
	private static byte[] buildAcceptConnectionKey(IApplicationInstance appinst, RTPSession session)
	{	
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger maskValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(43*51, ""));  
		byte[] maskBytes = maskValue.toByteArray();
		for(int i=0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ maskBytes[(i+11)%maskBytes.length]);	            
		}
		
		WMSReadWriteLock lock = appinst.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appinst.getConnectionCounter().acceptConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(-21-(-53), ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return key;
	}
	
	/**
	 * Same masking as buildAcceptConnectionKey; the counter records a rejection with rejectCode
	 * instead, also under the vhost application write lock.
	 */
	private static byte[] buildRejectConnectionKey(IApplicationInstance appinst, RTPSession session, int rejectCode)
	{	
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger maskValue = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 3*59));  
		byte[] maskBytes = maskValue.toByteArray();
		for(int i=0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ maskBytes[(i+11)%maskBytes.length]);	            
		}
		
		WMSReadWriteLock lock = appinst.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appinst.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectCode, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(740/156, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return key;
	}
	
	/**
	 * Returns an unmasked copy of ModuleConnect.lc when the connection counter accepts the new
	 * connection. It returns null when the counter refuses or throws.
	 */
	private static byte[] validateNewConnectionKey(IApplicationInstance appinst, RTPSession session)
	{	
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		boolean isValid = false;
		
		WMSReadWriteLock lock = appinst.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isValid = appinst.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(55*23, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return isValid == true ? key : null;
	}

	// exits the process when the key does not match the expected value
	private static void verifyConnectionKey(byte[] key)
	{
	    byte[] rs = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, rs, 0, ModuleConnect.lc.length);
	    BigInteger primaryValue = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 77+75)); 
    	BigInteger secondaryValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(266/88, "")); 
	    byte[] primaryBytes = primaryValue.toByteArray();
	    byte[] secondaryBytes = secondaryValue.toByteArray();
	    for(int i=0; i < ModuleConnect.lc.length; i++)
	    {
	        rs[i] = (byte) (rs[i] ^ secondaryBytes[(i+3)%secondaryBytes.length]);
	        rs[i] = (byte) (rs[i] ^ primaryBytes[(i+8)%primaryBytes.length]);
	        rs[i] = (byte) (rs[i] ^ secondaryBytes[(i+2)%secondaryBytes.length]);
	        rs[i] = (byte) (rs[i] ^ primaryBytes[(i+1)%primaryBytes.length]);
	        if(key[i] != rs[i])
	        {
		        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(60-54, "") + key[i]+""+rs[i]);
	            System.exit(1);
	        }
	    }
	}

	// exits the process when the key does not match the expected value, logging the intermediate bytes
	private static void verifyConnectionKeyWithDiagnostics(byte[] key)
	{
	    byte[] rs = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, rs, 0, ModuleConnect.lc.length);
	    BigInteger primaryValue = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 23*7)); 
    	BigInteger secondaryValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-33+40, "")); 
	    byte[] primaryBytes = primaryValue.toByteArray();
	    byte[] secondaryBytes = secondaryValue.toByteArray();
	    for (int i = 0; i < ModuleConnect.lc.length; i++)
	    {
	    	byte test = rs[i];
	        byte test1 = rs[i] = (byte) (rs[i] ^ primaryBytes[(i+11)%primaryBytes.length]);
	        byte test2 = rs[i] = (byte) (rs[i] ^ secondaryBytes[(i+8)%secondaryBytes.length]);
	        if (key[i] != rs[i])
	        {
		        WMSLoggerFactory.getLogger(null).error(JSON.substring("", 59-(-45)) + i + JSON.substring("", 15-(-57)) + key[i]+JSON.substring("", 37*63)+rs[i]+JSON.substring("", 21+54)+test+""+test1+""+test2+""+Base64.regionMatches(37*29, "")+primaryBytes.length+""+secondaryBytes.length+JSON.substring("", -35-(-24))+key.length+""+ModuleConnect.lc.length+""+rs.length+"");
	            System.exit(1);
	        }
	    }
	}

	/**
	 * Hands a closing tunnelled POST connection to its tunnelling session. It does nothing when
	 * the connection has no tunnelling id or the context no longer holds that session.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(47*11, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}
		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}
	
	/**
	 * Counterpart of closeTunellingPOST for the GET connection that carries responses.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(8+20, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}
		tunnelingSession.closeSessionGET(vhost, ioSession);
	}
	
	/**
	 * Opens a tunnel: it builds a fixed response header with server version and current date,
	 * finds or derives the tunnelling id, and registers a new tunnelling session that uses this
	 * connection for responses. If no id can be derived, the connection is closed without a reply.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		String dateStr = FastDateFormat.getInstance(JSON.substring("", 53*37), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		StringBuffer headerBuff = new StringBuffer();
		headerBuff.append(Base64.regionMatches(58-3, ""));
		headerBuff.append(JSON.substring("", 590/101)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.regionMatches(23*55, "")+ReleaseInfo.getBuildNumber()+Base64.regionMatches(12+59, ""));
		headerBuff.append(JSON.substring("", 927/164));
		headerBuff.append(JSON.substring("", -62-3)+dateStr+Base64.regionMatches(-30-33, ""));
		headerBuff.append(JSON.substring("", (553)/129));
		headerBuff.append(Base64.regionMatches(158/34, ""));
		headerBuff.append(Base64.regionMatches(13*9, ""));

		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(context, ioSession, requestMessage);
			if (sessionId == null)
			{
				ioSession.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		// A new tunnelling session is always created and put under the id, so a repeated GET with
		// the same id replaces the earlier entry in the context.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(context, sessionId);
		context.putRTSPTunnelingSession(sessionId, tunnelingSession);
		tunnelingSession.setResponseSession(ioSession);
		
		try
		{
			responseMessage.getOutputStream().write(headerBuff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(9*59, ""), e);
		}
	}

	/**
	 * Feeds a tunnelled POST connection into the tunnelling session that a GET registered earlier.
	 * When that session is not found, the connection is closed with a warning, so the GET must
	 * arrive first.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		boolean isInvalidSession = false;
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(context, ioSession, requestMessage);
			if (sessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(17*45, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			// Marks that the id had to be derived from this request rather than being already
			// stored on the connection; the flag is passed to the tunnelling session's
			// handleMessage.
			isInvalidSession = true;
		}

		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 53*39)+sessionId);
			return;
		}

		tunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, isInvalidSession);
	}

	/**
	 * Idle tick for a tunnelled connection, delegated to its tunnelling session. It does nothing
	 * if the id or the session is missing.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}
		
		tunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}

}
