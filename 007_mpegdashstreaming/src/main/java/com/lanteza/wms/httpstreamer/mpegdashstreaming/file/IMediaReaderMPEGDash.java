/*
 * Both methods take the file-level item; fillChunk also takes the segment's own index item and
 * writes into the MPEGDashDashChunk passed in rather than returning one.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a file into MPEG-DASH segments and fill a segment (or an
 * initialization segment) with ISO-BMFF fragments.
 */
public interface IMediaReaderMPEGDash extends IMediaReader
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem item);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem chunkIndexItem, MPEGDashDashChunk chunk);
}
