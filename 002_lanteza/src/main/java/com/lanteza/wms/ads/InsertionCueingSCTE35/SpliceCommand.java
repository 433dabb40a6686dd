/*
 * Base type for splice commands that holds the numeric command type and a display name. The table
 * uses it as is for command types it does not recognise.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SpliceCommand
{
	public static final int INVALID = -1;
	
	public static final byte SPLICE_COMMAND_NULL = 0x00;
	public static final byte SPLICE_COMMAND_SCHEDULE = 0x04;
	public static final byte SPLICE_COMMAND_INSERT = 0x05;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 0x06;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 0x07;

	/**
	 * Stays INVALID (-1) until a subclass or the table sets a type.
	 */
	public int type = INVALID;
	public String name = Base64.regionMatches(9*11, "");
	
	public SpliceCommand()
	{
	}
	
	@Override
	public String toString()
	{
		return name+JSON.substring("", 17*53)+type;
	}

}
