/*
 * Combines a BootstrapTuningConfig with the machine snapshot in BootstrapSystemTuningInfo through
 * calculateTuning, the only code that fills a result. parseSize turns the heap text into
 * megabytes, and the collector string is either the configured text or the names read from the
 * JVM's collector MXBeans.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * The heap size (in megabytes) and garbage collector that result from the tuning settings on this
 * machine. A heap size written as a number with an optional K, M or G suffix is used as given;
 * otherwise the heap the JVM runs with stands. An empty collector setting gives the collectors the
 * JVM runs with.
 */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = "";

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo sysInfo, BootstrapTuningConfig tuningConfig)
	{
		// A missing input gives null, not a result filled with defaults.
		if (sysInfo == null || tuningConfig == null)
			return null;

		BootstrapTuningResult result = new BootstrapTuningResult();

		long heapSize = parseSize(tuningConfig.getHeapSize());
		// Unparsable text returns -1, and sizes that round down to 0 are also rejected, so both
		// fall back to the JVM's maximum heap.
		result.heapSize = heapSize > 0 ? heapSize : sysInfo.getHeapMemory();

		String gc = tuningConfig.getGarbageCollector();
		if (gc.length() == 0)
		{
			StringBuffer names = new StringBuffer();
			for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans())
			{
				if (names.length() > 0)
					names.append(", ");
				names.append(gcBean.getName());
			}
			gc = names.toString();
		}
		result.gcStr = gc;

		return result;
	}

	/**
	 * @return the size in megabytes, or -1 when the text is no size
	 */
	private static long parseSize(String sizeStr)
	{
		if (sizeStr == null)
			return -1;

		String str = sizeStr.trim().toUpperCase();
		if (str.length() == 0)
			return -1;

		// Megabytes are the base unit: K divides by 1024, G multiplies by 1024, and M or no suffix
		// leaves the number as it is. So "2G" gives 2048, "512" gives 512 and "1536K" gives 1.
		long divisor = 1;
		long multiplier = 1;
		char unit = str.charAt(str.length() - 1);
		if (unit == 'K')
			divisor = 1024;
		else if (unit == 'G')
			multiplier = 1024;
		if (unit == 'K' || unit == 'M' || unit == 'G')
			str = str.substring(0, str.length() - 1).trim();

		try
		{
			long value = Long.parseLong(str);
			// Zero and negative numbers count as no size.
			if (value <= 0)
				return -1;
			// Integer division rounds down, so anything below 1024K yields 0, which
			// calculateTuning treats as unset.
			return value * multiplier / divisor;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
