/*
 * Reads and writes the advanced settings of one stream file under a virtual host, and exposes them
 * over REST with GET and PUT. On load, a test on the file's first line chooses between parsing the
 * file as a JSON map and keeping the trimmed line as a single value. loadJSON then copies matching
 * entries into the annotated setting fields by reflection and records the absent ones in
 * missingVariables. On save, the file is read again, enabled documented advanced settings are
 * merged in and disabled ones removed, and the map is written back either as the raw value or as
 * indented JSON. Both paths first take the vhost and stream file names from request variables.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is switched off for this class, and every setting field is marked to be
 * omitted by XStream, so the settings travel through the explicit map handling in loadJSON and
 * saveObjectToFile.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFileAdv")
@WMSDescription(
		text = "VHost Advanced Stream File", 
		get = "Retrieves the Advanced Stream File configuration",
		put = "Updates the Advanced Stream File configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "{streamfileName}.stream"
		)
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	/**
	 * Virtual host name; loadJSON and saveObjectToFile overwrite it from a request variable each
	 * time they run.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Stream file name, which is the path variable in the REST location; like vhostName, it is
	 * refreshed from the request before each load or save.
	 */
	@XStreamOmitField
	@WMSPathVariable(description="The stream file name without the .stream extension")
	protected String streamfileName;

	/**
	 * Raw map that setPathMap fills with the vhost name, the vhost directory and one more request
	 * variable; it is rebuilt on each call.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Each field from here to shoutcastSetTimecodesBasedOnSystemClock is a setting stored in the
	 * stream file. loadJSON matches it by its WMSJSONVariable name, or by the Java field name when
	 * that name is empty, and converts the stored text according to the field's type;
	 * WMSXMLAdvSetting gives its section and default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "uri")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	/**
	 * Annotated default is 12000. The value goes through Integer.parseInt, so stored non-numeric
	 * text makes loadJSON log a warning and return false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "streamTimeout", hasDefault = true, defaultInt = 12000)
	@WMSJSONVariable(name = "streamTimeout")
	protected int streamTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "reconnectWaitTime", hasDefault = true, defaultInt = 3000)
	@WMSJSONVariable(name = "reconnectWaitTime")
	protected int reconnectWaitTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioPID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsAudioPID")
	protected String mpegtsAudioPID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoPID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsVideoPID")
	protected String mpegtsVideoPID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsProgramID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsProgramID")
	protected String mpegtsProgramID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioLanguage", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsAudioLanguage")
	protected String mpegtsAudioLanguage;

	/**
	 * No default is declared here, unlike the settings around it. If the key is absent, the field
	 * keeps whatever value it held, which is zero on a new object, and its name goes to
	 * missingVariables.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioBitrate", hasDefault = false)
	@WMSJSONVariable(name = "mpegtsAudioBitrate")
	protected long mpegtsAudioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoBitrate", hasDefault = false)
	@WMSJSONVariable(name = "mpegtsVideoBitrate")
	protected long mpegtsVideoBitrate;

	/**
	 * Booleans go through Boolean.parseBoolean, so any stored text other than a case-insensitive
	 * true, such as yes or 1, loads as false instead of failing.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsAudioIsAligned")
	protected boolean mpegtsAudioIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsVideoIsAligned")
	protected boolean mpegtsVideoIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAdjustBFrameTimecodes", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsAdjustBFrameTimecodes")
	protected boolean mpegtsAdjustBFrameTimecodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsDropIncompleteVideoFrames", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "mpegtsDropIncompleteVideoFrames")
	protected boolean mpegtsDropIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsLogIncompleteVideoFrames", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsLogIncompleteVideoFrames")
	protected boolean mpegtsLogIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsMapTimeToSystemTime", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsMapTimeToSystemTime")
	protected boolean mpegtsMapTimeToSystemTime;
	
	/**
	 * Long setting with a default of 2000, parsed with Long.parseLong.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsMapTimeToSystemTimeWindow", hasDefault = true, defaultLong = 2000)
	@WMSJSONVariable(name = "mpegtsMapTimeToSystemTimeWindow")
	protected long mpegtsMapTimeToSystemTimeWindow;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsImportAC3", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsImportAC3")
	protected boolean mpegtsImportAC3;

	/**
	 * String setting with a default of udp; loadJSON takes the stored value's toString as is, so
	 * any text is accepted.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpTransportMode", hasDefault = true, defaultString = "udp")
	@WMSJSONVariable(name = "rtpTransportMode")
	protected String rtpTransportMode;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspValidationFrequency", hasDefault = true, defaultLong = 15000)
	@WMSJSONVariable(name = "rtspValidationFrequency")
	protected long rtspValidationFrequency;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspFilterUnknownTracks", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtspFilterUnknownTracks")
	protected boolean rtspFilterUnknownTracks;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspStreamAudioTrack", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspStreamAudioTrack")
	protected boolean rtspStreamAudioTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspStreamVideoTrack", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspStreamVideoTrack")
	protected boolean rtspStreamVideoTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpDebugSession", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpDebugSession")
	protected boolean rtpDebugSession;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpIgnoreProfileLevelId", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpIgnoreProfileLevelId")
	protected boolean rtpIgnoreProfileLevelId;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpIgnoreSPropParameterSets", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpIgnoreSPropParameterSets")
	protected boolean rtpIgnoreSPropParameterSets;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspBindIpAddress", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "rtspBindIpAddress")
	protected String rtspBindIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspRemoveUserInfo", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspRemoveUserInfo")
	protected boolean rtspRemoveUserInfo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspSessionTimeout", hasDefault = true, defaultInt = 8000)
	@WMSJSONVariable(name = "rtspSessionTimeout")
	protected int rtspSessionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspConnectionTimeout", hasDefault = true, defaultInt = 8000)
	@WMSJSONVariable(name = "rtspConnectionTimeout")
	protected int rtspConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrSecureTokenOriginSharedSecret", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "lsrSecureTokenOriginSharedSecret")
	protected String lsrSecureTokenOriginSharedSecret;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrCallFCSubscribe", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrCallFCSubscribe")
	protected boolean lsrCallFCSubscribe;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrRemoveDefaultAppInstance", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrRemoveDefaultAppInstance")
	protected boolean lsrRemoveDefaultAppInstance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrResetOnStreamNotFound", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrResetOnStreamNotFound")
	protected boolean lsrResetOnStreamNotFound;

	/**
	 * Default is 8859_1; it is kept as text, and loadJSON does not check it against known
	 * encodings.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "shoutcastCharacterEncoding", hasDefault = true, defaultString = "8859_1")
	@WMSJSONVariable(name = "shoutcastCharacterEncoding")
	protected String shoutcastCharacterEncoding;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "", hasDefault = true, defaultInt = 1)
	@WMSJSONVariable(name = "")
	protected int shoutcastMP3GroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "shoutcastAACGroupCount", hasDefault = true, defaultInt = 1)
	@WMSJSONVariable(name = "shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "shoutcastSetTimecodesBasedOnSystemClock", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "shoutcastSetTimecodesBasedOnSystemClock")
	protected boolean shoutcastSetTimecodesBasedOnSystemClock;

	/**
	 * Working map of the stream file's contents. loadJSON removes every key it maps to a field, so
	 * after a load it holds only entries without a matching field; saveObjectToFile refills it
	 * from the file before merging in the settings.
	 */
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	/**
	 * After the base setup, installs an empty pathsForUndocumentedProperties list.
	 */
	@Override
	protected void subConstructor(boolean init)
	{
		super.subConstructor(init);
		pathsForUndocumentedProperties = new ArrayList<String>();
	}

	/**
	 * The vhost and stream file names stay null here until loadJSON or saveObjectToFile read them
	 * from the request.
	 */
	public StreamFileConfigAdv()
	{
		super();
		initUrl();
	}

	/**
	 * The implicit super() runs first; the two names are then stored and registered in the string
	 * key map before initUrl is called.
	 */
	public StreamFileConfigAdv(String vhostName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Utils.startsWith("", 5 * 3), vhostName);
		addToStringKeyMap(Utils.startsWith("", -52 - 15), streamfileName);
		initUrl();
	}

	/**
	 * After base initialization, adds two request values to the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(37 - 10, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 35 * 19));
	}

	/**
	 * Each call replaces pathMap with a new map; the vhost directory comes from VHostsConfig for
	 * the vhost name read from the request.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.startsWith("", 449 / 109));
		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(17 * 19, ""), vhostName);
		pathMap.put(Utils.startsWith("", 51 * 37), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("", 123 + 106), getStringVariable(Utils.startsWith("", 492 / 117)));
	}

	/**
	 * Appends a fixed suffix to the vhost directory that VHostsConfig returns; nothing here checks
	 * that the directory exists.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.startsWith("", 17 - 6));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		String applicationDir = vhostDir + Utils.startsWith("", 54 - 48);

		return applicationDir;
	}

	/**
	 * Concatenates getBaseDir and getXMLFilename with no separator added between them.
	 */
	@Override
	public String getFilename()
	{
		String filename = getBaseDir() + getXMLFilename();
		return filename;
	}

	/**
	 * Loading from a file is handed entirely to loadJSON.
	 */
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		return loadJSON(filename);
	}

	/**
	 * Returns true once the reflection copy finishes. Failures while reading the file are logged
	 * inside loadExtraOptions and do not change this result; the fields then keep their previous
	 * values.
	 */
	protected boolean loadJSON(String filename)
	{
		boolean success = false;
		// The names are taken from the request before the file is read, overwriting any set by the
		// constructor.
		vhostName = getStringVariable(Severity.valueOf(842 / 131, ""));
		streamfileName = getStringVariable(Severity.valueOf(5 * 5, ""));

		// Starts with an empty map, so a missing file yields no entries; loadExtraOptions may
		// replace it with the parsed map.
		extraOptions = new TreeMap<String, Object>();

		try
		{
			loadExtraOptions(filename);

			// load fields from extraOptions
			Field fields[] = getDeclaredFields();
			// Example: a stored streamTimeout of 5000 is set through setInt and its key removed;
			// if that key is absent, streamTimeout is added to missingVariables and keeps its
			// value.
			for (Field field : fields)
			{
				WMSJSONVariable av;
				if ((av = field.getAnnotation(WMSJSONVariable.class)) == null)
					continue;

				String name = av.name();
				String javaName = field.getName();
				if (name.isEmpty())
				{
					name = javaName;
				}

				if (extraOptions.containsKey(name))
				{
					String value = extraOptions.get(name).toString();
					// Only int, long, String and boolean fields are converted; a key for a field
					// of any other type is still removed without setting that field.
					if (field.getType() == int.class)
						field.setInt(this, Integer.parseInt(value));
					else if (field.getType() == long.class)
						field.setLong(this, Long.parseLong(value));
					else if (field.getType() == String.class)
						field.set(this, value);
					else if (field.getType() == boolean.class)
						field.setBoolean(this, Boolean.parseBoolean(value));
					// Removing consumed keys leaves extraOptions with only unmapped entries for
					// the checks below and for later saves.
					extraOptions.remove(name);
				}
				else
					missingVariables.add(javaName);
			}
			// end load fields from extraOptions


			if (extraOptions.containsKey(Utils.startsWith("", 19 * 5)))
			{
				// These follow-up checks copy a few leftover keys into uri and the MPEG-TS string
				// fields; they see only keys the loop above did not consume.
				this.uri = extraOptions.get(Utils.startsWith("", 31 + 114)).toString();
				extraOptions.remove(Utils.startsWith("", 118 + 90));
			}
			if (extraOptions.containsKey(Utils.startsWith("", 99 + 23)))
			{
				mpegtsProgramID = extraOptions.get(Utils.startsWith("", 41 - 6)).toString();
				extraOptions.remove(Utils.startsWith("", 47 * 43));
			}
			if (extraOptions.containsKey(Utils.startsWith("", 50 - 53)))
			{
				mpegtsVideoPID = extraOptions.get(Utils.startsWith("", -32 - 23)).toString();
				extraOptions.remove(Utils.startsWith("", 47 * 47));
			}
			if (extraOptions.containsKey(Utils.startsWith("", 222 / 45)))
			{
				mpegtsAudioPID = extraOptions.get(Severity.valueOf(31 - -6, "")).toString();
				extraOptions.remove(Utils.startsWith("", 53 * 61));
			}
			if (extraOptions.containsKey(Utils.startsWith("", 39 * 43)))
			{
				mpegtsAudioLanguage = extraOptions.get(Severity.valueOf(938 / 222, "")).toString();
				extraOptions.remove(Utils.startsWith("", -3 - 23));
			}

			// Reached only when nothing in the block threw.
			success = true;
		}
		catch (Exception e)
		{
			// Any parse or reflection failure lands here; fields set before the failure keep their
			// new values, and success stays false.
			log.warn(Severity.valueOf(399 / 69, "") + filename, e);
		}

		return success;
	}

	/**
	 * Fills extraOptions from the file at filename. A missing file leaves the map as the caller
	 * set it, and every exception is logged and swallowed.
	 */
	private final void loadExtraOptions(String filename)
	{
		try
		{
			File f = new File(filename);
			if (f.exists())
			{
				// The file's modification time, as a string, becomes the version.
				version = f.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// Only the first line is read to choose the format; a file with no lines leaves
				// extraOptions unchanged.
				String jsonString = br.readLine();
				br.close();
				in.close();
				fstream.close();

				if (jsonString != null)
				{
					if (jsonString.trim().startsWith(""))
					{
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						// The whole file is parsed again from the start, and the parsed TreeMap
						// replaces the caller's map, so its keys stay sorted by name.
						extraOptions = (TreeMap) mapper.readValue(new File(filename), TreeMap.class);
					}
					else
					{
						// Otherwise, the trimmed line is stored as one entry under a single key.
						extraOptions.put(Utils.startsWith("", 62 - 59), jsonString.trim());
					}
				}
			}
		}
		catch (Exception e)
		{
			log.warn(Severity.valueOf(-53 - -52, "") + filename, e);
		}
	}

	/**
	 * Saves by reading the current file again, applying documented advanced settings on top, and
	 * writing the result back, so keys those settings do not touch survive the save.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse wmsResponse = new WMSResponse();

		// In this mode nothing is written; a warning is logged and success is returned.
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 710 / 218) + filename + Utils.startsWith("", 7 - 2));
			wmsResponse.success = true;
			wmsResponse.message = Utils.startsWith("", 61 * 45);
			return wmsResponse;
		}

		// The names are refreshed from the request, as in loadJSON.
		vhostName = getStringVariable(Severity.valueOf(59 - 9, ""));
		streamfileName = getStringVariable(Utils.startsWith("", 95 - 48));

		extraOptions = new TreeMap<String, Object>();

		// load existing options from the file
		loadExtraOptions(filename);
		// Unquoted field names are accepted when parsing; the same mapper is reconfigured further
		// down for writing.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try
		{
			// add advancedSettings
			for (AdvancedSetting ase : advancedSettingsList)
			{
				// Undocumented settings are skipped, so their keys keep whatever the file held.
				// Example: an enabled documented setting named x with value 5 puts x=5, and the
				// same setting disabled removes x.
				if (ase.documented)
				{
					if (ase.enabled)
						extraOptions.put(ase.name, ase.value);
					else
						extraOptions.remove(ase.name);
				}
			}

			// save
			if (extraOptions.containsKey(Utils.startsWith("", 730 / 213)) && extraOptions.size() == 1)
			{
				// When the map holds only the single raw-value key, that value is written as plain
				// text and overwrites the file.
				BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filename), false));
				writer.write(extraOptions.get(Utils.startsWith("", -22 - -47)).toString());
				writer.close();
			}
			else
			{
				// The JSON output uses unquoted field names and indentation, and descendingMap
				// writes the keys in reverse alphabetical order, for example uri before
				// streamTimeout.
				mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
				mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
				mapper.writeValue(new File(filename), extraOptions.descendingMap());
			}
		}
		catch (Exception e)
		{
			// Write failures are only logged.
			log.warn(Severity.valueOf(5 * 45, "") + filename, e);
		}

		// Set on both paths, including after a failure logged above.
		wmsResponse.success = true;
		return wmsResponse;
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void initAdvancedSettings(boolean all)
	{
		super.initAdvancedSettings(all);
	}

	/**
	 * Fills the REST location template with the vhost and stream file names through getUrl, then
	 * fetches the object and casts it.
	 */
	public static StreamFileConfigAdv getObjectFromREST(String vhost, String streamfileName, WMSClientSecurity clientSecurity)
	{
		HashMap fieldMap = new HashMap();
		fieldMap.put(Utils.startsWith("", 33 * 15), vhost);
		fieldMap.put(Severity.valueOf(27 * 25, ""), streamfileName);
		String url = getUrl(fieldMap, StreamFileConfigAdv.class);

		return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, clientSecurity);
	}

	public static StreamFileConfigAdv getObjectFromREST(String vhost, String streamfileName, String ext, WMSClientSecurity clientSecurity)
	{
		HashMap fieldMap = new HashMap();
		fieldMap.put(Utils.startsWith("", 44 - 21), vhost);
		fieldMap.put(Severity.valueOf(60 + 84, ""), streamfileName);
		String url = getUrl(fieldMap, StreamFileConfigAdv.class);
		// A non-null, non-empty ext is appended to the resolved URL; otherwise the URL is the same
		// as in the three-argument overload.
		if (ext != null && !ext.isEmpty())
			url += "" + ext;

		return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, clientSecurity);
	}
}
