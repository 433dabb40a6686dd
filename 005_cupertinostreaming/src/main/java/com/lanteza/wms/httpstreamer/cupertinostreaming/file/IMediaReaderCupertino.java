/*
 * A reader is given the index to index a file into. Later it fills one chunk from one of the
 * index's items. That fill uses the rendition, a target bitrate, timed and plain ID3 metadata, an
 * encryptor and a flag for the TS encryption IV width.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A media reader that can index a file into HLS chunks and fill a chunk with transport stream data.
 */
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex streamIndex);
	/**
	 * appContext is the concrete HLS context type, not the generic IHTTPStreamerApplicationContext
	 * that the index exposes.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long targetBitrate, ID3Frames timedMetadata, ID3Frames metadata, ICupertinoEncryptor encryptor, boolean isTSEncryptionIV32bits);
}
