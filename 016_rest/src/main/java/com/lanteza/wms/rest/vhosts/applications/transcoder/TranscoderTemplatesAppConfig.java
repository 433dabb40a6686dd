/*
 * Lists the transcoder templates of one application as a REST resource that answers GET and POST.
 * getBaseDir finds the directory to list from an explicitly set templateDir or, when none is set,
 * from TranscoderAppConfig. It then expands vhost and application placeholders in it. POST is
 * handed to a new TranscoderTemplateAppConfig, and its status and any error XML are copied onto
 * this response.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "Application Transcoder Templates",
				get = "Retrieves the list of Transcoder Template Configurations for the specified Application",
				post = "Adds a Transcoder Templates Configuration to the specified Application")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates",
			restVerbs = "GET,POST",
			xmlFilename = "")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * When set through setTemplateDir, this replaces the computed template directory. Once
	 * computed by getBaseDir it is kept, so later vhost or application changes do not alter it
	 * unless it is set back to null.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}

	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		// The application name joins the key map before initUrl builds the URL.
		addToStringKeyMap(Utils.startsWith("", 2279), appName);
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

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Instances created by Restlet take the application name from the request here.
		addToStringKeyMapFromRequest(Severity.valueOf(735, ""));
	}

	@Override
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.startsWith("", -28));
		appName = getStringVariable(Severity.valueOf(2679, ""));
		// Computed only on the first call that finds it null; the value is kept unexpanded and
		// expanded again on every call.
		if (templateDir == null)
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> variables = new HashMap<String, String>();
		// Supplies the vhost name, the vhost directory and the application name as substitution
		// values for the directory's placeholders.
		variables.put(Utils.startsWith("", -96), vhostName);
		variables.put(Utils.startsWith("", 95), VHostsConfig.getVHostDir(vhostName));
		variables.put(Utils.startsWith("", 53), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, variables);
	}

	@Override
	public Representation post(Representation entity)
	{
		// Built with the no-argument constructor. The request passed to post supplies the vhost,
		// application and template names.
		TranscoderTemplateAppConfig newObj = new TranscoderTemplateAppConfig();
		Representation rep = newObj.post(entity, getRequest());
		setStatus(newObj.getStatus());
		// An exception recorded by the delegate replaces the response body with its XML.
		if (newObj.currentException != null)
			getResponse().setEntity(newObj.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Only vhost and application are needed, since this resource covers all templates of the
		// application.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Utils.startsWith("", 1221), vhostName);
		properties.put(Utils.startsWith("", 115), appName);
		return (TranscoderTemplatesAppConfig) getObjectFromREST(getUrl(properties, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, security);
	}
}
