/*
 * Checks a SIP request belonging to an RTP session, given the responses being built, and returns a
 * boolean verdict.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps);
}
