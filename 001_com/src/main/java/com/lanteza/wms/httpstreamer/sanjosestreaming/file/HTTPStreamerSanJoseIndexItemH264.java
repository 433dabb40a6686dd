/*
 * Index item that keeps a start and a last video sample value alongside the start and stop
 * timecodes it inherits.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		// Passes five values to the format string, in this order: index, start timecode, stop
		// timecode, start sample, last sample.
		return String.format(Base64.regionMatches(35*49,""),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample,lastVideoSample);
	}
}
