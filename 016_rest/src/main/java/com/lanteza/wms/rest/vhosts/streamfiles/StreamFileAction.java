/*
 * Handles a PUT to a stream file's action location. It reads the vhost and stream file names from
 * the request attributes and URL-decodes them. It then builds a StreamFileConfig for them with the
 * requesting user, and passes control to the base put only when that config loads.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT")
public class StreamFileAction extends ActionBase
{
	// Private Variables
	private String vhostName = null;
	private String streamfileName = null;

	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 9 * 31));
		streamfileName = (String) getRequestAttributes().get(Severity.valueOf(129, ""));

		try
		{
			// If decoding fails, the warning is logged and the still-encoded names from the
			// request are used below.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 608 / 141));
			streamfileName = URLDecoder.decode(streamfileName, Severity.valueOf(47, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.valueOf(17 * 39, "") + getQuery(), e);
		}

		this.actionRedirectObject = new StreamFileConfig(vhostName, streamfileName);
		((StreamFileConfig) this.actionRedirectObject).setUser(user);
		// Not-found is set before loading so that it stands when loadObject fails and null is
		// returned with no body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((StreamFileConfig) this.actionRedirectObject).loadObject())
			return super.put(entity);

		return null;
	}
}
