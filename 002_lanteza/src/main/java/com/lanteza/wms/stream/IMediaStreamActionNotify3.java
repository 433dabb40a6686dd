/*
 * Adds video and audio codec callbacks on top of IMediaStreamActionNotify2, so an implementer must
 * supply every callback of both parent interfaces as well.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Stream action listener that is also told of the codecs of a published stream.
 */
public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);

	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
