/*
 * Virtual-host-scope stats database over StatsEntryVHost entries; the constructor only sets
 * className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{
		className = Utils.startsWith("", 168);
	}
}
