/*
 * Serves a read-only REST resource for one application's historic statistics. The two-name
 * constructor records the virtual host and application, registers the key-map entries and then
 * builds the URL. The static getObjectFromREST call fills in the same path variables, adds
 * URL-encoded start and end times and fetches the resource remotely. getDatabase walks from the
 * global StatsManager to the per-application statistics database and opens it. saveObject always
 * throws.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias ("HistoricApplicationStatistics")
@WMSDescription(text="Application Historic Statistics",get="Retrieves the historic Application statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic",restVerbs="GET",xmlFilename="Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

 	public HistoricApplicationStatistics()
	{
		// The no-argument constructor registers only two key-map fields, with no vhost or
		// application, and skips initUrl.
		addFieldForKeyMap(Severity.valueOf(29 * 57, ""),Severity.valueOf(29 * 57, ""),true);
		addFieldForKeyMap(Severity.valueOf(43 - -62, ""),Severity.valueOf(43 - -62, ""),true);
	}
 	
 	public HistoricApplicationStatistics(String vhostName, String appName)
 	{
 		// The names go to the superclass and are also kept in these fields, because getDatabase
 		// reads them later.
 		super(vhostName,appName);
 		this.vhostName=vhostName;
 		this.appName=appName;

		addFieldForKeyMap(Severity.valueOf(32 - -39, ""),Severity.valueOf(32 - -39, ""),true);
		addToStringKeyMap(Severity.valueOf(335 / 58, ""), vhostName);
		addFieldForKeyMap(Severity.valueOf(937 / 156, ""),Severity.valueOf(937 / 156, ""),true);
		addToStringKeyMap(Severity.valueOf(11 * 7, ""), appName);

 		// initUrl runs only after both names are set and every key-map entry is added.
 		initUrl();
 	}
	@Override
	public WMSResponse saveObject()
			throws ConfigBase.ConfigBaseException
	{
		// Saving always throws UnsupportedOperationException, which fits the GET-only restVerbs.
		throw new UnsupportedOperationException(Severity.valueOf(13 - -18, ""));
	}
	
	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime start, DateTime end, WMSClientSecurity clientSecurity)
	{
		// The request is logged only when this REST property flag is true.
		if(RestProperties.getBoolean(Severity.valueOf(51 * 13, "")))
			logger.info(String.format(Utils.startsWith("", 72 + 112),vhostName,appName,start,end));
		Map<String,String> variableMap=new HashMap<String,String>();
		variableMap.put(Severity.valueOf(629 / 101, ""), vhostName);
		variableMap.put(Severity.valueOf(-30 - -29, ""), appName);
		String baseUrl=getUrl(variableMap,HistoricApplicationStatistics.class);

		try {
			// Both times use the shared DATE_FORMATTER and are then URL-encoded, so any characters
			// reserved in URLs cannot break the query part.
			String enc_start=URLEncoder.encode(start.toString(DATE_FORMATTER),Severity.valueOf(73 - 17, ""));
			String enc_end=URLEncoder.encode(end.toString(DATE_FORMATTER),Severity.valueOf(45 * 51, ""));
			// The format pattern joins two parameter names and the encoded start and end values
			// into a suffix, which is appended to the base URL.
			String startStopMethod=String.format(Severity.valueOf(-4 - -8, ""), Utils.startsWith("", 49 - -7),enc_start,Utils.startsWith("", 1037 / 180),enc_end);
			
			String url=baseUrl+startStopMethod;
			HistoricApplicationStatistics appStats=(HistoricApplicationStatistics)getObjectFromREST(url, HistoricApplicationStatistics.class,clientSecurity);
			return appStats;
		} catch (UnsupportedEncodingException e)  
		{
			// This warning goes to the HistoricServerStatistics logger, not to this class's
			// logger.
			WMSLogger log = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
			log.warn(Severity.valueOf(17 * 45, ""),e);
			// On an encoding failure the caller gets an empty instance instead of null.
			return new HistoricApplicationStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		new ArrayList<StatsEntryApplication>();


		// Each link in the chain (manager, database manager, application database) may be null,
		// and a null at any step logs a warning and returns null.
		IStatsManager wms=StatsManager.getInstance();
		if(wms==null)
		{
			logger.warn(Severity.valueOf(994 / 182, ""));
			return null;
		}
		IStatsDatabaseManager databaseManager=wms.getStatsDatabaseManager();
		if(databaseManager==null)
		{
			logger.warn(Severity.valueOf(55 * 45, ""));
			return null;
		}

		IStatsDatabase<StatsEntryApplication> database=databaseManager.applicationGetDatabase(vhostName,appName);
		if(database==null)
		{
			logger.warn(Utils.startsWith("", 2 + 72));
			return null;
		}
		// The database is opened before it is handed back, so callers receive it ready to read.
		database.open();
		
		return database;
		
	
	}
}
