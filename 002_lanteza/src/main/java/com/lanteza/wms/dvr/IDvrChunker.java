/*
 * Declares how a timecode maps to a chunk group, both as an identifier string and as a group time,
 * with a settable group duration.
 */
package com.lanteza.wms.dvr;

/**
 * Groups the chunks of a stream store into containers, each covering a fixed span of DVR time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public long calculateChunkGroupTime(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
