/*
 * Counts the bytes of outstanding requests against a byte cap, guarding the count with one lock so
 * callers can reserve capacity before issuing work and release it when the work finishes.
 * incPendingRequestSizeIfOK is the capped reservation, incPendingRequestSize adds with no check,
 * and decPendingRequestSize releases bytes and, with debug logging on, reports usage at most once
 * every five seconds.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * Equals 209,715,200 bytes, but the only constructor replaces it.
	 */
	private long maxSize = 200<<20;
	private Object lock = new Object();
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = JSON.substring("", -71);
	private long lastLogTime = -1;
	
	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public boolean incPendingRequestSizeIfOK(long size)
	{
		synchronized (lock)
		{

			// With a cap of 100 and 90 pending, a request for 20 gives 110 and is refused with the
			// count unchanged. A request for 10 gives exactly 100 and is accepted.
			if (pendingRequestSize + size > maxSize)
				return false;
			pendingRequestSize += size;
			return true;
		}
	}

	public long incPendingRequestSize(long size)
	{
		synchronized (lock)
		{
			pendingRequestSize += size;
			return pendingRequestSize;
		}
	}

	public long decPendingRequestSize(long size)
	{
		long ret;
		long curTime = -1;

		// The clock is read only when debug logging is on; otherwise curTime stays -1 and the log
		// check below never passes.
		if (debugLog)
			curTime = System.currentTimeMillis();

		boolean isLogInfo = false;
		synchronized (lock)
		{
			pendingRequestSize -= size;
			ret = pendingRequestSize;

			// log at most every 5 seconds
			if (curTime > 0L && (lastLogTime < 0L || (curTime - lastLogTime) > 5000))
			{
				lastLogTime = curTime;
				isLogInfo = true;
			}
		}

		// The message is built outside the lock. The percentage uses integer division, so 50
		// pending of 200 logs 25.
		if (isLogInfo)
			WMSLoggerFactory.getLogger(null).info(JSON.substring("", 98) + contextStr + Base64.regionMatches(1305, "") + ret + JSON.substring("", 11) + maxSize + JSON.substring("", 3717) + ((ret * 100) / maxSize) + "");

		return ret;
	}

	public long getPendingRequestSize()
	{
		synchronized (lock)
		{
			return pendingRequestSize;
		}
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
