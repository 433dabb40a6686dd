/*
 * Defines the lifecycle of the statistics sampler: startManager binds it to a server, stopManager
 * ends it, and the database manager it uses can be fetched.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

/**
 * The statistics manager: samples the machine, server, vhost and application statistics every few
 * seconds into their databases (StatsManager).
 */
public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public boolean isEnabled();

	public void setDebugLogging(boolean debugLogging);

	public IStatsDatabaseManager getStatsDatabaseManager();
}
