/*
 * Pairs the RTP session of an outgoing push with the SDP text that describes it; a plain mutable
 * holder whose two values stay null until their setters are called.
 */
package com.lanteza.wms.rtp.model;

/**
 * A stream pushed out over RTP to a destination (RTPUtils.startRTPPull): its RTP session and
 * the SDP data that describes it to the receiver.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
