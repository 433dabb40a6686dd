/*
 * A session type for chunked DVR repeater streaming that fixes its connection type, session
 * protocol and timeout when it is built, and hands shutdown and logging work to the base session
 * class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> sessionClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Registers one extra global log entry on top of the ones the base class sets.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(122 + 49, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
