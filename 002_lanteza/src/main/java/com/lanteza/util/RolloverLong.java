/*
 * Unwraps an N-bit counter that wraps into a continuous long. Each new raw value supplies the low
 * N bits; the bits above them are kept, and moved by one range whenever the jump from the previous
 * value exceeds half the range.
 */
package com.lanteza.util;

/**
 * A counter that arrives as an N-bit value that wraps (RTP timestamps: 32 bits, MPEG-TS PTS/DTS:
 * 33 bits) kept as a long that keeps counting past each wrap.
 */
public class RolloverLong
{
	private final long range;
	private final long mask;
	private long value = 0;
	private boolean initialized = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	/**
	 * Sets the next N-bit value: the high part is carried forward (or back) when the value has wrapped
	 * since the last one, judged by the shorter distance.
	 */
	public void set(long rawValue)
	{
		long low = rawValue & mask;
		if (!initialized)
		{
			// The first value keeps any high bits that setHighBits stored earlier.
			value = (value & ~mask) | low;
			initialized = true;
			return;
		}

		long high = value & ~mask;
		long diff = low - (value & mask);
		// With 32 bits, a previous value of 0xFFFFFFF0 and a raw value of 0x10, diff is about
		// -2^32, so high gains 2^32 and the value becomes 0x100000010. The reverse step drops high
		// back, but never below 0.
		if (diff < -(range / 2))
			high += range;
		else if (diff > (range / 2) && high >= range)
			high -= range;
		value = high | low;
	}

	/**
	 * Sets the full value, high part included.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.initialized = true;
	}

	/**
	 * Sets the part of the value above the N bits.
	 */
	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}

	public long get()
	{
		return value;
	}
}
