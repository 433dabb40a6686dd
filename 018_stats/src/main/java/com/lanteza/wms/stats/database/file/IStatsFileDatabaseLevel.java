/*
 * Declares the calls on one level: look up a row by time or the newest row, copy times or one
 * table's rows into caller buffers, write a row with its time, and delete rows. The look-ups fill
 * a StatsFileDatabaseTime the caller passes in and return whether they succeeded.
 */
package com.lanteza.wms.stats.database.file;

/**
 * One level of a statistics database file (StatsFileDatabaseLevel): a circular store of rows, each
 * with a time and, for each table, a row of fields.
 */
public interface IStatsFileDatabaseLevel
{
	public boolean findTime(long time, StatsFileDatabaseTime statsFileDatabaseTime);

	public boolean getLastTime(StatsFileDatabaseTime statsFileDatabaseTime);

	public long getLastWriteTime();

	public int getTimes(int row, int timesLen, long[] timesBuffer);

	public boolean readRows(int tableIndex, int startRow, int numRows, byte[] buffer, int bufferOffset);

	public boolean writeRow(long time, int[][] row);

	public boolean deleteRows(int row);

	public int getRowCountMax();

	public int getRowCountCurrent();

	public int getRowStorageSize();

	public int getBytesPerField();
}
