/*
 * Handles PUT actions on one stream recorder of an application instance. put reads the four path
 * names from the request attributes, URL-decodes them and loads the matching recorder into a
 * StreamRecorderConfig. Only when that load succeeds does it hand the request to ActionBase.put,
 * with the config as the redirect target.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}")
public class StreamRecorderAction extends ActionBase
{

	@WMSPathVariable(description = "The vhost name")
	String vhostName = null;

	@WMSPathVariable(description = "The application name")
	String appName = null;

	@WMSPathVariable(description = "The application instance name")
	String instanceName = null;

	@WMSPathVariable(description = "The recorder name (same as the stream name)")
	String recorderName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();

		// Each attribute key comes from a Severity or Utils lookup, and each value is cast
		// straight to String.
		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", -85));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 1829));
		instanceName = (String) getRequestAttributes().get(Severity.valueOf(18, ""));
		recorderName = (String) getRequestAttributes().get(Utils.startsWith("", 64));

		try
		{
			// If decoding throws, the stack trace is printed and the remaining names keep their
			// raw, still-encoded values; the request continues.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", -42));
			appName = URLDecoder.decode(appName, Severity.valueOf(182, ""));
			instanceName = URLDecoder.decode(instanceName, Severity.valueOf(189, ""));
			recorderName = URLDecoder.decode(recorderName, Severity.valueOf(1363, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// The user must be set before loadObject runs so the load is made on behalf of the
		// requesting client.
		actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName,  recorderName);
		((StreamRecorderConfig) actionRedirectObject).setUser(user);

		// The 404 status is set first, so a failed load returns null with not-found as the
		// response status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamRecorderConfig) actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;
	}

}
