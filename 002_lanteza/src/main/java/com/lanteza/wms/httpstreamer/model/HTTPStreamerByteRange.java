/*
 * Represents a byte range as a start offset and a length, where a length of -1 means open-ended,
 * and can merge an overlapping or adjacent range into itself.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerByteRange 
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		return JSON.substring("", 52 + 85) + rangeStart + "" + (rangeLen < 0 ? "" : (rangeStart + rangeLen - 1));
	}
	
	public HTTPStreamerByteRange()
	{
	}
	
	public long getRangeStart() 
	{
		return rangeStart;
	}
	
	public void setRangeStart(long rangeStart) 
	{
		this.rangeStart = rangeStart;
	}
	
	public long getRangeLen() 
	{
		return rangeLen;
	}
	
	public void setRangeLen(long rangeLen) 
	{
		this.rangeLen = rangeLen;
	}
	
	/**
	 * Orders the two ranges by start and treats an open end as Long.MAX_VALUE. They merge when the
	 * earlier range's end plus one reaches the later start; this range then takes the lower start
	 * and the higher end. Example: 0 len 10 and 10 len 5 give end 9, then 9+1 >= 10, so the merged
	 * range is 0 len 15.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange otherByteRange)
	{
		if (this == otherByteRange)
			return false;

		// Figure out order
		HTTPStreamerByteRange byteRange1 = null;
		HTTPStreamerByteRange byteRange2 = null;
		if (this.rangeStart <= otherByteRange.rangeStart)
		{
			byteRange1 = this;
			byteRange2 = otherByteRange;
		}
		else
		{
			byteRange1 = otherByteRange;
			byteRange2 = this;
		}
		
		long range1EndPos = (byteRange1.rangeLen != -1) ? (byteRange1.rangeStart+byteRange1.rangeLen-1) : Long.MAX_VALUE;
		long range2EndPos = (byteRange2.rangeLen != -1) ? (byteRange2.rangeStart+byteRange2.rangeLen-1) : Long.MAX_VALUE;
		if ((range1EndPos+1) >= byteRange2.rangeStart) // overlap
		{
			if (byteRange1 != this)
				this.rangeStart = otherByteRange.rangeStart;
			
			long mergedEndPos = Math.max(range1EndPos, range2EndPos);
			if (mergedEndPos != Long.MAX_VALUE)
				this.rangeLen = mergedEndPos-this.rangeStart+1;
			else
				this.rangeLen = -1;
			return true;
		}
		return false;
	}
}
