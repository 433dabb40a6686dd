/*
 * Adds one callback per data packet in a chunk. It receives the packet and an ID3Frames to add
 * frames to, alongside the audioOnly flag of the base callbacks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Also told of each data packet that goes into an on-demand chunk (it may add ID3 frames).
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * In CupertinoPacketizerVOD a fresh, empty ID3Frames is made for each data packet. It is
	 * handed to the application context's notification and written to the chunk after the call.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket dataPacket, ID3Frames id3Frames);
}
