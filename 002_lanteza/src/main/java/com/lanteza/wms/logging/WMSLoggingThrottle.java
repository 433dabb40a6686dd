/*
 * Rate-limits one message per throttle instance by remembering when it last allowed a message.
 */
package com.lanteza.wms.logging;

/**
 * Keeps a message that may repeat quickly (per packet) from flooding the log: doLog() is true for the
 * first message and then once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	/**
	 * True if the message is to be logged now.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// A negative lastLogTime means nothing has been logged yet. With a 10000 ms interval, a
		// first call at t logs, a call at t+9999 does not, and a call at t+10000 does.
		if (lastLogTime < 0 || now - lastLogTime >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
