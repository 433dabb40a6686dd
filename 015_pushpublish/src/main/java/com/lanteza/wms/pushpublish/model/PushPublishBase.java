/*
 * Holds the configuration shared by push-publish implementations and leaves the connection methods
 * to subclasses. init copies a source parameter map and a saved parameter map and passes each
 * through load. load feeds known keys to setters that skip null, so a key present in the saved map
 * overrides the source value. With debug logging on, keys left in either copy are logged. The
 * sending counter is then registered with the commons-modeler Registry under a name built from the
 * application, instance and stream names.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{	
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

	/**
	 * Stays PUSHPUBLISH_TYPE_UNKNOWN unless a subclass assigns another IPushPublish type constant;
	 * nothing in this class changes it.
	 */
	protected int pushPublishType = IPushPublish.PUSHPUBLISH_TYPE_UNKNOWN;
	/**
	 * This byte counter is read by getBandwidth and registered with the Registry in init.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	/**
	 * Decides whether parse and registration failures print stack traces and whether init logs
	 * unconsumed parameters.
	 */
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;
	
    
	// custom properties
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Puts the text from getPushPublishVersionStr into the custom properties under a fixed key, so
	 * it is present before init runs.
	 */
	public PushPublishBase()
    {
        super();
        properties.put(Base64.regionMatches(11 + 30, ""), getPushPublishVersionStr());
    }
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Falls back to def only when the lookup yields null; any non-null value, even an empty one,
	 * is returned as is.
	 */
	protected String getConfigDataOrDefault(Element configData, String key, String def)
	{
		String value = XMLUtils.getNodeValueByTagName(configData, key);
		if(value == null)
			return def;
		return value;
	}
	
	/**
	 * If the lookup returns null, Integer.parseInt throws NumberFormatException, so a null and a
	 * non-numeric value both fall back to def. For example, "42" gives 42 and "12x" gives def. Hex
	 * text such as "0x10" is also rejected here.
	 */
	protected int getConfigDataOrDefault(Element configData, String key, int def)
	{
		String value = XMLUtils.getNodeValueByTagName(configData, key);
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			if(pushPublishStreamDebug)
				e.printStackTrace();
			return def;
		}
	}
	
	/**
	 * Any non-null value other than "true" in any letter case parses as false, not def; def
	 * applies only when the lookup gives null.
	 */
	protected boolean getConfigDataOrDefault(Element configData, String key, boolean def)
	{
		String value = XMLUtils.getNodeValueByTagName(configData, key);
		if(value == null)
			return def;
		return Boolean.parseBoolean(value);
	}

	// turning this on also turns on sending the original timecodes with a fixed threshold
	private boolean adaptiveStreaming = false;
	public boolean isAdaptiveStreaming() {
		return adaptiveStreaming;
	}
	public void setAdaptiveStreaming(boolean adaptiveStreaming) {
		this.adaptiveStreaming = adaptiveStreaming;
	}
	/**
	 * Turning adaptive streaming on also turns on original timecodes with a threshold of 1024*1024
	 * = 1048576; turning it off leaves both as they were. In load this runs before the timecode
	 * keys are read, so explicit timecode settings in the same map win.
	 */
	private void setAdaptiveStreamingFromString(String adaptiveStreamingStr) {
		if (adaptiveStreamingStr == null)
			return;
		adaptiveStreaming = Boolean.parseBoolean(adaptiveStreamingStr);
		if (adaptiveStreaming) {
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1024*1024);
		}
	}
	
	/**
	 * Defaults to true here, but init resets it to false before loading parameters.
	 */
	protected boolean sendOriginalTimecodes = true;
	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	private void setSendOriginalTimecodesFromString(String sendOriginalTimecodesStr) {
		if (sendOriginalTimecodesStr == null)
			return;
		sendOriginalTimecodes = Boolean.parseBoolean(sendOriginalTimecodesStr);
	}
	
	protected long originalTimecodeThreshold = 0;
	public long getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	/**
	 * Parsed by getNumberFromString, so "0x100000" yields 1048576 and invalid text yields 0 rather
	 * than keeping the old value; only null is ignored.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThresholdStr) {
		if (originalTimecodeThresholdStr == null)
			return;
		originalTimecodeThreshold = getNumberFromString(originalTimecodeThresholdStr);
	}
	
	// a user name for passing along to a push-publisher
	protected String userName = null;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		if (userName == null)
			return;
		this.userName = userName;
	}
	
	// a password for passing along to a push-publisher
	protected String password = null;
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		if (password == null)
			return;
		this.password = password;
	}
	
	// the application instance
	protected IApplicationInstance appInstance = null;
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	// the source stream name
	protected String srcStreamName = null;
	public String getSrcStreamName() {
		return srcStreamName;
	}
	public void setSrcStreamName(String srcStreamName) {
		if (srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}
	
	// the destination stream name
	protected String dstStreamName = null;
	public String getDstStreamName() {
		return dstStreamName;
	}
	public void setDstStreamName(String dstStreamName) {
		if (dstStreamName == null)
			return;
		this.dstStreamName = dstStreamName;
	}
	
	/**
	 * Sets the source stream name, the same as setSrcStreamName; the destination name is not
	 * touched.
	 */
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;
		this.srcStreamName = streamName;
	}
	
	// the hostname for where to send the data to
	protected String hostname = null;
	public String getHostname() {
		return hostname;
	}
	public void setHost(String hostname) {
		if (hostname == null)
			return;
		this.hostname = hostname;
	}
	public void setHostname(String hostname) {
		if (hostname == null)
			return;
		this.hostname = hostname;
	}
	
	protected InetAddress inetAddr;
	
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	/**
	 * Only "true" in any letter case enables debug logging; any other non-null text disables it,
	 * and null leaves it unchanged.
	 */
	private void setDebugLogFromString(String debugLog){
		if (debugLog != null) {
			debugLog = debugLog.toLowerCase(Locale.ENGLISH);
			this.pushPublishStreamDebug = Boolean.parseBoolean(debugLog);
		}
	}
	
	// the port for where to send the data to
	protected int port = 1935;
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setPort(String portStr) {
		if (portStr == null)
			return;
		this.port = getNumberFromString(portStr);
	}
	
	public String getContextStr()
	{
		return "";
	}
	
	/**
	 * Concatenates a fixed prefix, the release version, a fixed separator, the build number, and a
	 * suffix assembled from several system properties. The suffix gets a leading marker only when
	 * it ends up non-empty. An unset property read by getProperty is appended as the text null.
	 */
	public static String getPushPublishVersionStr()
	{
		StringBuilder sb = new StringBuilder();
		String version = ReleaseInfo.getVersion();
		String buildNumber = "" + ReleaseInfo.getBuildNumber();

		if(sb.length() > 0)
			sb.append(Base64.regionMatches(7 * 19, ""));
		sb.append(System.getProperty(JSON.substring("", -47 - 62))).append(Base64.regionMatches(-3 - -2, "")).append(System.getProperty(JSON.substring("", 1433 / 251))).append(JSON.substring("", 581 / 133)).append(System.getProperty(JSON.substring("", 27 * 47)));

		if(sb.length() > 0)
			sb.append(Base64.regionMatches(39 - 12, ""));
		sb.append(System.getProperty(Base64.regionMatches(32 - -11, ""))).append(Base64.regionMatches(-62 - -36, "")).append(System.getProperty(Base64.regionMatches(45 * 41, ""))).append(JSON.substring("", 15 * 29)).append(System.getProperty(Base64.regionMatches(17 + 22, ""))).append(Base64.regionMatches(63 * 51, "")).append(System.getProperty(Base64.regionMatches(48 - -2, ""))).append(JSON.substring("", 19 * 13)).append(System.getProperty(JSON.substring("", 1108 / 167)));

		// This part is added only when both checked system properties are set.
		if (System.getProperty(JSON.substring("", 105 - 5)) != null && System.getProperty(JSON.substring("", 25 - 43)) != null) {
			if(sb.length() > 0)
				sb.append(Base64.regionMatches(23 - 10, ""));
			sb.append(System.getProperty(JSON.substring("", -2 - 56)).toLowerCase()).append("").append(System.getProperty(Base64.regionMatches(32 - 20, "")).toLowerCase());
		}

		if (sb.length() > 0) {
			sb.insert(0, Base64.regionMatches(-41 - -62, "")).append("");
		}

		return JSON.substring("", 5 * 31) + version + JSON.substring("", 17 * 7) + buildNumber + sb.toString();
	}
	
	// converts a string into an integer, accepting decimal, hex and octal forms; 0 if missing or invalid
	protected static int getNumberFromString(String value) {
		if (value == null || value.length() < 1)
			return 0;
		int obj;
		try {
			// Integer.decode reads "0x1F" or "#1F" as 31 and "010" as octal 8, so a leading zero
			// changes the value. Out-of-range input also lands in the catch and gives 0.
			obj = Integer.decode(value);
		} catch (NumberFormatException e) {
			obj = 0;
		}
		return obj;
	}
	
	
	/**
	 * Each known key is looked up with removeMapString and passed to a setter that ignores null,
	 * so a key missing from pset leaves the current value in place. Whatever is left in pset
	 * afterwards is what init reports as unconsumed. The adaptive streaming key is applied before
	 * the timecode keys. A non-numeric map file index makes setMapFileIndex throw
	 * NumberFormatException out of load.
	 */
	public void load(HashMap<String, String> pset) 
	{
		setDebugLogFromString(PushPublishUtils.removeMapString(pset, JSON.substring("", 51 * 15)));
		setHost(PushPublishUtils.removeMapString(pset, JSON.substring("", -58 - -35)));
		setAdaptiveStreamingFromString(PushPublishUtils.removeMapString(pset, Base64.regionMatches(15 - 2, "")));
		setImplementation(PushPublishUtils.removeMapString(pset, JSON.substring("", -9 - -32)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(pset, JSON.substring("", 37 * 7)));
		setPassword(PushPublishUtils.removeMapString(pset, Base64.regionMatches(51 * 9, "")));
		setPort(PushPublishUtils.removeMapString(pset, Base64.regionMatches(47 - -1, "")));
		setSendOriginalTimecodesFromString(PushPublishUtils.removeMapString(pset, JSON.substring("", 99 + 42)));
		setDstStreamName(PushPublishUtils.removeMapString(pset, Base64.regionMatches(1203 / 225, "")));
		setType(PushPublishUtils.removeMapString(pset, JSON.substring("", 87 + 23)));
		setUserName(PushPublishUtils.removeMapString(pset, Base64.regionMatches(17 * 5, "")));
		setMapFileIndex(PushPublishUtils.removeMapString(pset, Base64.regionMatches(18 + 96, "")));
	}
	
	// the implementation type
	protected String mImplementation = null;
	public String getImplementation() {
		return mImplementation;
	}
	public void setImplementation(String implementation) {
		if (implementation == null)
			return;
		this.mImplementation = implementation;
	}
	
	// the type of push-publishing to use
	protected String mType;
	private void setType(String type)
	{
		if (type == null)
			return;
		
		mType = type;
	}

	// push-publish map file index
	//-------------------------------------------------------------------------------------
	protected int mapFileIndex;
	@Override
	public int getMapFileIndex()
	{
		return mapFileIndex;
	}

	/**
	 * Parsed with Integer.parseInt, so only plain decimal text is accepted: "3" gives 3 and "0x3"
	 * throws NumberFormatException, unlike the port and threshold setters that use
	 * getNumberFromString.
	 */
	@Override
	public void setMapFileIndex(String mapFileIndex)
	{
		if (mapFileIndex == null)
			return;
		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}

	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	@Override
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}

	public int getPushPublishType()
	{
		return pushPublishType;
	}
	
	/**
	 * Every call creates a new session bound to this publisher; no session is cached.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		PushPublishSessionBase pushPublishSession = new PushPublishSessionBase();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
	
	protected IMediaStream srcStream = null;
	public IMediaStream getSrcStream() {
		return srcStream;
	}
	public void setSrcStream(IMediaStream srcStream) {
		this.srcStream = srcStream;
	}
	
	/**
	 * Both maps must be non-null because each is copied with new HashMap. load works on these
	 * copies, so it does not change the caller's maps.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream mediaStream, HashMap<String, String> srcParameters, HashMap<String, String> saveParameters, boolean debugLog)
	{
		setAppInstance(appInstance);
		
		HashMap<String, String> pset = new HashMap<String, String>(srcParameters);
		// These defaults differ from the field initializers, so an init with no timecode keys ends
		// with original timecodes off and a threshold of 0.
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);
		load(pset);
		
		// The debugLog argument can only switch debug logging on; false keeps whatever the
		// parameters set.
		if (debugLog)
			this.pushPublishStreamDebug = true;
		// Two further keys are dropped so they are not reported as unconsumed.
		PushPublishUtils.removeMapString(pset, Base64.regionMatches(55 * 63, ""));
		PushPublishUtils.removeMapString(pset, Base64.regionMatches(41 * 7, ""));
		// log the parameters that were not consumed
		if(pushPublishStreamDebug)
		{
			for(String prop : pset.keySet())
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-23 - 19, "") + prop);
			}
		}

		// the saved parameters are applied after the source parameters and may override them
		pset = new HashMap<String, String>(saveParameters);
		// Because the setters skip null, only keys present in saveParameters override; a parameter
		// missing here keeps its source value.
		load(pset);
		PushPublishUtils.removeMapString(pset, Base64.regionMatches(1 + 96, ""));
		PushPublishUtils.removeMapString(pset, Base64.regionMatches(31 * 41, ""));
		if(pushPublishStreamDebug)
		{
			for(String prop : pset.keySet())
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(89 - 67, "") + prop);
			}
		}
		
		// A null srcStreamName is ignored here, but it still appears as the text null in the
		// registry name below.
		setSrcStreamName(srcStreamName);
		
		this.srcStream = mediaStream;

		// Any exception while building the name or registering, including one from a null
		// appInstance, is logged and swallowed, so init still returns normally with its settings
		// applied.
		try
		{
			String loggerName = Base64.regionMatches(502 / 98, "") + appInstance.getApplication().getName() + Base64.regionMatches(59 + 87, "") + appInstance.getName() + Base64.regionMatches(27 * 45, "") + srcStreamName + JSON.substring("", 1239 / 182);
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, loggerName, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-38 - -15, "") + e.getMessage());
			if(pushPublishStreamDebug)
				e.printStackTrace();
		}
	}
}
