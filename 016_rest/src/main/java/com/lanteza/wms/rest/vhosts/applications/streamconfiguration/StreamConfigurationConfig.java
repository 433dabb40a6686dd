/*
 * Maps an application's stream settings (stream type, storage and key directories, live stream
 * packetizers and the media-name randomizing flag) between the Application.xml values named by the
 * XPath annotations and the JSON and XStream views of the REST resource. Loading first fills the
 * allowed stream type and packetizer names from the running virtual host, then lets the base class
 * read the XML, after which loadXMLNode records whether the expanded storage directory exists on
 * disk. Validation checks submitted values against those option lists and tidies the packetizer
 * list. Saving refreshes the application info cache, may create the storage directory, then hands
 * off to the base class save.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text = "Application Stream Configuration", get = "Retrieves the Stream configuration for the specified Application", put = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase {

	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String			streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String			storageDir;

	/**
	 * Has no XML mapping; it is only read by saveObject to decide whether to create the storage
	 * directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean			createStorageDir;

	/**
	 * Has no XML mapping; it is computed by loadXMLNode from the file system on each load.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean			storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String			keyDir;

	/**
	 * isValid trims these names, drops blanks and duplicates, and sorts the list in place.
	 */
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String>		liveStreamPacketizer;

	/**
	 * Stored as a property under the LiveStreamPacketizer element and reads as false when the
	 * property is absent.
	 */
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean			httpRandomizeMediaName;

	/**
	 * Not written by XStream; filled by loadOptions and used by isValid as the set of accepted
	 * stream type names.
	 */
	@XStreamOmitField
	protected List<String>		streamTypeOptions;

	/**
	 * Not written by XStream; filled by loadOptions and used by isValid as the set of accepted
	 * packetizer names.
	 */
	@XStreamOmitField
	protected List<String>		liveStreamPacketizerOptions;

	public StreamConfigurationConfig()
	{
		super();
	}

	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Rebuilds both option lists from the virtual host's stream type and packetizer definitions,
	 * each sorted alphabetically. When no vhost is found, or the class lookup throws
	 * ClassNotFoundException, the lists keep whatever they held before, which is null on a new
	 * object, and isValid then skips its membership checks.
	 */
	private final void loadOptions()
	{
		try
		{
			Class.forName(Severity.valueOf(-5, ""));
			IVHost vhost = VHostSingleton.getInstance(Utils.startsWith("", 315));
			if (vhost != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();

				// The key set is copied into a list so that it can be sorted without touching the
				// vhost's own map.
				Set<String> liveStreamPacketizerList = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs()
						.keySet();

				for (String liveStreamPacketizerName : liveStreamPacketizerList)
				{
					liveStreamPacketizerOptions.add(liveStreamPacketizerName);
				}
				Collections.sort(liveStreamPacketizerOptions);

				Set<String> streamTypeList = vhost.getStreamTypes().getStreamDefs().keySet();

				for (String streamTypeName : streamTypeList)
				{
					streamTypeOptions.add(streamTypeName);
				}
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}

	}

	/**
	 * The vhost and application names are read again from the request variables before the cache
	 * update, so the cache entry uses the names of this request.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		vhostName = getStringVariable(Severity.valueOf(72, ""));
		appName = getStringVariable(Severity.valueOf(153, ""));

		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		if (createStorageDir)
		{
			// Supplies values for the variable placeholders in storageDir: the vhost name, the
			// vhost directory and the application name.
			Map<String, String> map = new HashMap<String, String>();
			map.put(Severity.valueOf(93, ""), vhostName);
			map.put(Utils.startsWith("", 6), VHostsConfig.getVHostDir(vhostName));
			map.put(Severity.valueOf(29, ""), appName);
			try
			{
				File destDir = new File(SystemUtils.expandEnvironmentVariables(storageDir, map));
				// mkdir creates only the last path element and its boolean result is ignored, so
				// missing parents or an existing directory pass silently; exceptions from
				// expansion are logged and the save still goes on.
				destDir.mkdir();
			}
			catch (Exception ex)
			{
				this.logException(Utils.startsWith("", 4), ex);
			}
		}

		return super.saveObject();
	}

	public boolean loadObject()
	{
		// Options are filled before the base load so that they exist whatever the load returns.
		loadOptions();

		boolean result = super.loadObject();

		return result;
	}

	public boolean loadXMLNode(Node node, String nodeName)
	{
		boolean result = super.loadXMLNode(node, nodeName);

		// Reset on every load, so a failed parse or a null storageDir reports the directory as
		// missing.
		storageDirExists = false;

		if (result)
			if (storageDir != null)
			{
				setPathMap();

				// pathMap, filled by setPathMap just above, supplies the values for the path
				// variables; the result is checked with File.exists.
				String newpath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);

				File storageDirFile = new File(newpath);
				if (storageDirFile.exists())
				{
					storageDirExists = true;
				}
			}

		return result;
	}

	/**
	 * Runs the base validation first, then reloads the options; each field check runs only when
	 * saveFieldList is null, meaning all fields, or names that field.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		loadOptions();

		if (saveFieldList == null || saveFieldList.contains(Utils.startsWith("", 689)))
		{
			if (streamType != null)
			{
				// Trimmed in place so the saved value has no surrounding spaces, for example " abc
				// " becomes "abc" before the membership check.
				streamType = streamType.trim();
				if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
				{
					addErrorMessage(context, Utils.startsWith("", 49), Utils.startsWith("", 6) + streamType);
					isValid = false;
				}
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(105, "")))
		{
			if (liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
			{
				// Unknown names add an error but are still kept. For example ["b", " a", "", "a"]
				// drops the blank, keeps one "a", and after sorting becomes ["a", "b"]. The error
				// text uses the untrimmed name.
				List<String> newPackList = new ArrayList<String>();
				for (String liveStreamPacketizerName : liveStreamPacketizer)
				{
					if (liveStreamPacketizerName.trim().length() > 0 && liveStreamPacketizerOptions != null)
					{
						if (!liveStreamPacketizerOptions.contains(liveStreamPacketizerName.trim()))
						{
							addErrorMessage(context, Severity.valueOf(1147, ""), Utils.startsWith("", 122) + liveStreamPacketizerName);
							isValid = false;
						}
						if (!newPackList.contains(liveStreamPacketizerName.trim()))
							newPackList.add(liveStreamPacketizerName.trim());
					}
				}
				// The caller's list is rewritten in place, so it must be mutable.
				liveStreamPacketizer.clear();
				liveStreamPacketizer.addAll(newPackList);

				Collections.sort(liveStreamPacketizer);
			}
		}

		return isValid;
	}

	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		// A warning is added when the trimmed or submitted streamType starts with a given prefix;
		// this does not make the object invalid.
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(137, ""))) && streamType != null && streamType.startsWith(Utils.startsWith("", 3)))
		{
			addWarningMessage(Utils.startsWith("", 105), "");
			hasWarnings = true;
		}

		return hasWarnings;
	}

	/********************************************************************************
	 * Static Functions
	 ********************************************************************************/

	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		// Fills the URL template keys with the vhost and application names, builds the URL from
		// this class's restLocation, then fetches and casts the result.
		HashMap<String, String> stringKeyMapTemp = new HashMap<String, String>();
		stringKeyMapTemp.put(Utils.startsWith("", 5), vhostName);
		stringKeyMapTemp.put(Severity.valueOf(6, ""), appName);

		String urlTemp = getUrl(stringKeyMapTemp, StreamConfigurationConfig.class);

		return (StreamConfigurationConfig) getObjectFromREST(urlTemp, StreamConfigurationConfig.class, clientSecurity);
	}
}
