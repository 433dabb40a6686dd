/*
 * Holds the two Tune.xml values as trimmed strings that are never null: both start empty, and each
 * setter turns null into an empty string.
 */
package com.lanteza.wms.bootstrap;

/**
 * The tuning settings of conf/Tune.xml: the Java heap size and the garbage collector the server
 * is to run with. An empty value leaves the choice to the running JVM.
 */
public class BootstrapTuningConfig
{
	private String heapSize = "";
	private String garbageCollector = "";

	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		// For example, "  512M " is stored as "512M".
		this.heapSize = heapSize == null ? "" : heapSize.trim();
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector == null ? "" : garbageCollector.trim();
	}
}
