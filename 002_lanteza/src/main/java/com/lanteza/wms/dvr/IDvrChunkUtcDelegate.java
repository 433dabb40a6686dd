/*
 * Declares the single hook that picks one UTC time for a chunk from a base time and, for audio and
 * for video, a UTC time, an AMF UTC time and the packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Decides the UTC time of a chunk from the UTC times known for its first audio and video packets.
 */
public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long baseUtcTime, long audioUtcTime, long audioAmfUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoAmfUtcTime, AMFPacket videoPacket);
}
