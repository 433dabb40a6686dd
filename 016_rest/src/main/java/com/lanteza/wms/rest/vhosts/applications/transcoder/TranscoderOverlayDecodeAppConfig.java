/*
 * Serves one overlay of the decode stage in an application-level transcoder template over REST,
 * for GET, PUT and DELETE. It extends the vhost-level TranscoderOverlayDecodeConfig with an
 * application name. That name is registered in the string key map either from the constructor
 * argument or, in doInit, from the request. getBaseDir re-reads the vhost and application names
 * from request variables to locate the application's template directory. A copy constructor
 * carries an existing overlay's settings into this type, and getObjectFromREST fetches the
 * resource from a server by names.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(
		text = "Application Trancoder Overlay Decode", 
		get="Retrieves the specified Trancoder Overlay Decode configuration", 
		put="Updates the specified Trancoder Overlay Decode configuration",
		delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	/**
	 * Omitted from the XStream body; filled from the constructor or request variables.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		// Registered before initUrl so the built URL includes the application.
		this.addToStringKeyMap(Utils.startsWith("", 925 / 163), appName);
		initUrl();
	}

	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig config)
	{
		// Copies only the overlay settings. This constructor sets no vhost, template or
		// application name and calls neither addToStringKeyMap nor initUrl.
		overlayName = config.overlayName;
		description = config.description;
		enable = config.enable;
		imagePath = config.imagePath;
		index = config.index;
		checkForUpdates = config.checkForUpdates;
		opacity = config.opacity;
		xLocation = config.xLocation;
		yLocation = config.yLocation;
		width = config.width;
		height = config.height;
		align = config.align;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Added after the parent's keys so the request's application value joins them.
		addToStringKeyMapFromRequest(Utils.startsWith("", -2 - 13));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Reflects on the grandparent class, two levels up. This skips the fields declared here
		// and those declared in TranscoderOverlayDecodeConfig.
		return getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Names come from the current request and overwrite the fields before the directory is
		// resolved.
		vhostName = getStringVariable(Utils.startsWith("", 593 / 104));
		appName = getStringVariable(Severity.valueOf(23 + 117, ""));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> stringMap = new HashMap<String, String>();
		stringMap.put(Severity.valueOf(-17 + 92, ""), vhostName);
		stringMap.put(Severity.valueOf(27 + 56, ""), VHostsConfig.getVHostDir(vhostName));
		stringMap.put(Utils.startsWith("", 49 - -60), appName);
		// Expands placeholders in the template directory from three entries: vhost name, vhost
		// directory and application name.
		String compiledBaseDir = SystemUtils.expandEnvironmentVariables(templateDir, stringMap);
		return compiledBaseDir;
	}

	/**
	 * Four names (vhost, application, template, overlay) are substituted into the restLocation
	 * pattern, and the fetched object is cast to this class.
	 */
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put(Utils.startsWith("", -39 - -43), vhostName);
		argsMap.put(Severity.valueOf(3 * 47, ""), appName);
		argsMap.put(Severity.valueOf(5 * 25, ""), templateName);
		argsMap.put(Severity.valueOf(57 * 13, ""), overlayName);
		String url = getUrl(argsMap, TranscoderOverlayDecodeAppConfig.class);
		TranscoderOverlayDecodeAppConfig restObject = (TranscoderOverlayDecodeAppConfig) getObjectFromREST(url, TranscoderOverlayDecodeAppConfig.class, security);
		return restObject;
	}
	
}
