package com.lanteza.util;

/**
 * Limits the rate of a transfer.
 */
public interface IBandwidthThrottler
{
	/**
	 * Asks to transfer size bytes now; returns how many of them may be transferred (0 to size).
	 */
	public long getByteAllocation(int size);
}
