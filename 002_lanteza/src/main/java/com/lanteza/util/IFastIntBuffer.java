/*
 * Interface for an MP4 sample table whose entries hold several int fields. The table is either
 * given whole through setData or read from a file through the reader, in blocks of bufferSize
 * bytes from the start position. The layout setters (entry, field and total sizes) tell get(index,
 * field) where each value lies.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries of int fields (an MP4 sample table box: stts, stsz, stsc, ctts),
 * held in memory or read from the file in blocks as it is used.
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	/**
	 * Bytes per entry.
	 */
	public void setEntrySize(int entrySize);

	/**
	 * Bytes per field of an entry.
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
	 * Field field of entry index.
	 */
	public int get(int index, int field);

	public int getEntryCount();
}
