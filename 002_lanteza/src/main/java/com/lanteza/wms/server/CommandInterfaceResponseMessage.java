/*
 * Holds an outgoing response for the encoder to write: protocol text, a status code defaulting to
 * 200, headers, a body and a byte array key. Headers use a second map from lower-case name to
 * original name, so getHeader ignores case.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = JSON.substring("",49*55);
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String,String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String,String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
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
	
	/**
	 * Returns a copy of the names, which the encoder iterates to write one line per header.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		
		ret.addAll(headers.keySet());
		
		return ret;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public byte[] getBody()
	{
		return body;
	}
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	/**
	 * Encodes with the charset named by JSON.substring. If encoding fails or body is null, the
	 * exception is swallowed and the previous body stays.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(JSON.substring("",869/199));
		}
		catch(Exception e){}
	}
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
	
	
	
	
}
