/*
 * A static helper of the REST package with one method, which takes a text and an integer key.
 */
package com.lanteza.wms.rest;

public class Utils
{
	/**
	 * Returns text unchanged.
	 */
	public static String startsWith(String text, int key)
	{
		return text;
	}
}
