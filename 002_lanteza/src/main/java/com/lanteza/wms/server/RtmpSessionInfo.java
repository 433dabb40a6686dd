/*
 * Per-connection state that the encoder fetches from the session attributes, where encode reads
 * isSSL. It holds connection flags and the protocol code, per-request values that resetHeader
 * clears between requests, and a message queue. It also holds RTSP data with RTP interleave
 * handlers by channel, HTTP streamer sessions and chunked-message progress. Most fields are plain,
 * unsynchronized fields. The HTTP session set and the handler map are guarded by locks on
 * themselves, and the pending request sits in an AtomicReference so that it can be taken only
 * once.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	public static final byte PROTOCOL_UNKNOWN 					= 0;
	public static final byte PROTOCOL_RTMP 						= 1;
	public static final byte PROTOCOL_RTMPT 					= 3;
	public static final byte PROTOCOL_WOWZ 						= 4;
	public static final byte PROTOCOL_MEDIACASTER 				= 16;
	public static final byte PROTOCOL_NETCONNECTION 			= 17;
	public static final byte PROTOCOL_UNKNOWNHTTP 				= 32;	
	public static final byte PROTOCOL_HTTP 						= 33;
	public static final byte PROTOCOL_RTSP 						= 34;
	public static final byte PROTOCOL_RTSPHTTP 					= 35;
	public static final byte PROTOCOL_MMSH 						= 36;
	public static final byte PROTOCOL_HTTPSTREAMER 				= 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET 			= 38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST			= 39;
	public static final byte PROTOCOL_SIP						= 40;
	
// connection vars
	private boolean open = false;
	private boolean closed = false;
	/**
	 * incReqIndex pre-increments this value, so from 0 the first call returns 1.
	 */
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = PROTOCOL_UNKNOWN;
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * Changed by incInHandler and decInHandler with plain ++ and --, which are not atomic.
	 */
	private int inHandlerCount = 0;
	
// per header vars
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	
// per session vars
	private String protocolStr = JSON.substring("", 87-41);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	
// RTSP vars
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	/**
	 * Unsynchronized list; getLeftovers hands out this list itself, not a copy.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

// Misc
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Holds at most one request; getAndClearPendingRequest swaps it out atomically.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	
// HTTPStreamer vars
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

// RTSP request timeout
	private int rtspRequestTimeout = 10000;

	private int lowLevelIsSending = 0;
	
// Chunked Messages
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * While this is false, resetHeader keeps chunkedInfo, so a chunked message survives the
	 * per-request resets.
	 */
	private boolean chunkedMsgDone = false;
	
	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}
	
	public void addHTTPSession(IHTTPStreamerSession session)
	{
		addHTTPSession(session, 0);
	}

	/**
	 * A maxSessions of 0 or less means no limit. Otherwise a session is silently not added once
	 * the set has maxSessions entries: with a limit of 2 and 2 stored, a third is ignored.
	 */
	public void addHTTPSession(IHTTPStreamerSession session, int maxSessions)
	{
		synchronized (httpSessions)
		{
			if (maxSessions <= 0 || httpSessions.size() < maxSessions)
			{
				httpSessions.add(session);
			}
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so changes to the result do not touch the stored set.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		Set<IHTTPStreamerSession> httpSessionsTmp = new HashSet<IHTTPStreamerSession>();
		synchronized (httpSessions)
		{
			httpSessionsTmp.addAll(httpSessions);
		}
		
		return httpSessionsTmp;
	}
	
	/**
	 * Atomic swap: when two threads race, only one of them receives the request and the other gets
	 * null.
	 */
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}
	
	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}

	public void setPendingRequest(RtmpRequestMessage request)
	{
		pendingRequest.set(request);
	}

	public boolean isPendingRequest()
	{
		return pendingRequest.get() != null;
	}
	
	/**
	 * Clears per-request values between requests. If chunkedInfo is set and chunkedMsgDone is
	 * false, chunkedInfo is kept. After setChunkedMsgDone(true), the next reset drops it. The flag
	 * itself is always cleared.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean opened)
	{
		this.open = opened;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getReqIndex()
	{
		return reqIndex;
	}

	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}
	
	public int incReqIndex()
	{
		return ++reqIndex;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	/**
	 * The two tunneling protocols count as having a header even when headerLength is 0.
	 */
	public boolean gotHeader()
	{
		if (headerLength > 0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * For example, a 200-byte header with 1000 bytes of content gives 1200.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler()
	{
		return inHandlerCount;
	}

	public int incInHandler()
	{
		return ++inHandlerCount;
	}

	public int decInHandler()
	{
		return --inHandlerCount;
	}
	
	/**
	 * ArrayList.remove(0) throws IndexOutOfBoundsException on an empty queue, so callers check
	 * isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue()
	{
		Object queueObj = messageQueue.remove(0);
		return queueObj;
	}

	public boolean isMessageQueueEmpty()
	{
		return (messageQueue.size() == 0); 
	}

	/**
	 * For example, [a, null] stays unchanged when another null is added, becomes [a, null, b] when
	 * b is added, and then accepts a null again. The list is unsynchronized.
	 */
	public void addMessageQueue(Object queueObj)
	{
		boolean addMsg = true;

		// a null is not queued directly after another null
		if (queueObj == null && messageQueue.size() > 0 && messageQueue.get(messageQueue.size()-1) == null)
			addMsg = false;

		if (addMsg)
			messageQueue.add(queueObj);
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return server;
	}
	
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}
	
	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		this.leftovers.add(leftover);
	}
	
	public boolean isLeftover()
	{
		return (leftovers.size() > 0);
	}
	
	public void clearLeftover()
	{
		this.leftovers.clear();
	}
	
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}
	
	/**
	 * Looks up the handler for this channel under the map's lock; an unregistered channel gives
	 * null.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		IRTPMessageHandler rtpInterleaveHandler = null;
		
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandler = rtpInterleaveHandlers.get(new Integer(channel)) ;
		}
		
		return rtpInterleaveHandler;
	}
	
	/**
	 * A second handler for the same channel replaces the first.
	 */
	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler rtpMessageHandler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.put(new Integer(channel), rtpMessageHandler);
		}
	}
	
	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
	
	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastWriteBytes)
	{
		this.lastBytesToWriteBytes = lastWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long bytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = bytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}
	
	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}
	
	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}

	/**
	 * True from setChunkedInfo with a non-null value until resetHeader runs with chunkedMsgDone
	 * set, or until a null is set.
	 */
	public boolean inChunkedMessage()
	{
		return (chunkedInfo != null);
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

}
