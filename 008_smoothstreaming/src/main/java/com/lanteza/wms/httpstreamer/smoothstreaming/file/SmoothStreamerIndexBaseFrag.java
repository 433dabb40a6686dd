/*
 * Holds the timing that every indexed file fragment shares; the audio and video fragment types
 * extend it with their start sample.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of an on-demand Smooth Streaming track: its start timecode and, where the play range
 * cuts it, its end timecode (100ns units; -1 where the fragment runs to the next one).
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * Stays at -1 unless the play range ends inside this fragment.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode)
	{
		this.timecode = timecode;
	}
}
