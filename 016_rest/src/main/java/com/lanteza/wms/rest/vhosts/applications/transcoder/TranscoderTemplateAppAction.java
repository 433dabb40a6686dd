/*
 * Handles PUT action requests on an application-level transcoder template. put reads the vhost,
 * application and template names from the request attributes and URL-decodes the application and
 * template names. It then loads a TranscoderTemplateAppConfig as the action's redirect object.
 * ActionBase.put runs only when that load succeeds. Otherwise the response keeps status 404 and
 * null is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", 
			restVerbs = "PUT,POST")
public class TranscoderTemplateAppAction extends ActionBase
{
	/**
	 * These fields are overwritten on every put call, so they only hold the values of the current
	 * request.
	 */
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;

	@Override
	public Representation put(Representation entity)
	{
		Representation rep = null;
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 3));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 1));
		templateName = (String) getRequestAttributes().get(Severity.valueOf(1025, ""));
		// the parameters may be URL encoded
		try
		{
			// If the named encoding is unsupported, a warning is logged and the names are used as
			// they stand at that point.
			appName = URLDecoder.decode(appName, Utils.startsWith("", 105));
			templateName = URLDecoder.decode(templateName, Severity.valueOf(3, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.valueOf(6, "") + getQuery(), e);
		}
		// The loaded template is stored as actionRedirectObject, where ActionBase.put can reach
		// it.
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig) actionRedirectObject).setUser(user);
		// 404 is set in advance. It remains the status whenever the template cannot be loaded.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig) actionRedirectObject).loadObject())
		{
			rep = super.put(entity);
		}
		return rep;
	}
}
