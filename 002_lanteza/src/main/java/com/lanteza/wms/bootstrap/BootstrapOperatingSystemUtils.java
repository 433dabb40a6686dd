/*
 * Looks up attributes of the platform's OperatingSystem MBean by name and converts numeric values
 * to long, so callers get either a plain number or their own fallback. The MBean server is passed
 * in on every call and nothing is cached, so each call queries current values.
 */
package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the operating system figures the platform MBean server publishes. Each getter returns the
 * given default when there is no MBean server or the platform lacks the attribute.
 */
public class BootstrapOperatingSystemUtils
{
	public static final String OPERATINGSYSTEM_OBJECTNAME = "java.lang:type=OperatingSystem";

	private static Object getAttribute(MBeanServer mbServer, String name)
	{
		// A null server gives null, which the getters turn into the caller's default.
		if (mbServer == null)
			return null;

		try
		{
			// Any lookup failure, such as an unknown attribute or a refused query, is swallowed
			// and reported as null.
			return mbServer.getAttribute(new ObjectName(OPERATINGSYSTEM_OBJECTNAME), name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long getLongAttribute(MBeanServer mbServer, String name, long defaultValue)
	{
		Object value = getAttribute(mbServer, name);
		// Any Number subtype is accepted; a non-numeric value or null falls back to the default.
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	/**
	 * @return the physical memory in bytes
	 */
	public static long getTotalPhysicalMemorySize(MBeanServer mbServer, long defaultValue)
	{
		return getLongAttribute(mbServer, "TotalPhysicalMemorySize", defaultValue);
	}

	/**
	 * @return the free physical memory in bytes
	 */
	public static long getFreePhysicalMemorySize(MBeanServer mbServer, long defaultValue)
	{
		return getLongAttribute(mbServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mbServer, int defaultValue)
	{
		// The int default is widened to long on the way in, and the result is narrowed back to
		// int.
		return (int)getLongAttribute(mbServer, "AvailableProcessors", defaultValue);
	}

	/**
	 * @return the CPU time this process has used, in nanoseconds
	 */
	public static long getProcessCpuTime(MBeanServer mbServer, long defaultValue)
	{
		return getLongAttribute(mbServer, "ProcessCpuTime", defaultValue);
	}
}
