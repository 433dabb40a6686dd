/*
 * Adds HEAD handling and a forced content length to HTTPResponse, both applied directly to the
 * same RtmpResponseMessage the base class wraps.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The HTTP response as the streamers see it: the plain response plus whether it answers a HEAD
 * request (no body is sent, the Content-Length is the one the body would have).
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	/**
	 * The same object as the inherited res field, kept here under its own name.
	 */
	private RtmpResponseMessage rtmpResponse = null;
	private boolean headResponse = false;

	public HTTPStreamerResponse(RtmpResponseMessage res)
	{
		super(res);
		this.rtmpResponse = res;
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
		// Only true turns body sending off; setting false afterwards records false but does not
		// turn sending back on.
		if (headResponse)
			rtmpResponse.setSendBody(false);
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		rtmpResponse.setForcedContentLength(forcedContentLength);
	}
}
