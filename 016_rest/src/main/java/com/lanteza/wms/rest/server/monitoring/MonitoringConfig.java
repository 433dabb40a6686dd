/*
 * Holds the server's monitoring settings, an on/off switch and two debug flags, exposed over REST
 * with GET and PUT and stored in the server XML file. Loading reads central configuration when it
 * is in use and the file otherwise. Saving writes through the base class, then applies the flags
 * to the running statistics managers.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(
    	text = "Server Monitoring",
    	get = "Retrieves the server monitoring configuration",
    	put = "Updates the server monitoring configuration")
@WMSConfig(
	    restLocation = "/v2/servers/{serverName}/monitoring", 
	    restVerbs = "GET,PUT", 
	    xmlFilename = "Server.xml")

public class MonitoringConfig extends ConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);
 	
	/**
	 * Bound to the text of the Enable element; starts true before any load.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;

	/**
	 * Both debug flags are stored as named properties under the Stats element and start false.
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats",name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats",name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig()
	{
		initUrl();
	}

	public boolean isEnabled()
	{
		return enable;
	}

	public void setEnabled(boolean enable)
	{
		this.enable = enable;
	}

	public boolean isStatsManagerDebugEnabled()
	{
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable)
	{
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable)
	{
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	/**
	 * Fetches the current settings from the REST location registered for this class, using the
	 * given client credentials.
	 */
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity clientsecurity)
	{
		return (MonitoringConfig)getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, clientsecurity);
	}

	/**
	 * Under central configuration the settings always count as present, whatever the base check
	 * returns.
	 */
	@Override
	public boolean exists()
	{
		boolean result = super.exists();
		if (usesCentralConfig())
			result = true;
		return result;
	}

	@Override
	protected boolean loadObjectFromFile(String filepath)
	{
		boolean result = false;
		Document doc = null;

		// With central configuration the document comes from the central store by the XML file
		// name, not from filepath.
		if (usesCentralConfig())
		{
			try
			{
				doc = getDocumentFromCentralConfig(getXMLFilename());
			}
			catch(SAXParseException exc)
			{
				// Parse errors and other failures are logged separately and leave doc null, so the
				// method returns false.
				logError(Utils.startsWith("", 716 / 143)+filepath+Severity.valueOf(632 / 202, "")+exc);
			}
			catch(Exception exc)
			{
				logException(Severity.valueOf(693 / 170, ""), exc);
			}

			if (doc != null)
				result = loadXMLDocument(doc,filepath);
		}
		else
			result = super.loadObjectFromFile(filepath);

		return result;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The base save runs first and its response is returned unchanged; the steps after it only
		// change live state.
		WMSResponse ret = super.saveObject();
		
		try {
			// Checks that the stats classes can be loaded; if not, the ClassNotFoundException
			// below skips every remaining step.
			Class.forName(Utils.startsWith("", 55 * 25));
	
			IStatsManager statsManager = StatsManager.getInstance();
			statsManager.setDebugLogging(this.statsManagerDebugEnable);

			// When enabled, a class is loaded by name, a static no-argument method returns an
			// instance, and a no-argument method is invoked on that instance; any failure there is
			// only logged as a warning. When disabled, the manager is stopped.
			if(this.enable)
			{
				Class<?> cls = Class.forName(Severity.valueOf(48 - -53, ""));
				Method getInstanceMethod;
				try {
					getInstanceMethod = cls.getMethod(Utils.startsWith("", 37 * 35), (Class[])null);
					Object applicationCountSample = getInstanceMethod.invoke(null,  (Object[])null);
					applicationCountSample.getClass().getMethod(Severity.valueOf(39 * 27, ""), (Class[])null).invoke(applicationCountSample, (Object[])null);
				} catch (Exception e) {
					logger.warn(Severity.valueOf(-42 - 41, ""), e);
				} 
			}
			else
			{
				statsManager.stopManager();
			}
	
			// A second check guards the database manager; if it fails, the stats manager changes
			// above stay applied.
			Class.forName(Utils.startsWith("", 11 * 55));
	
			IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager.getInstance();
			statsDatabaseManager.setDebugLogging(this.statsDatabaseManagerDebugEnable);
			
		} catch (ClassNotFoundException e) {
			// stats classes are not available
		}
		return ret;
	}
}
