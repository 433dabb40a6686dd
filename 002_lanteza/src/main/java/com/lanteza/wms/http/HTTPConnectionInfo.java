/*
 * Answers an authenticated HTTP request with a plain-text report of current connection counts: the
 * server-wide total first, then optional per-vhost and per-application counts for names given in
 * two request parameters. Each parameter value is split into names, and each name is looked up and
 * its counter read; a name that finds nothing reports 0. The text is built in one buffer and sent
 * to the response in one write.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{

	public HTTPConnectionInfo()
	{
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For a matching method the body is parsed so that its fields can be read through
		// getParameter below.
		if (req.getMethod().equalsIgnoreCase(Base64.regionMatches(-23 - -46, "")))
			req.parseBodyForParams(true);

		StringBuffer sbResult;
		sbResult = new StringBuffer();

		Server server = Server.getInstance();
		sbResult.append(Base64.regionMatches(47 + 49, "") + server.getConnectionCounter().getCurrent());

		if (true)
		{
			String strVHosts = req.getParameter(JSON.substring("", 25 - -4));
			if (strVHosts != null)
			{
				String vhostList[] = strVHosts.split(JSON.substring("", -5 - 41));
				for(int i=0;i<vhostList.length;i++)
				{
					IVHost vhostTest = VHostSingleton.getInstance(vhostList[i]);
					
					long count = 0;
					if(vhostTest != null)
						count = vhostTest.getConnectionCounter().getCurrent();
					
					// Only the first entry is preceded by the section label.
					if(i == 0)
						sbResult.append(Base64.regionMatches(-41 - 39, ""));
					else
						sbResult.append("");

					sbResult.append(""+count);
				}
			}
		}

		
		if (true)
		{
			String strVHosts = req.getParameter(JSON.substring("", -61 - -31));
			if (strVHosts != null)
			{
				String appList[] = strVHosts.split(JSON.substring("", 17 - 3));
				for(int i=0;i<appList.length;i++)
				{
					// Application names resolve against the vhost this request arrived on, not the
					// vhosts listed above.
					IApplication appTest = vhost.getApplication(appList[i]);
				
					long count = 0;
					if(appTest != null)
						count = appTest.getConnectionCounter().getCurrent();
	
					if(i == 0)
						sbResult.append(Base64.regionMatches(43 * 35, ""));
					else
						sbResult.append("");
	
					sbResult.append(""+count);
				}
			}
		}

		
		try {
			OutputStream os = resp.getOutputStream();
			os.write(sbResult.toString().getBytes());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(JSON.substring("", 1128 / 167), e);
		}
	}
}
