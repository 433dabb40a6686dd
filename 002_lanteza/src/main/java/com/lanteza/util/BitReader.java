/*
 * Keeps a bit cursor over a byte range and builds every wider read from single-bit reads in
 * getBit(). getLong, getInt, the signed reads and the Exp-Golomb decoders therefore share one
 * bounds check and one cursor.
 */
package com.lanteza.util;

/**
 * Reads a byte range bit by bit, most significant bit first, as codec headers (H.264/H.265 parameter
 * sets, AAC and MPEG headers) are laid out. Reading past the end throws IndexOutOfBoundsException.
 */
public class BitReader
{
	private byte[] buf = null;
	private int start = 0;
	private int bitPos = 0;
	private int bitLen = 0;

	public BitReader(byte[] buf)
	{
		this(buf, 0, buf.length);
	}

	/**
	 * Reads the first len bytes of buf.
	 */
	public BitReader(byte[] buf, int len)
	{
		this(buf, 0, len);
	}

	public BitReader(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.start = offset;
		// Length is kept in bits. The cursor is relative to offset, so count() and remaining()
		// ignore where the range starts in buf.
		this.bitLen = len * 8;
	}

	/**
	 * Number of bits read (or skipped) so far.
	 */
	public int count()
	{
		return bitPos;
	}

	/**
	 * Number of bits left.
	 */
	public int remaining()
	{
		return bitLen - bitPos;
	}

	public int getBit()
	{
		if (bitPos >= bitLen)
			throw new IndexOutOfBoundsException("BitReader: read past the end (" + bitLen + " bits)");
		// Shifts the byte so the wanted bit lands in bit 0, and the & 1 below removes any sign
		// extension; e.g. bitPos 10 reads byte 1 with a shift of 5.
		int b = buf[start + (bitPos >> 3)] >> (7 - (bitPos & 7));
		bitPos++;
		return b & 1;
	}

	/**
	 * Reads numBits bits (0-32) as an unsigned value (a 32-bit value fills the int).
	 */
	public int getInt(int numBits)
	{
		return (int)getLong(numBits);
	}

	/**
	 * Reads numBits bits as a two's complement value.
	 */
	public int getIntSigned(int numBits)
	{
		if (numBits == 0)
			return 0;
		long value = getLong(numBits);
		// Subtracting 2^numBits turns a value whose top bit is set into its negative; e.g. the 4
		// bits 1110 (14) give -2.
		if (numBits < 64 && (value & (1L << (numBits - 1))) != 0)
			value -= (1L << numBits);
		return (int)value;
	}

	/**
	 * Reads numBits bits (0-64) as an unsigned value.
	 */
	public long getLong(int numBits)
	{
		long value = 0;
		for (int i = 0; i < numBits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Skips one bit.
	 */
	public void skip()
	{
		skip(1);
	}

	public void skip(int numBits)
	{
		// Unlike getBit, skip checks the whole span first, so a failed skip leaves the cursor
		// where it was.
		if (bitPos + numBits > bitLen)
			throw new IndexOutOfBoundsException("BitReader: skip past the end (" + bitLen + " bits)");
		bitPos += numBits;
	}

	/**
	 * Reads an unsigned Exp-Golomb code (ue(v), ITU-T H.264 9.1).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Counts the zeros before the first 1, and the loop consumes that 1. E.g. bits 00111 give
		// 2 zeros, then the suffix 11 (3), so the value is 4 - 1 + 3 = 6.
		while (getBit() == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IllegalStateException("BitReader: bad Exp-Golomb code");
		}
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	/**
	 * Reads a signed Exp-Golomb code (se(v), ITU-T H.264 9.1.1).
	 */
	public int readExpGolombSigned()
	{
		int codeNum = readExpGolomb();
		// Odd code numbers map to positive values and even ones to negative or zero: 1, 2, 3, 4
		// give 1, -1, 2, -2.
		if ((codeNum & 1) != 0)
			return (codeNum + 1) / 2;
		return -(codeNum / 2);
	}
}
