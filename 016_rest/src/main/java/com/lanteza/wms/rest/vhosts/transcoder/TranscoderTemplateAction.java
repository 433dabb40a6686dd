/*
 * Handles a PUT to a template action. It reads two request attributes, URL-decodes them, and uses
 * them as the vhost and template names of a TranscoderTemplateConfig. That config becomes the
 * redirect target for ActionBase, and the PUT goes on to ActionBase only if the template loads.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}", restVerbs="PUT")
public class TranscoderTemplateAction extends ActionBase
{

	@Override
	public Representation put(Representation entity) {
		Representation representation = null;

		user = getRequest().getClientInfo().getUser();
		
		String s1 = (String)getRequestAttributes().get(Utils.startsWith("", 7 * 9));
		String s2 = (String)getRequestAttributes().get(Severity.valueOf(764 / 126, ""));
		try 
		{
			// If the encoding is unsupported, the failure is only logged and the undecoded
			// attribute values are used.
			s1 = URLDecoder.decode(s1, Severity.valueOf(31 * 33, ""));
			s2 = URLDecoder.decode(s2, Utils.startsWith("", 55 * 31));
		} 
		catch (UnsupportedEncodingException e) 
		{
			ConfigBase.logWarn(Severity.valueOf(1326 / 194, "") + getQuery(), e);
		}

		actionRedirectObject = new TranscoderTemplateConfig(s1, s2);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		// Not Found is set in advance, so it stays the status, with a null result, when loading
		// fails.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
		{			
			representation = super.put(entity);		
		}

		return representation;
	}

	
}
