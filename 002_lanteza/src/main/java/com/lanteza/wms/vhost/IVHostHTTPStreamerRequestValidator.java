/*
 * A single-method hook that gets the request message, the host port it came in on and the path,
 * and answers with a boolean.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * Checks an HTTP streamer request path before it is handed to the streamer; false refuses it.
 */
public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage rtmpRequestMessage, HostPort hostPort, String path);
}
