/*
 * Holds what indexing records for one chunk: an int index, start and stop timecodes, the first and
 * last video sample numbers and the chunk's encryption info. Only the timecodes and encryption
 * info are reachable through IHTTPStreamerCupertinoIndexItem; the sample fields need the concrete
 * class.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of an on-demand HLS index of an MP4 (or MP3) file: its number, its time span and the
 * video samples it runs from and to (-1/-2 where the chunk has no video).
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Both sample fields stay -1 until their setters run; no setter checks that the start sample
	 * comes before the last one.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	/**
	 * Stays null unless setEncInfo is called, so getEncInfo can return null.
	 */
	private CupertinoEncInfo encInfo = null;

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	@Override
	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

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
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
