/*
 * Keeps the write cursor and a high-water length separately. This lets WebMWriterUtils jump back
 * to patch a size field and then return without losing later bytes. The backing array doubles as
 * needed, and getBuffer hands back only the first length bytes.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * A growing byte buffer that EBML elements are written into; the position can be moved back to fill in sizes.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int capacity)
	{
		// At least 16 bytes, so doubling always grows from a positive size.
		buffer = new byte[Math.max(capacity, 16)];
	}

	private void ensureCapacity(int capacity)
	{
		if (capacity <= buffer.length)
			return;

		// Doubles until the request fits. For example, a 16-byte buffer that needs 40 grows to 32,
		// then 64.
		int newLength = buffer.length * 2;
		while (newLength < capacity)
			newLength *= 2;

		byte[] newBuffer = new byte[newLength];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; moving past the end reserves the bytes in between (zeros).
	 */
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		// Moving back leaves length unchanged, so bytes after the cursor stay part of the output.
		if (position > length)
			length = position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	public int getLength()
	{
		return length;
	}

	/**
	 * The bytes written so far; copy false may hand out the internal buffer when it holds exactly those bytes.
	 */
	public byte[] getBuffer(boolean copy)
	{
		// copy false returns the internal array only when it is exactly full; otherwise a trimmed
		// copy is made either way.
		if (!copy && length == buffer.length)
			return buffer;

		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
