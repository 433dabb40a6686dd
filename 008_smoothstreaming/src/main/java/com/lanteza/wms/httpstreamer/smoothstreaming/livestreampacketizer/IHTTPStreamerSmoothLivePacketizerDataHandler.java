/*
 * Gives a module one callback for each AMF data packet as the live packetizer fills a chunk.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Receives the data (AMF) packets of a live stream that the Smooth Streaming packetizer handles, when
 * data events are enabled.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
