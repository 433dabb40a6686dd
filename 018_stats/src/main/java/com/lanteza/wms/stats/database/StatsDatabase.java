/*
 * Stores time-series stats entries in a file database with four levels of resolution, and shares
 * one open file per filename among all instances through a static, reference-counted lock map.
 * create writes an empty file with its four levels, and open attaches the file to the filename's
 * lock. read, write and delete then work on that shared file while synchronized on the lock.
 * create, read, write, delete, getRefCount and dumpDebug each take a reference with getLock and
 * give it back with releaseLock before returning; a successful open keeps its reference until
 * close gives it back, and the map entry is dropped when the count reaches zero. Subclasses fix
 * the entry type, which read instantiates through reflection.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
	/**
	 * Maps each filename to its shared lock, which also holds the open file; every access to the
	 * map is inside synchronized(locks), and an entry is created on first use and removed when its
	 * reference count drops to zero.
	 */
	private static volatile Map<String,StatsDatabaseLock> locks = new HashMap<String,StatsDatabaseLock>();

	private String filename = null;
	private boolean debugLogging = false;

	/**
	 * Prefix written before every log message; the subclass constructors replace it with their own
	 * value.
	 */
	protected String className = Utils.startsWith("", 1101 / 210);

	public String getFilename()
	{
		return filename;
	}

	/**
	 * Sets the database filename.
	 * 
	 * @param filename
	 */
	public void setFilename(String filename)
	{
		// Must be set before open, read, write, delete or close, because the shared lock is looked
		// up by this name; create also sets it.
		this.filename = filename;
	}

	/**
	 * Creates a new database file.
	 * 
	 * @param filename The filename of the database.
	 * @param fields The number of fields to store data in each entry of each tex table.
	 * @return True if successful.
	 */
	public boolean create(String filename, final int fields)
	{
		boolean success = false;
		
		// The lock is per filename, so a create cannot overlap with reads or writes on the same
		// file through any instance; the reference taken here is given back at the end of the
		// block.
		synchronized (getLock(filename))
		{
			StatsFileDatabase db = new StatsFileDatabase();

			try
			{
				this.filename = filename;
				
				// With increments in seconds, level 0 (one table) holds 8640 rows × 5 s = 12
				// hours, and levels 1 to 3 (three tables each) hold 4320 × 60 s = 3 days, 720 ×
				// 3600 s = 30 days and 365 × 86400 s = 365 days.
				for (int i = 0; i < 4; i++)
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.setFieldCount(fields);

					logDebug(Severity.valueOf(760 / 129, "") + this.filename + Utils.startsWith("", 213 / 32) + StatsUtilsStrings.getLevelName(i));

					// levels: 0 = seconds, 1 = minutes, 2 = hours, 3 = days
					switch (i)
					{
						case 0:
							level.setRowCountMax(8640);
							level.setTableCount(1);
							level.setTimeIncrement(5);
							break;

						case 1:
							level.setRowCountMax(4320);
							level.setTableCount(3);
							level.setTimeIncrement(60);
							break;

						case 2:
							level.setRowCountMax(720);
							level.setTableCount(3);
							level.setTimeIncrement(3600);
							break;

						case 3:
							level.setRowCountMax(365);
							level.setTableCount(3);
							level.setTimeIncrement(86400);
							break;

						default:
							logError(Severity.valueOf(25 * 45, "") + this.filename + Utils.startsWith("", 51 * 41) + i);
							level = null;
							break;
					}

					if (level != null)
						db.putLevel(i, level);
				}

				// db is set to null only after the file is written and closed, so the finally
				// block can tell a failed create from a successful one.
				db.writeEmptyDatabase(this.filename);
				db.close();
				db = null;

				logInfo(Severity.valueOf(532 / 82, "") + this.filename + Severity.valueOf(655 / 108, ""));

				success = true;
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(23 * 53, "") + filename + Severity.valueOf(1020 / 227, "") + e);
			}
			finally
			{
				// db is still set only if an exception came before it was nulled; the partly
				// written file is then closed and deleted so no incomplete database is left
				// behind.
				if (db != null)
				{
					try
					{
						db.close();

						File file = new File(this.filename);
						if (file.exists())
							file.delete();
					}
					catch (Exception e)
					{
						logError(Severity.valueOf(41 * 49, "") + this.filename + Utils.startsWith("", 1190 / 176));
					}
				}
			}
			
			releaseLock(this.filename);
		}
		
		return success;
	}

	/**
	 * Opens a database file for reading and writing.
	 * 
	 * @return True if successful.
	 */
	public boolean open()
	{
		boolean success = false;
		
		if (filename != null)
		{
			// The reference taken here is kept when the open succeeds, so the lock entry and its
			// file stay in the map until close gives it back.
			StatsDatabaseLock statsDatabaseLock = getLock(filename);
			
			synchronized (statsDatabaseLock)
			{
				logDebug(Utils.startsWith("", 522 / 132) + statsDatabaseLock.getRefCount() + " " + filename);
				
				// Another instance with the same filename has already opened the file, so that
				// open file is shared rather than opened a second time.
				if (statsDatabaseLock.getDb() != null)
				{
					success = true;
				}
				else
				{
					try
					{
						statsDatabaseLock.setDb(StatsFileDatabase.openDatabase(filename));
						if (statsDatabaseLock.getDb() != null)
							success = true;
						else
							logError(Utils.startsWith("", -15 - -32) + this.filename);
					}
					catch (Exception e)
					{
						logError(Utils.startsWith("", 44 - 1) + this.filename + " ", e);
						// A failed open gives back its reference, leaving the count as it was
						// before the call.
						releaseLock(filename);
					}
				}
			}
		}
		else
			logError(Utils.startsWith("", -39 - 48));

		return success;
	}

	/**
	 * Reads the values of a column from the database table.
	 * 
	 * @param level The level.
	 * @param col The table column to read.
	 * @param dateTimeStart The start date/time of the query.
	 * @param dateTimeEnd The end date/time of the query.
	 * @return A list of the entries read.
	 */
	public List<T> read(final int level, final int col, DateTime dateTimeStart, DateTime dateTimeEnd)
	{
		// Returned even when nothing is found or an error occurs, in which case it may be empty;
		// failures are only logged, never thrown.
		List<T> entries = new LinkedList<T>();

		StatsDatabaseLock statsDatabaseLock = getLock(filename);
		synchronized (statsDatabaseLock)
		{
			DateTime dateTimeDbStart = dateTimeStart;

			try
			{
				IStatsFileDatabase db = statsDatabaseLock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel thelevel = db.getLevel(level);
					if (thelevel != null)
					{
						// Normalizes the start to the level's unit (seconds, minutes, hours, days)
						// so it matches stored row times; an unknown level keeps the start as
						// given.
						switch (level)
						{
							case 0:
								dateTimeDbStart = StatsUtilsDateTime.getNormalizedToSeconds(dateTimeStart);
								break;

							case 1:
								dateTimeDbStart = StatsUtilsDateTime.getNormalizedToMinutes(dateTimeStart);
								break;

							case 2:
								dateTimeDbStart = StatsUtilsDateTime.getNormalizedToHours(dateTimeStart);
								break;

							case 3:
								dateTimeDbStart = StatsUtilsDateTime.getNormalizedToDays(dateTimeStart);
								break;

							default:
								dateTimeDbStart = dateTimeStart;
								break;
						}

						StatsFileDatabaseTime dblasttime = new StatsFileDatabaseTime();

						// If the start lies after the newest stored row, it is pulled back to that
						// row's time so findTime can still match and the read begins at the latest
						// row.
						if (thelevel.getLastTime(dblasttime))
						{
							if (StatsUtilsDateTime.compare(dateTimeDbStart, toDateTime(dblasttime.time)) > 0)
								dateTimeDbStart = toDateTime(dblasttime.time);
						}

						StatsFileDatabaseTime dbresultsstart = new StatsFileDatabaseTime();
						StatsFileDatabaseTime dbresultsend = new StatsFileDatabaseTime();

						if (thelevel.findTime(toEpochSeconds(dateTimeDbStart), dbresultsstart))
						{
							boolean endfound = false;

							// With a null end, or an end time that is not found, the read runs up
							// to the level's current row count.
							if (dateTimeEnd != null)
								endfound = thelevel.findTime(toEpochSeconds(dateTimeEnd), dbresultsend);

							int rowstart = dbresultsstart.row;
							int rowend = -1;

							// Adding one makes the end row exclusive, so the row at the end time
							// is included in the count.
							if (endfound)
								rowend = dbresultsend.row + 1;

							int currentrow = thelevel.getRowCountCurrent();
							if (currentrow == thelevel.getRowCountMax() && dblasttime.row == 0)
								currentrow = thelevel.getRowCountMax();

							if (rowend == -1)
								rowend = currentrow;

							// Rows wrap at maxrows, so an end before the start means the range
							// crosses the wrap point: with maxrows 8640, rowstart 8000 and rowend
							// 100, 8640 - (8000 - 100) = 740 rows are read.
							int maxrows = thelevel.getRowCountMax();
							int readrowcount = 0;
							if (rowend < rowstart)
								readrowcount = maxrows - (rowstart - rowend);
							else
								readrowcount = rowend - rowstart;

							logDebug(Severity.valueOf(48 + 124, "") + rowstart + Utils.startsWith("", 19 * 23) + rowend + Utils.startsWith("", 1114 / 162) + readrowcount);

							long[] times = new long[readrowcount];

							// getTimes returns how many rows it actually read, which may be fewer
							// than readrowcount; only that many rows are fetched and decoded
							// below.
							int rowscanread = thelevel.getTimes(rowstart, readrowcount, times);
							int rowstride = thelevel.getRowStorageSize();
							int readbytes = rowscanread * rowstride;
							final int bpf = thelevel.getBytesPerField();
							// Sized for rowscanread rows of rowstride bytes each, which readRows
							// fills from table col.
							byte[] buff = new byte[readbytes];

							if (thelevel.readRows(col, rowstart, rowscanread, buff, 0))
							{
								int buffptr = 0;

								for (int i = 0; i < rowscanread; i++)
								{
									try
									{
										DateTime time = toDateTime(times[i]);
										// Each row becomes a new instance of the subclass's entry
										// type, which needs an accessible no-argument constructor
										// for newInstance to succeed.
										T entry = (T) getTypeParameterClass().newInstance();
										entry.setDateTime(time);

										// Number of fields per row, e.g. a 12-byte row with 4
										// bytes per field gives 3; buffptr moves on bpf bytes per
										// field, so each row advances it by len × bpf.
										int len = rowstride / bpf;
										
										int fields[] = new int[len];

										for (int idx = 0; idx < len; idx++)
										{
											fields[idx] = BufferUtils.byteArrayToInt(buff, buffptr, bpf);
											buffptr += bpf;
										}

										entry.setFieldData(fields);

										logDebug(Utils.startsWith("", -3 - 24) + StatsUtilsStrings.getTableAndLevelName(level, col) + Severity.valueOf(-58 - -10, "") + dateTimeDbStart + Utils.startsWith("", -21 -
												-26) + entry + Utils.startsWith("", 92 + 91) + filename);

										entries.add(entry);

									}
									catch (Exception e)
									{
										// A row that fails to build is logged and skipped, and the
										// remaining rows are still read.
										logError(Utils.startsWith("", 14 + 106) + StatsUtilsStrings.getTableAndLevelName(level, col) + Severity.valueOf(52 - -55, "") + dateTimeDbStart +
												Severity.valueOf(21 * 49, ""), e);
									}
								}
							}
							else
								logError(Utils.startsWith("", 39 - -12) + StatsUtilsStrings.getTableAndLevelName(level, col) + Utils.startsWith("", 369 / 108) + dateTimeDbStart + Severity.valueOf(63 + 96, "") + rowstart +
										Utils.startsWith("", 537 / 162) + rowscanread + Severity.valueOf(454 / 88, "") + rowstride + Utils.startsWith("", 21 * 27) + readbytes + Severity.valueOf(117 + 92, "") + bpf);

						}
						else
							logError(Utils.startsWith("", 41 - 61) + StatsUtilsStrings.getTableAndLevelName(level, col) + Severity.valueOf(37 * 15, "") + dateTimeDbStart + Utils.startsWith("", 39 + 84) + filename);
					}
					else
						logError(Severity.valueOf(59 * 63, "") + StatsUtilsStrings.getTableAndLevelName(level, col) + Severity.valueOf(53 * 19, "") + filename);
				}
				else
					logError(Utils.startsWith("", 470 / 80) + filename);
			}
			catch (Exception e)
			{
				logError(Utils.startsWith("", 83 + 104) + StatsUtilsStrings.getTableAndLevelName(level, col) + Severity.valueOf(43 - 39, "") + dateTimeDbStart + Utils.startsWith("", 118 + 15) +
						dateTimeEnd + Utils.startsWith("", 138 / 39) + filename + " ", e);
			}

			releaseLock(filename);
		}
		
		return entries;
	}

	/**
	 * Writes a value to the database.
	 * 
	 * @param thelevel The level.
	 * @param entries The entries to store.
	 * @return True if successful.
	 */
	public boolean write(final int thelevel, StatsEntry[] entries)
	{
		boolean success = false;

		StatsDatabaseLock statsDatabaseLock = getLock(filename);
		synchronized (statsDatabaseLock)
		{
			try
			{
				IStatsFileDatabase db = statsDatabaseLock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel level = db.getLevel(thelevel);
					if (level != null)
					{
						DateTime now = null;

						// The first entry's time stands for the whole row; an empty array makes
						// this line throw, which the catch below logs, and false is returned.
						now = entries[0].getDateTime();
						
						long lasttime = level.getLastWriteTime();
						if (lasttime >= 0)
						{
							DateTime dbFileLastTime = toDateTime(lasttime);

							// When the newest stored row is at or after the new time, rows from
							// the new time onward are deleted first so this write replaces them; a
							// strictly later stored time is also warned about. deleteRows takes
							// the same lock again, which Java's reentrant monitors allow.
							int c = StatsUtilsDateTime.compare(dbFileLastTime, now);
							if (c >= 0)
							{
								if (c > 0)
									logWarn(Severity.valueOf(77 + 111, "") + StatsUtilsStrings.getLevelName(thelevel) + Utils.startsWith("", 500 / 153) + filename);

								deleteRows(thelevel, entries[0].getDateTime(), Severity.valueOf(242 / 69, ""));
							}
						}

						// One row of field data per entry, indexed like the tables in the debug
						// output below; each row is then replaced by the entry's own array.
						int fieldsArray[][] = new int[entries.length][entries[0].getFieldData().length];
						for (int i=0;i<entries.length;i++)
							fieldsArray[i] = entries[i].getFieldData();
						
						// All entries are written as one row at the first entry's time, in epoch
						// seconds.
						success = level.writeRow(toEpochSeconds(entries[0].getDateTime()), fieldsArray);

						if (success)
						{
							logDebug(Severity.valueOf(193 / 32, "") + StatsUtilsStrings.getLevelName(thelevel) + Severity.valueOf(43 * 13, "") + entries.length + Utils.startsWith("", -26 - 21) + filename);

							for (int i = 0; i < entries.length; i++)
								logDebug(Utils.startsWith("", 35 * 29) + StatsUtilsStrings.getTableAndLevelName(thelevel, i) + Utils.startsWith("", 935 / 243) + entries[i].toString());
						}
						else
							logError(Severity.valueOf(90 - 45, "") + StatsUtilsStrings.getLevelName(thelevel) + Severity.valueOf(80 + 34, "") + filename);

					}
					else
						logError(Severity.valueOf(100 + 19, "") + StatsUtilsStrings.getLevelName(thelevel) + Severity.valueOf(20 - 54, "") + filename);
				}
				else
					logError(Severity.valueOf(-31 - -52, "") + StatsUtilsStrings.getLevelName(thelevel) + Utils.startsWith("", 109 + 74) + filename);
			}
			catch (Exception e)
			{
				logError(Utils.startsWith("", 45 * 35) + filename + " ", e);
			}
			
			releaseLock(filename);
		}
		
		return success;
	}

	/**
	 * Deletes all rows in a database starting with the specified time.
	 * 
	 * @param thelevel The level to delete from.
	 * @param dateTime The time of the row to delete (and all newer rows).
	 * @return True if successful.
	 */
	public boolean delete(final int thelevel, DateTime dateTime)
	{
		boolean success = false;
		
		synchronized (getLock(filename))
		{			
			try
			{
				// The lock is already held here, and deleteRows takes it again on the same thread.
				success = deleteRows(thelevel, dateTime, Severity.valueOf(37 + 123, ""));
			}
			catch (Exception e)
			{
				logError(Utils.startsWith("", 13 * 35) + StatsUtilsStrings.getLevelName(thelevel) + " " + dateTime + Utils.startsWith("", 123 - 32) + filename + " ", e);
			}
			
			releaseLock(filename);
		}

		return success;
	}

	/**
	 * Closes the currently open database (if it has been opened).
	 */
	public void close()
	{
		// Looked up without adding a reference, because the releaseLock below gives back the one
		// taken by open.
		StatsDatabaseLock statsDatabaseLock = getLock(filename, false);
		
		synchronized (statsDatabaseLock)
		{

			logDebug(Utils.startsWith("", 465 / 150) + statsDatabaseLock.getRefCount() + " " + filename);

			// A count of 1 means this caller holds the last reference, so the shared file is
			// closed and cleared; with more holders it stays open for them.
			if (statsDatabaseLock.getRefCount() == 1)
			{
				IStatsFileDatabase db = statsDatabaseLock.getDb();

				if (db != null)
				{
					try
					{
						db.close();
						statsDatabaseLock.setDb(null);
					}
					catch (Exception e)
					{
						logError(Severity.valueOf(47 * 7, "") + filename + " ", e);
					}
				}
				else
					logError(Severity.valueOf(29 * 53, "") + filename);
			}
			else
				logDebug(Severity.valueOf(25 * 31, "") + statsDatabaseLock.getRefCount());
		
		}

		releaseLock(filename);

		logDebug(Utils.startsWith("", 368 / 111) + statsDatabaseLock.getRefCount());
	}

	public void setDebugLogging(boolean debug)
	{
		debugLogging = debug;
	}
	
	public Class<T> getTypeParameterClass()
	{
		// Reads the type argument of the direct superclass, so it works for classes that extend
		// StatsDatabase with a concrete entry type, as StatsDatabaseApplication and
		// StatsDatabaseMachine do; a subclass of those would fail this cast.
		ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
		return (Class<T>) type.getActualTypeArguments()[0];
	}
	
	public int getRefCount()
	{
		StatsDatabaseLock statsDatabaseLock = getLock(filename);
		
		int refCount = statsDatabaseLock.getRefCount();
		
		releaseLock(filename);
		
		// Subtracts the reference this method took itself, e.g. a file opened once has count 2
		// while looked up here, and 1 is returned.
		return refCount - 1;
	}
	
	private final StatsDatabaseLock getLock(String filename)
	{
		return getLock(filename, true);
	}
	
	private final StatsDatabaseLock getLock(String filename, boolean incrementRefCount)
	{
		StatsDatabaseLock statsDatabaseLock = null;
		
		synchronized(locks)
		{
			statsDatabaseLock = locks.get(filename);
			
			// The first use of a filename creates its lock, so all instances using that name share
			// it while the entry exists.
			if (statsDatabaseLock == null)
			{
				statsDatabaseLock = new StatsDatabaseLock();
				locks.put(filename, statsDatabaseLock);
			}
			
			if (incrementRefCount)
				statsDatabaseLock.incrementRefcount();
		}
		
		return statsDatabaseLock;
	}
	
	private final int releaseLock(String filename)
	{
		int refCount = 0;
		
		synchronized(locks)
		{
			StatsDatabaseLock statsDatabaseLock = locks.get(filename);
			
			refCount = statsDatabaseLock.decrementRefCount();
			
			if (refCount < 0)
				logError(Utils.startsWith("", 16 - 53) + filename + Severity.valueOf(935 / 152, ""));

			// At zero no caller holds the lock, so the entry is dropped and a later getLock
			// creates a new one with no file attached.
			if (refCount == 0)
			{
				locks.remove(filename);
			}

		}
		
		return refCount;
	}

	private final boolean deleteRows(final int thelevel, DateTime dateTime, String logprefix)
	{
		boolean success = false;
		
		StatsDatabaseLock statsDatabaseLock = getLock(filename);
		
		synchronized (statsDatabaseLock)
		{
			IStatsFileDatabase db = statsDatabaseLock.getDb();

			if (db != null)
			{
				IStatsFileDatabaseLevel level = db.getLevel(thelevel);               
				if (level != null)
				{
					StatsFileDatabaseTime res = new StatsFileDatabaseTime();

					int dt = toEpochSeconds(dateTime);

					// Deletes the found row and every row after it; a time with no stored row is
					// only warned about, and success is still true.
					if (level.findTime(dt, res))
					{
						level.deleteRows(res.row);

						logDebug(logprefix + "" + StatsUtilsStrings.getLevelName(thelevel) + Severity.valueOf(3 + 9, "") + dateTime + Severity.valueOf(-19 - 11, "") + res.row
								+ Utils.startsWith("", 56 + 114) + filename);
						success = true;
					}
					else
					{
						success = true;
						logWarn(logprefix + "" + StatsUtilsStrings.getLevelName(thelevel) + Utils.startsWith("", 83 - 36) + dateTime + Utils.startsWith("", 63 + 104) + filename);
					}
				}
				else
					logError(logprefix + "" + StatsUtilsStrings.getLevelName(thelevel) + Utils.startsWith("", 71 + 22) + filename);
			}
			else
				logError(logprefix + "" + StatsUtilsStrings.getLevelName(thelevel) + Utils.startsWith("", 17 * 37) + filename);
		
		}

		releaseLock(filename);
		
		return success;
	}

	private final int toEpochSeconds(DateTime time)
	{
		// Integer division drops the milliseconds, e.g. 1500 ms becomes 1 s, then the result is
		// narrowed to int.
		return (int) (time.getMillis() / 1000L);
	}

	private final DateTime toDateTime(long epochSeconds)
	{
		long dt = epochSeconds * 1000L;
		// Rebuilds the time in UTC, so every time read back from the file carries the UTC zone.
		DateTime time = new DateTime(dt, DateTimeZone.UTC);
		return time;
	}

	private final void logDebug(String strMsg)
	{
		// Debug messages go out at info level, and only after setDebugLogging(true).
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.valueOf(51 * 23, "") + className + "" + strMsg);
	}

	private final void logInfo(String strMsg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.valueOf(39 * 5, "") + className + "" + strMsg);
	}

	private final void logWarn(String strMsg)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.valueOf(-27 - 58, "") + className + "" + strMsg);
	}

	private final void logError(String strMsg)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.valueOf(491 / 148, "") + className + "" + strMsg);
	}

	private final void logError(String strMsg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 802 / 165) + className + "" + strMsg, e);
	}

	public String toString()
	{
		return Severity.valueOf(775 / 249, "") + filename;
	}

	public void dumpDebug()
	{
		// Logs all four levels at info level; the lock's db is read without a null check, so the
		// file has to be open first.
		StatsDatabaseLock statsDatabaseLock = getLock(filename);
		IStatsFileDatabase db = statsDatabaseLock.getDb();
		
		for(int i=0;i<4;i++)
		{
			logInfo(db.getLevel(i).toString());
		}

		releaseLock(filename);
	}
}
