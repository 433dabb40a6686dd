/*
 * Public fields with no logic. timecode and timecodeOffset are kept as separate values, and
 * frameType stays 0 until it is set, which is neither a key frame nor an inter frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame (or codec header) exchanged with the native transcoder library.
 * timecode and timecodeOffset are in milliseconds for video and in samples for encoded audio;
 * frameType follows the FLV video frame type (1 key frame, 2 inter frame).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
