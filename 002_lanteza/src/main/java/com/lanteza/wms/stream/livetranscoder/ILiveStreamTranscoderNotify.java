/*
 * All three callbacks get both the transcoder and the stream, whereas the DVR recorder and
 * packetizer notifies pass no stream to their destroy callback.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Listener an application instance calls as live stream transcoders are created, initialized and destroyed.
 */
public interface ILiveStreamTranscoderNotify
{
	public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}
