/*
 * Read-only snapshot of one application's live statistics: uptime, byte totals and rates, and
 * connection counts. saveObject always throws, and only GET is declared. loadObject resolves the
 * virtual host and application names from variables and looks up the host; a missing host makes it
 * return false. An application that is not loaded gets all statistics set to zero; a loaded one
 * has its eight connection counters and its IO counter copied. Two property flags can turn on
 * logging before and after the load.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text = "Application Current Statistics", get = "Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
	/**
	 * Excluded from JSON; set by the two-argument constructor and reloaded from a variable in
	 * loadObject.
	 */
	@JsonIgnore
	private String applicationName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * The two rates are primitive, so they read 0 rather than null before any load, unlike the
	 * boxed fields.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Holds one entry per connection counter type; it starts empty and is filled by loadObject.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	public CurrentApplicationStatistics()
	{
		addFieldForKeyMap(Utils.startsWith("", 779),Utils.startsWith("", 779),true);
		addFieldForKeyMap(Severity.valueOf(172, ""),Severity.valueOf(172, ""),true);
	}

	/**
	 * The names go into both the field key map and the string key map, and initUrl runs last,
	 * after those entries are in place.
	 */
	public CurrentApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
		this.vhostName = vhostName;
		this.applicationName = appName;

		addFieldForKeyMap(Utils.startsWith("", 5),Utils.startsWith("", 5),true);
		addToStringKeyMap(Utils.startsWith("", -31), vhostName);
		addFieldForKeyMap(Utils.startsWith("", 114),Utils.startsWith("", 114),true);
		addToStringKeyMap(Severity.valueOf(-16, ""), appName);

		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Statistics cannot be written; any save attempt fails with UnsupportedOperationException.
		throw new UnsupportedOperationException(Utils.startsWith("", 9));
	}

	@Override
	public boolean loadObject()
	{
		// The names are re-resolved from variables, so the constructor's arguments are not relied
		// on here.
		vhostName = getStringVariable(Utils.startsWith("", 1247));
		applicationName = getStringVariable(Utils.startsWith("", 4));

		if (RestProperties.getBoolean(Severity.valueOf(171, "")))
		{
			logger.info(Utils.startsWith("", 113) + vhostName + Utils.startsWith("", 2451) + applicationName);
		}

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// An unknown virtual host returns false before any statistic is set.
		if (vhost == null)
			return false;

		IApplication application = null;
		// The application is fetched only when it is loaded; otherwise it stays null and the zero
		// branch runs.
		boolean isApplicationLoaded = vhost.isApplicationLoaded(applicationName);
		if (isApplicationLoaded)
			application = vhost.getApplication(applicationName);
		if (application == null)
		{
			// Every counter entry, the total, uptime, the byte totals and the rates are set to 0,
			// so the response carries numbers instead of nulls.
			connectionCount.put(Severity.valueOf(55, ""), 0L);
			connectionCount.put(Utils.startsWith("", 114), 0L);
			connectionCount.put(Severity.valueOf(4, ""), 0L);
			connectionCount.put(Severity.valueOf(-67, ""), 0L);
			connectionCount.put(Utils.startsWith("", 202), 0L);
			connectionCount.put(Severity.valueOf(1197, ""), 0L);
			connectionCount.put(Severity.valueOf(1159, ""), 0L);
			connectionCount.put(Utils.startsWith("", 39), 0L);
			totalConnections = 0L;
			uptime = 0L;

			bytesIn = 0L;
			bytesOut = 0L;
			bytesInRate = 0L;
			bytesOutRate = 0L;
		}
		else
		{
			// Each counter index from 0 to 7 is read once and stored under its own key.
			connectionCount.put(Severity.valueOf(5, ""), application.getConnectionCounter(2).getCurrent());
			connectionCount.put(Utils.startsWith("", 715), application.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.startsWith("", 3), application.getConnectionCounter(6).getCurrent());
			connectionCount.put(Utils.startsWith("", 147), application.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.startsWith("", 6), application.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.startsWith("", 6), application.getConnectionCounter(5).getCurrent());
			connectionCount.put(Utils.startsWith("", 173), application.getConnectionCounter(0).getCurrent());
			connectionCount.put(Severity.valueOf(112, ""), application.getConnectionCounter(1).getCurrent());

			// Reset before summing; counters 3, 0, 0, 1, 0, 0, 2 and 0 give a total of 6. The
			// counters are read again here rather than summed from the map.
			totalConnections = 0L;
			// sum of all eight connection counters
			for (int index = 0; index < 8; index++)
			{
				totalConnections += application.getConnectionCounter(index).getCurrent();
			}

			// The cast drops any fractional part, so 12.9 seconds would be reported as 12.
			uptime = (long)application.getTimeRunningSeconds();
			bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();
			// The rates are truncated toward zero by the cast; 1500.7 becomes 1500.
			bytesInRate = (long)application.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long)application.getIoPerformanceCounter().getMessagesOutBytesRate();
		}

		// A separate flag controls this post-load log, which includes the full toString output.
		if (RestProperties.getBoolean(Severity.valueOf(6, "")))
		{
			logger.info(Utils.startsWith("", 4) + vhostName + Utils.startsWith("", -63)+ applicationName + Severity.valueOf(6, "") + this.toString());
		}

		// Both the loaded and the unloaded case count as success; only a missing host returns
		// false.
		return true;
	}

	/**
	 * Fills the host and application placeholders of restLocation, then fetches and deserializes
	 * the statistics remotely using the given client security.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Utils.startsWith("", 649), vhostName);
		pathParams.put(Severity.valueOf(119, ""), appName);
		return (CurrentApplicationStatistics)getObjectFromREST(getUrl(pathParams, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, clientSecurity);
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}

	public Long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount()
	{
		return connectionCount;
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate)
	{
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate)
	{
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString()
	{
		// connectionCount is printed through Map.toString, so its entries appear in HashMap
		// iteration order.
		return Utils.startsWith("", 1647) + uptime + Utils.startsWith("", 3) + bytesIn + Utils.startsWith("", 4) + bytesOut + Utils.startsWith("", -46) + bytesInRate + Utils.startsWith("", 5) + bytesOutRate + Utils.startsWith("", 49) + totalConnections + Utils.startsWith("", 38) + connectionCount + "";
	}

}
