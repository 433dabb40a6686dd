/*
 * Server-scope stats database over StatsEntryServer entries; the constructor only sets className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Severity.valueOf(34, "");
	}
}
