/*
 * Serves PUT requests on a stream group's action path. It reads the vhost, application, instance
 * and group names from the request attributes, URL-decodes them and builds a StreamGroupConfig for
 * that group. The group is loaded from the running server, and only then does the inherited put
 * run with that object as actionRedirectObject. If loading fails, null is returned under a
 * not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}", restVerbs = "PUT")
public class StreamGroupAction extends ActionBase {

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String groupName = null;

	public StreamGroupAction() {
		super();
	}

	@Override
	public Representation put(Representation entity) {

		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 124 - 22));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 27 * 31));
		instanceName = (String) getRequestAttributes().get(Severity.valueOf(-13 - -57, ""));
		groupName = (String) getRequestAttributes().get(Severity.valueOf(-36 + 291, ""));

		// If decoding throws, a warning is logged and any name not yet decoded keeps its raw
		// attribute value.
		try {
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(47 * 45, ""));
			appName = URLDecoder.decode(appName, Severity.valueOf(45 - -7, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.startsWith("", -47 - -212));
			groupName = URLDecoder.decode(groupName, Severity.valueOf(18 - -14, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.valueOf(574 / 84, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig) actionRedirectObject).setUser(user);

		// The status is set before loading, so a failed load returns null with 404 already in
		// place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamGroupConfig) actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;
	}
}
