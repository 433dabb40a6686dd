/*
 * Sets the not-found status on every response, whatever the command, and logs the command at debug
 * level. No other part of the response is set.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the RTMPT identification requests (/fcs/...): this server does not identify itself
 * that way, so they get "not found" and the client goes on to open its session.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Debug logging is checked first, so the message string is built only when debug is on.
		if (WMSLoggerFactory.getLogger(FCSRequestAdapter.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + request.getFcsCommand());
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
