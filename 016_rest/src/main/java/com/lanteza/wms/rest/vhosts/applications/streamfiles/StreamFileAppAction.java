/*
 * Handles action requests on one stream file of an application. put reads the vhost, application
 * and stream file names from the request path, URL-decodes them, and builds a StreamFileAppConfig
 * as the object the action is redirected to. ActionBase.put runs only when that config loads;
 * otherwise the response keeps a not-found status and no body.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT,POST")
public class StreamFileAppAction extends ActionBase
{
	/**
	 * Set from the request on each put call.
	 */
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;

	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 12));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 1369));

		streamfileName = (String) getRequestAttributes().get(Severity.valueOf(39, ""));

		try
		{
			// On an unsupported encoding the warning is logged with the query and the names that
			// were not yet decoded keep their raw form.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 19));
			appName = URLDecoder.decode(appName, Severity.valueOf(-51, ""));

			streamfileName = URLDecoder.decode(streamfileName, Severity.valueOf(51, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.startsWith("", -28) + this.getQuery(), e);
		}

		this.actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);

		((StreamFileConfig) this.actionRedirectObject).setUser(user);

		// Set before loading so that a failed load leaves the response marked not found.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((StreamFileAppConfig) this.actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		else
		{
			return null;
		}
	}

}
