/*
 * A table of single-field entries read in blocks, returning each value as a long.
 */
package com.lanteza.util;

/**
 * A table of long values read from the file in blocks of bufferSize bytes as it is used.
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	protected int blockSize()
	{
		// blocks of bufferSize bytes, at least one entry
		return Math.max(entrySize, (bufferSize / entrySize) * entrySize);
	}

	public long get(int index)
	{
		return getValue(index, 0);
	}
}
