/*
 * Limits how many objects a factory makes and reuses them: acquire takes an idle object, makes a
 * new one while fewer than maxSize exist, or waits. release returns an object to the idle list and
 * wakes one waiter. All state is under the pool's lock.
 */
package com.lanteza.util;

import java.util.LinkedList;
import java.util.function.Supplier;

/**
 * A pool of at most maxSize objects made by a factory: acquire() hands out an idle object or makes a
 * new one, and waits while all maxSize are in use; release() gives one back.
 */
public class GenericPool<T>
{
	private Supplier<? extends T> factory = null;
	private int maxSize = 0;
	private LinkedList<T> idle = new LinkedList<T>();
	/**
	 * Counts objects made, not objects in use, so the maxSize limit holds even when idle objects
	 * sit unused.
	 */
	private int created = 0;
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(Supplier<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		// A loop, so a woken thread checks the condition again before it takes an object.
		while (idle.isEmpty() && created >= maxSize)
		{
			waitingCount++;
			try
			{
				wait();
			}
			finally
			{
				// The count is restored even when the wait is interrupted.
				waitingCount--;
			}
		}

		T item = null;
		if (!idle.isEmpty())
			item = idle.removeFirst();
		else
		{
			item = factory.get();
			if (item == null)
				return null;
			created++;
		}
		activeCount++;
		return item;
	}

	public synchronized void release(T item)
	{
		if (item == null)
			return;
		idle.addLast(item);
		activeCount--;
		// One released object can satisfy only one waiter, so one thread is woken.
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
