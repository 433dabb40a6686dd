/*
 * Creates a named vhost, bumps its connection and I/O counters directly, and checks that
 * CurrentVHostStatistics reads those numbers back by vhost name and reports false for an unknown
 * name. The vhost is removed in finally so that its name is free for later tests.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Current monitoring of a vhost (job 25), as the REST resource reads it from the running vhost.
 */
public class CurrentVHostStatisticsTest
{
	@Test
	public void currentStatisticsAreReadFromTheRunningVHost()
	{
		String name = "currentStatsVHost";
		IVHost vhost = VHostSingleton.getInstance(name, true);
		try
		{
			// Accepts on counters 0 and 2 must sum to a total of 2.
			vhost.getConnectionCounter(0).incrementAccept(null, new Date(), System.currentTimeMillis());
			vhost.getConnectionCounter(2).incrementAccept(null, new Date(), System.currentTimeMillis());
			// The message counts are expected back as bytesIn 5000 and bytesOut 700.
			vhost.getIoPerformanceCounter().incrementMessagesIn(5000);
			vhost.getIoPerformanceCounter().incrementMessagesOut(700);

			CurrentVHostStatistics stats = new CurrentVHostStatistics(name);
			assertTrue(stats.loadObject());
			assertEquals(Long.valueOf(2), stats.getTotalConnections());
			assertEquals(Long.valueOf(5000), stats.getBytesIn());
			assertEquals(Long.valueOf(700), stats.getBytesOut());

			// An unknown vhost name makes loadObject return false.
			assertFalse(new CurrentVHostStatistics("noSuchVHost").loadObject());
		}
		finally
		{
			VHostSingleton.remove(name);
		}
	}
}
