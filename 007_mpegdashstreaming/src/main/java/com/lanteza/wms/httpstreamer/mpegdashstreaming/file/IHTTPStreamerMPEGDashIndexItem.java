/*
 * Describes a segment entry through getters and setters for its number, its start and stop in
 * milliseconds, its creation date and its CENC info; HTTPStreamerMPEGDashIndexItemBase stores them
 * as plain fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * One segment of an MPEG-DASH index: its number, its time span in milliseconds, when it was made
 * (live) and the CENC key it is encrypted with, if any.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public Date getCreationDate();
	public void setCreationDate(Date creationDate);
	public CencInfo getEncInfo();
	public void setEncInfo(CencInfo encInfo);
}
