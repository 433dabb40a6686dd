/*
 * Defines lookups and deletions per scope (machine, server, vhost, and vhost plus application)
 * below the folder named by setStorageRoot; isStorageAvailable and checkStorage report on that
 * folder and check it again.
 */
package com.lanteza.wms.stats.database;

/**
 * Finds, creates and deletes the statistics databases (one file each for the machine, the server,
 * every vhost and every application) under a storage folder.
 */
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);

	public boolean isStorageAvailable();

	public void checkStorage();

	public void setDebugLogging(boolean debugLogging);

	/**
	 * An application is identified by its vhost together with its own name.
	 */
	public IStatsDatabase applicationGetDatabase(String vhost, String app);

	public IStatsDatabase vhostGetDatabase(String vhost);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhost);

	public void applicationDeleteDatabase(String vhost, String app);
}
