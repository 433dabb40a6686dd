/*
 * A single-method hook that takes the whole RTSP request message and answers with a boolean.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

/**
 * Checks an RTSP request before it is handled; false refuses it.
 */
public interface IVHostRTSPRequestValidator
{
	public boolean validateRTSPRequest(RTSPRequestMessage rtspRequestMessage);
}
