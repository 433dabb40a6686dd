/*
 * Declares what an application offers its callers: finding, checking and shutting down its
 * instances by name, reporting its paths, vhost, properties and running time, registering instance
 * listeners, and handing out connection and I/O counters, either overall or narrowed to one
 * connection type or playlist id.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean clearCache);
	public void shutdownAppInstance(String instanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String instanceName);
	public IApplicationInstance getAppInstance(String instanceName);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify);
	public ConnectionCounter getConnectionCounter();
	/**
	 * The overload narrowed to one connection type returns a ConnectionCounterSimple rather than a
	 * ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int playlistID);
	public void getProtocolUsage(boolean[] arr);
	public boolean isRunning();
}
