/*
 * Binds StatsDatabase to StatsEntryApplication rows and gives them their own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication>
{
	public StatsDatabaseApplication()
	{
		super();

		this.className = Utils.startsWith("", 99 - 25);
	}

}
