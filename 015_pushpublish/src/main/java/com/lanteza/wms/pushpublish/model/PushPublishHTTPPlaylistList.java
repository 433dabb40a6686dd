/*
 * Plain mutable holder for one playlist: its entries, the next chunk id to assign (starting at 1),
 * a discontinuity flag and a bitrate.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPlaylistList
{	
	public static final long CHUNKIDDATEOFFSET = 1404253012;

	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();	
	public long nextChunkId = 1;
	public boolean markEntryAsDiscontinuity = false;
	public long bitrate = 0;
}
