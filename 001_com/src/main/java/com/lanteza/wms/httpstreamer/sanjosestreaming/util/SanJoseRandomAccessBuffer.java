/*
 * Collects bytes in a growing array in which length is both the write position and the count of
 * valid bytes. Writes only append; writeAtomSize is the one call that changes bytes already
 * written. To write a box, a caller saves getFilePointer as its start, writes four placeholder
 * bytes and then the body, and finally calls writeAtomSize with the saved start.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * An in-memory buffer that HDS boxes (abst, asrt, afrt) are written into: it grows as needed, and a
 * box's 32-bit size, written as a placeholder at its start, is filled in once the box is complete.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// The buffer is at least 16 bytes, even for a zero or negative initial size.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			// Growth at least doubles the buffer: a full 16-byte buffer asked for 17 bytes becomes
			// 32, so many small writes copy little in total.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	/**
	 * The position the next byte is written at (the number of bytes written so far)
	 */
	public long getFilePointer()
	{
		return length;
	}

	public void write(int b)
	{
		ensureCapacity(length + 1);
		buffer[length++] = (byte)b;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(length + len);
		System.arraycopy(bytes, offset, buffer, length, len);
		length += len;
	}

	/**
	 * Writes the size of the box that starts at atomStart (from there to the current position) into
	 * its first 4 bytes, big-endian.
	 */
	public void writeAtomSize(long atomStart)
	{
		// The size counts from the box's own first byte: a box started at 8 with length now 40
		// gets 32. At least 4 bytes must have been written from atomStart on.
		BufferUtils.longToByteArray(length - atomStart, buffer, (int)atomStart, 4);
	}

	/**
	 * Ends writing: the buffer shrinks to the bytes written.
	 */
	public void close()
	{
		// After close the array is exactly length bytes, so any later write has to grow it again.
		if (buffer.length != length)
		{
			byte[] newBuffer = new byte[length];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public byte[] toArray()
	{
		// toArray always returns a new array of exactly length bytes, so the result stays valid
		// while writing goes on.
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
