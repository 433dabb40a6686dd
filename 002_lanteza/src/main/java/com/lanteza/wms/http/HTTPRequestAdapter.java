/*
 * Dispatches a request to the first HTTP provider on its host port that accepts it. Providers are
 * tried in list order. A plain IHTTPProvider accepts every path, while an IHTTPProvider2 is asked
 * through canHandle. Once one handles the request the method returns. If a provider throws, the
 * error is logged and the next one is tried. Nothing happens when there is no host port or no
 * provider list.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
        HostPort hostPort = req.getHostPort();
       	List<IHTTPProvider> httpProviders = hostPort==null?null:hostPort.getHttpProviders();
    	if (httpProviders != null)
    	{
           	// The wrappers are created once and shared by every provider tried, so body parsing
           	// done by a provider that threw stays done for the next.
           	IHTTPRequest httpReq = new HTTPRequest(req);
           	IHTTPResponse httpRes = new HTTPResponse(res);

           	String path = req.getPath();

           	Iterator<IHTTPProvider> it = httpProviders.iterator();
           	while(it.hasNext())
           	{
           		try
           		{
           			IHTTPProvider httpProvider = it.next();
           			if (httpProvider != null)
           			{
           				boolean canService = true;
           				if (httpProvider instanceof IHTTPProvider2)
           				{
           					canService = ((IHTTPProvider2)httpProvider).canHandle(path);
           				}
           				
           				if (canService)
           				{
               				httpProvider.onHTTPRequest(req.getVHost(), httpReq, httpRes);
               				return;
           				}
           			}
           		}
           		catch (Exception e)
           		{
           			WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.regionMatches(53 - 20, ""), e);          			
           		}
           	}
    	}
	}


}
