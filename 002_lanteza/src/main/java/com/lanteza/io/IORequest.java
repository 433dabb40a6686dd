/*
 * run() marks the request as executing, calls the target, and always returns the request to idle,
 * even when the target throws. State changes are synchronized on the request, and a move to idle
 * wakes every thread waiting on it.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A read the {@link IOScheduler} runs for its target. The target waits on this object for the
 * state to return to idle: 0 idle, 1 queued, 2 executing.
 */
public class IORequest implements IIORequest, Runnable
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_EXECUTING = 2;

	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		if (state == STATE_IDLE)
			this.notifyAll();
	}

	public void run()
	{
		setState(STATE_EXECUTING);
		try
		{
			target.executeIORequest();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(IORequest.class).error("IORequest.run: ", e);
		}
		finally
		{
			// Set in finally so that waiters are woken even after an exception; without it they
			// would keep waiting.
			setState(STATE_IDLE);
		}
	}
}
