/*
 * Synchronized id counter that skips negative values after overflow.
 */
package com.lanteza.wms.mediacaster;

/**
 * Hands out media caster ids, counting up from a start value.
 */
public class MediaCasterID
{
	private int nextId = 0;

	public MediaCasterID(int start)
	{
		this.nextId = start;
	}

	public synchronized int incMediaCasterID()
	{
		int id = nextId;
		// Integer.MAX_VALUE is followed by 1, so wrapped ids never turn negative.
		nextId = (nextId == Integer.MAX_VALUE) ? 1 : nextId + 1;
		return id;
	}
}
