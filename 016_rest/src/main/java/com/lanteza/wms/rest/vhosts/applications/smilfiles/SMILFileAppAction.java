/*
 * Handles PUT on an action route for one application SMIL file. It reads the vhost, application
 * and file names from the request route and URL-decodes them. It refuses any file name that has a
 * '..' segment. It then builds a SMILFileAppConfig for those names and tags it with the caller.
 * Only if that config loads does it pass the request to ActionBase.put through
 * actionRedirectObject; otherwise the reply stays 404 with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SMILFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity) 
	{
		user = getRequest().getClientInfo().getUser();

		// The route attribute keys are built by Severity.valueOf. A missing attribute leaves the
		// field null.
		vhostName = (String)getRequestAttributes().get(Severity.valueOf(1071, "yx~agZt{r")); 
		appName = (String)getRequestAttributes().get(Severity.valueOf(26, "{klS\u007fre")); 
		smilfileName = (String)getRequestAttributes().get(Severity.valueOf(3465, "zgb`kgcu_s~q")); 
				
		try 
		{
			// Decoding runs before the '..' check, so an encoded dot or slash is tested in its
			// decoded form.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("PRA%1", 45 - 8));
			appName = URLDecoder.decode(appName,Utils.startsWith("__J 6", 53 - 11));
			smilfileName = URLDecoder.decode(smilfileName,Severity.valueOf(56, "MM\\6$"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			ConfigBase.logWarn(Utils.startsWith("\u0011+5289%98(*o5?1<0<80by", -11 - 49) + getQuery(), e);
		}
		
		// This is set first so that each early return below answers 404.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (hasParentSegment(smilfileName))
			return null;
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		// The action runs only when the target file loads.
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}

	private static boolean hasParentSegment(String name)
	{
		if (name == null)
			return false;
		// Splits on both slash and backslash and trims each piece. For example, 'a/../b' gives
		// 'a', '..' and 'b' and returns true, while 'a..b' stays one piece and returns false.
		for (String segment : name.split("[/\\\\]"))
		{
			if (segment.trim().equals(".."))
				return true;
		}
		return false;
	}
}
