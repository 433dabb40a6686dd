/*
 * Interface for reading unsigned fields of up to 32 bits from a bit stream, high bit first, with
 * peek, skip and a count of the bits left.
 */
package com.lanteza.util;

/**
 * Reader of a bit stream, most significant bit first.
 */
public interface IBitReader
{
	/**
	 * Reads numBits bits (0-32) as an unsigned value.
	 */
	public int getInt(int numBits);

	/**
	 * The next numBits bits (0-32) without consuming them.
	 */
	public int peekInt(int numBits);

	public void skip(int numBits);

	/**
	 * Number of bits left.
	 */
	public int remaining();
}
