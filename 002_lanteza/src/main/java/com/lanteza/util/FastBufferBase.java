/*
 * Reads fixed-size entries of a table stored in a file at readerStartPos, or held in an array
 * given by setData, and returns each field as a number. The setters and then allocateBuffer (or
 * setData) must run before any read. getValue serves a field from window and calls loadBlock,
 * which refills window with the block holding it. generateIndex and search find entries by their
 * first field, and search needs the entries ascending by it. Reads and window state are guarded by
 * the instance lock, and file access by a lock on the reader, which other tables may share.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Storage of the Fast* tables: a table of fixed size entries, held in a window that is either the
 * whole table or a block of it read from the file when an entry outside it is asked for.
 */
abstract class FastBufferBase
{
	/**
	 * Used only in log and exception messages.
	 */
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	/**
	 * Bytes per block read from the file by the buffered subclasses.
	 */
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	/**
	 * Byte offset of the table's first entry in the file read by reader.
	 */
	protected long readerStartPos = 0;
	protected int totalSize = 0;

	protected byte[] window = null;
	/**
	 * File-relative offset of window[0] within the table; -1 means nothing is loaded yet.
	 */
	protected int windowStart = -1;
	/**
	 * Valid bytes in window, which can be fewer than window.length after a short read or at the
	 * table's end.
	 */
	protected int windowLen = 0;

	/**
	 * First-field value of the first entry of each block, built by generateIndex; null means
	 * search covers the whole table.
	 */
	protected long[] blockIndex = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.readerStartPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * The array becomes the whole table, so getValue never reads from the file.
	 */
	public void setData(byte[] data)
	{
		this.window = data;
		this.windowStart = 0;
		this.windowLen = data.length;
		this.totalSize = data.length;
	}

	public int getEntryCount()
	{
		// An entrySize of zero gives zero entries rather than a division by zero.
		return entrySize > 0 ? totalSize / entrySize : 0;
	}

	/**
	 * Bytes of a block read from the file: a whole number of entries.
	 */
	protected abstract int blockSize();

	public void allocateBuffer()
	{
		window = new byte[blockSize()];
		windowStart = -1;
		windowLen = 0;
	}

	/**
	 * The unsigned big-endian value of field field of entry index.
	 */
	protected synchronized long getValue(int index, int field)
	{
		// For example, with entrySize 8 and dataSize 4, entry 3 field 1 starts at byte 28 and
		// needs totalSize of at least 32.
		int pos = index * entrySize + field * dataSize;
		if (pos < 0 || pos + dataSize > totalSize)
			throw new IndexOutOfBoundsException(name + ": entry " + index + " field " + field + " is outside the table");

		// The field is reloaded only if it is not wholly inside the current window; blocks hold
		// whole entries, so a field inside its entry never spans two blocks.
		if (windowStart < 0 || pos < windowStart || pos + dataSize > windowStart + windowLen)
			loadBlock(pos);
		// Reached after a short or failed read left the field beyond windowLen.
		if (pos + dataSize > windowStart + windowLen)
			throw new IllegalStateException(name + ": entry " + index + " field " + field + " could not be read");

		return BufferUtils.byteArrayToLong(window, pos - windowStart, dataSize);
	}

	private final void loadBlock(int pos)
	{
		int blockSize = window.length;
		// Aligns down to a block boundary: with a 65536-byte window, pos 70000 loads from 65536.
		int blockStart = (pos / blockSize) * blockSize;
		// The last block can be shorter than the window.
		int len = Math.min(blockSize, totalSize - blockStart);
		int read = 0;
		try
		{
			// Seek and read must not be split by another table using the same reader.
			synchronized (reader)
			{
				reader.seek(readerStartPos + blockStart);
				while (read < len)
				{
					// read may return fewer bytes than asked, so the loop continues until len
					// bytes are in or the stream ends.
					int count = reader.read(window, read, len - read);
					if (count <= 0)
						break;
					read += count;
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged rather than thrown; windowLen then reflects the bytes read, and
			// getValue throws for fields that are missing.
			WMSLoggerFactory.getLogger(FastBufferBase.class).error("FastBuffer.loadBlock[" + name + "]: ", e);
		}
		windowStart = blockStart;
		windowLen = read;
		if (read < len)
			WMSLoggerFactory.getLogger(FastBufferBase.class).warn("FastBuffer.loadBlock[" + name + "]: read " + read + " of " + len + " bytes at " + (readerStartPos + blockStart));
	}

	/**
	 * Records the first value of each block, so that search() reads only the block it needs.
	 */
	public synchronized void generateIndex()
	{
		// Must match the block size search uses: with a 65536-byte window and 8-byte entries, 8192
		// entries per block.
		int blockEntries = Math.max(1, (window != null ? window.length : blockSize()) / entrySize);
		int count = getEntryCount();
		// Rounded up: 20000 entries make 3 blocks, starting at entries 0, 8192 and 16384.
		int blocks = (count + blockEntries - 1) / blockEntries;
		blockIndex = new long[blocks];
		for (int i = 0; i < blocks; i++)
			blockIndex[i] = getValue(i * blockEntries, 0);
	}

	/**
	 * Index of the last entry whose first field is not greater than value (entries ascending), -1 if none.
	 */
	public synchronized int search(long value)
	{
		int count = getEntryCount();
		int low = 0;
		int high = count - 1;

		// With an index, only one block is searched, so a lookup reads at most one block.
		if (blockIndex != null && blockIndex.length > 0)
		{
			int blockEntries = Math.max(1, (window != null ? window.length : blockSize()) / entrySize);
			int block = -1;
			int bl = 0, bh = blockIndex.length - 1;
			while (bl <= bh)
			{
				int mid = (bl + bh) >>> 1;
				// Finds the last block whose first value is not above value; the answer lies in
				// that block.
				if (blockIndex[mid] <= value)
				{
					block = mid;
					bl = mid + 1;
				}
				else
					bh = mid - 1;
			}
			// Even the first entry is above value.
			if (block < 0)
				return -1;
			low = block * blockEntries;
			// The last block may hold fewer than blockEntries entries.
			high = Math.min(count - 1, low + blockEntries - 1);
		}

		int found = -1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (getValue(mid, 0) <= value)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}
}
