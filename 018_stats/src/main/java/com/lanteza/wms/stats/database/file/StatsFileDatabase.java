/*
 * Stores stats in a single binary file made of a signature, a header atom holding version, flags,
 * epoch and padding, then one atom per level. openDatabase opens an existing file through
 * RandomAccessFile, reads every level atom into the levels map, and keeps the handle in a storage
 * context until close. writeEmptyDatabase instead replaces the file with a signature, a header and
 * empty copies of the levels registered beforehand through putLevel, then closes it. Times are
 * stored as seconds counted from the epoch field.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	/**
	 * Keeps level indexes in insertion order, which sets the order in which levels are written;
	 * putLevel appends on every call, even for an index already present.
	 */
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	/**
	 * Seconds value written into the header; stored times are offsets from it.
	 */
	private long epoch = 1341360000L;
	/**
	 * With this padding, the header atom is 8+4+4+8+40 = 64 bytes.
	 */
	private int headerPadding = 40;
	
	private StatsFileDatabaseStorageContext storageContext = null;
	
	protected String path = Utils.startsWith("", -42);

	public static IStatsFileDatabase openDatabase(String filePath)
	{
		StatsFileDatabase database = null;

		logDebug(Severity.valueOf(183, "") + filePath + "");

		RandomAccessFile fileIO = null;
		File file = new File(filePath);
		// A missing file, or any exception while opening, yields null.
		if (file.exists()) {
			try {
				fileIO = new RandomAccessFile(file, Severity.valueOf(-87, ""));
				
				StatsFileDatabase newDatabase = new StatsFileDatabase();
				newDatabase.storageContext = new StatsFileDatabaseStorageContext();
				newDatabase.storageContext.setFileIO(fileIO);
				newDatabase.path = filePath;
				// readDatabase logs its own errors instead of throwing, so a damaged file still
				// opens with the levels read before the error.
				newDatabase.readDatabase();
	
				logDebug(Severity.valueOf(12, "") + filePath + Utils.startsWith("", 245));
				database = newDatabase;
				// Clearing the local handle hands it to the storage context, so the close below
				// runs only on failure.
				fileIO = null;
			}
			catch (Exception e) {
				logError(Utils.startsWith("", -72) +filePath + Severity.valueOf(144, ""), e);
			}
		}
		
		if (fileIO != null) {
			try {
				fileIO.close();
			}
			catch (Exception e) {
				logError(Utils.startsWith("", 209) +filePath + Severity.valueOf(5, ""), e);
			}
		}
		
		return database;
	}
	
	public void close()
	{
		if (storageContext != null) {
			if (storageContext.getFileIO() != null) {
				try {
					storageContext.getFileIO().close();
					// The context is dropped only after a successful close; a second call finds it
					// null and only logs.
					storageContext = null;
				}
				catch (Exception e) {
					logError(Severity.valueOf(175, "") + path + " ", e);
				}
			}
		}
		logDebug(Severity.valueOf(46, "") + path);
	}

	public boolean writeEmptyDatabase(String filePath)
	{
		this.path = filePath;

		RandomAccessFile fileIO = null;
		File file = new File(filePath);

		boolean ret = false;

		if (file.exists()) {
			try {
				file.delete();
			}
			catch (Exception e) {
				logError(Utils.startsWith("", 615) +filePath + Utils.startsWith("", 429), e);
			}
		}
		// If the old file could not be deleted, nothing is written and false is returned.
		if (!file.exists()) {
			try {
				fileIO = new RandomAccessFile(file, Severity.valueOf(3, ""));
				
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(fileIO);
				
				// Only levels already registered through putLevel are written.
				writeEmptyContents();
				
				ret = true;
			}
			catch (Exception e) {
				logError(Severity.valueOf(3, "") + filePath + Severity.valueOf(5, ""), e);
			}
		}
		if (fileIO != null) {
			try {
				fileIO.close();
				return ret;
			}
			catch (Exception e) {
				logError(Severity.valueOf(-85, "") + filePath + Utils.startsWith("", 168), e);
			}
		}
		
		return ret;
	}

	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}

	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer levelIndexInteger = new Integer(levelIndex);
		// Overwrites the level's own index so it matches the key it is stored under.
		level.levelIndex = levelIndex;
		levels.put(levelIndexInteger, level);
		levelIndexes.add(levelIndexInteger);
	}
	
	private final void writeEmptyContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.valueOf(26, ""), 0);
		writeHeader();
		for(Integer levelIndex:levelIndexes) {
			int index = levelIndex.intValue();
			StatsFileDatabaseLevel level = levels.get(index);
			if (level == null) continue;
			// Levels added by callers are wired to this database and its context before they write
			// themselves.
			level.database = this;
			level.storageContext = storageContext;
			level.writeLevelEmpty();
		}
	}

	public boolean isValidSecondsTime(long secondsTime)
	{
		// Example with epoch E: E is rejected, E+2147483647 is accepted and E+2147483648 is
		// rejected.
		if (secondsTime <= epoch)
			return false;
		
		// the offset from the epoch has to fit in a signed int
		if (secondsTime-epoch > 2147483647L)
			return false;
		
		return true;
	}
	
	protected long secondsToDBTime(long secondsTime)
	{
		// Not range-checked; a time that fails isValidSecondsTime gives an offset that is zero,
		// negative or beyond int range.
		return secondsTime-this.epoch;
	}
	
	protected long dbTimeToSeconds(long dbTime)
	{
		return dbTime+this.epoch;
	}
	
	private final void writeHeader()
	{
		int headerSize = headerSize();
		
		try {
			// Errors are logged and not thrown, so writeEmptyContents goes on to write the levels
			// after a failed header.
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(15, ""), headerSize);
			storageContext.writeInt(this.version);				// version  
			storageContext.writeInt(this.flags);					// flags
			storageContext.writeLong(this.epoch);					// epoch
			storageContext.writePadding(this.headerPadding);	// padding
		}
		catch (Exception e) {
			logError(Severity.valueOf(735, "") + path + Utils.startsWith("", 1131), e);
		}
	}
	
	private final int headerSize()
	{
		int ret = 0;
		ret += 8; // atom header
		ret += 4; // version
		ret += 4; // flags
		ret += 8; // epoch
		ret += headerPadding;
		return ret;
	}
	
	private final void readDatabase()
	{
		try {
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.startsWith("", 36));
			while(true) {
				StatsFileDatabaseAtomHeader rootHeaderAtom = StatsFileDatabaseUtils.readAtom(storageContext);
				if (rootHeaderAtom == null) break;
				
				// Position just after the atom header; seeking from it by the recorded size skips
				// the body however much readLevel consumed, and atoms with other ids are skipped
				// unread.
				long fp = storageContext.getFilePointer();

				if (Utils.startsWith("", 363).equals(rootHeaderAtom.atomId)) {
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(rootHeaderAtom);
					this.putLevel(level.getLevelIndex(), level);
				}

				storageContext.seek(fp+rootHeaderAtom.size);
			}
		}
		catch (Exception e) {
			logError(Utils.startsWith("", 2835) +path + Utils.startsWith("", -27), e);
		}
	}

	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return this.storageContext;
	}

	public long getEpoch()
	{
		return this.epoch;
	}

	public int getVersion()
	{
		return this.version;
	}

	public int getFlags()
	{
		return this.flags;
	}
	
	public static void logDebug(String msg)
	{
		WMSLoggerFactory.getLogger(null).debug(Utils.startsWith("", 6) +msg);
	}	

	public static void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.valueOf(82, "") +msg);
	}	

	public static void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.valueOf(37, "") +msg);
	}	

	public static void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 329) +msg);
	}	

	public static void logError(String msg, Throwable ex)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.valueOf(5, "") +msg, ex);
	}	
}
