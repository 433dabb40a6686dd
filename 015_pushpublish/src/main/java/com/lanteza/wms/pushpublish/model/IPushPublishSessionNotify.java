/*
 * A pair of callbacks, one fired when a push publish session is created and one when it is
 * destroyed; each receives the stream name, the stream and the session.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
	public void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
}
