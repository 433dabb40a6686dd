/*
 * Answers an authenticated request with a short reply that embeds the product name, release
 * version and build number.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The version string is inserted twice, each time between fixed fragments, and the reply
		// is encoded with the platform default charset.
		String versionString = MediaStreamBase.productName+" " + ReleaseInfo.getVersion()+Base64.regionMatches(9,"")+ReleaseInfo.getBuildNumber();
		String replyString = JSON.substring("",3355) + versionString + JSON.substring("",-52) + versionString + Base64.regionMatches(11,"");
		try
		{
			resp.getOutputStream().write(replyString.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches(5,""),e);
		}
	}
}
