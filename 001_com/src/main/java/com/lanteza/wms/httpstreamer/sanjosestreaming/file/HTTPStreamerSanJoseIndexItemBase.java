/*
 * Stores a fragment's number and its start and stop timecodes behind plain getters and setters.
 * The two timecodes are also read through IHTTPStreamerSanJoseIndexItem. All three values are 0
 * until their setters run.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * The common part of an on-demand HDS fragment: its number (fragments count from 1) and its
 * start and stop timecodes in milliseconds.
 */
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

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
}
