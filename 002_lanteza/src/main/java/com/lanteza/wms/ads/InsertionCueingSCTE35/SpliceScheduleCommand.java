/*
 * Reads a splice schedule command, type 0x04: a count byte followed by that many SpliceEvents,
 * each parsed in turn from the same buffer with the false flag. toString reports only the name and
 * the number of events, not the events themselves.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer cmdData)
	{
		super();
		
		this.type = SPLICE_COMMAND_SCHEDULE;
		this.name = Base64.regionMatches(1059/166, "");
		
		int se_count = cmdData.get();
		for(int seIndex=0; seIndex<se_count; seIndex++)
			spliceEvents.add(new SpliceEvent(cmdData, false));
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(27-54, ""), name, spliceEvents.size());
	}

}
