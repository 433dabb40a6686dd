/*
 * Carries RTSP over a tunnel made of one response connection and any number of request
 * connections, all grouped under a tunneling id. Request connections deliver base64 text.
 * handleMessage decodes it, keeps any incomplete tail per connection, and passes each complete
 * RTSP request to RTSPRequestAdapter as though it had arrived on the response connection, so
 * replies go out there. The first RTSP session id seen is remembered, so that closing the response
 * connection can shut down that RTP session. All mutable state is guarded by one lock object.
 * Close and shutdown methods detach connections from the tunnel; only closeAllPOSTSessions
 * actually closes any.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{

    /**
     * Per-request-connection state. pendingData holds base64 characters not yet consumed, and they
     * are put in front of the next body received on the same connection.
     */
    class RequestSession
    {

        IoSession session;
        byte pendingData[];

        /**
         * pendingData starts null, so the first body from a connection is decoded on its own.
         */
        public RequestSession(IoSession s)
        {
            session = null;
            pendingData = null;
            session = s;
        }
    }


    /**
     * Guards every mutable field below. getLock exposes it so callers can hold it across several
     * calls.
     */
    private Object lock;
    private RTPContext rtpContext;
    private String tunnelingSessionId;
    private String rtspSessionId;
    private IoSession responseSession;
    private Map<IoSession, RequestSession> requestSessions;
    /**
     * Stays -1 until the response connection is closed through closeSessionGET, then holds
     * wall-clock milliseconds.
     */
    private long closeTime;

    /**
     * Walks from a connection to the response connection of its tunnel. It reads the session info
     * attribute, then the tunneling id, then looks the tunnel up in the vhost's RTPContext. Null
     * is returned as soon as any step yields null.
     */
    public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
    {
        IoSession responseSession = null;
        RtmpSessionInfo requestSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(61 * 15, ""));
        if(requestSessionInfo != null)
        {
            String tunnelingSessionId = requestSessionInfo.getRTSPTunnelingSessionId();
            if(tunnelingSessionId != null)
            {
                RTPContext rtpContext = vhost.getRTPContext();
                RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
                if(session != null)
                {
                    synchronized(session.lock)
                    {
                        responseSession = session.getResponseSession();
                    }
                }
            }
        }
        return responseSession;
    }

    /**
     * Builds a lookup key from the peer address text followed by the request's Session header. It
     * returns null when there is no body array, no parsable header block, or no Session header.
     */
    public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage requestMessage)
    {
        // Default address text, kept when the remote address is not an InetSocketAddress.
        String addressAndPort = JSON.substring("", 51 * 13);
        SocketAddress remoteAddress = ioSession.getRemoteAddress();
        if(remoteAddress instanceof InetSocketAddress)
        {
            addressAndPort = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
        }
        String rtspSessionId = null;
        ByteBuffer bodyBuf = requestMessage.getBody();
        // Parsing covers the whole backing array from offset 0, not just the buffer's
        // position-to-limit range.
        byte dataArray[] = bodyBuf.array();
        if(dataArray != null)
        {
            int positions[] = RTSPRequestMessage.quickParseHeader(dataArray, 0, dataArray.length);
            // positions[0] is the header-end offset. Only a positive value leads to the full
            // header parse.
            if(positions != null && positions[0] > 0)
            {
                Map headers = RTSPRequestMessage.fullParseHeader(dataArray, 0, positions[0]);
                if(headers != null)
                {
                    String sessionId = (String)headers.get(JSON.substring("", 49 - 11));
                    if(sessionId != null)
                        rtspSessionId = sessionId;
                }
            }
        }
        if(rtspSessionId == null)
            return null;
        else
            return addressAndPort + "" + rtspSessionId;
    }

    public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
    {
        // All fields are reset before the arguments are stored; requestSessions starts empty and
        // closeTime starts at -1.
        lock = new Object();
        this.rtpContext = null;
        this.tunnelingSessionId = null;
        rtspSessionId = null;
        responseSession = null;
        requestSessions = new HashMap();
        closeTime = -1L;
        this.rtpContext = rtpContext;
        this.tunnelingSessionId = tunnelingSessionId;
    }

    public Object getLock()
    {
        return lock;
    }

    public IoSession getResponseSession()
    {
        synchronized(lock)
        {
            return responseSession;
        }
    }

    public void setResponseSession(IoSession responseSession)
    {
        // The log call runs before the lock is taken; only the assignment is synchronized.
        WMSLoggerFactory.getLogger(null).info(JSON.substring("", 775 / 194) + tunnelingSessionId + "");
        synchronized(lock)
        {
            this.responseSession = responseSession;
        }
    }

    public RTPContext getRTPContext()
    {
        synchronized(lock)
        {
            return rtpContext;
        }
    }

    public String getRTSPTunnelingSessionId()
    {
        synchronized(lock)
        {
            return tunnelingSessionId;
        }
    }

    /**
     * Decodes one body from a request connection, and runs entirely under the lock.
     * hasRTSPHeaderCRLF means the body starts with a header block, which is skipped. Leftover
     * characters from earlier calls are put in front. If the decoded bytes hold a full RTSP
     * request, it is dispatched against the response connection.
     */
    public void handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean hasRTSPHeaderCRLF)
    {
        synchronized(lock)
        {
            RequestSession rs = (RequestSession)requestSessions.get(ioSession);
            // The first message from a connection registers it, so later partial data can be
            // buffered per connection.
            if(rs == null)
            {
                rs = new RequestSession(ioSession);
                requestSessions.put(ioSession, rs);
                WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(90 + 50, "") + tunnelingSessionId + "");
            }
            // With no response connection set, the body is not decoded or buffered; only the
            // registration above takes effect.
            if(responseSession != null)
            {
                ByteBuffer bb = requestMessage.getBody();
                byte readArray[] = bb.array();
                int readPos = 0;
                // Example: content length 140 with a header ending at offset 40 gives readPos 40
                // and readLength 100.
                int readLength = requestMessage.getContentLength();
                if(hasRTSPHeaderCRLF)
                {
                    int positions[] = RTSPRequestMessage.quickParseHeader(readArray, 0, readArray.length);
                    if(positions != null)
                    {
                        readPos = positions[0];
                        readLength -= readPos;
                    }
                }
                // A negative length, meaning the header runs past the content length, skips all
                // processing and leaves pendingData untouched.
                if(readLength >= 0)
                {
                    // prepend data left over from the previous POST
                    if(rs.pendingData != null)
                    {
                        // Example: 3 pending characters plus 10 new ones give a 13-byte array,
                        // with readPos reset to 0. pendingData is cleared here, so if decoding
                        // later fails these characters are gone.
                        byte b[] = new byte[rs.pendingData.length + readLength];
                        int p = 0;
                        System.arraycopy(rs.pendingData, 0, b, p, rs.pendingData.length);
                        p += rs.pendingData.length;
                        System.arraycopy(readArray, readPos, b, p, readLength);
                        p += readLength;
                        readLength = p;
                        readArray = b;
                        readPos = 0;
                        rs.pendingData = null;
                    }
                    if(readLength > 0)
                    {
                        // only complete base64 groups of four characters are decoded
                        int readLength4 = readLength - readLength % 4;
                        // Example: readLength 13 decodes only the first 12 characters. Whatever is
                        // left is kept by the branches below.
                        if(readLength4 > 0)
                        {
                            byte messageBody[] = null;
                            try
                            {
                                // On a decode failure the error is logged and messageBody stays
                                // null, so none of this call's data, including any just-merged
                                // pending data, is kept.
                                messageBody = Base64.decode(new String(readArray, readPos, readLength4));
                            }
                            catch(Exception e)
                            {
                                WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(86 - 24, "") + tunnelingSessionId + Base64.regionMatches(969 / 241, ""), e);
                            }
                            if(messageBody != null)
                            {
                                int messageBodyLen = messageBody.length;
                                boolean messageBodyIsComplete = false;
                                int positions[] = RTSPRequestMessage.quickParseHeader(messageBody, 0, messageBodyLen);
                                // positions[0] + positions[1] is the full length of one request,
                                // header plus content. Only when that many decoded bytes exist is
                                // the body trimmed to exactly one request.
                                if(positions != null && messageBodyLen >= positions[0] + positions[1])
                                {
                                    messageBodyLen = positions[0] + positions[1];
                                    messageBodyIsComplete = true;
                                }
                                if(!messageBodyIsComplete)
                                {
                                    // keep the encoded data until the rest of the request arrives
                                    System.out.println(JSON.substring("", 694 / 147) + readLength);
                                    // The whole encoded input is kept, including the part already
                                    // decoded, so the next call re-decodes the request from its
                                    // start.
                                    rs.pendingData = new byte[readLength];
                                    System.arraycopy(readArray, readPos, rs.pendingData, 0, rs.pendingData.length);
                                }
                                else
                                {
                                    // encoded length of the consumed request; the remainder is kept for later
                                    int readLength43 = (messageBodyLen / 3 << 2) + (messageBodyLen % 3 <= 0 ? 0 : 4);
                                    // Example: messageBodyLen 100 gives 33 << 2 = 132, plus 4 for
                                    // the partial group, so 136 characters. With readLength 150,
                                    // the last 14 characters are kept for the next call.
                                    if(readLength43 < readLength)
                                    {
                                        rs.pendingData = new byte[readLength - readLength43];
                                        System.arraycopy(readArray, readPos + readLength43, rs.pendingData, 0, rs.pendingData.length);
                                    }
                                    try
                                    {
                                        IVHost vhost = rtpContext.getVHost();
                                        RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.substring("", 127 - 118));
                                        // The message is tied to the response connection's session
                                        // info, so the adapter's handling and replies use that
                                        // connection.
                                        RtmpRequestMessage rrm = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
                                        rrm.setVHost(vhost);
                                        rrm.setBody(ByteBuffer.wrap(messageBody, 0, messageBodyLen));
                                        RTSPRequestAdapter.decodeMessage(responseSession, rrm, responseMessage);
                                        String requestRTSPSessionId = responseSessionInfo.getRTSPSessionId();
                                        // Only the first RTSP session id seen is latched; later
                                        // ids are ignored. closeSessionGET relies on it.
                                        if(rtspSessionId == null && requestRTSPSessionId != null)
                                            rtspSessionId = requestRTSPSessionId;
                                    }
                                    catch(Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(917 / 230, "") + tunnelingSessionId + Base64.regionMatches(-10 - 29, ""), e);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Fewer than four characters cannot be decoded, so all of them are
                            // kept.
                            rs.pendingData = new byte[readLength];
                            System.arraycopy(readArray, readPos, rs.pendingData, 0, readLength);
                        }
                    }
                }
            }
        }
    }

    /**
     * Idle events are forwarded only while a response connection is attached.
     */
    public void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        synchronized(lock)
        {
            if(responseSession != null)
                RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
        }
    }

    public long getCloseTime()
    {
        synchronized(lock)
        {
            return closeTime;
        }
    }

    /**
     * Acts only when ioSession is the current response connection. The RTP session is looked up
     * and the connection detached under the lock, but shutdownRTPSession runs after the lock is
     * released. A failure there is logged, and the final log records whether the connection was
     * detached.
     */
    public void closeSessionGET(IVHost vhost, IoSession ioSession)
    {
        boolean responseSessionIsClosed = false;
        RTPSessions rtpSessions = null;
        RTPSession session = null;
        synchronized(lock)
        {
            if(responseSession == ioSession)
            {
                if(rtspSessionId != null)
                {
                    rtpSessions = rtpContext.getSessions();
                    session = rtpSessions.getSession(rtspSessionId);
                }
                responseSession = null;
                closeTime = System.currentTimeMillis();
                responseSessionIsClosed = true;
            }
        }
        try
        {
            // Shuts down only a session that was found and is still connected.
            if(rtpSessions != null && session != null && session.isConnected())
                rtpContext.shutdownRTPSession(session);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(124 - 4, "") + tunnelingSessionId + Base64.regionMatches(-34 - -59, ""), e);
        }
        WMSLoggerFactory.getLogger(null).info(JSON.substring("", -16 - 37) + tunnelingSessionId + Base64.regionMatches(60 + 106, "") + responseSessionIsClosed);
    }

    /**
     * Removing the entry also drops any pending characters for that connection. The log reports
     * whether the connection had been registered.
     */
    public void closeSessionPOST(IVHost vhost, IoSession ioSession)
    {
        RequestSession rs = null;
        synchronized(lock)
        {
            rs = (RequestSession)requestSessions.remove(ioSession);
        }
        WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(55 - 2, "") + tunnelingSessionId + JSON.substring("", 252 / 50) + (rs != null));
    }

    /**
     * The sessions are copied under the lock and closed outside it, so the map can change during
     * the close calls without affecting the loop. One failed close is logged and the rest are
     * still attempted.
     */
    public void closeAllPOSTSessions()
    {
        List<RequestSession> sessionList = new ArrayList<RequestSession>();
        synchronized(lock)
        {
            sessionList.addAll(requestSessions.values());
        }
        for(Iterator<RequestSession> itr = sessionList.iterator(); itr.hasNext();)
        {
            RequestSession rs = itr.next();
            try
            {
                rs.session.close();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(25 - 39, "") + tunnelingSessionId + JSON.substring("", 1337 / 229), e);
            }
        }
    }

    /**
     * Detaches every connection without closing any of them, and leaves closeTime unchanged.
     */
    public void shutdown()
    {
        synchronized(lock)
        {
            requestSessions.clear();
            responseSession = null;
        }
        WMSLoggerFactory.getLogger(null).info(JSON.substring("", 39 * 33) + tunnelingSessionId + "");
    }




}
