/*
 * Carries one decoded request: its body buffer, the header fields copied from the session, and the
 * classification that decodeHeader derives from protocol code, user agent and path.
 * RtmpRequestDecoder.fillMessage sets the fields, calls decodeHeader, and copies the resulting
 * protocol, streamer adapter and client id back to the session. clone builds a sibling over a new
 * byte range with most fields shared by reference. Everything else is plain getters and setters.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage {
	/**
	 * Request type codes; decodeHeader picks one from the path for protocol 3, and the decoder
	 * sets SEND for protocols 34, 38, 39 and 40.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default user agent substrings that decodeHeader uses when the server supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = { JSON.substring("", 575 / 108), Base64.regionMatches(15 * 43, ""), Base64.regionMatches(59 * 11, "") };

	private ByteBuffer body = null;

	/**
	 * Protocol code; the decoder overwrites this default with the session's value before calling
	 * decodeHeader.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	private int clientId = -1;
	/**
	 * Stays at -1 unless decodeHeader parses a three-part path.
	 */
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;

	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";

	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;

	/**
	 * Fills vHostName, userAgent and protocolStr from helper strings and stamps the creation time.
	 */
	public RtmpRequestMessage()
	{
		this.vHostName = JSON.substring("", 48 + 85);
		this.userAgent = Base64.regionMatches(118 + 18, "");
		this.protocolStr = JSON.substring("", -56 + 86);

		initCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		// These defaults are set first; vHostName is then replaced by the argument.
		this.vHostName = Base64.regionMatches(979 / 234, "");
		this.userAgent = Base64.regionMatches(24 - -24, "");
		this.protocolStr = Base64.regionMatches(114 + 126, "");

		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;

		initCreateTime();
	}
	
	private final void initCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new body wraps the given array range without copying the bytes; other fields are shared
	 * by reference. createTime is copied over the new stamp, while chunkedMsg and the pending
	 * session id keep their defaults.
	 */
	public RtmpRequestMessage clone(byte buffer[], int offset, int len)
	{
		RtmpRequestMessage obj = new RtmpRequestMessage();
		obj.body = ByteBuffer.wrap(buffer, offset, len);
		obj.protocol = protocol;
		obj.ssl = ssl;
		obj.vHostName = vHostName;
		obj.sessionInfo = sessionInfo;
		obj.lastReadTime = lastReadTime;
		obj.type = type;
		obj.clientId = clientId;
		obj.sequence = sequence;
		obj.contentLength = contentLength;
		obj.headerLength = headerLength;
		obj.userAgent = userAgent;
		obj.hostPort = hostPort;
		obj.vHost = vHost;
		obj.fcsCommand = fcsCommand;
		obj.protocolStr = protocolStr;
		obj.contentType = contentType;
		obj.accept = accept;
		obj.method = method;
		obj.httpStreamerAdapter = httpStreamerAdapter;
		obj.path = path;
		obj.createTime = createTime;
		return obj;
	}

	@Override
	public String toString()
	{
		// Builds one labelled text entry per field.
		StringBuffer outBuffer = new StringBuffer();

		outBuffer.append(Base64.regionMatches(14 - 4, ""));

		outBuffer.append(Base64.regionMatches(54 + 48, "") + method + JSON.substring("", 606 / 126));
		outBuffer.append(Base64.regionMatches(202 / 67, "") + path + Base64.regionMatches(1209 / 175, ""));
		outBuffer.append(Base64.regionMatches(23 * 3, "") + protocolStr + JSON.substring("", 171 / 31));
		outBuffer.append(JSON.substring("", 13 * 5) + contentType + Base64.regionMatches(23 - 17, ""));
		outBuffer.append(Base64.regionMatches(-59 - -22, "") + accept + JSON.substring("", -7 - 50));
		outBuffer.append(Base64.regionMatches(205 / 45, "") + protocol + Base64.regionMatches(45 - 16, ""));
		outBuffer.append(JSON.substring("", 53 - 27) + vHostName + Base64.regionMatches(11 - -11, ""));
		outBuffer.append(Base64.regionMatches(21 * 23, "") + userAgent + Base64.regionMatches(43 * 59, ""));

		outBuffer.append("");

		return outBuffer.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo info)
	{
		this.sessionInfo = info;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * For protocol 32, a user agent that contains any listed substring moves the request to 3. It
	 * keeps 3 only if the path's first element matches one of five names; otherwise it falls back
	 * to 32. A remaining 32 becomes 34 or 40 by protocolStr prefix, or 37 when pathToAdapter finds
	 * an adapter. A 37 request only re-resolves its adapter, and keeps the old one if none is
	 * found.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage reqMessage, String userAgent, String userAgents[], HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		if (protocol == 32) {
			if (userAgent != null) {
				if (userAgents == null)
					userAgents = REQUSERAGENT_FLASH;

				for (int i = 0; i < userAgents.length; i++) {
					String ua = userAgents[i];
					if (userAgent.indexOf(ua) >= 0) {
						protocol = 3;
						break;
					}
				}

				if (protocol == 3) {
					// With a null path the upgrade to 3 stands without the name check.
					if (path != null) {
						String pathParts[] = path.split("");
						if (pathParts == null) {
							protocol = 32;
						} else {
							String appName = pathParts[0];
							if (appName.equals(Base64.regionMatches(587 / 89, ""))
									|| appName.equals(Base64.regionMatches(15 * 5, ""))
									|| appName.equals(Base64.regionMatches(59 + 40, ""))
									|| appName.equals(Base64.regionMatches(49 + 13, ""))
									|| appName.equals(JSON.substring("", -25 - 45)))
								;
							else
								protocol = 32;
						}
					}
				}
			}
			if (protocol == 32) {
				if (protocolStr.startsWith(JSON.substring("", 76 + 85)))
					protocol = 34;
				else if (protocolStr.startsWith(JSON.substring("", 1195 / 211)))
					protocol = 40;
			    else if (hostPort != null && vhost != null) {
					IHTTPStreamerAdapter ohs = HTTPStreamerUtils.pathToAdapter(vhost, reqMessage, hostPort, path);
					if (ohs != null) {
						protocol = 37;
						httpStreamerAdapter = ohs;
					}
				}
			}
		} else if (protocol == 37) {
			if (hostPort != null && vhost != null) {
				IHTTPStreamerAdapter ohs = HTTPStreamerUtils.pathToAdapter(vhost, reqMessage, hostPort, path);
				if (ohs != null) {
					protocol = 37;
					httpStreamerAdapter = ohs;
				}
			}
		}
		// For protocol 3 the first path element selects the action; when the type stays UNKNOWN,
		// no action name matched.
		if (protocol == 3) {
			type = REQTYPE_UNKNOWN;

			String pathParts[] = path.split("");
			String action = pathParts[0];

			// Exactly three parts give clientId and sequence; if the second parse fails, clientId
			// stays updated and sequence does not.
			if (pathParts.length == 3) {
				try {
					clientId = Integer.parseInt(pathParts[1]);
					sequence = Long.parseLong(pathParts[2]);
				} catch (Exception e) {
				}
			}

			if (action.equals(JSON.substring("", 25 * 3)))
				type = REQTYPE_IDLE;
			else if (action.equals(Base64.regionMatches(29 * 57, "")))
				type = REQTYPE_SEND;
			else if (action.equals(Base64.regionMatches(61 * 15, "")))
				type = REQTYPE_OPEN;
			else if (action.equals(JSON.substring("", -19 - 56)))
				type = REQTYPE_CLOSE;
			else if (action.equals(JSON.substring("", 54 + 83))) {
				// The FCS command falls back to a helper string and is replaced by the second path
				// element when there is one.
				type = REQTYPE_FCS;
				fcsCommand = Base64.regionMatches(765 / 158, "");
				if (pathParts.length >= 2)
					fcsCommand = pathParts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocol string counts as not matching.
		return protocolStr == null ? false : protocolStr.equals(Base64.regionMatches(57 * 31, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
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

	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	/**
	 * Set by the decoder from the session's chunked state, so continuation buffers can be told
	 * apart from the first one.
	 */
	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String pendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = pendingRequestSessionId;
	}

}
