/*
 * Binds an authentication scheme to one RTMP publisher through init. addAuthQueryString returns
 * the query string to use instead of the one passed in. handleConnectResponse receives the request
 * function and the AMF parameters of the destination's reply.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Authentication of an RTMP push at the destination: adds the credentials to the connect query and
 * reads the destination's answer to a connect.
 */
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);
	public String addAuthQueryString(String connectQuery);
	public void handleConnectResponse(RequestFunction function, AMFDataList parameters);
}
