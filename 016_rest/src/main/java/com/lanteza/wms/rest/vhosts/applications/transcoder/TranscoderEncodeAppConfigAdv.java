/*
 * Exposes the advanced settings of one encode in an application-level transcoder template as a
 * REST resource for GET and PUT. It reuses the vhost-level TranscoderEncodeConfigAdv and adds the
 * application name. The application name enters the string key map in one of two ways: from the
 * constructor argument, or in doInit from the incoming request. getBaseDir finds the application's
 * template directory by expanding placeholders, and getNewTemplate loads the owning template as an
 * application-level template. getObjectFromREST is the client-side path: it turns names into the
 * resource URL and fetches the object.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(
		text = "Application Advanced Transcoder Encode",
		get = "Retrieves the Advanced Transcoder Encode configuration",
		put = "Updates the Advanced Transcoder Encode configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	/**
	 * Kept out of the XStream body, so the application name travels only through the URL and key
	 * map, never through the stored XML.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodeAppConfigAdv()
	{
	}

	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		// The application name is registered before initUrl, so the URL is built from a key map
		// that already holds it.
		this.addToStringKeyMap(Severity.valueOf(16 + 33, ""), appName);
		
		initUrl();
	}


	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after super.doInit has registered the inherited keys, then adds the application
		// value read from the request.
		addToStringKeyMapFromRequest(Severity.valueOf(49 * 39, ""));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field retFields[] = null;
		try
		{
			// Reflects only the immediate superclass's declared fields, so appName, declared here,
			// is never among them. If reflection throws, a warning is logged and null is returned.
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
			retFields = (Field[])allFields.toArray(new Field[allFields.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.startsWith("", 21 - 28) + getQuery(), e);
		}
		return retFields;
	}
	
	@Override
	protected String getBaseDir()
	{
		// Both names are re-read from request variables and written into the fields, so the
		// directory follows the current request rather than constructor values.
		vhostName = getStringVariable(Utils.startsWith("", 16 - 1));
		appName = getStringVariable(Utils.startsWith("", -26 - 8));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> stringMap = new HashMap<String, String>();
		stringMap.put(Severity.valueOf(29 + 13, ""), vhostName);
		stringMap.put(Severity.valueOf(55 * 31, ""), VHostsConfig.getVHostDir(vhostName));
		stringMap.put(Severity.valueOf(949 / 163, ""), appName);
		// Replaces placeholders in the template directory using the three map entries: vhost name,
		// vhost directory and application name.
		String compiledBaseDir = SystemUtils.expandEnvironmentVariables(templateDir, stringMap);
		return compiledBaseDir;
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// An application-level template, so it resolves against this application rather than the
		// vhost alone.
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		return templateConfig;
	}

	/**
	 * The four names fill the map that getUrl substitutes into the restLocation pattern. The cast
	 * holds because this class is passed as the target type.
	 */
	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity security)
	{
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put(Utils.startsWith("", 4 + 55), vhostName);
		argsMap.put(Utils.startsWith("", -44 - 16), appName);
		argsMap.put(Utils.startsWith("", 1237 / 241), templateName);
		argsMap.put(Utils.startsWith("", 32 - 8), encodeName);
		String url = getUrl(argsMap, TranscoderEncodeAppConfigAdv.class);
		TranscoderEncodeAppConfigAdv restObject = (TranscoderEncodeAppConfigAdv) getObjectFromREST(url, TranscoderEncodeAppConfigAdv.class, security);
		return restObject;
	}

}
