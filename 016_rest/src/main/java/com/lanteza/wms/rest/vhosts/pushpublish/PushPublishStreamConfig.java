/*
 * Maps one entry of a per-vhost text file to a REST resource: each counted line holds a source
 * stream name followed by a JSON-like options object. Loading finds the line at position index,
 * parses its options into extraOptions, then moves each annotated field's value out of that map
 * into the field. Keys that match no field stay in extraOptions. Saving merges field values back
 * into the line's options, skipping defaults where annotated, and rewrites the whole file with
 * that line replaced or appended. Deleting rewrites the file without it.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("PushPublishStream")
@WMSDescription(text = "VHost PushPublish Stream", get = "Retrieves the specified PushPublish Stream configuration", put = "Updates the specified PushPublish Stream configuration", post = "Adds the specified PushPublish Stream configuration", delete = "Deletes the specified PushPublish Stream configuration")
@WMSConfig(xmlFilename = "PushPublishMap.txt", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{index}", restVerbs = "GET,POST,PUT,DELETE")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig> {
	/**
	 * Not written to XML; it comes from the constructor, or it is overwritten from request
	 * variables in getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Zero-based position among counted lines of the map file. Only lines that are not blank, do
	 * not start with '-' or '#', and split into more than one part are counted.
	 */
	@JsonProperty("index")
	@XStreamAlias("Index")
	protected int index;

	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name = "profile")
	protected String profile;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name = "streamName")
	protected String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name = "host")
	protected String host;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name = "port")
	protected String port;

	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name = "application")
	protected String applicationName;

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name = "applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name = "userName")
	protected String userName;

	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name = "password")
	protected String password;

	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name = "akamai.network")
	protected String akamai_network;

	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name = "akamai.streamId")
	protected String akamai_streamId;

	/**
	 * With hasDefault set, saving omits this field while it equals defaultBoolean, so the
	 * initializer must match defaultBoolean for an untouched field to stay off the line.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name = "akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
	protected boolean akamai_sendToBackupServer = false;

	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name = "akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
	protected boolean akamai_HDNetwork = true;

	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name = "akamai.hostId")
	protected String akamai_hostId;

	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name = "akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name = "adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name = "cupertino.renditions")
	protected String cupertino_renditions;

	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name = "sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
	protected boolean sendStreamCloseCommands = false;

	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name = "sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
	protected boolean sendOriginalTimecodes = false;

	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name = "originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name = "videoPort")
	protected String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name = "audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name = "streamWaitTimeout")
	protected String streamWaitTimeout;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name = "rtpWrap")
	protected String rtpWrap;

	/**
	 * The default of 63 matches defaultInt, so 63 is not written on save; 64, for example, is
	 * written as "64".
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name = "timeToLive", hasDefault = true, defaultInt = 63)
	protected int timeToLive = 63;

	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name = "debugLog", hasDefault = true, defaultBoolean = false)
	protected boolean debugLog = false;

	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name = "debugPackets", hasDefault = true, defaultBoolean = false)
	protected boolean debugPackets = false;

	/**
	 * No vhost or index is set here, so index keeps its default of 0 until set or read from a
	 * request.
	 */
	public PushPublishStreamConfig() {
		String key = Utils.startsWith("", 23 * 49);
		addFieldForKeyMap(key, key);

		String serverKey = Utils.startsWith("", 25 * 9);
		addFieldForKeyMap(serverKey, serverKey);
	}

	/**
	 * Records vhostName and index as string key-map entries, then calls initUrl and registers one
	 * more key in the field key map.
	 */
	public PushPublishStreamConfig(String vhostName, int index) {
		this.vhostName = vhostName;
		this.index = index;

		addToStringKeyMap(Severity.valueOf(50 - 10, ""), vhostName); //$NON-NLS-1$
		// index + "" gives the decimal text, e.g. 3 becomes "3".
		addToStringKeyMap(Severity.valueOf(-21 - -30, ""), index + ""); //$NON-NLS-1$ //$NON-NLS-2$

		initUrl();

		String key = Utils.startsWith("", 15 + 63);
		addFieldForKeyMap(key, key);

		String serverKey = Severity.valueOf(39 - 5, "");
		addFieldForKeyMap(serverKey, serverKey);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceStreamName() {
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName) {
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		this.videoPort = videoPort;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(String audioPort) {
		this.audioPort = audioPort;
	}

	public String getRtpWrap() {
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap) {
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network() {
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network) {
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId() {
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId) {
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer() {
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork() {
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands() {
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout) {
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets() {
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	/**
	 * After base initialisation, copies two request values into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.startsWith("", 1165 / 252)); //$NON-NLS-1$
		addToStringKeyMapFromRequest(Utils.startsWith("", -25 - 56)); //$NON-NLS-1$
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Each call overwrites the vhostName field from a request variable, so getFilename and
	 * anything calling it also change vhostName.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.valueOf(45 * 13, "")); //$NON-NLS-1$
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.startsWith("", 78 + 7); //$NON-NLS-1$
	}

	/**
	 * Joins the vhost base directory with the name from getXMLFilename.
	 */
	@Override
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename(); //$NON-NLS-1$
	}

	/**
	 * One specific version string makes this report false without checking the file. Any other
	 * version, including null, defers to exists().
	 */
	@Override
	protected boolean exists(String version) {
		if (version != null && version.equals(Severity.valueOf(97 + 121, ""))) //$NON-NLS-1$
			return false;

		return exists();
	}

	/**
	 * Loads the collection config for vhostName. The result is true only if that load succeeds and
	 * some source stream's id equals index as text. For example, index 2 matches id "2" but not
	 * "02". A null stream list gives false.
	 */
	@Override
	protected boolean exists() {
		int i = 0;
		boolean exists = false;
		PushPublishStreamsConfig streamsConfig = new PushPublishStreamsConfig(vhostName);
		exists = streamsConfig.loadObject();

		if (exists) {
			exists = false;
			if (streamsConfig.getSourceStreams() != null) {
				for (Object obj : streamsConfig.getSourceStreams()) {
					ShortObject so = (ShortObject) obj;
					// The |= keeps true once any id matches, while the loop still visits every
					// entry.
					exists |= so.getId().equals(index + ""); //$NON-NLS-1$
				}
			}
		}

		return exists;
	}

	/**
	 * Always returns true, even when the file is missing or parsing fails; failures are only
	 * logged.
	 */
	@Override
	protected boolean loadObjectFromFile(String key) {
		int i = 0;
		// Must run before the loop, because it fills sourceStreamName and extraOptions, which the
		// loop reads.
		loadSourceStreamLine(key);

		try {
			for (Field field : getDeclaredFields()) {
				Object value = null;
				WMSJSONVariable wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class);
				if (wmsJSONVariable != null) {
					String name = wmsJSONVariable.name();
					String javaName = field.getName().replace("", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (name.isEmpty())
						name = javaName;

					// The key is looked up through PushPublishUtils.GetMapStringKey against the
					// parsed keys. A found entry is removed, so only unmatched options remain
					// afterwards.
					String foundKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), name);
					value = null;
					if (foundKey != null)
						value = extraOptions.remove(foundKey);

					// The value is converted through its text. For example, a parsed Integer 30
					// becomes "30" and then int 30. For booleans, Boolean.parseBoolean turns any
					// text other than "true" (any case) into false.
					if (value != null) {
						String valueString = value + ""; //$NON-NLS-1$
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(valueString));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(valueString));
						else if (field.getType() == String.class)
							field.set(this, valueString);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(valueString));

						// Removes again under the exact annotation name; when foundKey equals
						// name, this does nothing.
						extraOptions.remove(name);
					} else {
						// Records the Java field name of each annotated field with no value on the
						// line.
						missingVariables.add(javaName);
					}
				}
			}

			// An empty remainder is replaced by null.
			if (extraOptions.size() == 0)
				extraOptions = null;
		} catch (Exception e) {
			logException(Severity.valueOf(28 - 42, ""), e); //$NON-NLS-1$
		}

		return true;
	}

	/**
	 * Sets version to the file's last-modified time in milliseconds as text, and returns without
	 * touching any field if the file does not exist.
	 */
	private final void loadSourceStreamLine(String key) {
		int i = 0;
		try {
			File file = new File(key);
			if (!file.exists())
				return;

			version = file.lastModified() + ""; //$NON-NLS-1$
			FileInputStream f_in = new FileInputStream(key);
			DataInputStream d_in = new DataInputStream(f_in);
			BufferedReader l_in = new BufferedReader(new InputStreamReader(d_in));

			String line = null;
			boolean foundMatchingLine = false;
			int curIndex = 0;
			// curIndex advances only on counted lines, so comments and blank lines do not shift
			// numbering. With lines "#x", "a {...}", "b {...}", index 1 selects "b".
			while ((line = l_in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#')
					continue;

				String[] tmp = line.split(""); //$NON-NLS-1$
				if (tmp.length > 1) {
					if (index == curIndex++) {
						foundMatchingLine = true;
						sourceStreamName = tmp[0];

						// The mapper accepts unquoted field names and single quotes, so text like
						// {port:'1935'} parses.
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

						// At most one line matches, because curIndex only increases; the rest of
						// the file is still read through.
						extraOptions = mapper.readValue(tmp[1], HashMap.class);
					}
				}
			}
			l_in.close();
		} catch (Exception e) {
			logException(Severity.valueOf(195 / 34, ""), e); //$NON-NLS-1$
		}
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		return super.saveNewObject();
	}

	@Override
	protected WMSResponse saveObjectToFile(String key) {
		WMSResponse response = new WMSResponse();

		// Trade-show mode reports success without writing anything.
		if (inTradeShowMode) {
			log.warn(Severity.valueOf(1207 / 244, "") + key + Utils.startsWith("", 107 + 101)); //$NON-NLS-1$ //$NON-NLS-2$
			response.success = true;
			response.message = Severity.valueOf(210 / 48, ""); //$NON-NLS-1$
			return response;
		}

		// vhostName and index are re-read from request variables. A non-numeric index throws from
		// Integer.valueOf before anything is written.
		vhostName = getStringVariable(Utils.startsWith("", -60 - -36)); //$NON-NLS-1$
		index = Integer.valueOf(getStringVariable(Utils.startsWith("", 1193 / 172))); //$NON-NLS-1$
		// Starts from an empty map, which loadSourceStreamLine then refills with the existing
		// line's options. Options that match no field therefore survive the save. That call also
		// replaces sourceStreamName with the name already in the file when the line exists.
		extraOptions = new HashMap<String, Object>();
		String sourceLine = "";

		loadSourceStreamLine(key);
		// Drops one key from the reloaded options before the fields are merged in.
		extraOptions.remove(Severity.valueOf(63 * 11, "")); //$NON-NLS-1$

		ObjectMapper mapper = new ObjectMapper();

		try {
			for (Field field : getDeclaredFields()) {
				Object value = null;
				WMSJSONVariable WMSJSONVariable = field.getAnnotation(WMSJSONVariable.class);
				if (WMSJSONVariable != null) {
					String javaName = field.getName();
					String jsonName = WMSJSONVariable.name();
					if (jsonName.isEmpty())
						jsonName = javaName;

					// A null saveFieldList means every annotated field is considered; otherwise
					// only the listed Java names are.
					if (saveFieldList == null || saveFieldList.contains(javaName)) {
						String valueString = null;
						if (field.get(this) != null)
							valueString = field.get(this).toString();

						// A null or empty value is never put, so any entry already on the line
						// under that key is left as it was.
						if (valueString != null && !valueString.isEmpty()) {
							// Fields without hasDefault are always put. For example, debugLog true
							// is put as "true", but false is skipped. An int is put only when it
							// differs from defaultInt, a boolean only when it differs from
							// defaultBoolean, and long or String fields with hasDefault are never
							// put.
							boolean saveValue = WMSJSONVariable.hasDefault() ? false : true;
							if (!saveValue) {
								if (field.getType() == int.class)
									saveValue |= WMSJSONVariable.defaultInt() != field.getInt(this);
								else if (field.getType() == long.class)
									saveValue |= false;
								else if (field.getType() == String.class)
									saveValue |= false;
								else if (field.getType() == boolean.class)
									saveValue |= WMSJSONVariable.defaultBoolean() != field.getBoolean(this);
							}

							if (saveValue)
								extraOptions.put(jsonName, valueString);
						}
					}
				}
			}

			// The new line is the source stream name followed by the JSON text of the merged
			// options.
			sourceLine = sourceStreamName + "" + mapper.writeValueAsString(extraOptions); //$NON-NLS-1$

			// The line separator is read from a system property.
			String NEW_LINE = System.getProperty(Utils.startsWith("", -66 - -14));
			String newXML = ""; //$NON-NLS-1$

			File file = new File(key);
			// For a new file, the content is the single new line.
			if (!file.exists()) {
				file.createNewFile();
				newXML = sourceLine;
			} else {
				boolean foundMatchingLine = false;
				FileInputStream f_in = new FileInputStream(key);
				DataInputStream d_in = new DataInputStream(f_in);
				BufferedReader l_in = new BufferedReader(new InputStreamReader(d_in));

				String line = null;
				int curIndex = 0;
				// Blank and comment lines are copied trimmed, the counted line at index is swapped
				// for the new line, and every other line is copied trimmed.
				while ((line = l_in.readLine()) != null) {
					String tmpLine = line.trim();
					if (tmpLine.length() == 0 || tmpLine.charAt(0) == '-' || tmpLine.charAt(0) == '#') {
						newXML += tmpLine + NEW_LINE;
						continue;
					}

					String[] tmp = tmpLine.split(""); //$NON-NLS-1$
					if (tmp.length > 1) {
						if (index == curIndex++) {
							foundMatchingLine = true;
							tmpLine = sourceLine;
						}
					}

					newXML += tmpLine + NEW_LINE;
				}
				l_in.close();

				// If no counted line matched, the new line is appended at the end with no trailing
				// separator. For example, with two entries and index 5, it becomes the third entry
				// and is read back as index 2.
				if (!foundMatchingLine)
					newXML += sourceLine;
			}

			// The FileWriter's append flag is false, so the whole file is replaced with the
			// rebuilt text.
			BufferedWriter br = new BufferedWriter(new FileWriter(new File(key), false));
			br.write(newXML);
			br.close();
			response.success = true;
		} catch (Exception e) {
			// On any failure, response.success is not set to true, and the file may already be
			// partly rewritten or untouched depending on where it failed.
			log.error(Utils.startsWith("", 53 * 29) + key, e); //$NON-NLS-1$
		}

		return response;
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// Trade-show mode reports success without changing the file.
		if (inTradeShowMode) {
			logWarn(Severity.valueOf(-8 - 54, "") + sourceStreamName + Severity.valueOf(88 + 102, "")); //$NON-NLS-1$
			response.success = true;
			response.message = Utils.startsWith("", 53 * 63); //$NON-NLS-1$
			return response;
		}

		// Reading and rewriting the file happen inside one block synchronized on readWriteLockObj.
		synchronized (readWriteLockObj) {
			try {

				String NEW_LINE = System.getProperty(Utils.startsWith("", 27 + 32));
				String newXML = ""; //$NON-NLS-1$

				FileInputStream f_in = new FileInputStream(getFilename());
				DataInputStream d_in = new DataInputStream(f_in);
				BufferedReader l_in = new BufferedReader(new InputStreamReader(d_in));

				String line = null;
				int curIndex = 0;
				while ((line = l_in.readLine()) != null) {
					String tmpLine = line.trim();
					if (tmpLine.length() == 0 || tmpLine.charAt(0) == '-' || tmpLine.charAt(0) == '#') {
						newXML += tmpLine + NEW_LINE;
						continue;
					}

					String[] tmp = tmpLine.split(""); //$NON-NLS-1$
					if (tmp.length > 1) {
						// The matched line is dropped, so every later entry moves down one index.
						// For example, deleting index 1 of a, b, c leaves c at index 1.
						if (index == curIndex++) {
							tmpLine = null;
						}
					}

					if (tmpLine != null)
						newXML += tmpLine + NEW_LINE;
				}
				l_in.close();

				BufferedWriter br = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				br.write(newXML);
				br.close();
				response.success = true;
			} catch (Exception e) {
				log.error(Utils.startsWith("", 7 * 41) + sourceStreamName, e); //$NON-NLS-1$
			}
		}

		return response;
	}

	/**
	 * Builds the URL parameters from vhostName and index, resolves the resource URL for this
	 * class, and fetches the object through getObjectFromREST.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, int index, WMSClientSecurity clientSecurity) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.startsWith("", 57 * 17), vhostName); //$NON-NLS-1$
		map.put(Severity.valueOf(5 + 50, ""), index + ""); //$NON-NLS-1$ //$NON-NLS-2$
		String url = getUrl(map, PushPublishStreamConfig.class);
		return (PushPublishStreamConfig) getObjectFromREST(url, PushPublishStreamConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(PushPublishStreamConfig o) {
		// Orders configs by ascending index.
		return ((Integer) index).compareTo(o.index);
	}

	@Override
	public boolean equals(Object object) {
		// Equality holds against another config with the same index, or against an Integer equal
		// to index; any other class gives false.
		if (object.getClass() == PushPublishStreamConfig.class) {
			return index == ((PushPublishStreamConfig) object).index;
		} else if (object.getClass() == Integer.class) {
			return index == ((Integer) object).intValue();
		}
		return false;
	}
}
