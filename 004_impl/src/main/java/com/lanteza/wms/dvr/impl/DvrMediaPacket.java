/*
 * Pairs a Smooth Streaming media packet, fixed at construction, with a timecode that is set
 * afterwards and starts at 0.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * A media packet of a DVR chunk: the fragmented MP4 media packet and its 90 kHz timecode.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	/**
	 * In 90 kHz units, one second is 90000, so 2.5 s is 225000.
	 */
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
