/*
 * Issues ids one after another under a lock, so concurrent callers get distinct ids; after
 * Integer.MAX_VALUE the counter wraps to 1.
 */
package com.lanteza.wms.netconnection;

/**
 * Hands out net connection ids, counting up from a start value.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int start)
	{
		this.nextId = start;
	}

	public synchronized int incNetConnectionID()
	{
		int id = nextId;
		nextId = (nextId == Integer.MAX_VALUE) ? 1 : nextId + 1;
		return id;
	}
}
