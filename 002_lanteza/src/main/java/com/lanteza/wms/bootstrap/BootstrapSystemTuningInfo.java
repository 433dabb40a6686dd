/*
 * Takes a one-time snapshot of the JVM's processor count and maximum heap through a static
 * factory; the values never change afterwards.
 */
package com.lanteza.wms.bootstrap;

/**
 * What the machine offers the server: its processor cores and the Java heap the server may use.
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();

		info.cores = Runtime.getRuntime().availableProcessors();
		// Clamped to at least one core.
		if (info.cores < 1)
			info.cores = 1;

		// Bytes become whole megabytes, rounded down: a 2147483648-byte heap gives 2048.
		info.heapMemory = Runtime.getRuntime().maxMemory() / (1024L * 1024L);

		return info;
	}

	public int getCores()
	{
		return cores;
	}

	/**
	 * @return the maximum Java heap in megabytes
	 */
	public long getHeapMemory()
	{
		return heapMemory;
	}
}
