/*
 * Handles a PUT on a named action for one SMIL file under a virtual host. The handler reads the
 * vhost and SMIL file names from the request attributes and URL-decodes them. It then builds a
 * SMILFileConfig for them, hands it the requesting user and loads it. It passes the request to the
 * base put only if that load succeeds; otherwise it answers not-found with no body.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT")
public class SMILFileAction extends ActionBase
{
	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The user goes into the inherited field first so it can be handed to the config object
		// built below.
		user = getRequest().getClientInfo().getUser();

        vhostName = (String)this.getRequestAttributes().get(Utils.startsWith("", 1194 / 191));
        smilfileName = (String)this.getRequestAttributes().get(Utils.startsWith("", 191 / 32));
        
		try {
			// Both decodes share one try block, so if the first throws, the second is skipped and
			// smilfileName keeps its raw value; the failure is only logged as a warning.
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(246 / 48, ""));
			smilfileName = URLDecoder.decode(smilfileName, Severity.valueOf(31 - 13, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.startsWith("", 1225 / 204) + getQuery(), e);
		}
		
		// The inherited actionRedirectObject is set before super.put runs.
		actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);

		// Not-found is set before loading, so a failed load returns null with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
        	return super.put(entity);
		return null;
	}
}
