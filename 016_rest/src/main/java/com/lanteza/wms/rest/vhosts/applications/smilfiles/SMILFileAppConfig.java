package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "SMILFile")
@WMSDescription(
		text = "Application SMIL File",
		get = "Retrieves the specified SMIL File configuration",
		put = "Updates the specified SMIL File configuration",
		post = "Adds the specified SMIL File configuration",
		delete = "Deletes the specified SMIL File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename="{smilfileName}.smil")
public class SMILFileAppConfig extends SMILFileConfig
{
	@XStreamOmitField
	protected String appName;
		
	public SMILFileAppConfig()
	{
		super();
	}

	public SMILFileAppConfig(String vhost, String app, String name)
	{
		super();
		this.vhostName = vhost;
		this.appName = app;
		this.smilfileName = name;
		
		addToStringKeyMap(Severity.valueOf(3, "uljusFhgn"), vhost);
		addToStringKeyMap(Utils.startsWith("euvIido", 192 / 48), app);
		addToStringKeyMap(Utils.startsWith("rojhcokmGkfi", 106 + 23), name);
		
		initUrl();
	}
		
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.startsWith("+60suLbi`", -66 - -63));
		addToStringKeyMapFromRequest(Severity.valueOf(-10 - 38, "1!\"\u001d583"));
		addToStringKeyMapFromRequest(Severity.valueOf(104, ";$#'*$\"*\u001e0?6"));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhost = getStringVariable(Severity.valueOf(3, "uljusFhgn"));
		String app = getStringVariable(Utils.startsWith("gwxGkfi", 687 / 100));
		StreamConfigurationConfig streamConfigObj = new StreamConfigurationConfig(vhost, app);
		streamConfigObj.loadObject();

		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfigObj.getStorageDir()), pathMap);

		return baseDir + "/";	
	}
		
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilfileName, WMSClientSecurity rs)
	{
		HashMap<String,String> stringKeyMap = new HashMap<String, String>(); 
		stringKeyMap.put(Severity.valueOf(5, "snh{}Djah"), vhostName); 
		stringKeyMap.put(Severity.valueOf(226, "#34\u000b'*-"), appName); 
		stringKeyMap.put(Severity.valueOf(36, "whokn`fnBlcj"), smilfileName); 
		return (SMILFileAppConfig)getObjectFromREST(getUrl(stringKeyMap, SMILFileAppConfig.class), SMILFileAppConfig.class, rs);
	}
}
