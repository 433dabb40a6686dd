/*
 * A table read in blocks whose fields come back as ints.
 */
package com.lanteza.util;

/**
 * A table of int fields read from the file in blocks of bufferSize bytes as it is used.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	protected int blockSize()
	{
		// blocks of bufferSize bytes, at least one entry
		return Math.max(entrySize, (bufferSize / entrySize) * entrySize);
	}

	public int get(int index, int field)
	{
		// The cast keeps the low 32 bits of the value.
		return (int)getValue(index, field);
	}
}
