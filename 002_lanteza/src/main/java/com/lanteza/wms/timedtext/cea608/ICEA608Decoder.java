/*
 * Declares only the stream whose captions the decoder reads.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A decoder of the CEA-608 captions of a stream.
 */
public interface ICEA608Decoder
{
	public IMediaStream getStream();
}
