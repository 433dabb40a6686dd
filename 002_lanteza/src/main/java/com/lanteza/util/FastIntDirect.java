/*
 * A table held whole in memory whose fields come back as ints.
 */
package com.lanteza.util;

/**
 * A table of int fields held in memory whole (set by setData, or read from the file by allocateBuffer).
 */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	protected int blockSize()
	{
		// the whole table
		return totalSize;
	}

	public int get(int index, int field)
	{
		return (int)getValue(index, field);
	}
}
