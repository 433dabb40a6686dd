package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Contains the various timecodes that are related to a particular seek point.
 */
public class DvrRelatedTimecodes
{
	public long a = -1;		// nearest audio timecode, -1 if unavailable
	public long v = -1;		// nearest video timecode, -1 if unavailable
	public long d = -1;		// nearest data timecode, -1 if unavailable
	
	/**
	 * Constructor
	 */
	public DvrRelatedTimecodes()
	{
		
	}
	
	/**
	 * Constructor
	 * @param audioTimecode nearest audio timecode, -1 if unavailable
	 * @param videoTimecode nearest video timecode, -1 if unavailable
	 * @param dataTimecode nearest data timecode, -1 if unavailable
	 */
	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}
	
	/**
	 * String representation of object
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(-42 - -47,""),a,v,d);
	}
}
