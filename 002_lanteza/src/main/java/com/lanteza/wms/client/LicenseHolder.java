/*
 * Keeps two flags under the object's own lock: grabConnection sets them once, releaseConnection
 * reports and clears them, and isValid reads them.
 */
package com.lanteza.wms.client;

/**
 * One licensed use counted by a LicenseCounter: taken once (accepted or rejected), released once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Takes the use as accepted or rejected; false if it was already taken.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the use: returns {was taken, was accepted}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Example: taken but rejected gives {true, false}, and never taken gives {false, false}.
		// Once cleared, the holder can be taken again.
		boolean[] ret = new boolean[] { grabbed, grabbed && accepted };
		grabbed = false;
		accepted = false;
		return ret;
	}

	/**
	 * True while the use is taken and accepted.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
