/*
 * A subtype of the output chunk that records its rendition when constructed and always gets a new,
 * empty HLS playlist entry to fill in.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk to send, with the chunklist entry built for it.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
