/*
 * Each constructor fills one kind of work and leaves the other fields null, so an encoder tells
 * the kinds apart by which of encoderNextFrame, packet or onMetadataPacket is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One unit of work for an encoder worker: a decoded frame to encode, a packet to pass through,
 * or an onMetaData packet (with its timecode and whether it came as @setDataFrame) to pass on.
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Set only by the onMetaData constructor; stays -1 for the other two kinds.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
