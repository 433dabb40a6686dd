/*
 * One callback that receives the packet holder, its source AMF packet and the ID3Frames to which
 * the handler may add frames for that chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Lets an application turn a data packet of a live stream into ID3 frames of the HLS chunk.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(CupertinoPacketHolder packetHolder, AMFPacket packet, ID3Frames id3Frames);
}
