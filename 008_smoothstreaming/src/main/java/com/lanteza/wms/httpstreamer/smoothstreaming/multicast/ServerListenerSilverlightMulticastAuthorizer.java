/*
 * Does the same job as the per-application module but for the whole server. onServerInit reads a
 * host list from the server properties and acquires a registry id for each non-empty trimmed
 * entry. onServerShutdownStart releases those ids, letting the registry stop each listener once
 * its last holder is gone. The remaining IServerNotify2 callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	/**
	 * Filled only by onServerInit and read only at shutdown; a repeated host overwrites its
	 * earlier entry, so only the last id for it is released.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	@Override
	public void onServerInit(IServer server)
	{
		String authorizerList = server.getProperties().getPropertyStr(Base64.regionMatches(62, ""), null);
		// Without the property, only a warning is logged and shutdown has nothing to release.
		if(authorizerList != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
				
			String[] list = authorizerList.replace("", "").split(JSON.substring("", 2499));
			for(int i=0; i<list.length; i++)
			{
				String host = list[i].trim();
				if(host.length()>0)
				{
					int ptStart = host.indexOf("");
					if(ptStart>=0)
						host = host.substring(0, ptStart);
					
					// The registry counts this id separately from ids held by application modules
					// for the same host, so one listener can serve both.
					long authorizerId = authorizers.acquireAuthorizer(host);
					
					MyAuthorizer newHost = new MyAuthorizer();
					newHost.name = host;
					newHost.authorizerId = authorizerId;
					
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.substring("", 4)+host);
					this.authorizers.put(host,newHost);
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.regionMatches(91, ""));
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{
		// Release runs at the start of shutdown; the registry stops a host's thread only when this
		// was the last id held for that host.
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer host:this.authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.regionMatches(4, "")+host.name);
			authorizers.releaseAuthorizer(host.authorizerId);
		}
	}
	
	/**
	 * Empty bodies required by IServerNotify2; only init and shutdown-start do work.
	 */
	@Override
	public void onServerCreate(IServer server)
	{
	}
	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}
