/*
 * Plain holder of the request and its type code, both unset (null and 0) until set. The setters
 * are not part of IHTTPStreamerRequestContext, so code holding only the interface can read these
 * values but not change them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * A streamer request as modules see it: the request and its type (manifest, playlist, fragment...).
 * Each HTTP streamer's request context extends it.
 */
public class HTTPStreamerRequestContextBase implements IHTTPStreamerRequestContext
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
