/*
 * Replaces the audioOnly flag with a CupertinoStreamingRendition for chunk start, end and data
 * packets. Because this interface extends the other two, an implementer must still provide the
 * audioOnly forms as well.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * The chunk callbacks with the full rendition (audio only, video only, audio and video, ...).
 */
public interface IHTTPStreamerCupertinoVODActionNotify3 extends IHTTPStreamerCupertinoVODActionNotify2
{
	/**
	 * CupertinoPacketizerVOD.fillChunk hands its rendition to the application context's start and
	 * end notifications, whose arguments match these overloads.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames);
}
