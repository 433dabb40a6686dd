/*
 * Mutable view of part of a byte array, held by reference, so later changes to the array show
 * through.
 */
package com.lanteza.util;

/**
 * A range of a byte array; the bytes are referenced, not copied.
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// A null buffer gives a fragment of length 0 instead of a NullPointerException.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
