/*
 * Sets up a direct streaming session: after the base constructor runs, the constructor sets the
 * connection holder's type and the session protocol to fixed codes.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * A direct (WebM) HTTP streaming session: counted as a WebM connection, with the direct
 * streamer's session protocol.
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(6);
	}
}
