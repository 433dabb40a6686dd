/*
 * Keeps running totals for incoming, outgoing and lost messages, with byte counts for each and
 * separate incoming and outgoing file byte counts. It also gives per-second rates for these
 * totals. The totals fall into three groups (in, out, loss), and each group is guarded by its own
 * lock. Writers hold only their group's lock, so updates to different groups never contend. Rate
 * getters hold the same lock because computing a rate also advances that slot's sliding-window
 * state. Bulk operations (clone, add, addDifference, doSet, clear) visit the three groups one at a
 * time, so a reader may see one group updated before another.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	/**
	 * Read and written without any lock; when true, the byte-based increment methods print a line
	 * before updating.
	 */
	private boolean debugLog = false;
	private long messagesInCount = 0L;
	private long messagesOutCount = 0L;
	private long messagesLossCount = 0L;
	private long messagesInBytes = 0L;
    private long fileInBytes = 0L;
	private long messagesOutBytes = 0L;
    private long fileOutBytes = 0L;
	private long messagesLossBytes = 0L;
	
	/**
	 * Each lock guards its group's totals and the matching rate-window slots; all three are
	 * separate so in, out and loss traffic can be counted concurrently.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();

	/**
	 * A snapshot for the next window is taken only after this many milliseconds have passed since
	 * the window start.
	 */
	private long rateWindowMillis = 2000L;
	/**
	 * Sliding-window state, one slot per index constant below: the base value and start time of
	 * the current window, plus the pending next snapshot (a next time of -1 means none is
	 * pending).
	 */
	private long[] windowBaseValues = new long[8];
	private long[] windowNextValues = new long[8];
	private long[] windowStartTimes = new long[8];
	private long[] windowNextTimes = new long[8];

	/**
	 * Slot indexes into the four window arrays; each slot belongs to the lock group of the total
	 * it tracks.
	 */
	private static final int COUNT_MESSAGE_IN = 0;
	private static final int COUNT_MESSAGE_OUT = 1;
	private static final int COUNT_MESSAGE_LOSS = 2;
	private static final int BYTES_MESSAGE_IN = 3;
	private static final int BYTES_MESSAGE_OUT = 4;
	private static final int BYTES_MESSAGE_LOSS = 5;
	private static final int BYTES_FILE_IN = 6;
	private static final int BYTES_FILE_OUT = 7;

	public IOPerformanceCounter()
	{
		long now = System.currentTimeMillis();
		// Every slot starts a window at construction time with base 0 and no pending snapshot.
		for (int i = 0; i < 8; i++)
		{
			windowBaseValues[i] = 0;
			windowNextValues[i] = 0;
			windowStartTimes[i] = now;
			windowNextTimes[i] = -1;
		}
	}
	
	/**
	 * Copies all four window fields for one slot; callers hold the lock of the group that owns
	 * slot i.
	 */
	private final void copyRateState(int i, IOPerformanceCounter ret) 
	{
		ret.windowBaseValues[i] = windowBaseValues[i];
		ret.windowNextValues[i] = windowNextValues[i];
		ret.windowStartTimes[i] = windowStartTimes[i];
		ret.windowNextTimes[i] = windowNextTimes[i];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// Copies the totals group by group under each lock. Only the count and message-byte slots
		// carry their rate state over; the file-byte slots and debugLog keep the fresh state from
		// the new instance's constructor.
		IOPerformanceCounter ret = new IOPerformanceCounter();
		synchronized (inLock)
		{
			ret.messagesInCount = this.messagesInCount;
			ret.messagesInBytes = this.messagesInBytes;
			ret.fileInBytes = this.fileInBytes;

			copyRateState(COUNT_MESSAGE_IN, ret);
			copyRateState(BYTES_MESSAGE_IN, ret);
		}
		synchronized (outLock)
		{
			ret.messagesOutCount = this.messagesOutCount;
			ret.messagesOutBytes = this.messagesOutBytes;
			ret.fileOutBytes = this.fileOutBytes;

			copyRateState(COUNT_MESSAGE_OUT, ret);
			copyRateState(BYTES_MESSAGE_OUT, ret);
		}
		synchronized (lossLock)
		{
			ret.messagesLossCount = this.messagesLossCount;
			ret.messagesLossBytes = this.messagesLossBytes;

			copyRateState(COUNT_MESSAGE_LOSS, ret);
			copyRateState(BYTES_MESSAGE_LOSS, ret);
		}
		return ret;
	}

	/**
	 * Adds the change from previous to current into this counter, per field. For example, an
	 * in-count of 150 in current and 100 in previous adds 50. A null previous adds current's
	 * totals in full. Fields of current and previous are read directly without their locks.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter previous)
	{
		synchronized (inLock)
		{
			this.messagesInCount += current.messagesInCount - (previous == null ? 0 : previous.messagesInCount);
			this.messagesInBytes += current.messagesInBytes - (previous == null ? 0 : previous.messagesInBytes);
			this.fileInBytes += current.fileInBytes - (previous == null ? 0 : previous.fileInBytes);
		}
		synchronized (outLock)
		{
			this.messagesOutCount += current.messagesOutCount - (previous == null ? 0 : previous.messagesOutCount);
			this.messagesOutBytes += current.messagesOutBytes - (previous == null ? 0 : previous.messagesOutBytes);
			this.fileOutBytes += current.fileOutBytes - (previous == null ? 0 : previous.fileOutBytes);
		}
		synchronized (lossLock)
		{
			this.messagesLossCount += current.messagesLossCount - (previous == null ? 0 : previous.messagesLossCount);
			this.messagesLossBytes += current.messagesLossBytes - (previous == null ? 0 : previous.messagesLossBytes);
		}		
	}

	/**
	 * Resets only the totals; rate windows keep their base values, so a rate read soon after
	 * compares the zeroed total against the older base.
	 */
	@NoMBean
	public void clear()
	{
		synchronized (inLock)
		{
			this.messagesInCount = 0L;
			this.messagesInBytes = 0L;
			this.fileInBytes = 0L;
		}
		synchronized (outLock)
		{
			this.messagesOutCount = 0L;
			this.messagesOutBytes = 0L;
			this.fileOutBytes = 0L;
		}
		synchronized (lossLock)
		{
			this.messagesLossCount = 0L;
			this.messagesLossBytes = 0L;
		}		
	}

	/**
	 * Adds the other counter's totals through its getters, which take the other instance's lock
	 * while this instance's lock is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter current)
	{
		synchronized (inLock)
		{
			this.messagesInCount += current.getMessagesInCount();
			this.messagesInBytes += current.getMessagesInBytes();
			this.fileInBytes += current.getFileInBytes();
		}
		synchronized (outLock)
		{
			this.messagesOutCount += current.getMessagesOutCount();
			this.messagesOutBytes += current.getMessagesOutBytes();
			this.fileOutBytes += current.getFileOutBytes();
		}
		synchronized (lossLock)
		{
			this.messagesLossCount += current.getMessagesLossCount();
			this.messagesLossBytes += current.getMessagesLossBytes();
		}
	}

	/**
	 * Overwrites the totals with the other counter's values group by group; rate windows are left
	 * untouched.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter e)
	{
		synchronized (inLock)
		{
			this.messagesInCount = e.getMessagesInCount();
			this.messagesInBytes = e.getMessagesInBytes();
			this.fileInBytes = e.getFileInBytes();
		}
		synchronized (outLock)
		{
			this.messagesOutCount = e.getMessagesOutCount();
			this.messagesOutBytes = e.getMessagesOutBytes();
			this.fileOutBytes = e.getFileOutBytes();
		}
		synchronized (lossLock)
		{
			this.messagesLossCount = e.getMessagesLossCount();
			this.messagesLossBytes = e.getMessagesLossBytes();
		}
	}
		
	/**
	 * Counts one message and adds its bytes, returning the new incoming byte total rather than the
	 * count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.substring("", 3 * 29) + bytes + "" + (messagesInBytes + bytes));
		synchronized (inLock)
		{
			messagesInCount++;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}

	@NoMBean
	public long incrementFileIn(long bytes)
	{
		// Shares the in lock with the message totals but never changes the message count.
		synchronized (inLock)
		{
			this.fileInBytes += bytes;
			return this.fileInBytes;
		}
	}
	
	/**
	 * Adds a batch of count messages and their combined bytes in one locked step; returns the new
	 * byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes, long count)
	{
		if (debugLog)
			System.out.println(JSON.substring("", 61 * 35) + bytes + "" + (messagesInBytes + bytes));
		synchronized (inLock)
		{
			messagesInCount += count;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	} 
	
	/**
	 * Adds bytes without counting a message, e.g. for partial data belonging to a message that was
	 * already counted.
	 */
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.substring("", 31 * 49) + bytes + "" + (messagesInBytes + bytes));
		synchronized (inLock)
		{
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	} 
	
	/**
	 * Returns the new message count, unlike the byte-taking variants, which return bytes.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized (inLock)
		{
			this.messagesInCount++;
			return this.messagesInCount;
		}
	}

	/**
	 * Outgoing counterpart of incrementMessagesIn(long): one message plus its bytes, returning the
	 * byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if (debugLog)
			System.out.println(Base64.regionMatches(-25 - 37, "") + bytes + "" + (messagesOutBytes + bytes));
		synchronized (outLock)
		{
			messagesOutCount++;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized (outLock)
		{
			this.fileOutBytes += bytes;
			return this.fileOutBytes;
		}
	}
	
	/**
	 * Loss increments have no debug output; they return the new lost-byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		synchronized (lossLock)
		{
			messagesLossCount++;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long bytes, long count)
	{
		if (debugLog)
			System.out.println(Base64.regionMatches(1220 / 185, "") + bytes + "" + (messagesOutBytes + bytes));
		synchronized (outLock)
		{
			messagesOutCount += count;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	} 
	

	@NoMBean
	public long incrementMessagesLoss(long bytes, long count)
	{
		synchronized (lossLock)
		{
			messagesLossCount += count;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	} 
	
	/**
	 * Adds outgoing bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.substring("", 88 - 43) + bytes + "" + (messagesOutBytes + bytes));
		synchronized (outLock)
		{
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	} 
	
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized (lossLock)
		{
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	} 
	
	/**
	 * Both no-argument increments return the updated count.
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized (outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized (lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}

	public long getMessagesInCount()
	{
		synchronized (inLock)
		{
			return this.messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized (outLock)
		{
			return this.messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized (lossLock)
		{
			return this.messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized (inLock)
		{
			return this.messagesInBytes;
		}
	}

	public long getFileInBytes()
	{
		synchronized (inLock)
		{
			return this.fileInBytes;
		}
	}

	public long getMessagesOutBytes()
	{
		synchronized (outLock)
		{
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized (outLock)
		{
			return this.fileOutBytes;
		}
	}

	public long getMessagesLossBytes()
	{
		synchronized (lossLock)
		{
			return this.messagesLossBytes;
		}
	}
	
	/**
	 * Returns the average per-second rate of value since the slot's window start, and may also
	 * roll the window forward. Callers must hold the lock that owns slot i. Example: with base 100
	 * at t=0 and value 600 at t=2500 ms, the rate is 500*1000/2500 = 200. Because 2500 > 2000,
	 * that same call also records next = (2500, 600). A call at t=4600 first computes its rate
	 * against base 100. It then sees that 4600-2500 > 2000 and promotes 2500/600 to the new start
	 * and base.
	 */
	private final long computeRate(int i, long value)
	{
		long rate = 0L;
		long now = System.currentTimeMillis();

		// A start time of -1 reseeds the window from the current value and reports 0 for this
		// call.
		if (windowStartTimes[i] == -1) 
		{
			windowStartTimes[i] = now;
			windowBaseValues[i] = value;
		}
		else 
		{
			long logDelta = now - windowStartTimes[i];
			// Calls within the same millisecond as the window start return 0, which also avoids
			// dividing by zero.
			if (logDelta > 0) 
			{
				long logMessages = value - windowBaseValues[i];
				rate = Math.round((logMessages * 1000.0) / logDelta);
			}
			//record next value once the rate window has passed
			if (windowNextTimes[i] == -1) 
			{
				if (now - windowStartTimes[i] > rateWindowMillis) 
				{
					windowNextTimes[i] = now;
					windowNextValues[i] = value;
				}
			}
			//swap current and next once another rate window has passed
			else if (now - windowNextTimes[i] > rateWindowMillis) 
			{
				// Promoting the pending snapshot keeps the averaging period between one and two
				// windows long, so the rate tracks recent traffic instead of the whole lifetime.
				windowStartTimes[i] = windowNextTimes[i];
				windowBaseValues[i] = windowNextValues[i];

				//reset
				windowNextTimes[i] = -1;
				windowNextValues[i] = 0;
			}

		}
		return rate;
	}

	/**
	 * Takes the in lock because computeRate mutates the slot's window arrays.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0L;
		synchronized (inLock)
		{
			rate = computeRate(COUNT_MESSAGE_IN, messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0L;
		synchronized (outLock)
		{
			rate = computeRate(COUNT_MESSAGE_OUT, messagesOutCount);
		}
		return rate;
	}

	public long getMessagesLossCountRate()
	{
		long rate = 0L;
		synchronized (lossLock)
		{
			rate = computeRate(COUNT_MESSAGE_LOSS, messagesLossCount);
		}
		return rate;
	}

	/**
	 * Byte rates are computed as a rounded long and widened to double, so they never have a
	 * fractional part.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0L;
		synchronized (inLock)
		{
			rate = computeRate(BYTES_MESSAGE_IN, messagesInBytes);
		}
		return rate;
	}

	public double getFileInBytesRate()
	{
		double rate = 0L;
		synchronized (inLock)
		{
			rate = computeRate(BYTES_FILE_IN, fileInBytes);
		}
		return rate;
	}

	public double getMessagesOutBytesRate()
	{
		double rate = 0L;
		synchronized (outLock)
		{
			rate = computeRate(BYTES_MESSAGE_OUT, messagesOutBytes);
		}
		return rate;
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0L;
		synchronized (outLock)
		{
			rate = computeRate(BYTES_FILE_OUT, fileOutBytes);
		}
		return rate;
	}

	public double getMessagesLossBytesRate()
	{
		double rate = 0L;
		synchronized (lossLock)
		{
			rate = computeRate(BYTES_MESSAGE_LOSS, messagesLossBytes);
		}
		return rate;
	}
	
    public void dummy()
    {
    }

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
