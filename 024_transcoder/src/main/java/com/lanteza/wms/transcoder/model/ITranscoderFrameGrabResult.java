/*
 * Single callback, onGrabFrame, that TranscoderFrameGrabRunner calls with the grabbed frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a frame grabbed from a transcoder's source or destination video.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
