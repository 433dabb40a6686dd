/*
 * Holds the bytes made from one packet or packet group. Type, codec and timecode are kept by the
 * base class. A second timecode, passed in as timecode90, is stored only here because the base
 * constructor does not take it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerTSHolderBase;

/**
 * Transport stream (or raw audio segment) bytes made from one media packet or packet group,
 * waiting to go into a chunk: type 8 audio, 9 video, 18 data/header.
 */
public class CupertinoTSHolder extends LiveStreamPacketizerTSHolderBase
{
	private long timecode90 = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		super(type, codec, block, offset, len, timecode);
		this.timecode90 = timecode90;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
