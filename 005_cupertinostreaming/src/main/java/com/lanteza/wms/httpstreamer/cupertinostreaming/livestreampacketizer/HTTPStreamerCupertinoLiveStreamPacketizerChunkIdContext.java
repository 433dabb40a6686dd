/*
 * Mutable carrier handed to onAssignChunkId of a chunk id handler. Both fields start at -1, and a
 * field keeps that value when its setter is never called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * What a chunk id handler is told about the chunk it names: its index and start time.
 */
public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	private long chunkIndex = -1;
	private long timecode = -1;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
