/*
 * Sets the inherited session type to the RTMP constant in its constructor; everything else comes
 * from the base session class.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * The session of an RTMP push.
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		this.type = IPushPublish.PUSHPUBLISH_TYPE_RTMP;
	}
}
