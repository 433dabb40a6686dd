/*
 * Writes fields most significant bit first into a caller-owned array. Each target bit is
 * explicitly set or cleared, so earlier contents do not show through; the only bounds check is the
 * array's own.
 */
package com.lanteza.util;

/**
 * Writes values bit by bit, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] buf = null;
	private int bitPos = 0;

	public BitWriter(byte[] buf)
	{
		this.buf = buf;
	}

	/**
	 * Writes the low numBits bits of value.
	 */
	public void putInt(int numBits, int value)
	{
		// Walks from bit numBits-1 down to 0, so value 5 with numBits 4 writes 0101.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 1) != 0)
				buf[index] |= mask;
			else
				buf[index] &= ~mask;
			bitPos++;
		}
	}
}
