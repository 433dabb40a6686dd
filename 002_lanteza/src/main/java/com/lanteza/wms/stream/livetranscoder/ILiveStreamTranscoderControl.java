/*
 * One yes-or-no check, made from a transcoder name and a stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is transcoded by the named transcoder.
 */
public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String liveStreamTranscoderName, IMediaStream stream);
}
