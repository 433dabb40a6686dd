package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * A Smooth Streaming request as modules see it: the request and its type (manifest, fragment...).
 */
public class HTTPStreamerSmoothStreamingRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	private int requestType = 0;

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
