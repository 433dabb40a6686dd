/*
 * Callers pass one in and a look-up fills it; -1 means unset.
 */
package com.lanteza.wms.stats.database.file;

/**
 * The result of a time look-up in a level: the row and its time (in seconds); -1 for none.
 */
public class StatsFileDatabaseTime
{
	public int row = -1;
	public long time = -1;
}
