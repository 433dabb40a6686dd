/*
 * Marks a splice null command, type 0x00, which carries no fields, so toString gives just its
 * name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{

	public SpliceNullCommand()
	{
		super();
		
		this.type = SPLICE_COMMAND_NULL;
		this.name = Base64.regionMatches(1046/217, "");
	}
	
	@Override
	public String toString()
	{
		return name;
	}

}
