/*
 * Manages one stream name group in an application-level transcoder template over REST, for GET,
 * POST, PUT and DELETE. It extends TranscoderStreamNameGroupConfig with an application name,
 * registered from the constructor or, in doInit, from the request. getBaseDir locates the
 * application's template directory from request variables. exists reports true only when the
 * template file is present and the loaded template holds a group with this group's name.
 * getNewTemplate supplies the application-level template that exists loads, and getObjectFromREST
 * fetches the resource remotely by four names.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(
		text = "Application Trancoder Stream Name Group", 
		get="Retrieves the specified Trancoder StreamNameGroup configuration", 
		put="Updates the specified Trancoder StreamNameGroup configuration", 
		post="Adds the specified Trancoder StreamNameGroup configuration",
		delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}",
		restVerbs = "GET,POST,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	/**
	 * Skipped by XStream; comes from the constructor or request variables.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderStreamNameGroupAppConfig()
	{
		super();
	}

	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		// Added to the key map before initUrl so the URL includes the application.
		this.addToStringKeyMap(Utils.startsWith("", 36 - -37), appName);
		initUrl();

	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Follows super.doInit so the parent's keys are already present when the application value
		// is added.
		addToStringKeyMapFromRequest(Severity.valueOf(-45 - -32, ""));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Only the immediate superclass's declared fields are reflected, which leaves out appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Overwrites both name fields from the current request. getNewTemplate, called later from
		// exists, uses these same fields.
		vhostName = getStringVariable(Utils.startsWith("", 2 - -20));
		appName = getStringVariable(Utils.startsWith("", 30 - -54));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> stringMap = new HashMap<String, String>();
		stringMap.put(Utils.startsWith("", 234 / 76), vhostName);
		stringMap.put(Utils.startsWith("", 23 * 39), VHostsConfig.getVHostDir(vhostName));
		stringMap.put(Severity.valueOf(-34 - -52, ""), appName);
		// Expands the template directory's placeholders from the vhost name, vhost directory and
		// application name.
		String compiledBaseDir = SystemUtils.expandEnvironmentVariables(templateDir, stringMap);
		return compiledBaseDir;
	}
	
	@Override
	protected boolean exists()
	{
		// Starts false, so any exception from getFilename or the file check leaves the result
		// false.
		boolean retValue = false;
		
		try
		{
			String filename = getFilename();
			File configFile = new File(filename);
			retValue = configFile.exists();
		}
		catch(Exception e)
		{
		}
		
		// the template file exists; check that it also contains this group
		if(retValue)
		{
			retValue = false;
			// The cast holds because getNewTemplate in this class returns a
			// TranscoderTemplateAppConfig.
			TranscoderTemplateAppConfig templateConfig = (TranscoderTemplateAppConfig)getNewTemplate(templateName);
			// A template that fails to load leaves the result false.
			if(templateConfig.loadObject())
			{
				for(TranscoderStreamNameGroupConfig streamNameGroupConfig  : templateConfig.getStreamNameGroups())
				{
					// The match is exact and case-sensitive. For example, with groups "a" and "b",
					// a request for "b" gives true, while one for "B" or "c" gives false.
					if(streamNameGroupConfig.groupName.equals(groupName))
					{
						retValue = true;
						break;
					}
				}
			}
		}

		return retValue;
	}
	
	/**
	 * Narrows the return type and builds the template from the current vhostName and appName
	 * fields.
	 */
	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		return templateConfig;
	}

	/**
	 * Four names (vhost, application, template, group) are placed in the map for getUrl, and the
	 * fetched object is cast to this class.
	 */
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity security)
	{
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put(Utils.startsWith("", 321 / 71), vhostName);
		argsMap.put(Utils.startsWith("", 1052 / 222), appName);
		argsMap.put(Severity.valueOf(94 - 40, ""), templateName);
		argsMap.put(Severity.valueOf(818 / 195, ""), groupName);
		String url = getUrl(argsMap, TranscoderStreamNameGroupAppConfig.class);
		TranscoderStreamNameGroupAppConfig restObject = (TranscoderStreamNameGroupAppConfig) getObjectFromREST(url, TranscoderStreamNameGroupAppConfig.class, security);
		return restObject;
	}
}
