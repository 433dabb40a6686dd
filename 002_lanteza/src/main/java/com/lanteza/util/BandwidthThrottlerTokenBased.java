/*
 * Token bucket rate limiting. The thread running run() refills bucketSize every fillFrequency ms
 * while holding lock. Senders call getByteAllocation() to take as many bytes as are available, and
 * those bytes also feed the once-a-second throughput figure. quit() ends the loop by clearing
 * running and interrupting the sleep. Rate and maximum may be changed while the thread runs and
 * apply from the next refill.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Token bucket rate limiter running as a thread: every fill frequency (ms) it adds rate (bytes per
 * second) times the elapsed time to the bucket, up to the maximum bucket size; a transfer takes its
 * bytes out of the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private boolean running = true;
	/**
	 * Guards rate, maxBucketSize, bucketSize and the throughput counters, which the refill thread
	 * and callers share.
	 */
	private Object lock = new Object();

	private long throughputBytes = 0;
	private long throughputStart = -1;
	private long throughput = 0;

	public void setRate(long rate)
	{
		synchronized (lock)
		{
			this.rate = rate;
		}
	}

	/**
	 * Bytes per second.
	 */
	public long getRate()
	{
		synchronized (lock)
		{
			return rate;
		}
	}

	/**
	 * Most bytes the bucket holds; 0 means one second at the rate.
	 */
	public void setMaxBucketSize(long maxBucketSize)
	{
		synchronized (lock)
		{
			this.maxBucketSize = maxBucketSize;
		}
	}

	public long getMaxBucketSize()
	{
		synchronized (lock)
		{
			return maxBucketSize > 0 ? maxBucketSize : rate;
		}
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency > 0 ? fillFrequency : 100;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes per second given out over the last measured second.
	 */
	public long getThroughput()
	{
		synchronized (lock)
		{
			return throughput;
		}
	}

	public long getByteAllocation(int size)
	{
		synchronized (lock)
		{
			// Grants min(size, available); e.g. a 1500-byte request with 1000 in the bucket gets
			// 1000, and the caller must come back after later refills for the rest. A negative
			// size yields 0.
			long allocation = Math.min((long)size, bucketSize);
			if (allocation < 0)
				allocation = 0;
			bucketSize -= allocation;
			throughputBytes += allocation;
			return allocation;
		}
	}

	public void quit()
	{
		running = false;
		this.interrupt();
	}

	@Override
	public void run()
	{
		long lastFill = System.currentTimeMillis();
		synchronized (lock)
		{
			throughputStart = lastFill;
		}

		while (running)
		{
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
				// An interrupt from quit() stops the loop at once; any other interrupt only cuts
				// the sleep short, and the refill below uses the real elapsed time.
				if (!running)
					break;
			}

			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				long elapsed = now - lastFill;
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				// Tokens scale with the measured elapsed time rather than fillFrequency, so a late
				// wakeup loses no bandwidth. E.g. rate 125000 and 100 ms elapsed add 12500 bytes,
				// capped at the maximum (the rate itself when no maximum is set).
				bucketSize = Math.min(max, bucketSize + (rate * elapsed) / 1000L);

				if (now - throughputStart >= 1000)
				{
					// Averages over the actual window, which is at least 1000 ms; e.g. 250000
					// bytes over 1250 ms gives 200000 bytes per second.
					throughput = (throughputBytes * 1000L) / (now - throughputStart);
					throughputBytes = 0;
					throughputStart = now;
				}
			}
			lastFill = now;
		}

		WMSLoggerFactory.getLogger(BandwidthThrottlerTokenBased.class).debug("BandwidthThrottlerTokenBased.run: stopped " + getName());
	}
}
