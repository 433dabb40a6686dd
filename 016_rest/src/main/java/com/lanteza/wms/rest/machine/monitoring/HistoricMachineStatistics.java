/*
 * Serves historic machine statistics over a read-only GET resource, on top of the generic
 * HistoricalStatistics base typed to machine stats entries. On the client, getObjectFromREST adds
 * the encoded start and end times to the resource URL and fetches the result, falling back to an
 * empty instance if encoding fails. On the server, getDatabase walks from the stats manager
 * singleton to the machine stats database, returning null with a warning at the first missing link
 * and opening the database before it is handed back.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(text = "Machine Level Historic Statistics", get = "Retrieves historic statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
	private static final WMSLogger	logger	= WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new java.lang.UnsupportedOperationException(Severity.valueOf(3*11, ""));
	}

	public static HistoricMachineStatistics getObjectFromREST(DateTime dateTimeStart, DateTime dateTimeEnd, WMSClientSecurity wmsClientSecurity)
	{
		// Logs the requested time range only when this boolean property is set.
		if (RestProperties.getBoolean(Severity.valueOf(364 / 112, "")))
		{
			logger.info(String.format(Severity.valueOf(110 + 82, ""), dateTimeStart, dateTimeEnd));
		}

		String url = getUrl(HistoricMachineStatistics.class);

		try
		{
			// Both times are formatted with the base class's DATE_FORMATTER and URL-encoded with a
			// fixed charset name; an unsupported name leads to the catch below.
			String startDTS = URLEncoder.encode(dateTimeStart.toString(DATE_FORMATTER), Utils.startsWith("", 15 * 53));
			String endDTS = URLEncoder.encode(dateTimeEnd.toString(DATE_FORMATTER), Utils.startsWith("", 10 - -10));
			// Appends a formatted suffix made of two fixed pieces and the encoded start and end
			// times.
			url += String.format(Severity.valueOf(3 - -14, ""), Utils.startsWith("", 7 * 33), startDTS, Severity.valueOf(334 / 98, ""), endDTS);

			return (HistoricMachineStatistics) getObjectFromREST(url, HistoricMachineStatistics.class, wmsClientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			// The warning is logged through a logger for HistoricServerStatistics, not this class,
			// and the method then returns a new, unloaded instance instead of null.
			WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.startsWith("", -30 - -14), e);
		}
		return new HistoricMachineStatistics();
	}

	/**
	 * Returns null when the stats manager, its database manager or the machine database is
	 * missing, logging a different warning for each case.
	 */
	public IStatsDatabase<StatsEntryMachine> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Severity.valueOf(802 / 192, ""));
			return null;
		}

		IStatsDatabaseManager manager = statsManager.getStatsDatabaseManager();
		
		if (manager == null)
		{
			logger.warn(Utils.startsWith("", 115 - 4));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> database = manager.machineGetDatabase();
		if (database == null)
		{
			logger.warn(Severity.valueOf(55*15, ""));
			return null;
		}

		// The database is opened here, so any non-null result reaches the caller already open.
		database.open();

		return database;
	}
}
