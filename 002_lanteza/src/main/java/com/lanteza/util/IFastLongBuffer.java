/*
 * Interface for an MP4 table with one unsigned value per entry, held whole through setData or read
 * from a file in blocks. The layout setters tell get(index) where each value lies. For ascending
 * tables, generateIndex prepares search(), which returns the last entry at or below a value: for
 * 10, 20, 30, search(25) is 1 and search(5) is -1.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of single value entries read as unsigned longs (MP4 stss, stco, co64), held in memory or
 * read from the file in blocks as it is used.
 */
public interface IFastLongBuffer
{
	public void setName(String name);

	/**
	 * Bytes per entry.
	 */
	public void setEntrySize(int entrySize);

	/**
	 * Bytes of the value of an entry.
	 */
	public void setDataSize(int dataSize);

	/**
	 * Bytes held in memory at a time when the table is read from the file.
	 */
	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	/**
	 * File position of the first entry.
	 */
	public void setRandomAccessReaderStartPos(long startPos);

	/**
	 * Bytes of the whole table.
	 */
	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	/**
	 * Sets the whole table.
	 */
	public void setData(byte[] data);

	/**
	 * Builds the index that search() uses to find the block of a value without reading the others.
	 */
	public void generateIndex();

	public long get(int index);

	public int getEntryCount();

	/**
	 * For a table of ascending values: the index of the last entry not greater than value, -1 if
	 * there is none.
	 */
	public int search(long value);
}
