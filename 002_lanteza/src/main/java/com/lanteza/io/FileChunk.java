/*
 * Pairs a file position and a fixed size with a buffer that allocate() creates. setLength records
 * how many bytes of that buffer are valid, which may be fewer than size.
 */
package com.lanteza.io;

/**
 * A piece of a file held in memory: the bytes read from file position pos.
 */
public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	/**
	 * Allocates the buffer of the chunk's size.
	 */
	public void allocate()
	{
		// Replaces any earlier buffer and zeroes length, so bytes from a previous fill are
		// dropped.
		buffer = new byte[size];
		length = 0;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	/**
	 * Number of valid bytes in the buffer.
	 */
	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
