/*
 * Plain holder for a segment's fields behind IHTTPStreamerMPEGDashIndexItem. The index and both
 * timecodes are 0 until set, and the CENC info is null for an unencrypted segment.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * The common part of an MPEG-DASH segment: its number (segments count from 1), its start and stop
 * timecodes in milliseconds, its creation date and its CENC key.
 */
public class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Holds the construction time unless setCreationDate replaces it; the getter returns this same
	 * Date object, so a caller that changes it changes this item.
	 */
	private Date creationDate = new Date();
	private CencInfo encInfo = null;

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	@Override
	public long getStopTimecode()
	{
		return stopTimecode;
	}

	@Override
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	@Override
	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
