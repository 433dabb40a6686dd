/*
 * Binds StatsDatabase to StatsEntryMachine rows, with its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
	public StatsDatabaseMachine()
	{
		super();

		this.className = Severity.valueOf(27 + 45, "");
	}
}
