/*
 * Four callbacks in two before-and-after pairs, one pair around decoding and one around scaling.
 * Each gets the session video, its source video and a frame count, so a listener can tie the two
 * stages to the same frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Listener a module adds to a transcoder session's video (TranscoderSessionVideo.addFrameListener)
 * to be called around the decoding and the scaling of each source frame.
 */
public interface ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
}
