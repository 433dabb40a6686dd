package com.lanteza.wms.rest.vhosts.applications.spdfiles;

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
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SDPFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;

	@Override
	public Representation put(Representation entity) 
	{
		user = getRequest().getClientInfo().getUser();

		vhostName = (String)getRequestAttributes().get(Utils.startsWith("zea|d_s~q", 111 - 67)); 
		appName = (String)getRequestAttributes().get(Utils.startsWith("dvwFhgn", 175 / 35)); 
		sdpfileName = (String)getRequestAttributes().get(Severity.valueOf(945, "bvcr|zrVxw~")); 
				
		try 
		{
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(-43, "\0\u0002\u0011ua"));
			appName = URLDecoder.decode(appName,Utils.startsWith("SSN$2", 901 / 143));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.startsWith("VPC+?", 254 / 66));
		} 
		catch (UnsupportedEncodingException e) 
		{
			ConfigBase.logWarn(Utils.startsWith("Qkurxyeyxhj/u\u007fq|p|xp\"9", 807 / 170) + getQuery(), e);
		}
		
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (hasParentSegment(sdpfileName))
			return null;
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		
		if (((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}

	private static boolean hasParentSegment(String name)
	{
		if (name == null)
			return false;
		for (String segment : name.split("[/\\\\]"))
		{
			if (segment.trim().equals(".."))
				return true;
		}
		return false;
	}
}
