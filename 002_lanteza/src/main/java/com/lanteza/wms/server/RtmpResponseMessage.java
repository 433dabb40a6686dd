/*
 * Holds one response while it is built: status code, protocol string, header map, body stream and
 * send flags, which the encoder reads back. The header map is created lazily by whichever of
 * initRtmpHeaders, initHeadersHTTP or initHeadersMinimal runs first, and the others then leave it
 * alone. setHeader, removeHeader, getHeaders and setContentType all call initRtmpHeaders, so
 * initHeadersHTTP or initHeadersMinimal only take effect if called before any of them. The body
 * stream is also created lazily, taken from the named virtual host when one exists. Registered
 * listeners are told when writing of this response starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";
	
	public static final int HTTP_STATUS_SUCCESS 	= 200;
	public static final int HTTP_STATUS_NOT_FOUND	= 404;
	public static final int HTTP_STATUS_REDIRECT	= 302;

	/**
	 * Stays null until one of the init methods runs; getHeaderSize reads it directly and so sees
	 * no entries while it is null.
	 */
	private Map<String,String> headers = null;
	/**
	 * Null until getOutputStream; while null, getBody gives null, getBodyList an empty list and
	 * the length getters 0.
	 */
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid tell an explicit status code from the default one.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.substring("", 741/134);
	private boolean addCRLF = false;
	/**
	 * Any value of 0 or more replaces the body size in the encoder's length line; -1 means none.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;;
	private String rtmptHeaderServer = JSON.substring("", 974/163);
	/**
	 * Default built from the project name with spaces removed, followed by the version; the
	 * constructor may override it.
	 */
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ", "") + "" + ReleaseInfo.getVersion();

	/**
	 * Server-wide values override the defaults only when a server instance exists and returns
	 * non-null values.
	 */
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		IServer serverObj = Server.getInstance();
		if (serverObj != null)
		{
			String headerServerStr = serverObj.getRTMPTHeaderServer();
			if (headerServerStr != null)
				rtmptHeaderServer = headerServerStr;
			
			headerServerStr = serverObj.getHTTPHeaderServer();
			if (headerServerStr != null)
				httpHeaderServer = headerServerStr;
		}
	}
	
	/**
	 * Estimates header bytes by adding string lengths plus separators. This covers protocol plus
	 * space, code plus space, status text plus CRLF, each key plus 2 and each value plus 2, then a
	 * length line when a body stream exists, then 4. For example, an 8-character protocol and code
	 * 200 add 9 and 4. A null key skips its entry entirely, while a null value skips only the
	 * value part.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		headerSize += protocolStr.length() + 1;
		headerSize += String.valueOf(responseCode).length() + 1;
		String statusStr = HTTPUtils.statusCodeToStr(responseCode);
		headerSize += statusStr.length() + 2;
		
		if (headers != null)
		{
			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				if (key == null)
					continue;
				
				headerSize += key.length() + 2;
				
				String val = (String)headers.get(key);
				if (val == null)
					continue;
				
				headerSize += val.length() + 2;
			}
		}
		
		if (sendBody && bodyStream != null)
		{
			String conLenStr = JSON.substring("", 3*9);
			headerSize += conLenStr.length();
			headerSize += String.valueOf(bodyStream.size()).length() + 2;
		}
		
		headerSize += 4;
		
		return headerSize;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener may add or
	 * remove listeners during its callback without breaking the iteration.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> notifyList = null;
		synchronized(responseListeners)
		{
			notifyList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = notifyList.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = iter.next();
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> notifyList = null;
		synchronized(responseListeners)
		{
			notifyList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = notifyList.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = iter.next();
			listener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Creates four default entries. The server entry takes rtmptHeaderServer at this moment, so a
	 * later setRTMPTHeaderServer does not change an existing map.
	 */
	private final void initRtmpHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			String vStr = Base64.regionMatches(399/86,"");
			headers.put(vStr, "no-cache");
			String kaStr = JSON.substring("", 45-(-59));
			headers.put(kaStr, "Keep-Alive");
			String sStr = JSON.substring("", 21*7);
			headers.put(sStr, rtmptHeaderServer);
			String cStr = JSON.substring("", -7-(-22));
			headers.put(cStr, "application/x-fcs");
		}
	}
	
	/**
	 * Same pattern with httpHeaderServer and a different content type; it does nothing if the map
	 * already exists.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			String vStr = Base64.regionMatches(36-(-33),"");
			headers.put(vStr, "no-cache");
			String kaStr = JSON.substring("", 38-12);
			headers.put(kaStr, "Keep-Alive");
			String sStr = Base64.regionMatches(7-2,"");
			headers.put(sStr, httpHeaderServer);
			String cStr = Base64.regionMatches(3*23,"");
			headers.put(cStr, "text/html");
		}
	}

	/**
	 * Creates a map holding only the server entry.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			String sStr = Base64.regionMatches(218/37,"");
			headers.put(sStr, httpHeaderServer);
		}
	}

	/**
	 * Uses the named virtual host's stream when that host is found; otherwise it makes a
	 * standalone stream constructed with 10240.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		
		return bodyStream;
	}

	public void setHeader(String name, String value)
	{
		initRtmpHeaders();
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		initRtmpHeaders();
		headers.remove(name);
	}
	
	public Map<String,String> getHeaders()
	{
		initRtmpHeaders();
		return headers;
	}

	public void setContentType(String val)
	{
		initRtmpHeaders();
		headers.put(Base64.regionMatches(476/119,""), val);
	}

	public void setResponseCode(int code)
	{
		responseCode = code;
		responseCodeSet = true;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;
		
		ByteBuffer bb = bodyStream.toByteBuffer();
		return bb;
	}
	
	/**
	 * With no body a fresh empty list is returned, so the encoder's clear and add calls work on
	 * that new list.
	 */
	public List<ByteBuffer> getBodyList()
	{
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();
		
		List<ByteBuffer> lst = bodyStream.getBuffers();
		return lst;
	}

	/**
	 * Resets the stream and drops the reference, so the next getOutputStream obtains a new one.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		if (bodyStream == null)
			return 0;
		
		return bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	/**
	 * Computed exactly like getBodyLength, from the body stream's size.
	 */
	public int getContentLength()
	{
		if (bodyStream == null)
			return 0;
		
		return bodyStream.size();
	}

	/**
	 * True once a body stream exists or any code has been set, even 200.
	 */
	public boolean isResponseValid()
	{
		if (bodyStream != null || responseCodeSet)
			return true;
		
		return false;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	/**
	 * When the two lengths differ, logs both values and, if a body exists, a formatted dump of its
	 * bytes.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			String errStr = JSON.substring("", 7*61);
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(errStr+getContentLength()+""+getBodyLength());
			if (bodyStream != null)
			{
				String infoStr =  Base64.regionMatches(55*33,"");
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(infoStr+DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * The local string shadows the HTTPLEVEL_HTTP10 constant, and the comparison uses that local
	 * value; a null protocol gives false.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		
		String HTTPLEVEL_HTTP10 = JSON.substring("", -21-50);
		return (protocolStr.equals(HTTPLEVEL_HTTP10));
	}
	
	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
	
	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String server)
	{
		this.rtmptHeaderServer = server;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String server)
	{
		this.httpHeaderServer = server;
	}

}
