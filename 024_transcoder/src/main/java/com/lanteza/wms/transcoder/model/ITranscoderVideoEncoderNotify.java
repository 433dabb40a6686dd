/*
 * A before-and-after pair around the encoding of one frame. Each gets the encode, its destination
 * video and the frame count, so a listener can act on the frame on both sides of encoding.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Listener a module adds to one video encode of a transcoder session
 * (TranscoderSessionVideoEncode.addFrameListener) to be called around the encoding of each frame.
 */
public interface ITranscoderVideoEncoderNotify
{
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
}
