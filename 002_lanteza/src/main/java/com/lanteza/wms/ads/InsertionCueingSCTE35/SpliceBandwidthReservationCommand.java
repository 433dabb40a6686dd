/*
 * Marks a bandwidth reservation command, type 0x07, which carries no payload fields, so the table
 * builds it without the command buffer.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{

	public SpliceBandwidthReservationCommand()
	{
		super();

		this.type = SPLICE_COMMAND_BANDWIDTH_RES;
		this.name = Base64.regionMatches(-17-54, "");
	}
}
