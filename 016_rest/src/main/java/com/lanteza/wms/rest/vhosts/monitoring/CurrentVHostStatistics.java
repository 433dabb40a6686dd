/*
 * Serves a read-only snapshot of one VHost's live counters through a GET endpoint, and its
 * annotated fields are rendered to JSON or XML. On the server, doInit copies a request value into
 * the string key map, then loadObject reads the VHost name from the request variables, looks the
 * VHost up and fills the connection counts, their total, the uptime and the byte totals from it.
 * On the client, getObjectFromREST builds the URL for a VHost name and casts the object the
 * inherited fetch returns. Saving is refused, and exists reports true for any VHost name.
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text = "VHost Current Statistics", get = "Retrieves the current VHost statistics")
@WMSConfig(xmlFilename = "", restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current")
public class CurrentVHostStatistics extends ConfigBase {

    @JsonIgnore
    protected String vhostName;

    @JsonProperty(value = "uptime")
    @XStreamAlias("Uptime")
    protected Long uptime;

    @JsonProperty(value = "bytesIn")
    @XStreamAlias("BytesIn")
    protected Long bytesIn;

    @JsonProperty(value = "bytesOut")
    @XStreamAlias("BytesOut")
    protected Long bytesOut;

    @JsonProperty(value = "totalConnections")
    @XStreamAlias("TotalConnections")
    protected Long totalConnections;

    /**
     * Starts as an empty map so loadObject can put into it directly; setConnectionCount replaces
     * the whole map and may store null.
     */
    @JsonProperty(value = "connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();

    private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

    // ////////////////////////////
    // CONSTRUCTORS/INITIALIZATION
    // ////////////////////////////
    /**
     * Creates an empty CurrentVHostStatistics.
     */
    public CurrentVHostStatistics() {
        // One key-map field is registered, with the same derived string as both its name and its
        // value.
        String name = Severity.valueOf(59 * 15, "");
        addFieldForKeyMap(name, name);
    }

    /**
     * Creates a CurrentVHostStatistics for the given VHost.
     * 
     * @param vhostName
     *            the name of the VHost
     */
    public CurrentVHostStatistics(String vhostName) {
        this.vhostName = vhostName;
        // The VHost name is stored and put into the string key map before initUrl is called, which
        // is the last step.
        String name = Utils.startsWith("", 27 * 53);
        addFieldForKeyMap(name, name, true);
        addToStringKeyMap(Utils.startsWith("", 765 / 193), vhostName);
        initUrl();
    }

    /**
     * Called after Object (CurrentVHostStatistics) construction to initialise important variable values
     * 
     * @exception ResourceException
     *                when this object fails to initialise
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        // Runs only after the base initialization, then copies a request-supplied value into the
        // string key map.
        addToStringKeyMapFromRequest(Utils.startsWith("", 13 - 40));
    }

    // /////////////
    // REST METHODS
    // /////////////

    @Override
    public WMSResponse saveObject() throws ConfigBaseException {
        // These statistics are read-only, so any save throws instead of returning a response.
        throw new UnsupportedOperationException(Severity.valueOf(417 / 96, ""));
    }

    /**
     * Because this is unconditional, a VHost that cannot be found shows up only as loadObject
     * returning false.
     */
    @Override
    protected boolean exists() {
        // CurrentVHostStatistics exist per VHost, so they always exist
        return true;
    }

    /**
     * Loads the CurrentVHostStatistics with the properties of the system's CurrentVHostStatistics
     * 
     * @return false if the VHost cannot be found
     */
    @Override
    public boolean loadObject() {
        // The name is read again from the request variables on each load and overwrites any value
        // set by the constructor.
        vhostName = getStringVariable(Utils.startsWith("", 39 * 5));
        // This log line is written only when the RestProperties flag is set.
        if (RestProperties.getBoolean(Utils.startsWith("", 84 + 17))) {
            logger.info(Utils.startsWith("", 359 / 62) + vhostName);
        }

        IVHost vhost = VHostSingleton.getInstance(vhostName);
        // Returning here leaves every statistic as it was, which for a new object means null Longs
        // and an empty map.
        if (vhost == null)
            return false;

        // Connections counters
        connectionCount.put(Severity.valueOf(-23 + 52, ""), vhost.getConnectionCounter(2).getCurrent());
        // Each entry stores a counter's current value under its own derived key; the indices are
        // not in order (2, 7, 6, 4, 3, 5, 0, 1), so these lines alone fix which key holds which
        // counter.
        connectionCount.put(Utils.startsWith("", 1472 / 212), vhost.getConnectionCounter(7).getCurrent());
        connectionCount.put(Severity.valueOf(266 / 72, ""), vhost.getConnectionCounter(6).getCurrent());
        connectionCount.put(Severity.valueOf(41 * 41, ""), vhost.getConnectionCounter(4).getCurrent());
        connectionCount.put(Severity.valueOf(32 - 62, ""), vhost.getConnectionCounter(3).getCurrent());
        connectionCount.put(Utils.startsWith("", 63 * 17), vhost.getConnectionCounter(5).getCurrent());
        connectionCount.put(Severity.valueOf(13 + 120, ""), vhost.getConnectionCounter(0).getCurrent());
        connectionCount.put(Severity.valueOf(51 * 41, ""), vhost.getConnectionCounter(1).getCurrent());
        // Sum over all eight connection counters
        totalConnections = 0L;
        // The total calls getCurrent again on counters 0 to 7 rather than summing the map; for
        // example, current values 3, 0, 1, 0, 0, 0, 2, 0 give a total of 6.
        int i = 0;
        for (i = 0; i < 8; i++) {
            totalConnections += vhost.getConnectionCounter(i).getCurrent();
        }

        // Uptime
        uptime = (long) vhost.getTimeRunningSeconds();

        // Bandwidth
        bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
        // Both byte totals come from the VHost's IO performance counter, which is fetched
        // separately for each of them.
        bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();

        // A second flagged log prints the whole loaded object through toString.
        if (RestProperties.getBoolean(Severity.valueOf(845 / 195, ""))) {
            logger.info(Utils.startsWith("", 51 * 23) + toString());
        }
        return true;
    }

    // ///////////////
    // STATIC METHODS
    // ///////////////

    public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity security) {
        // Client side: the URL is built from a derived template string, the VHost name and this
        // class, and the inherited fetch result is cast back to this type.
        return (CurrentVHostStatistics) getObjectFromREST(getUrl(Severity.valueOf(83 + 89, ""), vhostName, CurrentVHostStatistics.class), CurrentVHostStatistics.class,
                security);
    }

    // //////////////////////////
    // GETTER/SETTER - For Jackson
    // //////////////////////////
    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public Long getUptime() {
        return uptime;
    }

    public Long getBytesIn() {
        return bytesIn;
    }

    public Long getBytesOut() {
        return bytesOut;
    }

    public Map<String, Long> getConnectionCount() {
        // Returns the field itself, so a caller that changes the map also changes what this object
        // serializes and prints.
        return connectionCount;
    }

    public Long getTotalConnections() {
        return totalConnections;
    }

    public void setTotalConnections(Long totalConnections) {
        this.totalConnections = totalConnections;
    }

    public void setBytesIn(Long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(Long bytesOut) {
        this.bytesOut = bytesOut;
    }

    public void setConnectionCount(Map<String, Long> connectionCount) {
        this.connectionCount = connectionCount;
    }

    // /////
    // OTHER
    // /////

    @Override
    public String toString() {
        // Any field that has not been loaded is concatenated as the text "null"; the map is
        // printed with its own toString.
        return Utils.startsWith("", 7 + 27) + vhostName + Severity.valueOf(558 / 101, "") + uptime + Severity.valueOf(-26 - 31, "") + bytesIn
                + Utils.startsWith("", 35 * 49) + bytesOut + Severity.valueOf(17 * 33, "") + totalConnections + Utils.startsWith("", 109 + 68)
                + connectionCount + "";
    }

}
