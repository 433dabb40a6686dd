/*
 * Has eight threads ask the logger factory at once for 5000 names each, with no two threads
 * sharing a name. Asking again for every name afterwards must return the very same instance, so
 * concurrent requests still leave one logger per name.
 */
package com.lanteza.wms.logging;

import static org.junit.Assert.*;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WMSLoggerFactoryTest
{
	@Test
	public void loggersAskedForFromManyThreadsAreEachMadeOnce() throws Exception
	{
		WMSLoggerFactory factory = new WMSLoggerFactory();
		ConcurrentHashMap<String, WMSLogger> first = new ConcurrentHashMap<String, WMSLogger>();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int t = 0; t < 8; t++)
		{
			int base = t * 5000;
			pool.execute(() -> {
				for (int i = base; i < base + 5000; i++)
					first.put("l" + i, factory.forceNewLoggerInstance("l" + i, null));
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));

		// assertSame compares identity, not equality.
		for (String name : first.keySet())
			assertSame(name, first.get(name), factory.forceNewLoggerInstance(name, null));
	}
}
