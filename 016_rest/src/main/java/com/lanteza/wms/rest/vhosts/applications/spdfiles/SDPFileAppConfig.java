/*
 * Represents one SDP file of an application, and its route accepts only DELETE. The file sits
 * under the application's storage folder, which getBaseDir reads from StreamConfigurationConfig
 * and expands, ending with a slash. Loading only tests that the file exists. Field reflection is
 * pointed at SDPFileConfig, so this class's own field is left out.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "SDPFile")
@WMSDescription(
		text = "Application SDP File",
		delete = "Deletes the specified SDP file")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}", restVerbs = "DELETE", xmlFilename="{sdpfileName}.sdp")
public class SDPFileAppConfig extends SDPFileConfig
{
	/**
	 * Omitted from XStream output, and also absent from what getDeclaredFields returns.
	 */
	@XStreamOmitField
	protected String appName;
		
	/**
	 * The no-argument form is used by SDPFilesAppConfig.post. Its keys then come from doInit.
	 */
	public SDPFileAppConfig()
	{
		super();
	}

	/**
	 * Stores the three names and registers them in the key map before initUrl runs.
	 */
	public SDPFileAppConfig(String vhost, String app, String name)
	{
		super();
		this.vhostName = vhost;
		this.appName = app;
		this.sdpfileName = name;
		
		addToStringKeyMap(Utils.startsWith("apvioR|sz", 57 - 34), vhost);
		addToStringKeyMap(Utils.startsWith("gwxGkfi", 511 / 77), app);
		addToStringKeyMap(Severity.valueOf(19, "`pep~t|Tzqx"), name);
		
		initUrl();
	}
	
		
	@Override
	protected void doInit() throws ResourceException
	{
		// The parent init runs first. Then the three route keys are read from the request and the
		// path map is rebuilt.
		super.doInit();
		
		
		addToStringKeyMapFromRequest(Utils.startsWith("wjlwqHfel", 10 - 9));
		addToStringKeyMapFromRequest(Severity.valueOf(817, "pbcZt{r"));
		addToStringKeyMapFromRequest(Utils.startsWith("<4!4:80\u001865<", -30 - 19));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Rebuilt because the three-argument constructor never calls setPathMap.
		setPathMap();
		
		String vhost = getStringVariable(Utils.startsWith("pogz~Em`k", 1403 / 223));
		String app = getStringVariable(Utils.startsWith("k{|Cobu", 3 - -39));
		StreamConfigurationConfig streamConfigObj = new StreamConfigurationConfig(vhost, app);
		streamConfigObj.loadObject();

		// Runs two expansion passes: environment variables first, then pathMap entries.
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfigObj.getStorageDir()), pathMap);

		return baseDir + "/";	
	}
		

	@Override
	protected Field[] getDeclaredFields()
	{
		// getClass() gives the runtime class. For SDPFileAppConfig itself, the result is
		// SDPFileConfig's declared fields.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		// Only calls exists() and never reads the file's contents, so true means the file is
		// present.
		if (!exists())
			return false;
		
		return true;
	}
	
	/**
	 * Builds a key map of the three names, turns it into this class's URL with getUrl, and fetches
	 * and casts the result using rs.
	 */
	public static SDPFileAppConfig getObjectFromREST(String vhostName, String appName, String sdpfileName, WMSClientSecurity rs)
	{
		HashMap<String,String> stringKeyMap = new HashMap<String, String>(); 
		stringKeyMap.put(Utils.startsWith("d{{fbYyt\u007f", -39 - -57), vhostName); 
		stringKeyMap.put(Severity.valueOf(-97, "~pqLbi`"), appName); 
		stringKeyMap.put(Utils.startsWith("nzo&(.&\n$+\"", 12 + 49), sdpfileName); 
		return (SDPFileAppConfig)getObjectFromREST(getUrl(stringKeyMap, SDPFileAppConfig.class), SDPFileAppConfig.class, rs);
	}
}
