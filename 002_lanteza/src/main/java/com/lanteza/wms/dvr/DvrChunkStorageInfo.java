/*
 * Mutable record of where one stored chunk set sits in time. Every field is public, and -1 means
 * not set. The prefixes a, v and d group the audio, video and data times. The index constructor
 * leaves all times at -1 for the caller to fill in.
 */
package com.lanteza.wms.dvr;

/**
 * How a set of audio, video and data chunks was stored: the chunk index (-1 when nothing was stored) and, for each
 * track, its DVR start, packet and UTC times.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		return "DvrChunkStorageInfo{index:" + index + ", audio:" + aDvrStartTime + "/" + aPacketTime + "/" + aUtcTime + ", video:" + vDvrStartTime + "/" + vPacketTime + "/"
				+ vUtcTime + ", data:" + dDvrStartTime + "/" + dPacketTime + "/" + dUtcTime + "}";
	}
}
