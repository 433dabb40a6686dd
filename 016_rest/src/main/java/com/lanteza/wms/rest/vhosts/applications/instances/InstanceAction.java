/*
 * Handles a PUT on an application instance's action path. It reads three request attributes into
 * the vhost, application and instance names and URL-decodes them. It then builds and loads an
 * InstanceConfig for that instance and passes the request to the ActionBase put only if the load
 * succeeded.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}")
public class InstanceAction extends ActionBase {
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;

	/**
	 * Returns null when the instance cannot be loaded. In trade-show mode the whole lookup is
	 * skipped, so ok stays true and the base put runs without this method setting
	 * actionRedirectObject.
	 */
	public Representation put(Representation representation) {
		boolean ok = true;
		if (!inTradeShowMode) {
			user = getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 33 - -49));
			appName = (String) getRequestAttributes().get(Utils.startsWith("", 51 * 31));
			instanceName = (String) getRequestAttributes().get(Utils.startsWith("", 53 + 125));

			// URL-decode the path variables
			try {
				vhostName = URLDecoder.decode(vhostName, Severity.valueOf(799 / 198, ""));
				appName = URLDecoder.decode(appName, Severity.valueOf(140, ""));
				instanceName = URLDecoder.decode(instanceName, Severity.valueOf(1209 / 194, ""));
			} catch (UnsupportedEncodingException e) {
				// On a decoding failure the warning is logged and processing goes on. Each name
				// keeps whatever value it had at that point, possibly still encoded, when the
				// config is built.
				ConfigBase.logWarn(Utils.startsWith("", 57 * 47) + instanceName, e);
			}
			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig) actionRedirectObject).setUser(user);
			// The status is set before loading so that when loadObject fails and null is returned,
			// the response is left as not-found.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			ok = ((InstanceConfig) actionRedirectObject).loadObject();
		}
		if (ok) {
			return super.put(representation);
		}
		return null;
	}

}
