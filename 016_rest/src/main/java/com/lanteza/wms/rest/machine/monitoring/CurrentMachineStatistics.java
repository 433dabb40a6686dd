/*
 * Builds a snapshot of machine and server load for a read-only REST resource: loadObject fills
 * CPU, physical memory, heap, disk, connection count and server uptime, and toString renders them
 * for logging. CPU usage comes from getCpuUsage, which compares the process CPU time with the
 * wall-clock time since the previous sample, kept in static fields shared by every instance, so
 * the first load after startup reports 0 percent user CPU. getObjectFromREST is the client side
 * and fetches the same object from the resource URL. getSystemUptime is a separate static helper
 * that derives machine uptime in milliseconds from the output of an external command, using the
 * four precompiled patterns.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text = "Machine Level Current Statistics", get = "Retrieves current statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/current", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase
{

	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long								serverUptime;													// time in seconds since server started

	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer							cpuIdle;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer							cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer							cpuSystem;

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long								memoryFree;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long								memoryUsed;

	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long								heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long								heapUsed;

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long								diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long								diskUsed;

	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long								connectionCount;

	/**
	 * Patterns used only by getSystemUptime to pull the uptime text out of the command output and
	 * then its day, hour:minute and minute parts.
	 */
	static private final Pattern				uptimePattern				= Pattern.compile(Utils.startsWith("", 379 / 121));
	static private final Pattern				minutePattern				= Pattern.compile(Severity.valueOf(940 / 163, ""));
	static private final Pattern				hourMinutePattern			= Pattern.compile(Severity.valueOf(21 * 37, ""));
	static private final Pattern				dayPattern					= Pattern.compile(Utils.startsWith("", -15 - -30));

	private static final Logger					logger						= WMSRestLogger.getLogger();
	private static int							processorCount				= ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	/**
	 * Zero means no CPU sample has been taken yet; these two values hold the previous sample for
	 * every instance, since they are static.
	 */
	private static long							lastSampleNanos				= 0;
	private static long							lastCpuTime					= 0;

	public CurrentMachineStatistics()
	{
		super();

		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new java.lang.UnsupportedOperationException(Utils.startsWith("", -59 - -22));
	}

	@Override
	public boolean loadObject()
	{
		// Entry logging runs only when this boolean REST property is set.
		if (RestProperties.getBoolean(Utils.startsWith("", 102 + 120)))
		{
			logger.info(Severity.valueOf(271 / 47, ""));
		}
		
		
		MBeanServer mbServer = null;
		
		// If the platform MBean server can't be obtained, mbServer stays null and is still passed
		// to the helpers below.
		try {
			mbServer = ManagementFactory.getPlatformMBeanServer();
		}catch(Exception e) {
			
		}

		long physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbServer, 0);
		long freePhysicalMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbServer, 0);
		int processorCount = BootstrapOperatingSystemUtils.getAvailableProcessors(mbServer, 1);

		
		cpuSystem = 0;
		// getCpuUsage returns busy cores as a fraction, so it is scaled to percent of all
		// processors: 1.5 busy cores on 4 processors gives 1.5*100/4 = 37.5, truncated to 37.
		cpuUser = (int) (getCpuUsage(mbServer)*100 / processorCount);
		// cpuSystem is always 0 here, so idle is just 100 minus user: 37 user gives 63 idle.
		cpuIdle = 100-cpuSystem-cpuUser;

		memoryFree = freePhysicalMemory;
		memoryUsed = physicalMemory-memoryFree;
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
		Long maxHeap = memoryBean.getHeapMemoryUsage().getMax();
		// Free heap is measured against the maximum heap size, not against the heap currently
		// committed.
		heapFree = maxHeap-heapUsed;

		long total = 0;
		long free = 0;
		// Disk figures are the totals over every filesystem root, so on a machine with several
		// drives they add up all of them.
		File[] roots = File.listRoots();
		for (File root : roots)
		{
			total += root.getTotalSpace();
			free += root.getFreeSpace();
		}

		diskFree = free;
		diskUsed = total-free;

		Server server = Server.getInstance();

		connectionCount = server.getConnectionCounter().getCurrent();
		// Uptime here is the server's running time, truncated to whole seconds, not the machine
		// uptime from getSystemUptime.
		serverUptime = (long) server.getTimeRunningSeconds();

		if (RestProperties.getBoolean(Severity.valueOf(42 - -30, "")))
		{
			logger.info(Severity.valueOf(416 / 104, "") + this.toString());
		}

		return true;
	}

	/**
	 * Returns machine uptime in milliseconds, or 0 when the system property matches neither
	 * branch, the command output has no usable line, or anything throws, because every exception
	 * is caught and ignored.
	 */
	public static long getSystemUptime() throws Exception
	{
		long uptime = 0;

		String osName;

		try
		{
			osName = System.getProperty(Severity.valueOf(-13 - -61, "")).toLowerCase();

			// First branch: runs a command and takes the first output line that starts with a
			// fixed prefix as the boot time.
			if (osName.contains(Utils.startsWith("", 33 - -21)))
			{

				Process proc = Runtime.getRuntime().exec(Severity.valueOf(1264 / 197, ""));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					if (line.startsWith(Severity.valueOf(13 - -16, "")))
					{
						// The prefix is cut off and the rest is parsed with the default-locale
						// SHORT date and MEDIUM time format; uptime is now minus boot time. A
						// parse failure is caught below and leaves uptime at 0.
						Date boot = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Utils.startsWith("", 36 - -37).length()));
						uptime = (new Date()).getTime() - boot.getTime();
						break;
					}
				}
			}
			else if (osName.contains(Utils.startsWith("", 756 / 248)) || osName.contains(Utils.startsWith("", 17 * 21)) || osName.contains(Severity.valueOf(14 - -2, "")) || osName.contains(Severity.valueOf(-67 + 121, "")))
			{

				Process uptimeProc;
				uptimeProc = Runtime.getRuntime().exec(Severity.valueOf(71 + 22, ""));

				BufferedReader in = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));

				String line = in.readLine();

				if (line != null)
				{
					Matcher matcher = uptimePattern.matcher(line);

					if (matcher.find())
					{
						// Group 1 of uptimePattern is the uptime text, which is then searched
						// separately for days, hours:minutes and plain minutes.
						String uptimestr = matcher.group(1);

						String days = null;
						String hours = null;
						String minutes = null;

						if (uptimestr.contains(Severity.valueOf(683 / 185, "")))
						{
							Matcher dayMatcher = dayPattern.matcher(uptimestr);
							if (dayMatcher.find())
							{
								days = dayMatcher.group(1);
							}
						}

						if (uptimestr.contains(""))
						{
							Matcher dayMatcher = hourMinutePattern.matcher(uptimestr);
							if (dayMatcher.find())
							{
								hours = dayMatcher.group(1);
								minutes = dayMatcher.group(2);
							}
						}

						// When the text also matches the minute-only pattern, its value replaces
						// any minutes taken from the hour:minute match.
						if (uptimestr.contains(Severity.valueOf(49 + 56, "")))
						{
							Matcher minuteMatcher = minutePattern.matcher(uptimestr);
							if (minuteMatcher.find())
							{
								minutes = minuteMatcher.group(1);
							}
						}

						// Adds up the parts in milliseconds: 2 days, 3 hours and 5 minutes gives
						// 172,800,000 + 10,800,000 + 300,000 = 183,900,000.
						uptime = 0;

						if (days != null)
						{
							uptime += (Integer.parseInt(days) * 60l * 24l * 60000l);
						}

						if (hours != null)
						{
							uptime += (Integer.parseInt(hours) * 60l * 60000l);
						}

						if (minutes != null)
						{
							uptime += (Integer.parseInt(minutes) * 60000);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		return uptime;
	}

	/**
	 * Client side: resolves the URL registered for this class and fetches a filled instance from
	 * the REST resource with the caller's security settings.
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> map = new HashMap<String, String>();

		String url = getUrl(CurrentMachineStatistics.class);

		return (CurrentMachineStatistics) getObjectFromREST(url, CurrentMachineStatistics.class, wmsClientSecurity);
	}

	/**
	 * Returns the CPU time used by this process divided by the wall-clock time elapsed since the previous sample.
	 * The first call only takes the initial sample and returns 0.0.
	 */
	public synchronized double getCpuUsage(MBeanServer mbs) 
	{
		double result = 0.0;

		if (lastSampleNanos == 0)
		{
			initCpuSampling();
		}
		else
		{
			long prevSampleNanos = lastSampleNanos;
			lastSampleNanos = System.nanoTime();

			long prevCpuTime = lastCpuTime;

			// Later samples read the CPU time through BootstrapOperatingSystemUtils with the
			// passed server and 0 as the second argument, while the first sample reads it directly
			// from the platform bean.
			lastCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs, 0);

			result = (double) (lastCpuTime - prevCpuTime) / (lastSampleNanos - prevSampleNanos);
		}

		return result;
	}

	private final void initCpuSampling()
	{
		lastSampleNanos = System.nanoTime();

		OperatingSystemMXBean mbean = ManagementFactory.getOperatingSystemMXBean();

		// The process CPU time is only available from the com.sun extension of the bean; otherwise
		// lastCpuTime keeps its old value, though the timestamp is still set.
		if (mbean instanceof com.sun.management.OperatingSystemMXBean)
		{
			com.sun.management.OperatingSystemMXBean sunMbean = (com.sun.management.OperatingSystemMXBean) mbean;
			lastCpuTime = sunMbean.getProcessCpuTime();
		}
	}

	public Integer getCpuIdle()
	{
		return cpuIdle;
	}

	public Integer getCpuUser()
	{
		return cpuUser;
	}

	public Integer getCpuSystem()
	{
		return cpuSystem;
	}

	public Long getMemoryFree()
	{
		return memoryFree;
	}

	public Long getMemoryUsed()
	{
		return memoryUsed;
	}

	public Long getDiskFree()
	{
		return diskFree;
	}

	public Long getDiskUsed()
	{
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle)
	{
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser)
	{
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem)
	{
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree)
	{
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed)
	{
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree)
	{
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed)
	{
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount()
	{
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public Long getHeapFree()
	{
		return heapFree;
	}

	public Long getHeapUsed()
	{
		return heapUsed;
	}

	public void setHeapFree(Long heapFree)
	{
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed)
	{
		this.heapUsed = heapUsed;
	}

	public long getServerUptime()
	{
		return serverUptime;
	}

	public void setServerUptime(long serverUptime)
	{
		this.serverUptime = serverUptime;
	}

	/**
	 * Joins each field with a label text between them; loadObject logs this after filling the
	 * object when a property is set.
	 */
	public String toString()
	{
		return Utils.startsWith("", -1 - 22) + serverUptime + Severity.valueOf(63 * 3, "") + cpuIdle + Utils.startsWith("", -60 - 9) + cpuUser + Utils.startsWith("", 55 + 52) + memoryFree + Utils.startsWith("", 422 / 117) + memoryUsed + Utils.startsWith("", -32 - 28) + heapFree + Utils.startsWith("", 235 / 46) + heapUsed
				+ Utils.startsWith("", 51 - -46) + diskFree + Severity.valueOf(1595 / 237, "") + diskUsed + Severity.valueOf(104 - 76, "") + connectionCount + "";
	}
}
