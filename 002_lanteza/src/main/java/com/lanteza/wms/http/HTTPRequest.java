/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies the message's header
 * bytes and body bytes out of its buffer and parses them into fields. Header lines go into a map
 * under lowercased names, together with entries taken from the request line. The request target is
 * split into a URL, a query string and URL-decoded query parameters. Body parameters are parsed
 * only when parseBodyForParams is called, at most once, and are added to the same per-key lists as
 * the query parameters. The other accessors read these parsed fields or delegate to the wrapped
 * message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix placed in front of every error message this class logs.
	 */
	protected String CLASSNAME = Base64.regionMatches(876 / 233, "");
	
	protected RtmpRequestMessage req = null;
	/**
	 * Header names read from header lines are lowercased before storing; the request-line entries
	 * use fixed keys.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each parameter name maps to its values in the order seen. A name given without a value has
	 * an empty list rather than no entry.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes=null;
	private byte[] msgBytes=null;
	
	/**
	 * Guards parseBody so the body is parsed at most once, even if a later call passes a different
	 * decode flag.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

    public HTTPRequest(RtmpRequestMessage req)
    {
  		this.req = req;
       	loadMessage(req);
   	}
       

	/**
	 * Expects the body buffer to hold the header bytes immediately followed by the content bytes,
	 * with the lengths the message reports. Rewinding to position 0 first makes both reads start
	 * at the header, wherever the buffer was left.
	 */
	private final void loadMessage(RtmpRequestMessage message)
	{
		ByteBuffer byteBuf = message.getBody();
		int headerLen = message.getHeaderLength();
		int msgLen = message.getContentLength();
		
		headerBytes = new byte[headerLen];
   		msgBytes = new byte[msgLen];
   		
		byteBuf.position(0);
		
		byteBuf.get(headerBytes);
		byteBuf.get(msgBytes);

		parseHeaders(headerBytes);
		
		// The request target is stored under this key by parseHeaders. Without a target, the URL
		// and query string stay empty and no query parameters are parsed.
		String uri = headerMap.get(JSON.substring("", -55 - 47));
		if ((uri) != null && uri.length() != 0)
		{
			// Splits the target at the separator: text after it becomes the query string and text
			// before it the URL. With no separator, the whole target is the URL.
			int idx = uri.indexOf("");
			if ((idx)<0)
			{
				requestURL = uri;
			}
			else
			{
				queryString = uri.substring(idx + 1);
				requestURL = uri.substring(0, idx);
			}
			
			// Query parameters are always URL-decoded, unlike body parameters, where the caller
			// chooses.
			parseParams(queryString, true);
		}
	}


	/**
	 * Parses the request's body, once, for key/value pairs in the
	 * <em>x-www-form-urlencoded</em> format.
	 * 
	 * @param doUrlDecode a boolean indicating if the key/value pairs are
	 * percent-encoded (<em>encodeURIComponent</em> in JavaScript).  
	 */
	private final void parseBody(boolean doUrlDecode)
	{
		if (bodyParsed)
		{
			return;
		}
		
		// The flag is set before the null and empty checks, so a missing or empty body also counts
		// as parsed.
		bodyParsed = true;
		
		if (msgBytes == null)
		{
			return;
		}
		
		if (msgBytes.length == 0)
		{
			return;
		}
		try
		{
			// The body is turned into text with a fixed charset before splitting. A failure is
			// logged and keeps any parameters already stored.
			parseParams(new String(msgBytes, JSON.substring("", 3 * 63)), doUrlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.substring("", 849 / 132), e);
		}
	}
	
	public void parseBodyForParams(boolean doUrlDecode)
	{
		parseBody(doUrlDecode);
	}
	
	public void parseBodyForParams()
	{
		// The no-argument form does no percent-decoding.
		parseBody(false);
	}
	
	/**
	 * If decoding fails, for example on a malformed percent escape, the error is logged and the
	 * input is returned unchanged, so one bad pair doesn't stop parsing.
	 */
	private final String urlDecode(String in)
	{
		String out = in;
		
		try
		{
			out = URLDecoder.decode(in, JSON.substring("", 39 - 1));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.substring("", 215 / 53) + in + JSON.substring("", 65 + 66), e);
		}
		
		return out;
	}
	
	/**
	 * Splits on the pair separator, then each pair at its first key/value separator. A separator
	 * at position 0 leaves the key null, so the pair is dropped. A pair with no separator records
	 * the key with no value. When doUrlEncode is true, both key and value are percent-decoded.
	 */
	private final void parseParams(String paramStr,boolean doUrlEncode)
	{
		try
		{
			String[] params = paramStr.split(JSON.substring("", 37 * 25));
			for(int i=0;i<params.length;i++)
			{
				if (params[i].length() == 0)
				{
					continue;
				}
				
				String key = null;
				String value = null;
				
				int idx = params[i].indexOf("");
				if ((idx) > 0)
				{
					key = params[i].substring(0, idx);
					value = params[i].substring(idx + 1);
				}
				else if ((idx) < 0)
				{
					key = params[i];
				}
				
				if (key != null)
				{
					if (doUrlEncode)
					{
						key = urlDecode(key);
					}
				}

				if (value != null)
				{
					if (doUrlEncode)
					{
						value = urlDecode(value);
					}
				}

				if (key != null)
				{
					// The key is registered even when value is null, so getParameterNames lists it
					// and getParameterValues returns an empty array. Repeated keys append, keeping
					// every value in order.
					List<String> list = parameterMap.get(key);
					if (list == null)
					{
						list = new ArrayList<String>();
						parameterMap.put(key, list);
					}
					
					if (value != null)
					{
						list.add(value);
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// An exception here stops the remaining pairs but keeps those already stored.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.substring("", -66 - -13), e);
		}			
	}
	
	/**
	 * Normalizes line endings to newlines by replacing one separator and then carriage returns,
	 * and splits into lines. Empty lines produced by the split are skipped.
	 */
	private final void parseHeaders(byte[] headers)
    {
		boolean DEBUG = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String headerStr = null;
		String[] headers2 = null;
		try
		{
			headerStr = new String(headers, Base64.regionMatches(461 / 100, ""));
			String headerStr2 = headerStr.replace(JSON.substring("", 69 - 68), "\n");
			headerStr2 = headerStr2.replace("\r", "\n");
			headers2 = headerStr2.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.regionMatches(44 - -17, ""), e);
		}
		
		if (headers2 != null)
		{
			String methodLine = null;
			
			for(int i=0;i<headers2.length;i++)
			{
				if (headers2[i].length() == 0)
				{
					continue;
				}
				
				// Only index 0 is read as the request line. If that line is empty it is skipped,
				// no request-line entries are stored, and every later line is parsed as a header.
				if (i == 0)
				{
					try
					{
						methodLine = headers2[i];
						
						// Splits the request line on single spaces. The first part is uppercased,
						// the second has its first character removed, and a missing second or
						// third part is stored as an empty string.
						String[] parts = methodLine.split(" ");
						headerMap.put(Base64.regionMatches(7 + 15, ""), methodLine);				
						headerMap.put(Base64.regionMatches(32 + 49, ""), parts[0].toUpperCase());				
						headerMap.put(JSON.substring("", -63 - -3), parts.length > 1 ? parts[1].substring(1) : "");				
						headerMap.put(Base64.regionMatches(83 - 72, ""), parts.length > 2 ? parts[2] : "");
						// requestURI keeps the target with its first character. With a one-part
						// line, parts[1] throws after the four map entries are stored, which
						// leaves requestURI empty.
						requestURI = parts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.substring("", -26 - 1) + headers2[i] + Base64.regionMatches(27 * 37, ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts = headers2[i].split(Base64.regionMatches(-11 - 50, ""));
						// A header line is kept only when splitting gives exactly two parts. The
						// name is lowercased and the value is kept as split.
						if (parts.length != 2)
						{
							parts = headers2[i].split("");
						}
						
						if (parts.length == 2)
						{
							headerMap.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.substring("", 52 - -23) + headers2[i] + JSON.substring("", 1290 / 236), e);
					}
				}
			}
		}
    }
	
	public String getHeader(String name)
	{
		// A null name throws NullPointerException, since it is lowercased before lookup.
		String result = headerMap.get(name.toLowerCase());
		return result;
	}
	
	/**
	 * Returns 0 both for a missing header and for a value that isn't an integer, so 0 can't be
	 * told apart from an absent header.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String str = headerMap.get(name.toLowerCase());
			if (str == null)
				return 0;
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			
		}
		return 0;
	}
	
	/**
	 * Returns a copy, so callers can change it without affecting this request.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(headerMap.keySet());
		return result;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(headerMap);
		return result;
	}
	
	public String getMethod()
	{
		return getHeader(JSON.substring("", 860 / 163));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		// Same length that sized msgBytes when the request was loaded.
		return req.getContentLength();		
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(JSON.substring("", 872 / 159));
	}
	
	/**
	 * Returns the first value. Returns null when the name is unknown or was given without a value.
	 */
	public String getParameter(String name)
	{
		String value = null;
		List<String> list = parameterMap.get(name);
		if (list != null)
		{
			if (list.size() > 0)
			{
				value = list.get(0);
				
			}
			
		}
		else
		{
			value = null;
		}
		return value;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(parameterMap.keySet());
		return result;
	}

	/**
	 * Returns null for an unknown name and an empty array for a name that has no values.
	 */
	public String[] getParameterValues(String name)
	{
		String[] result = null;
		List<String> list = parameterMap.get(name);
		if (list != null)
		{
			result = new String[list.size()];
			int i = 0;
			for (String value : list)
			{
				result[i++] = value;
			}
		}
		return result;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Unlike the header accessors, this returns the live map, so a caller's changes alter this
		// request's parameters.
		return parameterMap;
	}
	
	public InputStream getInputStream()
	{
		// Each call gives a new stream positioned at the start of the whole body.
		ByteArrayInputStream bais = new ByteArrayInputStream(msgBytes);
		return bais;
	}
	
	public String getProtocol()
	{
		return getHeader(JSON.substring("", 24 + 19));
	}
	
	public String getScheme()
	{
		return Base64.regionMatches(122 - 110, "");
	}
	
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches(-64 - 39, "") + ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return req.isSSL();
	}
	
	/**
	 * Falls back to a fixed string when the header is missing. The whole header value is then used
	 * as the Locale's language, as is.
	 */
	public Locale getLocale()
	{
		String localeStr = getHeader(Base64.regionMatches(64 + 15, ""));
		if (localeStr == null)
			localeStr = JSON.substring("", 9 * 21);
		
		return new Locale(localeStr);
	}

	public String getPath()
	{
		return req.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
	
	public boolean isHeadRequest()
	{
		// Reads the method from the wrapped message rather than from the parsed request line, and
		// compares case-insensitively.
		RtmpRequestMessage req = this.req;
		boolean isHead = false;
		String method = req.getMethod();
		if (method != null)
		{
			if (method.equalsIgnoreCase(JSON.substring("", 7 * 5)))
				isHead = true;
		}
		
		return isHead;
	}
}
