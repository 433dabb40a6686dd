/*
 * Each call returns the current id and then advances it under a lock; after Integer.MAX_VALUE the
 * count wraps to 1, not to the start value.
 */
package com.lanteza.wms.client;

/**
 * Hands out client ids, counting up from a start value.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int start)
	{
		this.nextId = start;
	}

	public synchronized int incClientID()
	{
		int id = nextId;
		nextId = (nextId == Integer.MAX_VALUE) ? 1 : nextId + 1;
		return id;
	}
}
