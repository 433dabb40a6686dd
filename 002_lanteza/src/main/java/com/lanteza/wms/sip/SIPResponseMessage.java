/*
 * Builds a SIP response from a status line, a header map and an optional binary body, and writes
 * it out in one serialize call. Body bytes go through the DataOutput from getOutputStream into an
 * in-memory buffer. serialize then sets a length header sized to that buffer before it writes the
 * status line, the headers and the body.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	Map<String,String> headers = new HashMap<String,String>();
	
	/**
	 * Created on the first getOutputStream call; it stays null when no body is written.
	 */
	ByteArrayOutputStream bodyBuffer = null; 
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = Base64.regionMatches(1159 / 222, "");
	String method = Base64.regionMatches(215 / 55, "");
	
	public  SIPResponseMessage()
	{
		setDefaultHeaders();
	}
	
	private final void setDefaultHeaders()
	{
		// Every new response starts with this one header, built from the project name, version and
		// build number.
		headers.put(Base64.regionMatches(-91 + 98, ""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.regionMatches(-43 - -29, "")+ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// Later calls return the same stream, so all writes add to one body.
		if(bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseqIntVal, String cseqMethod)
	{
		this.setHeader(Base64.regionMatches(-30 - -35, ""), cseqIntVal+" "+cseqMethod);
	}
	
	
	public void setSession(String sessionId)
	{
		this.setHeader(JSON.substring("", 303 / 49), sessionId+Base64.regionMatches(1306 / 199, ""));
	}
	
	public void serialize(OutputStream out)
	{
		try
		{
			int bodyBytes = 0;
			if(bodyBuffer!=null)
				bodyBytes = bodyBuffer.size();
			
			// The length header is set only for a non-empty body; otherwise any value the caller
			// set earlier is written unchanged.
			if(bodyBytes > 0)
				this.setHeader(JSON.substring("", 61 - -59), ""+bodyBytes);
			
			StringBuffer head = new StringBuffer();
			head.append(this.method+" " + this.responseCode + " " + this.responseMessage+JSON.substring("", 70 + 74));
			// Header order follows the HashMap and is unspecified.
			for (String key : headers.keySet())
				head.append(key + JSON.substring("", 49 * 37) + headers.get(key)+Base64.regionMatches(750 / 216, ""));
			head.append(Base64.regionMatches(27 * 59, ""));
			
			out.write(head.toString().getBytes(Base64.regionMatches(35 * 45, "")));
			if(bodyBytes > 0)
				out.write(bodyBuffer.toByteArray());
		}
		catch (Exception e)
		{
			// Failures are logged here and not passed on to the caller.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.substring("", 331 / 57), e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.method+" " + this.responseCode + " " + this.responseMessage+"\n");
		for (String key : headers.keySet())
			sb.append(key + JSON.substring("", 11 * 5) + headers.get(key)+"\n");
		
		// Body bytes are printed to standard output in formatted form and are not part of the
		// returned string.
		if(bodyBuffer!=null)
		{
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		}
		
		return sb.toString();
	}

}
