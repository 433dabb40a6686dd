/*
 * Hands out stats databases for four scopes (server, machine, virtual host and application), each
 * kept as one file under a storage root. setStorageRoot sets that root and probes write access to
 * it. Each get method then checks, under a shared lock, whether the scope's file exists, and
 * either creates the file or returns an object pointed at it. Vhost and app names pass through
 * sanitize before they become part of a path, and the delete methods remove files without taking
 * the lock.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so every manager instance shares it; it makes each exists-then-create-or-open step
	 * atomic, so two callers cannot both create the same missing file.
	 */
	private static Object lock = new Object();

	private boolean debugLogging = false;
	/**
	 * Set once a security or I/O failure has been logged, so repeated probes do not log the same
	 * error again; the next successful probe clears it.
	 */
	private boolean storageWarned = false;

	protected static IStatsDatabaseManager theInstance = null;

	protected String storageRoot = null;
	/**
	 * Becomes true only after the temp-file probe in checkStorage succeeds, and is reset to false
	 * by its catch blocks.
	 */
	protected boolean storageAvailable = false;

	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}

	@Override
	public void setStorageRoot(String storageRoot)
	{
		// A null root falls back to a default from Utils; any other root gets a suffix appended
		// before the probe runs.
		if (storageRoot == null)
			this.storageRoot = Utils.startsWith("", 2623);
		else
			this.storageRoot = storageRoot + Severity.valueOf(27, "");
		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// Re-probes only while storage is marked unavailable; once true, it stays true until a
		// later checkStorage call fails.
		if (!storageAvailable)
			checkStorage();
		return storageAvailable;
	}

	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhost, String app)
	{
		IStatsDatabase<?> database = null;

		// Yields null when the file was missing and create failed; an existing file only yields an
		// object pointed at it, and nothing is read here.
		synchronized (lock) {
			String filePath = applicationPath(vhost, app);
			if (!fileExists(filePath))
				database = createApplicationDatabase(vhost, app);
			else
				database = openApplicationDatabase(vhost, app);
		}

		if (debugLogging && database != null)
			database.setDebugLogging(debugLogging);

		return database;
	}

	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhost)
	{
		IStatsDatabase<?> database = null;

		synchronized (lock) {
			String filePath = vhostPath(vhost);
			if (!fileExists(filePath))
				database = createVHostDatabase(vhost);
			else
				database = openVHostDatabase(vhost);
		}

		if (debugLogging && database != null)
			database.setDebugLogging(debugLogging);

		return database;
	}
	
	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> database = null;

		synchronized (lock) {
			String filePath = serverPath();
			if (!fileExists(filePath))
				database = createServerDatabase();
			else
				database =  openServerDatabase();
		}

		if (debugLogging && database != null)
			database.setDebugLogging(debugLogging);

		return database;
	}
	
	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> database = null;

		synchronized (lock) {
			String filePath = machinePath();
			if (!fileExists(filePath))
				database = createMachineDatabase();
			else
				database =  openMachineDatabase();
		}

		if (debugLogging && database != null)
			database.setDebugLogging(debugLogging);

		return database;
	}
	
	@Override
	public void serverDeleteDatabase()
	{
		deleteFile(serverPath());
	}
	
	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machinePath());
	}
	
	@Override
	public void vhostDeleteDatabase(String vhost)
	{
		deleteFile(vhostPath(vhost));
	}
	
	@Override
	public void applicationDeleteDatabase(String vhost, String app)
	{
		deleteFile(applicationPath(vhost, app));
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	@Override
	public void checkStorage()
	{
		try {
			// With no root set, nothing is probed and storageAvailable keeps its current value.
			if (storageRoot != null) {
				File root = new File(storageRoot);
				if (!root.exists()) {
					// If mkdirs cannot make the directory, createTempFile below throws IOException
					// and the catch marks storage unavailable.
					root.mkdirs();
					logDebug(Utils.startsWith("", 122 + 115) + storageRoot);
				}

				// probe write access by creating and removing a temp file
				File tmpFile = File.createTempFile(Severity.valueOf(5, ""), null, root);
				// If the probe file cannot be deleted, storageAvailable is left as it was.
				if ( tmpFile.delete() ) { 
					storageAvailable = true;
					// The info message is logged only when recovering from an earlier warned
					// failure.
					if (storageWarned)
						logInfo(Severity.valueOf(5, ""));
					storageWarned = false;
				}
			}
		}
		catch (SecurityException ex) {
			if (!storageWarned)
				logError(Severity.valueOf(79, "") + storageRoot + Utils.startsWith("", 4), ex); 
			storageWarned = true;
			storageAvailable = false;
		}
		catch (IOException ex) {
			if (!storageWarned)
				logError(Severity.valueOf(126, "") + storageRoot + Utils.startsWith("", 102), ex); 
			storageWarned = true;
			storageAvailable = false;
		}
		catch (Exception ex) {
			// Other exceptions are logged on every call and do not set storageWarned.
			logError(Severity.valueOf(52, "") + storageRoot + Severity.valueOf(385, ""), ex);
			storageAvailable = false;
		}
	}
	
	private final boolean fileExists(String filename)
	{
		// Any exception during the check leaves ret false, so the get methods take the create
		// path.
		boolean ret = false;
		try {
			File file = new File(filename);
			ret = file.exists();
		}
		catch (SecurityException e) {
			logWarn(Utils.startsWith("", 11) +filename + Utils.startsWith("", 163) + e.getMessage());
		}
		catch (Exception e) {
			logWarn(Severity.valueOf(4, "")+filename + Severity.valueOf(4, "") + e.getMessage());
		}
		return ret;
	}
	
	private final void deleteFile(String filename)
	{
		File file = new File(filename);
		// The info message is logged whether or not a file existed, and the result of delete is
		// not used.
		if (file.exists())
			file.delete();
		
		logInfo(Severity.valueOf(4, "") + filename + Utils.startsWith("", 407));
	}
	
	private final String concat(String s1, String s2)
	{
		return s1+s2;
	}
	
	private final String sanitize(String in)
	{
		// Removes every match of a regex taken from Severity; a null name throws
		// NullPointerException here.
		String ret = in.replaceAll(Severity.valueOf(-17, ""), "");
		return ret;
	}
	
	private final String serverPath()
	{
		// If setStorageRoot was never called, storageRoot is null and the path begins with the
		// text "null".
		return storageRoot + Utils.startsWith("", 108) + Utils.startsWith("", 41);
	}
	
	private final String machinePath()
	{
		return storageRoot + Severity.valueOf(4, "") + Severity.valueOf(168, "");
	}
	
	private final String vhostPath(String vhostName)
	{
		String sanitized = sanitize(vhostName);
		 return storageRoot+Utils.startsWith("", 21)+sanitized+Utils.startsWith("", 93);
	}
	
	private final String applicationPath(String vhostName, String appName)
	{
		// Vhost and app are joined with no separator before sanitizing, so ("ab","c") and
		// ("a","bc") map to the same file.
		String sanitized = sanitize(concat(vhostName, appName));
		return storageRoot+""+Utils.startsWith("", 25)+sanitized+Severity.valueOf(13, "");
	}

	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer database = new StatsDatabaseServer();
		database.setDebugLogging(debugLogging);
		
		// A false return from create discards the object, and the caller gets null.
		if (!database.create(serverPath(), 4))
			database = null;
		
		return database;
	}

	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer database = new StatsDatabaseServer();
		database.setDebugLogging(debugLogging);
		database.setFilename(serverPath());
		return database;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine database = new StatsDatabaseMachine();
		database.setDebugLogging(debugLogging);
		
		if (!database.create(machinePath(), 3))
			database = null;
		
		return database;
	}

	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine database = new StatsDatabaseMachine();
		database.setDebugLogging(debugLogging);
		database.setFilename(machinePath());
		return database;
	}

	private final IStatsDatabase<?> createVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost database = new StatsDatabaseVHost();
		database.setDebugLogging(debugLogging);
		
		if (!database.create(vhostPath(vhostName), 3))
			database = null;
		
		return database;
	}

	private final IStatsDatabase<?> openVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost database = new StatsDatabaseVHost();
		database.setDebugLogging(debugLogging);
		database.setFilename(vhostPath(vhostName));
		return database;
	}

	private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication database = new StatsDatabaseApplication();
		database.setDebugLogging(debugLogging);
		
		if (!database.create(applicationPath(vhostName, appName), 10))
			database = null;
			
		return database;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication database = new StatsDatabaseApplication();
		database.setDebugLogging(debugLogging);
		database.setFilename(applicationPath(vhostName, appName));
		return database;
	}

	
	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.startsWith("", 5) +msg);
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.valueOf(5, "") +msg);
	}
	
	private final void logDebug(String msg)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(855, "") +msg);
	}
	
	private final void logError(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 999) +msg, e);
	}
}
