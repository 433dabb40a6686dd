/*
 * Static helpers that treat a null array the same as an empty one, so callers can test or measure
 * an array without checking for null first.
 */
package com.lanteza.util;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	/**
	 * Length of the array, 0 for null.
	 */
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
