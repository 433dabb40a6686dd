/*
 * A table of single-field entries held whole in memory, values returned as long.
 */
package com.lanteza.util;

/**
 * A table of long values held in memory whole (set by setData, or read from the file by allocateBuffer).
 */
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	protected int blockSize()
	{
		// the whole table
		return totalSize;
	}

	public long get(int index)
	{
		return getValue(index, 0);
	}
}
