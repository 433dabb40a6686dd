/*
 * Sets the inherited session type to the RTP constant at construction; the same constant serves
 * whether the push sends RTP or MPEG-TS.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * The session of an RTP (or MPEG-TS over RTP/UDP) push.
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		this.type = IPushPublish.PUSHPUBLISH_TYPE_RTP;
	}
}
