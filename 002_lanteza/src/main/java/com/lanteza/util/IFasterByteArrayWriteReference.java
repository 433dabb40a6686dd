/*
 * Interface for a write that, when byReference is true, keeps the caller's array instead of
 * copying it.
 */
package com.lanteza.util;

/**
 * An output stream that can take bytes by reference: the array is kept rather than copied, so the
 * caller must not change it until the stream has been sent.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
