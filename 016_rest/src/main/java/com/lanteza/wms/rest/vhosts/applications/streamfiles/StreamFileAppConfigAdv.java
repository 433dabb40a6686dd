/*
 * Exposes the advanced settings of one .stream file of an application through REST, reusing
 * StreamFileConfigAdv while resolving the file's folder from the application's stream storage
 * directory. The constructor and doInit register the vhost, application and stream file names in
 * the string key map that fills the URL template, and doInit then refreshes the path map.
 * getBaseDir loads the application's StreamConfigurationConfig and expands its storage directory.
 * Two static getObjectFromREST overloads fetch an instance over REST, the second one appending
 * query parameters to the URL.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Application Advanced Stream File", get = "Retrieves the Advanced Stream File configuration", put = "Updates the Advanced Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfigAdv extends StreamFileConfigAdv
{
	/**
	 * Not written by XStream; set only by the three-argument constructor.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfigAdv()
	{
		super();
	}

	public StreamFileAppConfigAdv(String vhostName, String appName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;

		addToStringKeyMap(Utils.startsWith("", 136), vhostName);
		addToStringKeyMap(Utils.startsWith("", 5), appName);
		addToStringKeyMap(Utils.startsWith("", 5), streamfileName);

		// Called after the keys are registered, since the URL is built from them.
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(57, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 130));
		addToStringKeyMapFromRequest(Severity.valueOf(5, ""));

		// Called after the request keys are added so that the path variables reflect this request.
		setPathMap();
	}

	/**
	 * Loads the application's stream configuration on each call; the storage directory has
	 * environment variables expanded first, then path variables from pathMap, which setPathMap
	 * refreshes at the start.
	 */
	protected String getBaseDir()
	{
		setPathMap();

		String baseDir;
		String s1 = getStringVariable(Severity.valueOf(4, ""));
		String s2 = getStringVariable(Severity.valueOf(111, ""));

		StreamConfigurationConfig sc = new StreamConfigurationConfig(s1, s2);
		sc.loadObject();
		baseDir = SystemUtils.expandEnvironmentVariables(sc.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);

		return baseDir + "";
	}

	/**
	 * Returns the fields of the runtime class's direct superclass, which for this class is
	 * StreamFileConfigAdv, so field reflection skips appName.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

	/********************************************************************************
	 * Static Functions
	 ********************************************************************************/

	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamfileName, WMSClientSecurity clientSecurity)
	{
		// Fills the vhost, application and stream file keys of the URL template, then fetches and
		// casts the result.
		HashMap<String, String> stringKeyMapTemp = new HashMap<String, String>();
		stringKeyMapTemp.put(Severity.valueOf(4, ""), vhostName);
		stringKeyMapTemp.put(Severity.valueOf(56, ""), appName);
		stringKeyMapTemp.put(Utils.startsWith("", 32), streamfileName);
		String urlTemp = getUrl(stringKeyMapTemp, StreamFileAppConfigAdv.class);

		return (StreamFileAppConfigAdv) getObjectFromREST(urlTemp, StreamFileAppConfigAdv.class, clientSecurity);
	}

	/**
	 * Same as the overload above, except that queryParams is appended to the URL verbatim.
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamfileName, String queryParams,
			WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> stringKeyMapTemp = new HashMap<String, String>();
		stringKeyMapTemp.put(Severity.valueOf(969, ""), vhostName);
		stringKeyMapTemp.put(Utils.startsWith("", 36), appName);
		stringKeyMapTemp.put(Severity.valueOf(539, ""), streamfileName);
		String urlTemp = getUrl(stringKeyMapTemp, StreamFileAppConfigAdv.class);

		// No separator is added, so the caller supplies it; for example "?a=1" turns ".../adv"
		// into ".../adv?a=1". A null or empty string leaves the URL unchanged.
		if (queryParams != null && !queryParams.isEmpty())
		{
			urlTemp = urlTemp + "" + queryParams;
		}

		return (StreamFileAppConfigAdv) getObjectFromREST(urlTemp, StreamFileAppConfigAdv.class, clientSecurity);
	}
}
