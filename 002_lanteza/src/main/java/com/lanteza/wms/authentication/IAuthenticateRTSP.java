/*
 * Checks an RTSP request belonging to an RTP session, given the responses being built, and returns
 * a boolean verdict.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resps);
}
