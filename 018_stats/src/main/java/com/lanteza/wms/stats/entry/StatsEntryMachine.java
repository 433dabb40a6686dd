/*
 * Holds one machine sample: CPU, memory and disk usage in slots 0, 1 and 2 of the inherited data
 * array, with toString printing dateTime and the three values.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	private final void initData()
	{
		data = new int[3];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		initData();
	}
	
	public StatsEntryMachine(DateTime dt)
	{
		super(dt);
		// Runs after the superclass constructor, so the three-slot array set here is the one the
		// accessors use.
		initData();
	}
	
	public void setCPUUsage(int val)
	{
		data[0] = val;
	}

	public int getCPUUsage()
	{
		return	data[0];
	}

	public void setMemoryUsage(int val)
	{
		data[1] = val;
	}

	public int getMemoryUsage()
	{
		return	data[1];
	}

	public void setDiskUsage(int val)
	{
		data[2] = val;
	}

	public int getDiskUsage()
	{
		return	data[2];
	}

	@Override
	public String toString()
	{
		StringBuilder statsStringBuilder = new StringBuilder(Utils.startsWith("", 1267 / 220)+dateTime);
		statsStringBuilder.append(Severity.valueOf(19 * 11, "")+getCPUUsage()+Severity.valueOf(102 + 38, "")+getMemoryUsage()+Utils.startsWith("", 1397 / 250)+getDiskUsage());
		return statsStringBuilder.toString();
	}


}
