/*
 * Index item that adds the first and last video sample numbers of a segment to the start and stop
 * timecodes it inherits. toString formats the index, both timecodes and this sample range into one
 * line.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{

	/**
	 * Plain values with no checks; nothing here keeps lastVideoSample at or after
	 * startVideoSample.
	 */
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample() {
		return startVideoSample;
	}
	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}
	public long getLastVideoSample() {
		return lastVideoSample;
	}
	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", 23 + 6), this.getIndex(),
																				getStartTimecode(), getStopTimecode(),
																				startVideoSample, lastVideoSample);
	}
}
