/*
 * Extends the base playlist entry with the packetizer's HDS chunk, which stays null until the
 * entry is filled in when the fragment is sent.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HDS fragment in the pushed bootstrap and manifest.
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
}
