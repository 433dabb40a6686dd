/*
 * The packetizer is passed through init, and onAssignChunkId returns the id for the chunk that the
 * context describes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * Lets an application choose the ids by which the live HLS playlist names its chunks.
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);
	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext);
}
