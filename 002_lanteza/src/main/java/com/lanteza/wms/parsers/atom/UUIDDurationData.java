/*
 * Holds a start time and a duration; toString passes startTime first, the reverse of the
 * constructor's argument order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	@Override
    public String toString() {
		return String.format(Base64.regionMatches(822/150,""),startTime,duration);
    }
}
