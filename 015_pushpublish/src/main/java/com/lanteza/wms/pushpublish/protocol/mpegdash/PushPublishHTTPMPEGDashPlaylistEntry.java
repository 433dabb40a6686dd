/*
 * Extends the base playlist entry with the packetizer's DASH chunk, which stays null until the
 * entry is filled in.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * A DASH segment (or, with chunkListId -1, an init segment) in the pushed manifest.
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
}
