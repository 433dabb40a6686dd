/*
 * Serves the advanced view of an application-level transcoder template under the template's adv
 * path, backed by the same {templateName}.xml file. It extends the vhost-level advanced template
 * config with an application name. It also resolves its base directory the same way as
 * TranscoderTemplateAppConfig: the application's template directory with vhost and application
 * placeholders filled in. getObjectFromREST fetches the view from the client side.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "Application Advanced Transcoder Template",
get = "Retrieves the Advanced Transcoder Template configuration",
put = "Updates the Advanced Transcoder Template configuration")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv",
restVerbs = "GET,PUT,POST,DELETE",
xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	/**
	 * Omitted from XStream output; the application name only selects which application's template
	 * directory is used.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderTemplateAppConfigAdv()
	{
		super();
	}

	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// Stored in the key map before initUrl, so the built URL reflects the application as well
		// as the vhost and template.
		addToStringKeyMap(Utils.startsWith("", 5), appName);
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
		// Copies the application name from the request for instances made by the no-argument
		// constructor.
		addToStringKeyMapFromRequest(Utils.startsWith("", 23));
	}

	@Override
	protected String getBaseDir()
	{
		// The names come from request variables on every call, so the directory follows the
		// current request rather than constructor values.
		vhostName = getStringVariable(Severity.valueOf(33, ""));
		appName = getStringVariable(Utils.startsWith("", 4));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.startsWith("", 6), vhostName);
		variables.put(Utils.startsWith("", 1173), VHostsConfig.getVHostDir(vhostName));
		variables.put(Severity.valueOf(-101, ""), appName);
		// Placeholders in the template directory are expanded from this map: vhost name, vhost
		// directory and application name.
		return SystemUtils.expandEnvironmentVariables(templateDir, variables);
	}

	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> properties = new HashMap<String, String>();
		// Supplies the three path variables that getUrl places into this class's REST location.
		properties.put(Utils.startsWith("", 67), vhostName);
		properties.put(Utils.startsWith("", 94), appName);
		properties.put(Utils.startsWith("", 6), templateName);
		return (TranscoderTemplateAppConfigAdv) getObjectFromREST(getUrl(properties, TranscoderTemplateAppConfigAdv.class), TranscoderTemplateAppConfigAdv.class, security);
	}
}
