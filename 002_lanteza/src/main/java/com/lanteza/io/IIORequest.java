/*
 * Lets the scheduler set the request's state, using the three state numbers.
 */
package com.lanteza.io;

/**
 * A request the {@link IOScheduler} runs on its threads. States: 0 idle, 1 queued, 2 executing.
 */
public interface IIORequest
{
	public void setState(int state);
}
