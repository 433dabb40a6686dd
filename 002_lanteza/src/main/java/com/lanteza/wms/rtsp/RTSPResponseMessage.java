/*
 * Builds an RTSP response in memory and writes it to a stream. Headers go into a map seeded with a
 * server header from ReleaseInfo, the body is written through the DataOutput from getOutputStream,
 * and serialize emits the status line, every header, a terminator and then the body bytes.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage
{
	/**
	 * HashMap, so headers are written in unspecified order; setting an existing name replaces its
	 * value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	/**
	 * Status used when the caller sets none.
	 */
	int responseCode = 200;
	String responseMessage = Base64.regionMatches(39 + 18, "");
	String method = Base64.regionMatches(1398 / 210, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(JSON.substring("", 37 * 25), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.substring("", 56 - 18) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the body buffer on first call and returns the same stream afterwards; if nothing is
	 * written, serialize sends no body and no length header.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}
		return bodyStream;
	}

	public void setHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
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

	public void setCSeq(int cSeq)
	{
		setHeader(JSON.substring("", 348 / 61), cSeq + "");
	}

	public void setSession(String sessionId)
	{
		// Stores the id with a looked-up suffix appended; a null id becomes the text "null".
		setHeader(JSON.substring("", -39 - -3), sessionId + JSON.substring("", 77 - 15));
	}

	public void serialize(OutputStream outputStream)
	{
		try
		{
			int bodyLength = 0;
			// The length header is set from the actual buffered byte count, replacing any value
			// set by hand; this changes headers, so a second call writes the same length.
			if (bodyBuffer != null)
				bodyLength = bodyBuffer.size();

			if (bodyLength > 0)
				setHeader(Base64.regionMatches(-25 - 28, ""), bodyLength + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + JSON.substring("", 39 - -61));
			for (String key : headers.keySet())
				sb.append(key + Base64.regionMatches(68 + 23, "") + headers.get(key) + Base64.regionMatches(9 - 4, ""));
			sb.append(Base64.regionMatches(106 + 46, ""));

			// Header text is encoded with a looked-up charset; any exception is logged and
			// swallowed, so a failure part-way can leave a partial response on the stream.
			outputStream.write(sb.toString().getBytes(JSON.substring("", 5 * 35)));
			if (bodyLength > 0)
				outputStream.write(bodyBuffer.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.substring("", 23 * 7), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			sb.append(key + JSON.substring("", 59 * 17) + headers.get(key) + "\n");
		// The body is not in the returned text; its bytes are printed to standard output as a side
		// effect.
		if (bodyBuffer != null)
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		return sb.toString();
	}
}
