/*
 * Holds one parsed request: method, path, protocol text, length, headers, an optional body, a
 * session reference and query parameters. Headers and query parameters each live in a map keyed by
 * the original name. A second map goes from the lower-case name to that original name, which lets
 * lookups ignore case. decodeMessage reads path, so it depends on setPath having been called
 * first, as the decoder does.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = JSON.substring("",25*5);
	private int contentLength = 0;
	private Map<String,String> headers = new HashMap<String,String>();
	private Map<String,String> lowerCaseHeaderNames = new HashMap<String,String>();
	private Map<String,String> queryParams = new HashMap<String,String>();
	private Map<String,String> lowerCaseQueryNames = new HashMap<String,String>();
	private byte[] body = null;
	
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage()
	{
		
	}
	
	/**
	 * Copies each entry returned by HTTPUtils.splitQueryStr into queryParams and indexes its
	 * lower-case name. Any exception is swallowed, leaving whatever entries were added so far.
	 */
	public void decodeMessage()
	{
		try
		{
			if(path != null)
			{
				int pos = path.indexOf("");
				if(pos >= 0)
				{
					Map params = HTTPUtils.splitQueryStr(path.substring(pos+1));
					if(params != null)
					{
						Set<String> keys = params.keySet();
						for(String key : keys)
						{
							// The raw-typed put below stores the value exactly as returned, and
							// getQueryParam later casts it to String.
							Object valObj = params.get(key);
							((Map)queryParams).put(key, valObj);
							lowerCaseQueryNames.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Keys that differ only in case both stay in headers, but the index points at the last one
	 * set. For example, after setHeader("A",x) and setHeader("a",y), getHeader("A") returns y.
	 */
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
		lowerCaseHeaderNames.put(key.toLowerCase(), key);
	}
	
	public String getHeader(String key)
	{
		String ret = null;
		
		String keyIgnoreCase = lowerCaseHeaderNames.get(key.toLowerCase());
		if(keyIgnoreCase != null)
			ret = (String)headers.get(keyIgnoreCase);
		
		return ret;
	}
	
	public String getQueryParam(String key)
	{
		String ret = null;
		
		String keyIgnoreCase = lowerCaseQueryNames.get(key.toLowerCase());
		if(keyIgnoreCase != null)
			ret = (String)queryParams.get(keyIgnoreCase);
		
		return ret;
	}
	
	public Set<String> getQueryNames()
	{
		// Returns a fresh copy, so callers can change it without touching the message.
		Set<String> ret = new HashSet<String>();
		
		ret.addAll(queryParams.keySet());
		
		return ret;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		
		ret.addAll(headers.keySet());
		
		return ret;
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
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
	 * Returns the live map; entries added through it skip the lower-case index, so getHeader may
	 * not find them.
	 */
	public Map<String, String> getHeaderMap() 
	{
		return headers;
	}
	
	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

}
