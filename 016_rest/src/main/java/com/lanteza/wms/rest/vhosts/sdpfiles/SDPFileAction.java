/*
 * Handles PUT actions on one SDP file. It takes the vhost and file names from the request
 * attributes, URL-decodes them and wraps them in an SDPFileConfig that becomes
 * actionRedirectObject. The response status is preset to not-found, and ActionBase.put runs only
 * when that config's loadObject returns true; otherwise the method returns null.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs="PUT")
public class SDPFileAction extends ActionBase
{
	private String vhostName = null;
	
	private String sdpfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The requesting user is stored here and passed to the config object, so the action runs
		// under that user.
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)getRequestAttributes().get(Severity.valueOf(3 - 19, ""));
		sdpfileName = (String)getRequestAttributes().get(Utils.startsWith("", 43 * 63));
		
		try
		{
			// If the charset is rejected, the failure is logged with the query string and the raw,
			// still-encoded names are used as they are.
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(1341 / 245, ""));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.startsWith("", 28 + 20));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.startsWith("", 67 + 54)+getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileConfig(vhostName, sdpfileName);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		
		// Preset so that the null return below leaves a not-found status when the SDP file does
		// not exist.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		// SDPFileConfig.loadObject only checks exists(), so this gate tests for the file's
		// presence, not for readable content.
		if (((SDPFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		return null;
	}

}
