/*
 * Manages one level of a file-backed stats store: a circular buffer of fixed-size rows spread over
 * one or more data tables, with each row stamped by a 4-byte database time. On disk the level is
 * an atom holding a header atom, a time table, a sparse time index with one entry every
 * timeIndexFactor slots, and tableCount data tables. writeLevelEmpty lays this out, and readLevel
 * walks an existing one and records where each part starts. writeRow appends at the slot after the
 * newest row, overwrites the oldest slot once full, and rewrites the header in place. Reads map
 * logical rows, oldest first, to physical slots through rowStart. Every access seeks the shared
 * storageContext first, because each call leaves its position changed.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

/**
 * One level of the store; the sizing setters must be called before writeLevelEmpty, because every
 * size and offset is derived from them.
 */
public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Must be non-null before any read or write; this class uses it only to convert times and to
	 * name the file in messages, and never assigns it.
	 */
	protected StatsFileDatabase database = null;
    /**
     * Shared positioned stream; nothing here restores its position, so every method seeks before
     * reading or writing.
     */
    protected StatsFileDatabaseStorageContext storageContext = null;
    
	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;

	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	/**
	 * Physical slot of the oldest logical row; it moves forward only after the buffer has filled.
	 */
	private int rowStart = 0;
	/**
	 * Number of rows held, never above rowCountMax after writeRow.
	 */
	private int rowCountCurrent = 0;
	private int timeIndexFactor = 10;
	/**
	 * In database time units; writeRow accepts only later times, and deleting all rows sets it to
	 * -1.
	 */
	private long lastWriteTime = 0;

	/**
	 * Bytes written after the header fields and counted in getSizeHeader, so the header atom has a
	 * fixed size.
	 */
	private int headerPadding = 40;
	/**
	 * Absolute file positions found by readLevel; each one points just past its atom's 8-byte
	 * header.
	 */
	private long headerOffset = 0;
	private long tableTimeOffset = 0;
	private long tableTimeIndexOffset =  0;
	private long[] tableDataOffsets = null;
	
	private byte[] rowBuffer = null;
	private byte[] headerBuffer = null;
	/**
	 * Despite its name, it caches the whole time table (rowCountMax 4-byte entries), read from
	 * tableTimeOffset by loadTableTimeIndexBuffer.
	 */
	private byte[] tableTimeIndexBuffer = null;
	private byte[] tableTimeBuffer = null;
	
	private static boolean debugEnabled = false;
	
	public StatsFileDatabaseLevel()
	{
	}

	public int getLevelIndex()
	{
		return levelIndex;
	}
	
	/**
	 * Frees the cached buffers; later lookups reload the time table, and header or row writes
	 * allocate new buffers.
	 */
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		tableTimeIndexBuffer = null;
		tableTimeBuffer = null;
	}
    
	/**
	 * Binary search over logical rows 0..rowCountCurrent-1, read through their physical slots, so
	 * it depends on writeRow keeping times strictly increasing. It returns the logical row on a
	 * match, otherwise -(insertion point + 1). For times 10,20,30 and a search for 25: mid 1 gives
	 * 20 so low=2, mid 2 gives 30 so high=1, and it returns -3.
	 */
	private final int findRowIndex(long time)
	{
		int low = 0;
		int high = rowCountCurrent-1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			int row = getRowIndex(mid);
			long t = readDbTime(row);
			if (t < time)
				low = mid + 1;
			else if (t > time)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

    /**
     * Finds the first logical row whose time is at or after the given seconds and fills the result
     * with that row and its time. It returns false, with row and time at -1, when the level is
     * empty, the time is invalid, or the time is later than the newest row.
     */
    public boolean findTime(long time, StatsFileDatabaseTime statsFileDatabaseTime)
    {
    	boolean ret = false;

    	statsFileDatabaseTime.row = -1;
    	statsFileDatabaseTime.time = -1;

    	if (rowCountCurrent > 0 && database.isValidSecondsTime(time))
    	{
    		long dbTime = database.secondsToDBTime(time);

			// Caches the time table so the binary search below does not seek once per probe.
			loadTableTimeIndexBuffer();

			long currentTime = readDbTime(getRowIndex(rowCountCurrent-1));

			boolean found = false;
    		
    		// An exact match with the newest row is set here; the search below then finds the same
    		// last row again.
    		if (dbTime == currentTime)
    		{
    			statsFileDatabaseTime.row = rowCountCurrent-1;
	    		statsFileDatabaseTime.time = database.dbTimeToSeconds(currentTime);
    			found = true;
    		}
    		else if (dbTime > currentTime)
    		{
    			return ret;
    		}

    		long t = 0;

			int row = findRowIndex(dbTime);
			// A miss becomes the insertion point. Because dbTime is no later than the newest time,
			// that point is always a valid row: a search for 25 in 10,20,30 gives -3, and then row
			// 2 with time 30.
			if (row < 0)
				row = -row - 1;
			statsFileDatabaseTime.row = row;
    		// The result keeps the logical row; only the read goes through getRowIndex.
    		t = readDbTime(getRowIndex(statsFileDatabaseTime.row));
    		statsFileDatabaseTime.time = database.dbTimeToSeconds(t);

    		logDebug(Severity.valueOf(41 - -56, "") + time + Utils.startsWith("", 47 * 23) + levelIndex + Utils.startsWith("", 361 / 119) + statsFileDatabaseTime.row + Severity.valueOf(25 * 7, "") + statsFileDatabaseTime.time+" "+database.path);
    		ret = true;
    	}    	

    	return ret;
    }

    /**
     * Reports row 0 with the time stored in physical slot 0 of the time table, or false with -1
     * values when empty.
     */
    public boolean getFirstTime(StatsFileDatabaseTime statsFileDatabaseTime)
    {
    	boolean ret = false;

    	statsFileDatabaseTime.row = -1;
    	statsFileDatabaseTime.time = -1;

    	if (rowCountCurrent > 0)
    	{
    		long t = 0;

    		statsFileDatabaseTime.row = 0;
    		t = readDbTime(statsFileDatabaseTime.row);
    		statsFileDatabaseTime.time = database.dbTimeToSeconds(t);

    		logDebug(Utils.startsWith("", 243 / 57) + levelIndex + Utils.startsWith("", 15 * 61) + statsFileDatabaseTime.row + Utils.startsWith("", 27 * 17) + statsFileDatabaseTime.time+" "+database.path);
    		
    		ret = true;
    	}    	

    	return ret;
    }

    public long getLastWriteTime()
	{
    	// Converts the stored database time; after every row has been deleted, -1 is passed to the
    	// conversion as is.
    	long ret = database.dbTimeToSeconds(lastWriteTime);
		logDebug(Severity.valueOf(9 - -42, "") + levelIndex + Severity.valueOf(21 + 14, "")+ret+" "+database.path);
		return ret;
	}
	
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}
	
	/**
	 * Keeps logical rows 0..row-1 by lowering the count and rewriting the header; the table bytes
	 * are left untouched. It returns false when empty or when row is not below the current count.
	 */
	public boolean deleteRows(int row)
	{
		boolean ret = false;
    	if (rowCountCurrent > 0 && row < rowCountCurrent)
    	{
    		rowCountCurrent = row;
    		if (rowCountCurrent <= 0)
    			lastWriteTime = -1;
    		else
    			lastWriteTime = readDbTime(getRowIndex(rowCountCurrent-1));
    		// writeHeaderData writes at the current position, so the stream must first go back to
    		// the recorded header.
    		storageContext.seek(getHeaderOffset());
    		writeHeaderData();
    		logDebug(Utils.startsWith("", 30 + 39) + row + Severity.valueOf(35 * 5, "") + levelIndex+" "+database.path);
    		ret = true;
    	}
    	return ret;
	}
	
    /**
     * Picks the physical slot of the newest row. Before the buffer is full that is count-1; when
     * full, it is the slot just before rowStart, wrapping to rowCountMax-1. For example, max 5,
     * full, rowStart 2 gives slot 1.
     */
    public boolean getLastTime(StatsFileDatabaseTime statsFileDatabaseTime)
    {
    	boolean ret = false;

    	statsFileDatabaseTime.row = -1;
    	statsFileDatabaseTime.time = -1;

    	if (rowCountCurrent > 0)
    	{
    		long t = 0;
			if (rowCountCurrent < rowCountMax)
				statsFileDatabaseTime.row = rowCountCurrent-1;
			else
			if (rowStart == 0)
				statsFileDatabaseTime.row = rowCountMax-1;
			else
				statsFileDatabaseTime.row = rowStart-1;
    		t = readDbTime(statsFileDatabaseTime.row);
    		statsFileDatabaseTime.time = database.dbTimeToSeconds(t);

    		logDebug(Severity.valueOf(862 / 232, "") + levelIndex + Utils.startsWith("", 1172 / 198) + statsFileDatabaseTime.time+" "+database.path);
    		
    		ret = true;
    	}    	

    	return ret;
    }

    /**
     * The row is checked against the current count, then passed straight to readDbTime as a
     * physical slot.
     */
    public boolean getTime(int row, StatsFileDatabaseTime statsFileDatabaseTime)
    {
    	boolean ret = false;

    	statsFileDatabaseTime.row = -1;
    	statsFileDatabaseTime.time = -1;

    	if (rowCountCurrent > 0 && row < rowCountCurrent)
    	{
    		long t = 0;

			statsFileDatabaseTime.row = row;
    		t = readDbTime(statsFileDatabaseTime.row);
    		statsFileDatabaseTime.time = database.dbTimeToSeconds(t);

    		logDebug(Utils.startsWith("", 17 * 25) + row + Utils.startsWith("", 1309 / 241) + levelIndex + Utils.startsWith("", 31 - 50) + statsFileDatabaseTime.row + Severity.valueOf(71 - 21, "") + statsFileDatabaseTime.time+" "+database.path);
    		
    		ret = true;
    	}    	

    	return ret;
    }

    /**
     * Fills timesBuffer with the times, in seconds, of logical rows starting at row and returns
     * how many were filled. A negative length, or one reaching the end, is clamped to the
     * remaining rows: with count 10, row 7 and length 5 it reads 3. It returns 0 if the buffer is
     * too short.
     */
    public int getTimes(int row, int timesLen, long[] timesBuffer)
    {
    	int ret = 0;
    	if (row < rowCountCurrent)
    	{
    		if (timesLen < 0 || row+timesLen >= rowCountCurrent)
    			timesLen = rowCountCurrent - row;
    		if (timesLen > 0 && timesLen <= timesBuffer.length)
    		{
				int dbRow = 0;
				long dbTime = 0;
				loadTableTimeIndexBuffer();
    			for(int i = 0; i < timesLen; i++)
    			{
    				dbRow = getRowIndex(row+i);
    				dbTime = readDbTime(dbRow);
    				timesBuffer[i] = database.dbTimeToSeconds(dbTime);
    				if (i == 0)
    					logDebug(Severity.valueOf(19 - -19, "") + row + Utils.startsWith("", 39 * 47) + timesLen + Utils.startsWith("", -36 - -51) + levelIndex + Severity.valueOf(-65 - 1, "") + dbRow + Utils.startsWith("", 23 * 63) + dbTime + Utils.startsWith("", 43 - 41) + timesBuffer[i]+" "+database.path);
    				ret++;
    			}
    		}
    	}
    	return ret;
    }

	/**
	 * Reads the 4-byte time of a physical slot, from the cached table when it is loaded and
	 * otherwise with a seek. It returns -1 if the storage read throws.
	 */
	private final long readDbTime(int row)
	{
		long time = -1;
	
		if (tableTimeIndexBuffer != null)
		{
			// The cache starts at the time table, so the offset relative to the table (row*4)
			// indexes it directly.
			long pos = getTableTimeIndexOffset(row, false);
			time = BufferUtils.byteArrayToLong(tableTimeIndexBuffer, (int)pos, 4);
		}		
		else
		{
			try
			{
				long pos = getTableTimeOffset(row);
				storageContext.seek(pos);
				time = storageContext.readLong(4);
			} catch (Exception e)
			{
				logError(Utils.startsWith("", -59 - 8) + row + Severity.valueOf(27 * 33, "") + levelIndex+" "+database.path, e);
			}
		}

		return time;
	}

	// maps a logical row to its slot in the circular row storage
	private final int getRowIndex(int row)
	{
		// With rowStart 3 and max 5, logical row 4 maps to (4+3)%5 = slot 2; rows past the count
		// give -1.
		if (row >= rowCountCurrent)
			return -1;
		int rowActual = (row + rowStart) % rowCountMax;
		return rowActual;
	}

	/**
	 * Reads the whole time table into the cache only when it is absent; it returns true only on
	 * the call that allocates the buffer.
	 */
	private final boolean loadTableTimeIndexBuffer()
	{
		boolean ret = false;
		
		if (tableTimeIndexBuffer == null)
		{
			tableTimeIndexBuffer = new byte[rowCountMax*4];
			try
			{
				long pos = getTableTimeOffset(0);
				storageContext.seek(pos);
				storageContext.read(tableTimeIndexBuffer);
			} catch (Exception e)
			{
				logError(Utils.startsWith("", -66 - 50) + levelIndex+" "+database.path, e);
			}			
			ret = true;
		}
		
		return ret;
	}
	
	private final void clearTableTimeIndexBuffer()
	{
		tableTimeIndexBuffer = null;
	}

	private final void clearTableTimeBuffer()
	{
		tableTimeBuffer = null;
	}
	
	/**
	 * Must run once tableCount is known; readHeader calls it, and readTableData stores into this
	 * array.
	 */
	protected void init()
	{
		tableDataOffsets = new long[tableCount];
	}
	
	public int getRowStorageSize()
	{
		return fieldCount*bytesPerField;
	}

	/**
	 * Reads the fields at the current position, in the order writeHeaderData writes them, and
	 * remembers that position so later header rewrites land in the same place. The padding is not
	 * read; readLevel seeks past it.
	 */
	protected void readHeader()
	{
		headerOffset = storageContext.getFilePointer();
		
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			storageContext.read(headerBuffer, 0 , headerBuffer.length);
			
			int offset = 0;
			version = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			flags = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			bytesPerField  = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			timeIncrement  = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowStart  = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowCountCurrent  = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			timeIndexFactor  = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			lastWriteTime  = BufferUtils.byteArrayToLong(headerBuffer, offset, 8);
			offset += 8;

			init();
		}
		catch(Exception ex)
		{
			logError(Utils.startsWith("", 624 / 131) + levelIndex+" "+database.path, ex);
		}

	}

	/**
	 * Serialises the 11 ints and the 8-byte time into 52 bytes at the current position; callers
	 * seek first.
	 */
	protected void writeHeaderData()
	{
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			int offset = 0;
			
			BufferUtils.intToByteArray(version, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(flags, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowStart, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(lastWriteTime, headerBuffer, offset, 8);
			offset += 8;

			storageContext.write(headerBuffer, 0, offset);
		}
		catch(Exception ex)
		{
			logError(Severity.valueOf(40 - -52, "") + levelIndex+" "+database.path, ex);
		}
	}

	/**
	 * Writes the atom header, the fields and the padding. With 40 bytes of padding the atom is
	 * 8+52+40 = 100 bytes, the value passed as its size.
	 */
	protected void writeHeader() 
	{
		int sizeHeader = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(23 * 9, ""), sizeHeader);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch(Exception ex)
		{
			logError(Utils.startsWith("", 55 * 5) + levelIndex+" "+database.path, ex);
		}
	}

	/**
	 * Eleven 4-byte fields plus one 8-byte time, 52 bytes, matching readHeader and
	 * writeHeaderData.
	 */
	public static int getSizeHeaderFields()
	{
		int size = 0;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 8;
		return size;
	}

	/**
	 * The leading 8 counts the atom header, as in every getSize method here.
	 */
	protected int getSizeHeader()
	{
		int size = 0;
		size += 8;
		size += getSizeHeaderFields();
		size += headerPadding;
		return size;
	}

	protected void readTableTimeIndex()
	{
		tableTimeIndexOffset = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTimeIndex()
	{
		int size = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(1074 / 160, ""), size);
			storageContext.writePadding(size-8);
		}
		catch(Exception ex)
		{
			logError(Severity.valueOf(160 / 44, "") + levelIndex+" "+database.path, ex);
		}
	}
	
	/**
	 * One 4-byte entry per timeIndexFactor slots plus one; timeIndexFactor must be non-zero. With
	 * max 100 and factor 10 that is 8+11*4 = 52 bytes.
	 */
	protected int getSizeTableTimeIndex()
	{
		int size = 0;
		size += 8;
		size += (rowCountMax/timeIndexFactor + 1) * 4;
		return size;
	}

	protected void readTableTime()
	{
		tableTimeOffset = storageContext.getFilePointer();
	}
	
	/**
	 * Reserves the time table as zero padding after its 8-byte atom header.
	 */
	protected void writeEmptyTableTime()
	{
		int size = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.startsWith("", 52 - 40), size);
			storageContext.writePadding(size-8);
		}
		catch(Exception ex)
		{
			logError(Severity.valueOf(28 - -20, "") + levelIndex+" "+database.path, ex);
		}
	}

	/**
	 * One 4-byte time per slot: 100 slots take 408 bytes.
	 */
	protected int getSizeTableTime()
	{
		int size = 0;
		size += 8;
		size += rowCountMax * 4;
		return size;
	}

	protected void readTableData(int tableIndex)
	{
		tableDataOffsets[tableIndex] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int size = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.startsWith("", 717 / 176), size);
			storageContext.writePadding(size-8);
		}
		catch(Exception ex)
		{
			logError(Severity.valueOf(605 / 146, "") + levelIndex+" "+database.path, ex);
		}
	}
	
	/**
	 * With 100 rows, 4 fields and 3 bytes per field: 8+1200 = 1208 bytes.
	 */
	protected int getSizeTableData()
	{
		int size = 0;
		size += 8;
		size += rowCountMax * fieldCount * bytesPerField;
		return size;
	}
	
	/**
	 * Writes, at the current position, the outer atom followed by the header, time table, time
	 * index and one data table per table. That is the layout readLevel parses, and the header must
	 * come first so init sizes the offsets array.
	 */
	protected void writeLevelEmpty()
	{
		int size = getSize();

		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.startsWith("", 35 * 35), size);
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		for(int i = 0; i < tableCount; i++)
		{
			writeEmptyTableData();
		}
	}
	
	/**
	 * With max 100, factor 10, 2 tables, 4 fields and 3 bytes: 8+100+408+52+2*1208 = 2984.
	 */
	protected int getSize()
	{
		int size = 0;
		size += 8;
		size += getSizeHeader();
		size += getSizeTableTime();
		size += getSizeTableTimeIndex();
		size += tableCount * getSizeTableData();

		return size;
	}

	/**
	 * Call with the stream just past the level atom's header. It reads child atoms and records
	 * where each starts, and stops when readAtom returns null or the bytes consumed reach
	 * atomHeader.size. It always returns 0.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atomHeader)
	{
		long atomOffset = storageContext.getFilePointer();

		int tableIndex = 0;

		while(true)
		{
			StatsFileDatabaseAtomHeader nextAtomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
			if (nextAtomHeader == null)
				return 0;
				
			long nextAtomOffset = storageContext.getFilePointer();
			
			if (Severity.valueOf(-20 - 13, "").equals(nextAtomHeader.atomId))
			{
				readHeader();
			}
			else
			if (Utils.startsWith("", -14 - 14).equals(nextAtomHeader.atomId))
			{
				readTableTime();
			}
			else
			if (Utils.startsWith("", 500 / 129).equals(nextAtomHeader.atomId))
			{
				readTableTimeIndex();
			}
			else
			if (Severity.valueOf(32 + 124, "").equals(nextAtomHeader.atomId))
			{
				// Data tables get indexes in file order, so tableIndex must stay below the
				// tableCount read from the header.
				readTableData(tableIndex);
				tableIndex++;
			}
			
			// seek to next atom
			storageContext.seek(nextAtomOffset+nextAtomHeader.size);

			// stop once the whole level atom has been consumed
			long endOffset = storageContext.getFilePointer()-atomOffset;
			if (endOffset >= atomHeader.size)
				break;
		}

		return 0;
	}

	private final long getHeaderOffset()
	{
	   return headerOffset;
	}

	private final long getDataOffset(int tableIndex, int row)
	{
	   return getDataOffset(tableIndex, row, true);
	}
	
	/**
	 * With a table at 1000, 4 fields and 3 bytes per field, slot 2 is at 1000+2*12 = 1024; the row
	 * is a physical slot.
	 */
	private final long getDataOffset(int tableIndex, int row, boolean useTableOffset)
	{
	    return (useTableOffset?tableDataOffsets[tableIndex]:0) + (row * bytesPerField * fieldCount);
	}

	private final long getTableTimeOffset(int row)
	{
		return getTableTimeOffset(row, true);
	}
	
	/**
	 * row << 2 is row*4, one 4-byte time per slot.
	 */
	private final long getTableTimeOffset(int row, boolean useTableOffset)
	{
	    return (useTableOffset?tableTimeOffset:0) + (row << 2);
	}

	private final long getTableTimeIndexOffset(int row)
	{
		return getTableTimeIndexOffset(row, true);
	}
	
	private final long getTableTimeIndexOffset(int row, boolean useTableOffset)
	{
	    return (useTableOffset?tableTimeIndexOffset:0) + (row << 2);
	}

	/**
	 * Copies numRows logical rows, starting at startRow, from one table into buffer; a negative
	 * count means up to the newest row. It returns false without reading if the table or start row
	 * is out of range or the buffer is too small.
	 */
	public boolean readRows(int tableIndex, int startRow, int numRows, byte[] buffer, int bufferOffset)
	{
	   boolean ret = false;
	   if ((tableIndex < tableCount) && (startRow >= 0 && startRow < rowCountCurrent))
	   {
	        if (numRows < 0)
	           numRows = rowCountCurrent-startRow;

	        int bytesPerRow = fieldCount * bytesPerField;
	        if (bufferOffset+numRows*bytesPerRow > buffer.length)
	           return ret;

	        int rowOffset = 0;
        	long offset = 0;
			int rowCount = numRows;

			logDebug(Severity.valueOf(50 - 32, "") + startRow + Utils.startsWith("", 301 / 69) + numRows + Utils.startsWith("", -66 - -50) + levelIndex);

			startRow = getRowIndex(startRow);
			
			// rows wrap around the end of the circular storage
			if ((startRow + numRows) >= rowCountMax)
			{
	        	offset = getDataOffset(tableIndex, startRow);
	        	rowOffset = rowCountMax - startRow;
	
				storageContext.seek(offset);
				storageContext.readRow(buffer, bufferOffset, rowOffset*bytesPerRow);
				
				bufferOffset += rowOffset*bytesPerRow;
				rowCount = rowCount-rowOffset;
				startRow = 0;
			}
				
	        offset = getDataOffset(tableIndex, startRow);
			storageContext.seek(offset);
			storageContext.readRow(buffer, bufferOffset, rowCount*bytesPerRow);

	        ret = true;
	    }
	    return ret;
	}

	/**
	 * Single-table form; it succeeds only when tableCount is 1.
	 */
	public boolean writeRow(long time, int[] row)
	{
		int[][] rowTable = new int[1][];
		rowTable[0] = row;
		return writeRow(time, rowTable);
	}
	
	/**
	 * Appends one row: the same slot is written in every table, then the time, the index entry,
	 * and the header. It writes nothing and returns false unless the time is positive, later than
	 * lastWriteTime, and there is one column array per table.
	 */
	public boolean writeRow(long time, int[][] row)
	{
		boolean ret = false;

		long dbTime = database.secondsToDBTime(time);
		if (dbTime > 0 && dbTime > lastWriteTime && tableCount == row.length)
		{
			logDebug(Severity.valueOf(320 / 64, "") + time + Severity.valueOf(1248 / 197, "") + levelIndex);						

			if (rowBuffer == null)
				rowBuffer = new byte[fieldCount*bytesPerField];

			// The slot after the newest row; when the buffer is full this equals rowStart, so the
			// oldest row is overwritten. With max 5, start 2 and count 5 it is slot 2.
			int rowIndex = (rowStart+rowCountCurrent) % rowCountMax;

			int[] columns = null;
			int pos = 0;
			for(int j = 0; j < row.length; j++)
			{
				columns = row[j];
				pos = 0;
				for(int i = 0; i < fieldCount; i++)
				{
					// Note: extra zeros will be written if columns does not have enough items.
					if (i < columns.length)
						BufferUtils.intToByteArray(columns[i], rowBuffer, pos, bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowBuffer, pos, bytesPerField);
					pos += bytesPerField;
				}
	
				long offset = getDataOffset(j, rowIndex);
				storageContext.seek(offset);
				storageContext.writeRow(rowBuffer);
			}

			// time offset
			clearTableTimeIndexBuffer();
			// The cached time table is cleared first so later lookups reload it with this time.
			long offsetTableTime = getTableTimeOffset(rowIndex);
			storageContext.seek(offsetTableTime);			
			storageContext.writeField(dbTime, 4);
			lastWriteTime = dbTime;

			// time index offset
			if (rowIndex % timeIndexFactor == 0)
			{
				// Only every timeIndexFactor-th slot gets an index entry: slot 20 with factor 10
				// writes entry 2.
				int timeIndexRowIndex = rowIndex/timeIndexFactor;
				clearTableTimeBuffer();
				long offsetTableTimeIndex = getTableTimeIndexOffset(timeIndexRowIndex);
				storageContext.seek(offsetTableTimeIndex);			
				storageContext.writeField(dbTime, 4);
				
			}
			
    		rowCountCurrent++;
    		// Once full, the count stays at max and rowStart moves past the slot just overwritten:
    		// with max 5 and start 2 it becomes 3.
    		if (rowCountCurrent > rowCountMax)
    		{
    			rowCountCurrent = rowCountMax;
    			rowStart = (++rowStart) % rowCountMax;
    		}

    		// update header
    		storageContext.seek(getHeaderOffset());
    		// Rewriting the header on every write keeps the stored count, start and last time
    		// matching the rows.
    		writeHeaderData();			

	    	ret = true;
		}

		return ret;
	}
	
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	public int getFieldCount()
	{
		return fieldCount;
	}

	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	public int getTableCount()
	{
		return tableCount;
	}

	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	public int getBytesPerField()
	{
		return bytesPerField;
	}

	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}

	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}

	public int getVersion()
	{
		return version;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Logs only when debugEnabled, a static flag that starts false and is never changed in this
	 * class.
	 */
	public static void logDebug(String str)
	{
		if (debugEnabled)
		{
			String s = Severity.valueOf(85 - 82, "") + str;
			WMSLoggerFactory.getLogger(null).debug(str);
		}
	}

	public static void logInfo(String str)
	{
		String s = Utils.startsWith("", -2 + 52) + str;
		WMSLoggerFactory.getLogger(null).info(str);
	}

	public static void logWarn(String str)
	{
		String s = Severity.valueOf(672 / 124, "") + str;
		WMSLoggerFactory.getLogger(null).warn(str);
	}

	public static void logError(String str)
	{
		String s = Utils.startsWith("", 59 + 54) + str;
		WMSLoggerFactory.getLogger(null).error(str);
	}
	
	/**
	 * Passes the exception to the logger along with the message.
	 */
	public static void logError(String str, Throwable ex)
	{
		String s = Severity.valueOf(11 * 61, "") + str;
		WMSLoggerFactory.getLogger(null).error(str, ex);
	}

	/**
	 * Builds a multi-line summary; levels 0 to 3 get a fixed label, and any other level shows its
	 * number.
	 */
	public String toString()
	{
		String infoString = Utils.startsWith("", 813 / 249)+database.path+"\n";
		switch(levelIndex)
		{
		case 0:
			infoString += Severity.valueOf(33 * 3, "");
			break;
		case 1:
			infoString += Severity.valueOf(110 - 60, "");
			break;
		case 2:
			infoString += Utils.startsWith("", 31 - 3);
			break;
		case 3:
			infoString += Severity.valueOf(17 * 3, "");
			break;
		default:
			infoString += Severity.valueOf(-46 - -39, "")+levelIndex+Severity.valueOf(37 * 27, "");
			break;
		}
		infoString += Severity.valueOf(312 / 94, "")+rowCountMax+"\n";
		infoString += Severity.valueOf(27 * 23, "")+fieldCount+"\n";
		infoString += Severity.valueOf(11 * 47, "")+tableCount+"\n";
		infoString += Severity.valueOf(6 - 3, "")+bytesPerField+"\n";
		infoString += Utils.startsWith("", 285 / 55)+timeIncrement+"\n";
		infoString += Utils.startsWith("", 17 * 3)+rowStart+"\n";
		infoString += Severity.valueOf(68 + 110, "")+this.rowCountCurrent+"\n";
		infoString += Severity.valueOf(41 - -43, "")+timeIndexFactor+"\n";
		infoString += Severity.valueOf(91 + 49, "")+lastWriteTime+"\n";
		return infoString;
	}
}
