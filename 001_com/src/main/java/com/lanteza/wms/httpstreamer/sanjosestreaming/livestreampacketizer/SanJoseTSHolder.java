/*
 * Extends the shared packetizer holder with one int duration, which is 0 until set. The type,
 * codec, bytes, offset, length and timecode all go to the base constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerTSHolderBase;

/**
 * The FLV tag bytes made from one media packet, waiting to go into an HDS fragment:
 * type 8 audio, 9 video, 18 data/metadata.
 */
public class SanJoseTSHolder extends LiveStreamPacketizerTSHolderBase
{
	private int duration = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode);
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
