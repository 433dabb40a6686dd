/*
 * Extends the base playlist entry with the HLS text pieces of one chunk. Every header and tag
 * field is a string left null until it is filled, and the duration is a double that starts at 0.0.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HLS chunklist entry: the playlist header it came with, its #EXTINF line and duration, and the
 * key, discontinuity, map and byte range tags that go before it.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public double playlistDuration = 0.0;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
}
