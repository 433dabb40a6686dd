/*
 * Reads a list of hosts from the application's properties when the application starts and acquires
 * one listener id per host from the shared SmoothStreamingMulticastAuthorizers registry. On stop
 * it releases every id it stored, so the registry can shut down listeners that no one else holds.
 * The ids live only in this instance's map, so anything acquired in onAppStart is released only by
 * onAppStop on the same module instance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance app = null;
	/**
	 * Keyed by host, so a host listed twice replaces its earlier entry here and only the id stored
	 * last for that host is released on stop.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		app = appInstance;
		
		String authorizerList = app.getProperties().getPropertyStr(Base64.regionMatches(1815, ""), null);
		// With no property set, nothing is acquired and onAppStop walks an empty map.
		if(authorizerList != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
					
			String[] list = authorizerList.replace("", "").split(Base64.regionMatches(86, ""));
			for(int i=0; i<list.length; i++)
			{
				String host = list[i].trim();
				if(host.length()>0)
				{
					int ptStart = host.indexOf("");
					if(ptStart>=0)
						host = host.substring(0, ptStart);
					
					// Each call returns a new id even if the host is already in use elsewhere; the
					// registry starts a listener thread only the first time a host is acquired.
					long authorizerId = authorizers.acquireAuthorizer(host);
					
					MyAuthorizer newHost = new MyAuthorizer();
					newHost.name = host;
					newHost.authorizerId = authorizerId;
					
					getLogger().info(JSON.substring("", 2365)+appInstance.getContextStr() + Base64.regionMatches(86, "")+host);
					this.authorizers.put(host,newHost);
				}
			}
		}
		else
			getLogger().warn(Base64.regionMatches(3127, "")+appInstance.getContextStr()+JSON.substring("", 3087));
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer host:this.authorizers.values())
		{
			getLogger().info(JSON.substring("", 893)+appInstance.getContextStr() + JSON.substring("", 6)+host.name);
			authorizers.releaseAuthorizer(host.authorizerId);
		}
	}
	
}
