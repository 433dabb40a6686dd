/*
 * Plain holder: -1 in timecode, decoderNextFrame or encoderNextFrame means not set yet, and
 * frameType starts at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder has put into one of its buffers: the decoder buffer it occupies
 * (decoderNextFrame) and, once scaled, the encoder buffer set it was copied to (encoderNextFrame).
 */
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
