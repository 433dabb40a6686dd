/*
 * Holds the work of one HTTP push pass in public mutable fields. The chunk list array is fixed at
 * construction and the chunk list starts empty and is filled in afterwards. The packetizer and
 * both playlist strings stay null until they are set.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one pass of the HTTP pusher sends: the new chunks of a packetizer, the packetizer's chunk
 * lists per rendition and the playlists (A, B) to post when they changed.
 */
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public String playlistStrA = null;
	public String playlistStrB = null;

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
