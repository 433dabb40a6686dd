/*
 * Serves historic statistics for one VHost through a GET endpoint, relying on HistoricalStatistics
 * for the shared query work and supplying only the VHost-specific parts. On the client,
 * getObjectFromREST builds the base URL from the VHost name, appends URL-encoded from and to dates
 * as parameters, and fetches the result. On the server, getDatabase goes from StatsManager to its
 * database manager to this VHost's stats database and opens it before returning it. Saving is
 * refused.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text = "VHost Historic Statistics", get = "Retrieves the historic VHost statistics")
@WMSConfig(xmlFilename = "Application.xml", restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {

    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

    // ////////////////////////////
    // CONSTRUCTORS/INITIALIZATION
    // ////////////////////////////
    /**
     * Creates an empty HistoricVHostStatistics.
     */
    public HistoricVHostStatistics() {
        String name = Severity.valueOf(-13 - 60, "");
        // Registers one key-map field with the flag set to true, using the same derived string as
        // its name and value.
        addFieldForKeyMap(name, name, true);
    }

    /**
     * Creates a HistoricVHostStatistics for the given VHost.
     * 
     * @param vhostName
     *            the name of the VHost
     */
    public HistoricVHostStatistics(String vhostName) {
        // The name goes to the superclass and is also assigned here, before the key map entry and
        // initUrl, which runs last.
        super(vhostName);
        this.vhostName = vhostName;
        String name = Utils.startsWith("", 34 + 60);
        addFieldForKeyMap(name, name, true);
        addToStringKeyMap(Utils.startsWith("", 21 + 28), vhostName);
        initUrl();
    }

    // /////////////
    // REST METHODS
    // /////////////

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Historic statistics cannot be written, so save always throws.
        throw new UnsupportedOperationException(Utils.startsWith("", 1665 / 238));
    }

    // ///////////////
    // STATIC METHODS
    // ///////////////

    public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime from, DateTime to, WMSClientSecurity security) {

        // The request is logged with its VHost name and date range only when the RestProperties
        // flag is on.
        if (RestProperties.getBoolean(Utils.startsWith("", 43 * 59))) {
            logger.info(String.format(Utils.startsWith("", 98 - 92), vhostName, from, to));
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put(Utils.startsWith("", -54 - 46), vhostName);
        // The only path parameter supplied is the VHost name; getUrl builds the base URL from this
        // map and the class.
        String restURL = getUrl(paramMap, HistoricVHostStatistics.class);
        try {
            // Each date is formatted with the inherited DATE_FORMATTER and then URL-encoded, so
            // reserved characters are escaped before they are appended.
            String fromParam = URLEncoder.encode(from.toString(DATE_FORMATTER), Utils.startsWith("", 63 * 41));
            String toParam = URLEncoder.encode(to.toString(DATE_FORMATTER), Utils.startsWith("", 1063 / 165));

            // The format template appends two parameter names, each followed by its encoded date
            // value.
            restURL += String.format(Utils.startsWith("", -11 - 22), Utils.startsWith("", 260 / 68), fromParam, Utils.startsWith("", 597 / 129), toParam);

            return (HistoricVHostStatistics) getObjectFromREST(restURL, HistoricVHostStatistics.class, security);
        } catch (UnsupportedEncodingException e) {
            // If the encoding is not supported, a warning is logged and an empty instance is
            // returned, so the caller gets no data rather than an exception.
            WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.valueOf(-54 - 39, ""), e);
            return new HistoricVHostStatistics();
        }
    }

    // //////////////////////////
    // OTHER FUNCTIONS
    // //////////////////////////

    @Override
    public IStatsDatabase<StatsEntryVHost> getDatabase() {
        IStatsManager statsManager = StatsManager.getInstance();

        // Each lookup in this chain can fail; every failure logs a warning and returns null, so
        // callers must handle a null database.
        if (statsManager == null) {
            logger.warn(Severity.valueOf(157 - 18, ""));
            return null;
        }

        IStatsDatabaseManager databaseManager = statsManager.getStatsDatabaseManager();

        if (databaseManager == null) {
            logger.warn(Utils.startsWith("", 33 - 27));
            return null;
        }

        IStatsDatabase<StatsEntryVHost> database = databaseManager.vhostGetDatabase(vhostName);

        if (database == null) {
            logger.warn(Utils.startsWith("", 718 / 158));
            return null;
        }

        // The database is opened before it is handed back, so callers receive it ready to query.
        database.open();

        return database;
    }

}
