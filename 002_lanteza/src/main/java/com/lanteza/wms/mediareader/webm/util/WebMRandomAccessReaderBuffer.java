/*
 * Wraps a slice of a byte array and keeps a cursor into it. The cursor is stored as an absolute
 * index, but positions seen by callers are relative to start. end is capped at the array length.
 * Reads past end throw IndexOutOfBoundsException, while setPosition and skip stop at end.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML data from the byte range [start, end) of a buffer.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	/**
	 * Position relative to the start of the range.
	 */
	public long getPosition()
	{
		return position - start;
	}

	public void setPosition(long position)
	{
		this.position = (int)Math.min(start + position, end);
	}

	public long available()
	{
		return end - position;
	}

	public void skip(long count)
	{
		setPosition(getPosition() + count);
	}

	public int readByte()
	{
		if (position >= end)
			throw new IndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past the end");
		// Bytes come back as 0 to 255, so callers can shift them into larger values without sign
		// extension.
		return buffer[position++] & 0xff;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || position + len > end)
			throw new IndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past the end");
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}
}
