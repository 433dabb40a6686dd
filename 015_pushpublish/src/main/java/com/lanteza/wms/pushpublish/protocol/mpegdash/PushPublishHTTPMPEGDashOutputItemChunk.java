/*
 * Extends the output chunk with a track type, which defaults to video, and an init-segment flag
 * that starts false, so a plain video media segment needs neither to be set.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A DASH segment to send: its track type (PushPublishHTTPMPEGDashAkamai.VIDEO or AUDIO) and whether it is the init segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public int type = PushPublishHTTPMPEGDashAkamai.VIDEO;
	public boolean isInitSegment = false;
}
