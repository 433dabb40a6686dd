/*
 * Callers set the reader, queue reads by file offset and destination position, and then call
 * flushReads to perform them.
 */
package com.lanteza.io;

/**
 * Collects reads of a reader and performs them together, joining reads of adjacent ranges.
 */
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset);

	public void flushReads();
}
