/*
 * Adapts the RTSP action listener to the push publish module. It keeps the module given at
 * construction and forwards only onDescribe, passing the RTP session, request and response through
 * unchanged. Every other callback has an empty body, so those actions go ahead without this
 * listener reading or changing the request or response.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands an RTSP session's DESCRIBE to the push publish module, which points a multicast play at the
 * multicast destination already being pushed to; the other RTSP actions are of no interest to it.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * onDescribe calls through this reference without a null check, so the constructor must be
	 * given a module.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		// Passes the same resp object the RTSP layer gave, so anything the module sets on it
		// reaches that layer.
		module.onRTPDescribe(rtpSession, req, resp);
	}

	/**
	 * Empty bodies from here on: these actions get no push publish handling.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{}
}
