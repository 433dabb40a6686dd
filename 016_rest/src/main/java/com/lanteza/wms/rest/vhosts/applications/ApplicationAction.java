/*
 * Handles PUT actions on a single application. Outside trade-show mode it reads the vhost and app
 * names from the request attributes and URL-decodes them. It then loads the matching
 * ApplicationConfig as the redirect target and delegates to ActionBase.put only when that load
 * succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}", restVerbs="PUT")
public class ApplicationAction extends ActionBase
{
    private String vhostName = null;
    private String appName = null;

    public ApplicationAction()
    {
    }   

    /**
     * The status is set to not-found before loading, so if loadObject returns false the response
     * already carries that status and null is returned with no action run. In trade-show mode
     * loading is skipped and the base put runs directly.
     */
    public Representation put(Representation entity)
    {
    	boolean doAction=true;
    	
    	if(!inTradeShowMode)
    	{
	        user =  getRequest().getClientInfo().getUser();
			vhostName = (String)getRequestAttributes().get(Severity.valueOf(104 + 64, ""));
			appName = (String)getRequestAttributes().get(Severity.valueOf(49 *7, ""));
	
			try
			{
				this.vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 71 + 33));
				this.appName = URLDecoder.decode(appName, Severity.valueOf(993 / 184, "")); 
			}
			catch(UnsupportedEncodingException ex)
			{
				// If decoding fails, any name not yet decoded stays as it was read from the
				// request, and a warning naming the app is logged.
				ConfigBase.logWarn(Severity.valueOf(7 + 18, "") + appName, ex);
			}
			
			actionRedirectObject = new ApplicationConfig(vhostName, appName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
	
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			doAction = ((ApplicationConfig)actionRedirectObject).loadObject();    	
    	}
		
		if(doAction)		
		{
	    	return super.put(entity);
		}
		return null;
    }


}
