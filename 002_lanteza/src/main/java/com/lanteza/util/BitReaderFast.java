/*
 * Reads fields up to a byte at a time instead of bit by bit. getInt() is peekInt() followed by
 * moving the cursor, and skip() moves the cursor without any check.
 */
package com.lanteza.util;

/**
 * Bit reader over a byte range that reads several bits at a time; reading past the end gives zero bits.
 */
public class BitReaderFast implements IBitReader
{
	private byte[] buf = null;
	private int offset = 0;
	private int bitPos = 0;
	private int bitLen = 0;

	public BitReaderFast(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.offset = offset;
		this.bitLen = len * 8;
	}

	public int getInt(int numBits)
	{
		int value = peekInt(numBits);
		bitPos += numBits;
		return value;
	}

	public int peekInt(int numBits)
	{
		long value = 0;
		int pos = bitPos;
		int left = numBits;
		while (left > 0)
		{
			int byteIndex = pos >> 3;
			int bitInByte = pos & 7;
			// Takes the rest of the current byte or what is left to read, whichever is less; e.g.
			// reading 6 bits at bit 5 takes 3 bits, then 3 more from the next byte.
			int take = Math.min(8 - bitInByte, left);
			int bits = 0;
			// Chunks at or past the end read as zero bits. Since bitLen is a whole number of
			// bytes, buf is never indexed beyond the range.
			if (pos < bitLen)
				bits = ((buf[offset + byteIndex] & 0xff) >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | bits;
			pos += take;
			left -= take;
		}
		return (int)value;
	}

	public void skip(int numBits)
	{
		bitPos += numBits;
	}

	public int remaining()
	{
		return bitLen - bitPos;
	}
}
