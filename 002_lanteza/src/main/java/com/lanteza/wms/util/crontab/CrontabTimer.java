/*
 * All state is static, so every instance shares one event list and one daemon thread named
 * CrontabTimer; the constructor only creates that executor if needed. scheduled records whether a
 * check is pending. As a result, add starts a chain only when none is running, and the chain ends
 * by itself once reschedule finds no events.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.MutableDateTime;

/**
 * Runs the started crontab events: at the start of every minute a CrontabRunnable checks each event
 * and calls the handlers of those that match, then reschedules itself for the next minute.
 */
public class CrontabTimer
{
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static boolean scheduled = false;
	private static final Object lock = new Object();

	public CrontabTimer()
	{
		synchronized (lock)
		{
			ensureExecutor();
		}
	}

	private static void ensureExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "CrontabTimer");
					t.setDaemon(true);
					return t;
				}
			});
		}
	}

	/**
	 * Milliseconds to the start of the next minute.
	 */
	private static long delayToNextMinute()
	{
		MutableDateTime next = MutableDateTime.now();
		long now = next.getMillis();
		// Rounds down to the whole minute and adds one: 42.3 s past a minute, this gives a delay
		// of 17700 ms.
		next.minuteOfDay().roundFloor().addMinutes(1);
		return Math.max(1, next.getMillis() - now);
	}

	/**
	 * Starts checking event every minute; false if it is started already.
	 */
	public static boolean add(CrontabEvent event)
	{
		synchronized (lock)
		{
			// Duplicates are detected with the event's equals.
			if (events.contains(event))
			{
				WMSLoggerFactory.getLogger(CrontabTimer.class).warn("CrontabTimer.add: event already started: " + event.getEventStr());
				return false;
			}
			events.add(event);
			if (!scheduled)
				reschedule(delayToNextMinute());
		}
		return true;
	}

	public static void remove(CrontabEvent event)
	{
		// Removal takes no lock. A pending check stays scheduled, and the chain stops at the next
		// reschedule if the list is then empty.
		events.remove(event);
	}

	/**
	 * Schedules the next check of the events in delay milliseconds; the check is not scheduled again
	 * once no event is left.
	 */
	public static void reschedule(long delay)
	{
		synchronized (lock)
		{
			if (events.isEmpty())
			{
				scheduled = false;
				return;
			}
			ensureExecutor();
			// The task receives the live copy-on-write list, so events added or removed before it
			// runs are seen.
			executor.schedule(new CrontabRunnable(events), delay, TimeUnit.MILLISECONDS);
			scheduled = true;
		}
	}
}
