/*
 * Adds to the base fragment timing the video sample the fragment starts at, which is a key frame.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One video fragment of an on-demand Smooth Streaming track: its start timecode and the key frame
 * sample it starts at.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public long sample = 0;

	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode);
		this.sample = sample;
	}
}
