/*
 * Implements IHTTPResponse by forwarding each call unchanged to the wrapped RtmpResponseMessage.
 * Subclasses reach the same message through the protected res field.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/*
 * The response an HTTP provider writes: headers, status code and body go straight into the
 * connection's response message, which the server handler sends once the provider returns.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * The constructor stores the message as given, and every method dereferences it without a
	 * check.
	 */
	protected RtmpResponseMessage res = null;

	public HTTPResponse(RtmpResponseMessage res)
	{
		this.res = res;
	}

	@Override
	public void setHeader(String name, String value)
	{
		res.setHeader(name, value);
	}

	@Override
	public void removeHeader(String name)
	{
		res.removeHeader(name);
	}

	@Override
	public void setResponseCode(int code)
	{
		res.setResponseCode(code);
	}

	@Override
	public OutputStream getOutputStream()
	{
		return res.getOutputStream();
	}

	@Override
	public int getHeaderSize()
	{
		return res.getHeaderSize();
	}
}
