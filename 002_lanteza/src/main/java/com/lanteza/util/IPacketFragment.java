/*
 * Interface for a byte range, len bytes of buffer from offset, with every part settable.
 */
package com.lanteza.util;

/**
 * A range of a byte array: len bytes of buffer from offset.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
