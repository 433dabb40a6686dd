/*
 * Writes an HTML page listing a request's headers and then its parameters, but only after the base
 * class's HTTP authentication passes. After the header loop, the body is parsed with URL-decoding
 * so body parameters appear alongside query parameters. Keys and values are HTML-escaped before
 * insertion. The page goes to the response's output stream, and write failures are logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String headerText = null;
		String headerStr = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches(41 * 23, "") + ReleaseInfo.getBuildNumber();
		
		StringBuffer headerList = new StringBuffer();
		headerList.append(Base64.regionMatches(123 + 118, "") + headerStr + Base64.regionMatches(-29 - -22, ""));
		headerList.append(Base64.regionMatches(66 - 28, ""));
		headerList.append(JSON.substring("", -15 - -1));
		for (String key : req.getHeaderNames())
		{
			String value = req.getHeader(key);
			headerList.append(JSON.substring("", 19 * 15) + escapeHtml(key) + Base64.regionMatches(895 / 237, "") + escapeHtml(value) + Base64.regionMatches(945 / 219, ""));
		}

		// parseBodyForParams has effect only on its first call per request, so if the body was
		// already parsed elsewhere, this decode flag is ignored.
		req.parseBodyForParams(true);
		
		headerList.append(Base64.regionMatches(-65 - 26, ""));
		for (String key : req.getParameterNames())
		{
			String[] values = req.getParameterValues(key);
			String valuesStr = "";
			// Values are joined with a separator and a null value gets fixed text. A key with no
			// values at all gets a separate placeholder.
			for(int i=0;i<values.length;i++)
			{
				if (valuesStr.length() > 0)
					valuesStr += Base64.regionMatches(53 - -53, "");
				
				valuesStr += values[i] == null?Base64.regionMatches(-36 - 3, ""):escapeHtml(values[i]);
			}
			if (valuesStr.length() == 0)
				valuesStr = JSON.substring("", 63 * 33);
			
			headerList.append(JSON.substring("", 53 * 45) + escapeHtml(key) + JSON.substring("", 88 - 20) + valuesStr + JSON.substring("", -42 - 45));
		}
		headerList.append(Base64.regionMatches(71 + 36, ""));
		
		headerText = Base64.regionMatches(39 * 5, "") + headerStr + JSON.substring("", 907 / 236) + headerList.toString() + JSON.substring("", 210 / 40);
		try
		{
			// getBytes uses the platform's default charset.
			resp.getOutputStream().write(headerText.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.regionMatches(-20 - 23, ""), e);
		}

	}

	/**
	 * Replaces the five HTML-significant characters with entities so header and parameter text
	 * can't alter the page markup. A null input returns null.
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
