/*
 * Defines access to an open file's levels by index, and its close.
 */
package com.lanteza.wms.stats.database.file;

/**
 * An open statistics database file (StatsFileDatabase): its levels.
 */
public interface IStatsFileDatabase
{
	public IStatsFileDatabaseLevel getLevel(int levelIndex);

	public void close();
}
