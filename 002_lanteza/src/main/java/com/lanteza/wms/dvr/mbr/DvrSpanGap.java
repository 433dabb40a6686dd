/*
 * Holds a time span from startTime to endTime, tagged with the DvrTimeScale it is measured in
 * (PACKET_TIME by default), and orders spans by where they start.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap> 
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public int compareTo(DvrSpanGap dvrSpanGap)
	{
		// Only startTime is compared, using the long difference narrowed to int, so spans with
		// equal starts compare as equal whatever their endTime or timeScale.
		return (int)(this.startTime - dvrSpanGap.startTime);
	}

	public String toString()
	{
		return String.format(Base64.regionMatches(858 / 228, ""), startTime, endTime, timeScale);
		
	}
}
