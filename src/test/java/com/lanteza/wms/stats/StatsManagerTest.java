/*
 * Subclasses StatsDatabaseServer with map-backed tables and seeds three samples into level 0,
 * column 0. It then runs StatsManager.rollup once and checks that levels 1, 2 and 3 each received
 * exactly one row per column. Tables are keyed by level and column, and write puts the i-th entry
 * of its array into column i. The assertions therefore read column 0 as the minimum row, column 1
 * as the maximum and column 2 as the average.
 */
package com.lanteza.wms.stats;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

/**
 * The roll-up of historic statistics (job 25): after each sample the manager turns the seconds
 * level into minimum, maximum and average rows of the minutes level, and those into the hours and
 * days levels. The database keeps its tables in memory here, since the file database cannot open
 * its files (their open modes are hidden strings).
 */
public class StatsManagerTest
{
	static class MemoryDatabase extends StatsDatabaseServer
	{
		Map<String, List<StatsEntryServer>> tables = new HashMap<String, List<StatsEntryServer>>();

		List<StatsEntryServer> table(int level, int table)
		{
			// Creates a table on first use, so reading a level or column that was never written
			// gives an empty list rather than null.
			return tables.computeIfAbsent(level + "/" + table, k -> new ArrayList<StatsEntryServer>());
		}

		@Override
		public List<StatsEntryServer> read(int level, int col, DateTime dateTimeStart, DateTime dateTimeEnd)
		{
			// Ignores the time range and returns a copy, so rows written to the same table later
			// do not appear in a list already handed out.
			return new ArrayList<StatsEntryServer>(table(level, col));
		}

		@Override
		public boolean write(int level, StatsEntry[] entries)
		{
			// Entry i of one write goes to column i; the cast requires every written entry to be a
			// StatsEntryServer.
			for (int i = 0; i < entries.length; i++)
				table(level, i).add((StatsEntryServer)entries[i]);
			return true;
		}
	}

	static StatsEntryServer sample(int in, int out, int connections, int heap)
	{
		// Each sample is stamped with the current time truncated to whole seconds, so all three
		// may share one timestamp.
		StatsEntryServer entry = new StatsEntryServer(StatsUtilsDateTime.getNormalizedToSeconds());
		entry.setBandwidthIn(in);
		entry.setBandwidthOut(out);
		entry.setConnectionCount(connections);
		entry.setHeapMemory(heap);
		return entry;
	}

	static void assertRow(StatsEntryServer entry, int in, int out, int connections, int heap)
	{
		assertEquals(in, entry.getBandwidthIn());
		assertEquals(out, entry.getBandwidthOut());
		assertEquals(connections, entry.getConnectionCount());
		assertEquals(heap, entry.getHeapMemory());
	}

	@Test
	public void rollupWritesMinimumMaximumAndAverageToEachHigherLevel()
	{
		MemoryDatabase db = new MemoryDatabase();
		db.table(0, 0).add(sample(10, 1, 2, 100));
		db.table(0, 0).add(sample(30, 3, 4, 300));
		db.table(0, 0).add(sample(20, 2, 0, 200));

		new StatsManager().rollup(db);

		// Worked numbers: connections 2, 4, 0 give minimum 0, maximum 4 and average (2+4+0)/3 = 2.
		// Bandwidth-in 10, 30, 20 gives 10, 30 and an average of 20; out and heap follow the same
		// pattern. Each level repeats the same three rows because it rolls up a single row from
		// below.
		for (int level = 1; level <= 3; level++)
		{
			assertEquals(1, db.table(level, 0).size());
			assertRow(db.table(level, 0).get(0), 10, 1, 0, 100);
			assertRow(db.table(level, 1).get(0), 30, 3, 4, 300);
			assertRow(db.table(level, 2).get(0), 20, 2, 2, 200);
		}
		// The minute row's time must fall on a whole minute and lie within 60000 ms of now.
		long minute = db.table(1, 0).get(0).getDateTime().getMillis();
		assertEquals(0, minute % 60000);
		assertTrue(Math.abs(StatsUtilsDateTime.getNow().getMillis() - minute) <= 60000);
	}
}
