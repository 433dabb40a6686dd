/*
 * Provides a server's historic statistics: read over REST with GET only, while saving always
 * fails. The client side builds a URL with the from and to times, each formatted with
 * DATE_FORMATTER and URL-encoded, then fetches and casts the result. On the server side,
 * getDatabase walks from the StatsManager singleton to its database manager and then to the server
 * database. It logs a warning and returns null at the first missing link, or opens the database
 * and returns it.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text="Server Monitoring Historic Statistics", get="Retrieves the server historical statictics")
@WMSConfig(restLocation="/v2/servers/{serverName}/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Saving is never supported; every call throws, whatever the object holds.
		throw new UnsupportedOperationException(Utils.startsWith("", -46 - -16)); 
	}
	
	public static HistoricServerStatistics getObjectFromREST(DateTime fromTime, DateTime toTime, WMSClientSecurity clientSecurity)
	{
		// The call is logged at info level only when this RestProperties flag is true.
		if (RestProperties.getBoolean(Severity.valueOf(33 * 41, "")))
		{
			logger.info(String.format(Severity.valueOf(37 * 3, ""), fromTime, toTime));
		}
		String url = getUrl(HistoricServerStatistics.class);
		try
		{
			// Both times are formatted with DATE_FORMATTER, then URL-encoded with a charset named
			// by a Utils string; if that charset name is not supported, the catch block below
			// runs.
			String fromTimeEncoded = URLEncoder.encode(fromTime.toString(DATE_FORMATTER), Utils.startsWith("", 73 + 106));
			String toTimeEncoded = URLEncoder.encode(toTime.toString(DATE_FORMATTER), Utils.startsWith("", 42 + 74));
			// The format string joins two parameter names with the encoded from and to values and
			// appends them to the base URL.
			url += String.format(Utils.startsWith("", -6 - -34), Severity.valueOf(73 - 9, ""), fromTimeEncoded, Severity.valueOf(1294 / 187, ""), toTimeEncoded);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.valueOf(9 * 13, ""), e);
			// If encoding fails, an empty instance is returned without contacting the server, so
			// callers get a non-null object.
			return new HistoricServerStatistics();
		}
		HistoricServerStatistics hs = (HistoricServerStatistics)getObjectFromREST(url, HistoricServerStatistics.class, clientSecurity);
		
		return hs;
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Severity.valueOf(689 / 99, ""));
			return null;
		}
		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null)
		{
			logger.warn(Severity.valueOf(-44 + 50, ""));
			return null;
		}
		IStatsDatabase<StatsEntryServer> statsDatabase = statsDatabaseManager.serverGetDatabase();
		if (statsDatabase == null)
		{
			logger.warn(Severity.valueOf(37 + 92, ""));
			return null;
		}
		
		// The database is opened before it is returned, so every non-null result comes back
		// already opened.
		statsDatabase.open();
		return statsDatabase;
	}
}
