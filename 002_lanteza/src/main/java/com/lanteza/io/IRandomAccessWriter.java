package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * A reader that writes the bytes at its file pointer straight into an output stream.
 */
public interface IRandomAccessWriter
{
	/**
	 * Writes len bytes from the current file pointer to out; returns the number of bytes written,
	 * or -1 if none could be read.
	 */
	public int write(IFasterByteArrayOutputStream out, int offset, int len, int lengthOffset, int cts);
}
