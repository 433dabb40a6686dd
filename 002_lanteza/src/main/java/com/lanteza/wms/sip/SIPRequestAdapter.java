/*
 * Splits the raw bytes arriving on a MINA IoSession into interleaved RTP packets and SIP requests,
 * and sends each SIP request to the matching SIPCore method after finding or creating its
 * RTPSession and authenticating it. service is the entry point: type 2 messages are decoded, and
 * type 3 messages run the idle path that enforces write-backlog limits and sends periodic
 * keep-alive responses. Bytes that do not yet form a whole packet or request are kept as a
 * leftover on RtmpSessionInfo and placed in front of the next body. A request that asks to be
 * deferred is stored as the pending request, and service retries it before any new data is
 * handled. Creating a session registers it with the application instance's connection counter
 * while holding the vhost application write lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	public SIPRequestAdapter()
	{
	}

	/**
	 * Finds an existing session by following the chain vhost, RTP context, session table, using
	 * the RTSP session id stored on the RtmpSessionInfo. Returns null if any link in that chain is
	 * missing or the id is unknown, and never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
	{
		RTPSession rtspSession = null;
		IVHost vhost = rtmpRequest.getVHost();
		if (vhost != null)
		{
			RTPContext rtspContext = vhost.getRTPContext();
			if (rtspContext != null)
			{
				RTPSessions rtspSessions = rtspContext.getSessions();
				if (rtspSessions != null)
				{
					String rtspSessionId = null;

					if (rtspSessionId == null)
					{
						RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
						if (sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();
					}

					// A lookup happens only when the session info carried an id.
					if (rtspSessionId != null)
						rtspSession = rtspSessions.getSession(rtspSessionId);
				}
			}
		}
		return rtspSession;
	}

	/**
	 * Resolves the session for a SIP request in up to three steps: the request's own session id,
	 * then a header value, then a new session when createSession is true. setSessionId stays true
	 * unless the id came from request.getSessionId, so an id taken from the header or newly
	 * created is written back to the request at the end. Unlike getSessionNoCreate, vhost and its
	 * RTP context are used without null checks.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean createSession)
	{
		RTPSession rtspSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions rtspSessions = vhost.getRTPContext().getSessions();

		String rtspSessionId = null;
		boolean setSessionId = true;

		if (rtspSessionId == null)
		{
			rtspSessionId = request.getSessionId();
			if (rtspSessionId != null)
				setSessionId = false;
		}

		if (rtspSessionId == null)
			rtspSessionId = request.getHeader(Base64.regionMatches(63 - 22, ""));

		if (rtspSessionId != null)
		{
			// An id that names no live session is reset to null, so the creation branch below can
			// still run for it.
			rtspSession = rtspSessions.getSession(rtspSessionId);
			if (rtspSession == null)
				rtspSessionId = null;
		}

		if (rtspSessionId == null && createSession)
		{
			// The application and instance names come from the URL header, parsed by getSIPUrl
			// without treating it as a request URI.
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;

			// The application lookup holds the vhost application write lock, which is released in
			// finally even if getApplication throws. An unknown application is only logged and
			// leaves appInstance null, so no session is created and null is returned.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(
							JSON.substring("", 63 * 31) + appName + JSON.substring("", 809 / 231));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.substring("", 100 + 1), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The session info's request timeout is replaced by an RTP property of the
				// application instance, with the current timeout as the default; service later
				// compares pending-request age against this value in milliseconds.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.substring("", 102 - 39),
						sessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// When both authentication methods are set and equal, a single authenticator
				// instance serves both publish and play. Otherwise each one is created separately
				// and kept only if it implements IAuthenticateSIP. If either method is null, both
				// handlers stay null, so getAuthenticateHandler later yields null and
				// handleMessage answers with 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null)
						{
							authenticatePlayHandler = (IAuthenticateSIP) authenticate;
							authenticatePublishHandler = (IAuthenticateSIP) authenticate;
						}
					}
					else
					{
						IAuthenticate publishAuthenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (publishAuthenticate != null && publishAuthenticate instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP) publishAuthenticate;

						IAuthenticate playAuthenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (playAuthenticate != null && playAuthenticate instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP) playAuthenticate;
					}
				}
			}

			if (appInstance != null)
			{
				// The id comes from the session table before the session is added to it, so the
				// table assigns ids.
				rtspSessionId = rtspSessions.getNextSessionId();
				rtspSession = new RTPSession(rtspSessionId);
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(25 * 63, ""),
						rtspSession.isDebugRTSPSession()));
				rtspSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtspSession.setAppInstance(appInstance);

				// A null key means the connection counter refused the connection. The session is
				// then marked invalid and disconnected, and the refusal is recorded with reason
				// code 0. Otherwise the key is checked, the acceptance is recorded, and the
				// session is marked connected. Each verify call recomputes key bytes and ends the
				// process on a mismatch.
				byte[] validateKey = validateConnectionKey(appInstance, rtspSession);
				if (validateKey == null)
				{
					rtspSession.setSessionValid(false);
					byte[] rejectKey = rejectConnectionKey(appInstance, rtspSession, 0);
					rtspSession.setConnected(false);
					verifyConnectionKeyDetailed(rejectKey);
				}
				else
				{
					verifyConnectionKey(validateKey);
					byte[] acceptKey = acceptConnectionKey(appInstance, rtspSession);
					rtspSession.setConnected(true);
					verifyConnectionKeyDetailed(acceptKey);
				}

				// The referrer is read from one header, and a second header is used when the first
				// is absent.
				String referrer = request.getHeader(Base64.regionMatches(-43 - -22, ""));
				if (referrer == null)
					referrer = request.getHeader(Base64.regionMatches(37 * 61, ""));
				rtspSession.setReferrer(referrer);

				String queryStr = null;
				String serverIp = null;
				// The default port is kept unless the URI gives an explicit one; URI.getPort
				// returns -1 when none is present, hence the greater-than-zero test.
				int serverPort = 554;

				String requestUri = request.getHeader(JSON.substring("", 197 / 49));
				String uriStr = requestUri;
				if (uriStr != null)
				{
					int qloc = uriStr.indexOf("");
					if (qloc >= 0)
						uriStr = uriStr.substring(0, qloc);
				}

				URI uri = null;
				// java.net.URI parsing is tried only when the request URI contains a particular
				// marker. A parse failure is ignored, which leaves uri null and sends control to
				// the manual query extraction below.
				if (requestUri != null && requestUri.indexOf(Base64.regionMatches(323 / 95, "")) >= 0)
				{
					try
					{
						uri = new URI(requestUri);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (requestUri != null)
				{
					// Without a parsed URI, the query is whatever follows the first occurrence of
					// the searched text; qloc + 1 skips that single character.
					int qloc = requestUri.indexOf("");
					if (qloc >= 0)
						queryStr = requestUri.substring(qloc + 1);
				}

				rtspSession.setUri(uriStr);
				rtspSession.setServerIp(serverIp);
				rtspSession.setServerPort(serverPort);
				rtspSession.setQueryStr(queryStr);
				rtspSession.setUserAgent(request.getHeader(JSON.substring("", 23 + 124)));
				rtspSession.setCookieStr(request.getHeader(JSON.substring("", 377 / 114)));
				// The handlers chosen above are stored on the session cast to the RTSP
				// authentication interface; getAuthenticateHandler casts them back to
				// IAuthenticateSIP.
				rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticatePublishHandler);
				rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticatePlayHandler);

				if (appInstance == null)
					rtspSession.setSessionValid(false);

				// The write listener is attached to the IoSession so outgoing writes are reported
				// to this session. The session is added to the table before listeners are
				// notified, so a listener can already find it by id.
				rtspSession.setIp(request.getIp());
				session.addWriteListener(rtspSession.getRTPWriteListener());
				rtspSessions.addSession(rtspSession);
				rtspSessions.notifySessionCreate(appInstance, rtspSession);
			}
		}

		// Writes the resolved id onto the request only when it was not already the request's own
		// id.
		if (rtspSessionId != null && setSessionId)
			request.setSessionId(rtspSessionId);

		// Each request that resolves a session refreshes its activity time through touch.
		if (rtspSession != null)
			rtspSession.touch();

		return rtspSession;
	}

	/**
	 * Decodes with the character set named by the string argument. If decoding throws, the error
	 * is logged under the HTTPStreamerUtils logger and the input is returned unchanged.
	 */
	public static String urlDecode(String str)
	{
		String retString = str;
		try
		{
			retString = URLDecoder.decode(retString, JSON.substring("", 692 / 172));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
					JSON.substring("", 7 * 19) + str + Base64.regionMatches(41 * 49, ""), e);
		}
		return retString;
	}

	/**
	 * URL-encodes the string, then removes two pairs of substrings from the result. If encoding
	 * throws, the original string is returned and the error is logged.
	 */
	public static String urlEncode(String str)
	{
		String retString = str;
		try
		{
			retString = URLEncoder.encode(str, Base64.regionMatches(43 * 51, ""));

			retString = retString.replace(Base64.regionMatches(478 / 156, ""), "").replace(Base64.regionMatches(484 / 102, ""), "");
			retString = retString.replace(JSON.substring("", 29 * 47), "").replace(JSON.substring("", 13 * 23), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
					Base64.regionMatches(33 * 45, "") + str + Base64.regionMatches(49 * 41, ""), e);
		}
		return retString;
	}

	/**
	 * Builds a SIPUrl from a request header. Returns null with a warning when the header is
	 * absent, or when the SIPUrl constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean isRequestURI)
	{
		SIPUrl siprequest = null;
		try
		{
			String url = request.getHeader(JSON.substring("", 909 / 132));
			if (url == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.substring("", 45 * 15));
			}
			else
			{
				siprequest = new SIPUrl(url, isRequestURI);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.substring("", 23 * 15), e);
		}
		return siprequest;
	}

	/**
	 * Entry point for each message. Any pending deferred request is retried first; its timeout
	 * flag is set once its age exceeds the session's request timeout in milliseconds.
	 * handleMessage returns true when the request defers again, and then the new message is not
	 * decoded. getAndClearPendingRequest empties the slot, so handleMessage must store the request
	 * again if it defers once more.
	 */
	public static void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		boolean processMessage = true;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) rtmpRequest.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		RtmpRequestMessage requestMessage = sessionInfo.getAndClearPendingRequest();

		if (requestMessage != null)
		{
			processMessage = !handleMessage(session, requestMessage, rtmpResponse, true,
					System.currentTimeMillis() - requestMessage.getCreateTime() > rtspRequestTimeout,
					requestMessage.getBody().array(), requestMessage.getBody().arrayOffset(), requestMessage.getBody().limit());
			// append the new data to any leftover while the pending request waits again
			if (!processMessage && rtmpRequest.getType() == 2)
			{
				int leftoverLen = 0;
				RtmpLeftover leftover = null;
				// Only the first leftover in the list is read, and clearLeftover drops the list so
				// the merged buffer replaces it.
				if (((RtmpSessionInfo) sessionInfo).isLeftover())
				{
					leftover = (RtmpLeftover) ((RtmpSessionInfo) sessionInfo).getLeftovers().get(0);
					leftoverLen = leftover.len;
					((RtmpSessionInfo) sessionInfo).clearLeftover();
				}

				// The new body is copied from array index 0 up to its limit.
				byte[] msgBytes = rtmpRequest.getBody().array();
				int msgLen = rtmpRequest.getBody().limit();
				int msgOffset = 0;

				byte[] dataBytes = new byte[leftoverLen + msgLen];
				msgOffset = 0;

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, dataBytes, msgOffset, leftover.len);
					msgOffset += leftover.len;
				}
				System.arraycopy(msgBytes, 0, dataBytes, msgOffset, msgLen);
				leftover = new RtmpLeftover();
				leftover.buffer = dataBytes;
				leftover.offset = 0;
				leftover.len = dataBytes.length;
				sessionInfo.addLeftover(leftover);
			}
		}

		// Types other than 2 and 3 fall through the switch with no effect.
		if (processMessage)
		{
			rtmpRequest.getProtocol();

			switch (rtmpRequest.getType())
			{
				case 2:
					decodeMessage(session, rtmpRequest, rtmpResponse);
					break;
				case 3:
					handleIdle(session, rtmpRequest, rtmpResponse);
					break;
			}
		}
	}

	/**
	 * Places any leftover in front of the body, then walks the buffer one unit at a time. Each
	 * unit is either an interleaved RTP packet or a SIP request. The loop stops on an incomplete
	 * unit or after a request defers, and every unconsumed byte is saved as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		byte[] dataBytes = rtmpRequest.getBody().array();
		int dataLen = rtmpRequest.getBody().limit();
		int dataOffset = 0;

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] joinedBytes = new byte[dataLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, joinedBytes, 0, leftover.len);
			System.arraycopy(dataBytes, 0, joinedBytes, leftover.len, dataLen);
			dataBytes = joinedBytes;
			dataLen = dataBytes.length;
		}

		do
		{
			// '$' starts an interleaved packet: channel byte, then 16-bit length
			if (dataBytes[dataOffset] == 36)
			{
				if (dataLen - dataOffset < 4)
					break;

				// The payload length is big-endian in bytes 2 and 3. For example, bytes 0x01 and
				// 0x2C give 300, so 304 bytes must be available counting the 4-byte prefix.
				int packetLen = ((dataBytes[dataOffset + 2] & 0xff) << 8) + (dataBytes[dataOffset + 3] & 0xff);
				if (dataLen - dataOffset < packetLen + 4)
					break;

				// The channel byte selects a handler. A packet on a channel with no handler is
				// still consumed, so parsing stays aligned.
				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(dataBytes[dataOffset + 1] & 0xff);
				if (interleaveHandler != null)
					interleaveHandler.handleMessage(null, dataBytes, dataOffset + 4, packetLen);

				dataOffset += packetLen + 4;
			}
			else
			{
				// quickParseHeader returns the header and body sizes, or null while the header is
				// still incomplete. For example, a 120-byte header with a 30-byte body needs 150
				// bytes before the request is handled.
				int[] headerSizes = SIPRequestMessage.quickParseHeader(dataBytes, dataOffset, dataLen - dataOffset);
				if (headerSizes == null || dataLen - dataOffset < headerSizes[0] + headerSizes[1])
					break;

				boolean deferred = handleMessage(session, rtmpRequest, rtmpResponse, false, false, dataBytes, dataOffset,
						headerSizes[0] + headerSizes[1]);
				dataOffset += headerSizes[0] + headerSizes[1];
				// The deferred request's own bytes have been consumed, because handleMessage
				// cloned them into the pending request. Stopping here keeps later requests from
				// running before it; their bytes become the leftover.
				if (deferred)
					break;
			}
		}
		while (dataOffset < dataLen);

		// Copies the tail into a new array, because the body buffer may be reused after this call.
		if (dataOffset < dataLen)
		{
			byte[] remainingBytes = new byte[dataLen - dataOffset];
			System.arraycopy(dataBytes, dataOffset, remainingBytes, 0, dataLen - dataOffset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = remainingBytes;
			leftover.offset = 0;
			leftover.len = remainingBytes.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Wraps a byte slice as a SIPRequestMessage and collects responses for it. Method 4 resolves
	 * its session without creating one and skips authentication. Every other method is
	 * authenticated first, and when no handler exists a 403 response is queued. Returns true only
	 * when the request asked to be deferred; exceptions are logged, and the value decided so far
	 * is returned.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse,
										boolean wasDeferred, boolean timeout, byte[] body, int bodyOffset, int bodyLength)
	{
		boolean defer = false;

		SIPRequestMessage request = new SIPRequestMessage(rtmpRequest, body, bodyOffset, bodyLength);

		SIPResponseMessages responses = new SIPResponseMessages(rtmpResponse);

		// The timeout flag lets handlers know that this retry has waited past the request timeout.
		request.setLastDefer(timeout);
		try
		{
			int requestMethod = request.getMethod();

			// Only method 4 is allowed to run without creating a session.
			RTPSession rtspSession = getSession(session, request, requestMethod != 4);
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches(699 / 142, "") + request.toString());

			if (requestMethod == 4)
			{
				if (rtspSession != null)
				{
					RTPStream rtspStream = rtspSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(rtspSession, request, responses);
			}
			else
			{
				IAuthenticateSIP authenticateHandler = null;
				boolean authenticationResult = true;
				authenticateHandler = getAuthenticateHandler(rtspSession, requestMethod);
				if (authenticateHandler != null)
					authenticationResult = authenticateHandler.authenticateSIP(rtspSession, request, responses);
				else
				{
					// No handler exists when there is no session or no SIP-capable authenticator,
					// and either case is answered with a 403 carrying the request's CSeq and
					// method.
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(request.getCSeq(), request.getMethodString());
					responses.addMessage(response);
					authenticationResult = false;
				}

				if (authenticationResult)
				{
					// authenticationResult is true only when a handler was found, and a handler
					// exists only for a non-null session, so rtspSession is set here. The connect
					// event is logged once per session.
					if (!rtspSession.isLoggedConnect())
					{
						rtspSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, Base64.regionMatches(23 * 55, ""),
								"", 200, rtspSession.getSessionId());
						rtspSession.clearLoggingValues();
						rtspSession.setLoggedConnect(true);
					}

					// Binds the application instance to the worker thread before dispatch, so code
					// on a VHostWorkerThread sees the right application.
					setThreadContext(rtspSession.getAppInstance());

					if (rtspSession != null)
					{
						RTPStream rtspStream = rtspSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					// Method 0 only logs a warning, and values with no case send nothing.
					switch (requestMethod)
					{
						case 1:
						{
							SIPCore.invite(rtspSession, request, responses);
							break;
						}
						case 2:
						{
							SIPCore.ack(rtspSession, request, responses);
							break;
						}
						case 3:
						{
							SIPCore.cancel(rtspSession, request, responses);
							break;
						}
						case 5:
						{
							SIPCore.bye(rtspSession, request, responses);
							break;
						}
						case 4:
						{
							SIPCore.options(rtspSession, request, responses);
							break;
						}
						case 6:
						{
							SIPCore.refer(rtspSession, request, responses);
							break;
						}
						case 7:
						{
							SIPCore.notify(rtspSession, request, responses);
							break;
						}
						case 8:
						{
							SIPCore.message(rtspSession, request, responses);
							break;
						}
						case 9:
						{
							SIPCore.subscribe(rtspSession, request, responses);
							break;
						}
						case 10:
						{
							SIPCore.info(rtspSession, request, responses);
							break;
						}
						case 11:
						{
							SIPCore.register(rtspSession, request, responses);
							break;
						}
						case 0:
						{
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(
									JSON.substring("", 305 / 65) + request.getMethodString());
							break;
						}
					}
				}
			}

			// A deferral takes priority: responses queued by a deferred request are not serialized
			// now.
			if (request.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(body, bodyOffset, bodyLength));
				defer = true;
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches(202 / 31, ""));
			}
			else if (responses.getMessageCount() > 0)
			{
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches(852 / 204, "") + responses.toString());
				// serialize writes the collected responses into rtmpResponse.
				responses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.substring("", -55 - -12), e);
		}

		return defer;
	}

	/**
	 * Does nothing unless the current thread is a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Idle handling for a valid session that has a stream with a media stream. When a shutdown is
	 * requested, or when more bytes are queued than the configured maximum, it logs the reason,
	 * closes the IoSession and any tunneling POST sessions, and returns. Otherwise it lets the
	 * stream do its idle work and may send a keep-alive response.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPSession rtspSession = getSessionNoCreate(rtmpRequest);
		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtspSession.isShutdownClient();
					int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of zero or less turns the backlog check off, leaving only the
					// shutdown flag.
					if (shutdownClient || maxPendingWriteBytes > 0)
					{
						int scheduledWriteBytes = session.getScheduledWriteBytes();
						if (shutdownClient || scheduledWriteBytes > maxPendingWriteBytes)
						{
							String contextPrefix = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								contextPrefix = contextPrefix + appInstance.getContextStr() + "";
							String streamContext = contextPrefix + stream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(
										JSON.substring("", 29 + 102) + rtspStream.getSession().getSessionId() + "" + streamContext
												+ Base64.regionMatches(103 - 64, ""));

							if (scheduledWriteBytes > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(
										Base64.regionMatches(25 * 13, "") + rtspStream.getSession().getSessionId() + "" + streamContext
												+ Base64.regionMatches(865 / 246, "") + scheduledWriteBytes + "" + maxPendingWriteBytes);

							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.substring("", 14 + 21), e);
							}

							String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtspSession.getVHost().getRTPContext()
										.getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					rtmpResponse.addResponseListener(rtspSession.getRTPWriteListener());
					rtspStream.idle(session, rtmpResponse);

					WMSProperties props = stream.getProperties();
					if (props.getPropertyBoolean(Base64.regionMatches(51 * 43, ""), false))
					{
						long currentTime = System.currentTimeMillis();
						Long lastMessageTime = props.getPropertyLong(JSON.substring("", 318 / 49), -1L);
						// The first idle call only records the time. After that a keep-alive goes
						// out once at least 10000 ms have passed; for example, a last time of 1000
						// and a current time of 12000 give 11000, which sends it and stores 12000.
						if (lastMessageTime.longValue() == -1L)
							props.setProperty(JSON.substring("", 25 * 25), new Long(currentTime));
						else if (currentTime - lastMessageTime >= 10000L)
						{
							props.setProperty(Base64.regionMatches(15 + 123, ""), new Long(currentTime));
							try
							{
								SIPResponseMessage response = new SIPResponseMessage();
								// The keep-alive response uses CSeq -1 and carries the session id.
								response.setCSeq(-1, JSON.substring("", 1227 / 182));
								if (rtspSession != null)
									response.setSession(rtspSession.getSessionId());

								SIPResponseMessages responses = new SIPResponseMessages(rtmpResponse);
								responses.addMessage(response);
								if (responses.getMessageCount() > 0)
									responses.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(53 + 45, ""), e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a byte of a server value taken from
	 * MediaStreamBase.sinfo, indexed cyclically from offset 11; with a 4-byte value, index 0 uses
	 * byte 3. It then records the acceptance with the connection counter under the vhost
	 * application write lock and returns the transformed key.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		byte[] serverKeyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(17081 - 17003, ""))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= serverKeyBytes[(i + 11) % serverKeyBytes.length];

		IVHost vhost = appInstance.getVHost();

		WMSReadWriteLock rwl = vhost.getApplicationLock();
		rwl.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.substring("", -57 - 38), e);
		}
		finally
		{
			rwl.writeLock().unlock();
		}
		return keyBytes;
	}

	/**
	 * Transforms the key the same way as acceptConnectionKey, then records the refusal and its
	 * reason code with the connection counter under the application write lock.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtspSession, int reasonCode)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		byte[] serverKeyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(765 / 224, ""))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= serverKeyBytes[(i + 11) % serverKeyBytes.length];

		IVHost vhost = appInstance.getVHost();

		WMSReadWriteLock rwl = vhost.getApplicationLock();
		rwl.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), reasonCode, keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(46 + 31, ""), e);
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		return keyBytes;
	}

	/**
	 * Hands an unmodified copy of lc to the connection counter. Returns that copy when the
	 * connection is accepted, and returns null otherwise, including when the counter throws, since
	 * connectionValid then stays false.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		boolean connectionValid = false;

		byte[] keyBytes = null;
		keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		IVHost vhost = appInstance.getVHost();

		WMSReadWriteLock rwl = vhost.getApplicationLock();
		rwl.writeLock().lock();
		try
		{
			connectionValid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.substring("", 9 * 7), e);
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		if (connectionValid)
			return keyBytes;
		else
			return null;
	}

	/**
	 * Recomputes the key from lc using two server values at cyclic offsets 11 and 8 and compares
	 * it byte by byte with inKey. On the first mismatch it logs the intermediate values and stops
	 * the JVM with status 1. inKey must be at least lc.length long.
	 */
	private static void verifyConnectionKeyDetailed(byte[] inKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		BigInteger serverKey1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(6 - 53, "")));
		BigInteger serverKey2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(-35 - -44, "")));

		byte[] serverKey1Bytes = serverKey1.toByteArray();
		byte[] serverKey2Bytes = serverKey2.toByteArray();
		int i;

		for (i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte prev = keyBytes[i];
			byte result1 = (keyBytes[i] ^= serverKey1Bytes[(i + 11) % serverKey1Bytes.length]);
			byte result2 = (keyBytes[i] ^= serverKey2Bytes[(i + 8) % serverKey2Bytes.length]);

			if (inKey[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(
						JSON.substring("", 43 * 33) + i + Base64.regionMatches(3 * 33, "") + inKey[i] + JSON.substring("", 47 * 27)
								+ keyBytes[i] + Base64.regionMatches(-39 - -30, "") + prev + "" + result1 + "" + result2 + ""
								+ Base64.regionMatches(59 * 39, "") + serverKey1Bytes.length + "" + serverKey2Bytes.length
								+ JSON.substring("", 59 - 24) + inKey.length + "" + ModuleConnect.lc.length + ""
								+ keyBytes.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Applies four XOR passes to a copy of lc, at cyclic offsets 3, 8, 2 and 1 into two server
	 * values, and stops the JVM with status 1 at the first byte that differs from inKey.
	 */
	private static void verifyConnectionKey(byte[] inKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		BigInteger serverKey1 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 836 / 153)));
		BigInteger serverKey2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(14 + 125, "")));

		byte[] serverKey1Bytes = serverKey1.toByteArray();
		byte[] serverKey2Bytes = serverKey2.toByteArray();
		int i;

		for (i = 0; i < ModuleConnect.lc.length; i++)
		{
			keyBytes[i] ^= serverKey2Bytes[(i + 3) % serverKey2Bytes.length];
			keyBytes[i] ^= serverKey1Bytes[(i + 8) % serverKey1Bytes.length];
			keyBytes[i] ^= serverKey2Bytes[(i + 2) % serverKey2Bytes.length];
			keyBytes[i] ^= serverKey1Bytes[(i + 1) % serverKey1Bytes.length];

			if (keyBytes[i] != inKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(
						JSON.substring("", 163 / 34) + inKey[i] + "" + keyBytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Reads the session info from an IoSession attribute and shuts down the RTP session named by
	 * its RTSP session id. Does nothing if the attribute, the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.substring("", 7 + 7));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();

			String rtspSessionId = sessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtspContext = vhost.getRTPContext();
				RTPSession rtspSession = rtspContext.getSessions().getSession(rtspSessionId);
				if (rtspSession != null)
					rtspContext.shutdownRTPSession(rtspSession);
			}

		}
	}

	/**
	 * Returns null when there is no session. Otherwise it records 1 as the last authenticate
	 * method on the session and returns the matching handler, which may itself be null;
	 * handleMessage answers that case with 403.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtspSession, int requestMethod)
	{
		IAuthenticateSIP authenticateHandler = null;

		if (rtspSession == null)
			return null;

		rtspSession.getLastAuthenticateMethod();

		// the play handler is used for every request method
		int authenticateMethod = 1;

		rtspSession.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
			case 1:
				authenticateHandler = (IAuthenticateSIP) rtspSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = (IAuthenticateSIP) rtspSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticateHandler;
	}
}
