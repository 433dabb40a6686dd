/*
 * Adds to the base fragment timing the index of the audio sample where reading for this fragment
 * begins.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One audio fragment of an on-demand Smooth Streaming track: its start timecode and the audio sample
 * it starts at.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public long sample = 0;

	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode);
		this.sample = sample;
	}
}
