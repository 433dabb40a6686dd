/*
 * A listener that a push publisher's RTMP side calls back into. Every method receives the
 * connection session it concerns, so one listener can serve many connections. The callbacks cover
 * connection attempts and their outcome, replies to RTMP commands, the step that writes published
 * data, and the opening, idling, closing and validation of the socket session.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Events of an RTMP push publisher's connections to its destination.
 */
public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	/**
	 * The callbacks from here through onStreamOnStatus receive the RTMP request function and its
	 * AMF argument list exactly as they arrived.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	/**
	 * These three callbacks are named for Akamai-specific commands.
	 */
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters);
	/**
	 * droppedET is an array, so a listener can change its elements in place and the caller sees
	 * the change.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] droppedET);
	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	public void onValidateSession(PushPublishRTMPNetConnectionSession session);
	/**
	 * Receives the boolean outcome of a session validation.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result);
	/**
	 * Called when the publisher session bound to this connection is created and when it is
	 * destroyed.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
}
