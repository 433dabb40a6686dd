package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * An HDS request as modules see it: the request and its type (manifest, fragment...).
 */
public class HTTPStreamerSanJoseRequestContext implements IHTTPStreamerRequestContext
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
