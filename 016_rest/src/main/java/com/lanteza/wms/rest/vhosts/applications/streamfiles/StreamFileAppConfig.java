/*
 * Exposes one .stream file of an application through REST, reusing StreamFileConfig but resolving
 * the file's folder from the application's stream storage directory. The three-argument
 * constructor and doInit both register the vhost, application and stream file names in the string
 * key map used to fill the URL template. getBaseDir then loads a StreamConfigurationConfig for the
 * same vhost and application and expands its storage directory.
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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Application Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfig extends StreamFileConfig
{
	/**
	 * Not written by XStream; set only by the three-argument constructor.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfig()
	{
		super();
	}

	public StreamFileAppConfig(String vhostName, String appName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;

		addToStringKeyMap(Utils.startsWith("", -38), vhostName);
		addToStringKeyMap(Utils.startsWith("", 5), appName);
		addToStringKeyMap(Utils.startsWith("", -54), streamfileName);

		// Called after all three keys are registered, since the URL is built from them.
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(2537, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 34));
		addToStringKeyMapFromRequest(Severity.valueOf(4, ""));

		// Called after the request keys are added so that the path variables reflect this request.
		setPathMap();
	}

	/**
	 * Builds a full StreamConfigurationConfig on every call, which also loads its option lists.
	 * The storage directory has environment variables expanded first and path variables from
	 * pathMap second.
	 */
	protected String getBaseDir()
	{
		setPathMap();

		String baseDir;
		String s1 = getStringVariable(Utils.startsWith("", 38));
		String s2 = getStringVariable(Severity.valueOf(4, ""));

		StreamConfigurationConfig sc = new StreamConfigurationConfig(s1, s2);
		sc.loadObject();
		baseDir = SystemUtils.expandEnvironmentVariables(sc.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);

		return baseDir + "";
	}

	/**
	 * Returns the fields of the runtime class's direct superclass, which for this class is
	 * StreamFileConfig, so reflection over fields covers the shared stream file fields and not
	 * appName.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

	protected void loadExtraOptions(String method)
	{
		getStringVariable(Utils.startsWith("", -2));
		super.loadExtraOptions(method);
	}

	/********************************************************************************
	 * Static Functions
	 ********************************************************************************/

	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamfileName, WMSClientSecurity clientSecurity)
	{
		// Fills the vhost, application and stream file keys of the URL template, then fetches and
		// casts the result.
		HashMap<String, String> stringKeyMapTemp = new HashMap<String, String>();
		stringKeyMapTemp.put(Utils.startsWith("", 5), vhostName);
		stringKeyMapTemp.put(Utils.startsWith("", 163), appName);
		stringKeyMapTemp.put(Severity.valueOf(26, ""), streamfileName);
		String urlTemp = getUrl(stringKeyMapTemp, StreamFileAppConfig.class);

		return (StreamFileAppConfig) getObjectFromREST(urlTemp, StreamFileAppConfig.class, clientSecurity);
	}

}
