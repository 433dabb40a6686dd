/*
 * Samples machine, server, virtual host and application statistics on a timer, stores each sample
 * in its scope's statistics database, and rolls each new sample up into aggregates normalized to
 * minutes, hours and days. startManager loads the monitoring config and schedules run on a single
 * daemon scheduler thread. Each run collects one entry per scope, all stamped with the same
 * second-normalized time, and then reschedules itself for the next 5-second boundary. Entries are
 * appended to a shared list, and addEntry hands a StatsManagerWorker to the server's handler
 * thread pool; the worker drains the list, writes each entry and calls rollup. stopManager clears
 * running and cancels the pending task, which ends the reschedule chain.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * Becomes true only after startManager schedules the first run with monitoring enabled, and
	 * false again in stopManager; run checks it before rescheduling, and isEnabled reports it.
	 */
	private boolean running = false;
	/**
	 * Used only to obtain the handler thread pool; collectServerStats reads Server.getInstance()
	 * instead of this field.
	 */
	private IServer server = null;
	/**
	 * Falls back to the StatsDatabaseManager singleton on the first start, unless one was already
	 * injected through setStatsDatabaseManager.
	 */
	private IStatsDatabaseManager statsDatabaseManager = null;
	/**
	 * Created once and then reused across stop and restart.
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Holds the next pending run; run replaces it each time it reschedules, so cancelling it stops
	 * the chain.
	 */
	private ScheduledFuture<?> scheduledTask = null;
	private static IStatsManager instance = null;
	private boolean debugLogging = false;

	private ThreadPool threadPool = null;
	/**
	 * Queue of collected entries waiting to be stored, shared between the scheduler thread and the
	 * worker; every access to it happens inside synchronized(entries).
	 */
	private List<StatsEntry> entries = new ArrayList<StatsEntry>();
	/**
	 * addEntry sets this under the entries lock when it starts a worker, so later entries are only
	 * queued; the worker clears it when it exits.
	 */
	private boolean workerPending = false;

	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(57*15, ""));

		// The first call creates the manager, and every later call returns that same object.
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
	
	/*
	 * Stats Manager API
	 */

	public void startManager(IServer srv)
	{
		// The configuration is reloaded on every call, so a repeated startManager still refreshes
		// the debug flags below even while already running.
		MonitoringConfig mc = new MonitoringConfig();
		mc.loadObject();
		
		// A second start while running leaves the existing scheduled chain untouched.
		if (!running)
		{
			server = srv;	
			
			if (statsDatabaseManager == null)
				statsDatabaseManager = StatsDatabaseManager.getInstance();
			
			threadPool = server.getHandlerThreadPool();
			
			// With one thread, collection passes never overlap; the thread is a daemon, so it does
			// not keep the JVM alive.
			if (scheduler == null)
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		            public Thread newThread(Runnable r) {
		                        Thread t = Executors.defaultThreadFactory().newThread(r);
		                        t.setDaemon(true);
        						t.setName(Severity.valueOf(103-2, ""));
		                        return t;
		                    }
		                }
		                );
			
			// When monitoring is disabled, nothing is scheduled and running stays false.
			if (mc.isEnabled()){
				// The first pass is delayed to the next 5-second boundary; after that, run
				// schedules each following pass itself.
				scheduledTask = scheduler.schedule(this, getDelayMillis(), TimeUnit.MILLISECONDS);
				running = true;				
			}
		}

		// This sits outside the running check, so the debug settings are applied on every call.
		statsDatabaseManager.setDebugLogging(mc.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(mc.isStatsManagerDebugEnabled());

		logInfo(Utils.startsWith("", 62)+mc.isEnabled());
	}

	public void stopManager()
	{
		if (running)
		{
			running = false;
	
			if (scheduledTask != null)
			{
				// Passing true lets the cancel interrupt a pass that is already executing.
				scheduledTask.cancel(true);
				scheduledTask = null;
			}
			
			logInfo(Severity.valueOf(53*9, ""));
		}
	}

	/**
	 * Injecting a manager before startManager keeps it from being replaced by the default
	 * singleton.
	 */
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return statsDatabaseManager;
	}

	/*
	 * Task function for fetch data
	 */
	
	@Override
	public void run()
	{
		// A pass that runs after stopManager logs an error and returns without rescheduling, which
		// ends the chain.
		if (!running)
		{
			logError(Severity.valueOf(83, ""));
			return;
		}
		// When storage is unavailable, this pass collects nothing, but the next pass is still
		// scheduled below.
		if (statsDatabaseManager.isStorageAvailable())
		{
			// use the normalized time as the datetime
			DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
	
			/*
			 *  Get machine stats
			 */
			
			collectMachineStats(now);
	
	
			/*
			 * Get server level stats
			 */
			
			collectServerStats(now);
			
			/*
			 * Get vhost and application stats
			 */
			
			List<String> vhostNames = VHostSingleton.getVHostNames();
			// Each virtual host yields one vhost entry, followed by one entry per application
			// folder.
			for (String vhostName : vhostNames)
			{
				// A listed name that has no instance is skipped.
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
	
				collectVHostStats(now, vhost);
	
				List<String> appNames = vhost.getApplicationFolderNames();
				for (String appName : appNames)
				{
					IApplication app = null;
					
					// Folders whose application is not loaded get a new Application object, so an
					// entry is still recorded for them.
					if (vhost.isApplicationLoaded(appName))
						app = vhost.getApplication(appName);
					else
						app = new Application(appName, vhost);
	
					if (app == null)
						continue;
					
					collectApplicationStats(now, vhostName, app);
				}
	
			}
		}

		// Scheduling from the end of the pass keeps passes aligned to 5-second boundaries, even
		// when a pass runs long.
		scheduledTask = scheduler.schedule(this, getDelayMillis(), TimeUnit.MILLISECONDS);
	}

	/*
	 * Collect stats
	 */
	
	private final void collectMachineStats(DateTime now)
	{
		StatsEntryMachine statsEntry = new StatsEntryMachine();
		statsEntry.setDateTime(now);

		CurrentMachineStatistics machineStats = new CurrentMachineStatistics();
		machineStats.loadObject();

		statsEntry.setCPUUsage(machineStats.getCpuUser());
		// The divide by 1024*1024 truncates to int, so 3221225472 becomes 3072; the memory value
		// below is handled the same way.
		statsEntry.setDiskUsage((int)(machineStats.getDiskUsed()/(1024*1024)));
		statsEntry.setMemoryUsage((int)(machineStats.getMemoryUsed()/(1024*1024)));

		addEntry(statsEntry);
	}
	
	private final void collectApplicationStats(DateTime now, String vhostName, IApplication app)
	{
		StatsEntryApplication statsEntry = new StatsEntryApplication();

		statsEntry.setVHost(vhostName);
		statsEntry.setApplicationName(app.getName());
		statsEntry.setDateTime(now);
		// Byte rates are divided by 1024.0 and truncated toward zero, so 1535.0 becomes 1.
		statsEntry.setBandwidthIn((int)(app.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0D));
		statsEntry.setBandwidthOut((int)(app.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0D));

		// connection counters are indexed by session type
		statsEntry.setCupertinoConnectionCount((int)app.getConnectionCounter(2).getCurrent());
		// The fixed counter indices are: 0 RTMP, 1 RTSP, 2 Cupertino, 3 Smooth, 4 SanJose, 5 WebM
		// and 6 MPEGDash.
		statsEntry.setMPEGDashConnectionCount((int)app.getConnectionCounter(6).getCurrent());
		statsEntry.setSanJoseConnectionCount((int)app.getConnectionCounter(4).getCurrent());
		statsEntry.setSmoothConnectionCount((int)app.getConnectionCounter(3).getCurrent());
		statsEntry.setRTMPConnectionCount((int)app.getConnectionCounter(0).getCurrent());
		statsEntry.setRTSPConnectionCount((int)app.getConnectionCounter(1).getCurrent());
		statsEntry.setWebMConnectionCount((int)app.getConnectionCounter(5).getCurrent());
	
		addEntry(statsEntry);
	}

	private final void collectServerStats(DateTime now)
	{
		StatsEntryServer statsEntry = new StatsEntryServer();
		// This local Server shadows the server field and comes from the singleton.
		Server server = Server.getInstance();
		statsEntry.setDateTime(now);
		statsEntry.setConnectionCount((int)server.getConnectionCounter().getCurrent());
		statsEntry.setBandwidthIn((int)(server.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0D));
		statsEntry.setBandwidthOut((int)(server.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0D));
		// Heap usage comes from the JVM memory bean and is scaled by 1024*1024, like the machine
		// figures.
		statsEntry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / (1024 * 1024)));

		addEntry(statsEntry);
	}

	private final void collectVHostStats(DateTime now, IVHost vhost)
	{
		StatsEntryVHost statsEntry = new StatsEntryVHost();
		statsEntry.setBandWidthIn((int)(vhost.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0D));
		statsEntry.setBandwidthOut((int)(vhost.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0D));
		// sum the connection counters of all session types
		int connectionCount = 0;
		// Sums counters 0 through 7; the compound += narrows each running total back to int.
		for(int i=0;i<8;i++)
			connectionCount+=vhost.getConnectionCounter(i).getCurrent();
		statsEntry.setConnectionCount(connectionCount);
		statsEntry.setVHost(vhost.getName());
		statsEntry.setDateTime(now);

		addEntry(statsEntry);
	}

	
	/*
	 * Support functions
	 */
	
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	private final void addEntry(StatsEntry entry)
	{
		// Runs on the scheduler thread; it queues the entry and starts a worker only when none is
		// pending.
		boolean	runWorker = false;
		synchronized(entries)
		{
			entries.add(entry);
			if (!workerPending)
			{
				logDebug(Severity.valueOf(31*13, "")+entry+Utils.startsWith("", 494/84));
				
				runWorker = true;
				workerPending = true;
			}
			else
			{
				logDebug(Utils.startsWith("", 560/101)+entry+Severity.valueOf(662/108, ""));
			}
		}
		
		if (runWorker)
		{
			// The pool submission happens outside the lock, so the worker can take the lock as
			// soon as it starts.
			threadPool.execute(new StatsManagerWorker());
		}
	}

	/*
	 * Worker task for processing the stats collected from the scheduler
	 * 
	 * the worker exits if it does not find a new entry in the list
	 */
	
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			// Pool threads are reused, so the original name is saved here and restored at the end.
			String oldThreadName = Thread.currentThread().getName();
			
			Thread.currentThread().setName(Utils.startsWith("", 1144/191));
			logDebug(Severity.valueOf(1499/220, ""));

			try
			{
				// If storage is unavailable, the worker exits and leaves queued entries in place;
				// the worker started by the next addEntry drains them.
				if (statsDatabaseManager.isStorageAvailable())
				{
					while(true)
					{
						// get the next entry, if there is nothing to process then bail
						
						StatsEntry entry = null;
						synchronized(entries)
						{
							// Entries are removed from the head, so they are stored in the order
							// they were collected.
							if (entries.size() > 0)
							{
								entry = entries.remove(0);
								logDebug(Utils.startsWith("", 26 - -5)+entry);
							}
						}
						
						if (entry != null)
						{
							// write the current stats entry to the correct database
							
							IStatsDatabase<?> db = null;
							// Any entry that is not a server, machine or vhost entry is cast to
							// StatsEntryApplication, so a new entry subclass needs its own branch
							// here.
							if (entry instanceof StatsEntryServer)
								db = statsDatabaseManager.serverGetDatabase();
							else if (entry instanceof StatsEntryMachine)
								db = statsDatabaseManager.machineGetDatabase();
							else if (entry instanceof StatsEntryVHost)
								db = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());
							else
								db = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(), ((StatsEntryApplication)entry).getApplicationName());
						
							if (db != null)
							{
								try
								{
									if (db.open())
									{
										// This local array shadows the entries list field inside
										// this block; write receives the single entry at level 0.
										StatsEntry entries[] = {entry};
										// Rollup runs only after a successful write, so every
										// stored sample triggers a recompute of all three
										// aggregate levels.
										if (db.write(0, entries))
										{
											// roll up the stats into the higher level tables from this new stats entry
											rollup(db);
										}
										else
										{
											logError(Severity.valueOf(110+62, "")+entries[0]);
										}
									}
									else
									{
										logError(Utils.startsWith("", 52+67)+db.getFilename());
									}
						
								}
								catch (Exception e)
								{
									logError(Utils.startsWith("", 79+83), e);
								}
								finally
								{
									// Once a database was obtained, close runs on every path;
									// exceptions from close are swallowed so the loop can continue
									// with the next entry.
									try
									{
										if (db != null)
											db.close();
									}
									catch(Exception e) 
									{
									}
								}
							}
							else
							{
								// An entry with no database is logged and dropped.
								logError(Severity.valueOf(1057/252, "")+entry);
							}
						}
						else
						{
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception that escapes the per-entry handling ends the worker, after which
				// workerPending is still cleared below.
				logError(Severity.valueOf(38, ""), e);
			}
			
			// signal we are done and bail
			workerPending = false;
			logDebug(Utils.startsWith("", 662/163));
			Thread.currentThread().setName(oldThreadName);
		}

		/**
		 * Worker debug messages go out at debug level, while the outer logDebug logs at info
		 * level; both are gated by the same debugLogging flag.
		 */
		public void logDebug(String message)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Utils.startsWith("", 106-74)+message);
		}

		public void logError(String message)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.valueOf(-51-15, "")+message);
		}

		public void logError(String message, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 29*37)+message, e);
		}
	}


	/*
	 * Get the milliseconds to sleep before firing again
	 */
	
	private final long getDelayMillis()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long delay = 5000L;
		// Returns between 1 and 5000 ms, up to the next multiple of 5 seconds; at 12345 ms, 12345
		// % 5000 = 2345, so the delay is 2655, and exactly on a boundary it returns a full 5000.
		return delay-(now.getMillis()%delay);
	}

	/*
	 * Rollup the individual time series entries to larger time series tables
	 */
	
	public void rollup(IStatsDatabase<?> statsDatabase)
	{
		// Each level reads its own data and writes to level + 1, so levels 0 to 2 fill levels 1 to
		// 3; slot 0 of statsEntries and fieldRollups holds the minimum, slot 1 the maximum and
		// slot 2 the average.
		for(int level=0;level<3;level++)
		{
			// allocate the stats entries for min, max, avg for this level

			StatsEntry[] statsEntries =  new StatsEntry[3];
			// Both arrays are allocated when the table 0 entry is created, sized by that entry's
			// field count.
			int[][] fieldRollups = null;
			long[] fieldSums = null;
			
			logDebug(Severity.valueOf(429/88, "")+StatsUtilsStrings.getLevelName(level));
			
			// create the entries and initialize the rollup values
			
			for(int table=0;table<3;table++)
		    {
				if (statsDatabase instanceof StatsDatabaseServer)
					statsEntries[table] = new StatsEntryServer();
				else if (statsDatabase instanceof StatsDatabaseMachine)
					statsEntries[table] = new StatsEntryMachine();
				else if (statsDatabase instanceof StatsDatabaseVHost)
					statsEntries[table] = new StatsEntryVHost();
				else if (statsDatabase instanceof StatsDatabaseApplication)
					statsEntries[table] = new StatsEntryApplication();
				else
					statsEntries[table] = new StatsEntry();

				if (table == 0)
				{
					fieldRollups = new int[3][statsEntries[0].getFieldCount()];
					fieldSums = new long[statsEntries[0].getFieldCount()];
				}

				switch(table)
				{
					// The minimum starts at Integer.MAX_VALUE, so the first value read replaces
					// it.
					case 0:
						for(int i=0;i<fieldRollups[0].length;i++)
							fieldRollups[table][i] = Integer.MAX_VALUE;
						break;
					case 1:
						for(int i=0;i<fieldRollups[0].length;i++)
							fieldRollups[table][i] = 0;
						break;
					// Only the running sums are reset here; the average slot is filled after
					// summing.
					case 2:
						for(int i=0;i<fieldRollups[0].length;i++)
							fieldSums[i] = 0;
						break;
						
				}
				
		    }
			
			// the datetime to write the rolled up data as
			
			DateTime normalizedTime = null;
			switch(level)
			{
				case 0:
					normalizedTime = StatsUtilsDateTime.getNormalizedToMinutes(); 
					break;
				case 1:
					normalizedTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
				case 2:
					int hoursFromUTC = StatsUtilsDateTime.getHoursOffsetFromUTC();

					// normalized to UTC no offset then add the timezone back in
					
					normalizedTime = StatsUtilsDateTime.getNormalizedToDays();
					// For example, an offset of -5 moves the day start back five hours from
					// midnight UTC.
					normalizedTime = normalizedTime.plusHours(hoursFromUTC);
					break;
			}
			
			DateTime latest = null;

			logDebug(Severity.valueOf(53*61, "")+normalizedTime);
			
			switch(level)
			{
				case 0: {
					// Level 0 reads only table 0 and takes min, max and sum from the same rows;
					// the values 4, 9 and 5 give min 4, max 9, sum 18 and average 6.
					List<StatsEntry> entries = statsDatabase.read(level, 0, normalizedTime, latest);
					logDebug(Severity.valueOf(49+105, "")+entries.size()+Severity.valueOf(85-65, ""));
				
					for(StatsEntry entry : entries)
					{
						logDebug(Severity.valueOf(9, "")+entry);
						int fieldData[] = entry.getFieldData();
						for(int i=0;i<entry.getFieldCount();i++)
						{
							if (fieldRollups[0][i] > fieldData[i])
								fieldRollups[0][i] = fieldData[i];
							if (fieldRollups[1][i] < fieldData[i])
								fieldRollups[1][i] = fieldData[i];
							fieldSums[i]+=fieldData[i];
						}
					}
					
					for(int i=0;i<fieldRollups[2].length;i++)
						fieldRollups[2][i] = (int)((fieldSums[i]/entries.size()));
				}
				break;
					
				case 1:
				case 2:
					// Higher levels aggregate the previous level's aggregates: minimums of table
					// 0, maximums of table 1, and the mean of the stored averages in table 2.
					for(int table=0;table<3;table++)
				    {
						List<StatsEntry> entries = statsDatabase.read(level, table, normalizedTime, latest);
						logDebug(Severity.valueOf(154, "")+StatsUtilsStrings.getTableAndLevelName(level, table)+Severity.valueOf(39, "")+entries.size()+Utils.startsWith("", 78));
						
						for(StatsEntry entry : entries)
						{
							if (table == 0)
								logDebug(Utils.startsWith("", 41*57)+entry);
							int fieldData[] = entry.getFieldData();
							for(int i=0;i<entry.getFieldCount();i++)
							{
								switch(table)
								{
									case 0:
										if (fieldRollups[0][i] > fieldData[i])
											fieldRollups[0][i] = fieldData[i];
										break;
									case 1:
										if (fieldRollups[1][i] < fieldData[i])
											fieldRollups[1][i] = fieldData[i];
										break;
									case 2:
										fieldSums[i]+=fieldData[i];
										break;
								}
							}
						}
					
						if (table == 2)
						{
							for(int i=0;i<fieldRollups[2].length;i++)
								fieldRollups[2][i] = (int)((fieldSums[i]/entries.size()));
						}
				    }
				
					break;
			}

			// write the data into the database
			
			int nextLevel = level + 1;
			logDebug(Severity.valueOf(967/247, "")+StatsUtilsStrings.getLevelName(nextLevel));
			for(int i=0;i<3;i++)
			{
				// All three aggregates carry the period's normalized time computed above.
				statsEntries[i].setFieldData(fieldRollups[i]);
				statsEntries[i].setDateTime(normalizedTime);
				logDebug(Utils.startsWith("", 19*59)+StatsUtilsStrings.getTableName(i)+Severity.valueOf(31*29, "")+statsEntries[i]);
			}
			// The minimum, maximum and average entries are written together as one array to the
			// next level.
			statsDatabase.write(nextLevel, statsEntries);
		}
	}
	
    /**
     * Debug messages from the outer class are logged at info level, and only while debugLogging is
     * set.
     */
    public void logDebug(String message)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(null).info(Utils.startsWith("", 145)+message);
    }

    public void logInfo(String message)
    {
        WMSLoggerFactory.getLogger(null).info(Severity.valueOf(94+123, "")+message);
    }

    public void logWarn(String message)
    {
        WMSLoggerFactory.getLogger(null).warn(Utils.startsWith("", 124)+message);
    }

    public void logError(String message)
    {
        WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 17-10)+message);
    }

	@Override
	public boolean isEnabled()
	{
		// Reports the running flag, so it is false before a start with monitoring enabled and
		// after stopManager.
		return running;
	}
	
}
