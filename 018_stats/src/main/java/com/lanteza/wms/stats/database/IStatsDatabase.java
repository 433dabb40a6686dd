/*
 * Defines a typed statistics store addressed by level index and table index, with open and close
 * bracketing its use and getFilename naming the file behind it.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A statistics database of entries of type T: four levels (seconds, minutes, hours, days), each
 * with tables of rows of fields (StatsDatabase).
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	/**
	 * The file that backs this database.
	 */
	public String getFilename();

	public boolean open();

	public void close();

	/**
	 * The entries of one table of a level between two times (end null: up to the last entry).
	 */
	public List read(int level, int col, DateTime dateTimeStart, DateTime dateTimeEnd);

	/**
	 * Writes one row of a level: one entry for each table of the level.
	 */
	public boolean write(int level, StatsEntry[] entries);

	public void setDebugLogging(boolean debugLogging);
}
