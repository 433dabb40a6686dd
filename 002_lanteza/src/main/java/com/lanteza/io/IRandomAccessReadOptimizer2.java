/*
 * Extends the read optimizer with a flush whose result callers can check for short reads.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * Performs the pending reads; returns false if any of them did not read all of its bytes.
	 */
	public boolean flushReads2();
}
