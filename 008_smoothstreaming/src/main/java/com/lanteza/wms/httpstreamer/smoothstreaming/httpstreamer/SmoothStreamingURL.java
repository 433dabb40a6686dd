/*
 * Splits a Smooth Streaming request string into application, application instance, stream name,
 * query and host. The constructors seed defaults, store the string and call decode, which sends
 * full URLs through java.net.URI parsing in decodeURL and other strings through decodeNonURL. Both
 * end in decodePath, which overwrites only the fields that the path's part count supplies.
 * isPathItemFragment lets decodePath drop trailing fragment items when trimming is asked for.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SmoothStreamingURL(String urlStr)
	{
		this.appName = JSON.substring("", 15 + 57);
		this.appInstanceName = Base64.regionMatches(43 * 43, "");
		this.queryStr = "";
		this.host = null;
		this.url = urlStr;
		// decode runs last so that values parsed from the path replace the defaults set above.
		decode(false);
	}

	public SmoothStreamingURL(String urlStr, boolean trimLastFragment)
	{
		this.appName = JSON.substring("", 49 + 106);
		this.appInstanceName = Base64.regionMatches(1319 / 197, "");
		this.queryStr = "";
		this.host = null;
		// The string is rewritten only when one marker is absent and another is present; every
		// match is then replaced before decoding.
		if (urlStr.indexOf(Base64.regionMatches(120 / 37, "")) < 0 && urlStr.indexOf(JSON.substring("", 58 - 42)) >= 0)
			urlStr = urlStr.replace(Base64.regionMatches(17 * 33, ""), "");
		this.url = urlStr;
		decode(trimLastFragment);
	}

	public void decode(boolean trimLastFragment)
	{
		// A marker found anywhere in the string picks URI parsing, which also fills host;
		// otherwise host stays null.
		if (this.url.indexOf(JSON.substring("", -54 + 72)) >= 0)
			decodeURL(trimLastFragment);
		else
			decodeNonURL(trimLastFragment);
	}

	public void decodeNonURL(boolean trimLastFragment)
	{
		String url = this.url;
		if (url.startsWith(""))
			url = url.substring(1);

		decodePath(url, trimLastFragment);
	}

	public void decodePath(String uriPath, boolean trimLastFragment)
	{
		if (uriPath != null)
		{
			// Text after the first separator becomes queryStr, and only the text before it is
			// split into path parts.
			int fsi = uriPath.indexOf("");
			if (fsi >= 0)
			{
				this.queryStr = uriPath.substring(fsi + 1);
				uriPath = uriPath.substring(0, fsi);
			}
			
			String[] pathParts = uriPath.split("");
			
			List<String> parts = new ArrayList<String>();
			// Parts are trimmed and blank ones skipped, so repeated separators add no parts.
			for(int i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				if (part.length() != 0)
					parts.add(part);
			}

			int partsSize = parts.size();
			// Trimming drops the last part, then keeps dropping trailing parts that
			// isPathItemFragment accepts; e.g. five parts whose last is dropped and whose fourth
			// is a fragment item leave three.
			if (trimLastFragment)
			{
				if (partsSize > 0)
					partsSize--;
				for(int i = partsSize; i > 0 && this.isPathItemFragment((String)parts.get(i - 1)); i--)
					partsSize--;
			}
			
			// With no parts left, no field changes and the earlier values stand. With three or
			// more, parts from index 2 on are joined into streamName; e.g. [app, inst, a, b] gives
			// app, inst and a joined to b with the separator.
			if (partsSize == 1)
			{
				this.streamName = (String)parts.get(0);
			}
			else if (partsSize == 2)
			{
				this.appName = (String)parts.get(0);
				this.streamName = (String)parts.get(1);
			}
			else if (partsSize > 2)
			{
				this.appName = (String)parts.get(0);
				this.appInstanceName = (String)parts.get(1);
				this.streamName = "";
				for(int i = 2; i < partsSize; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName = this.streamName + "";
					this.streamName = this.streamName + (String)parts.get(i);
				}
			}
			
		}
	}

	public boolean isPathItemFragment(String part)
	{
		boolean result = false;
		// Parts without the separator are never fragment items; otherwise the lower-cased part
		// must start with one of SmoothStreamerFragmentId.SECTIONSTARTS.
		if (part.indexOf("") < 0)
			return false;
		for(int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (part.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public void decodeURL(boolean trimLastFragment)
	{
		URI url = null;
		try
		{
			url = new URI(this.url);
		}
		catch (Exception e)
		{
			// On a parse failure the warning is logged and decoding stops, leaving the
			// constructor's defaults and a null host.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", 20 - -48) + this.url + JSON.substring("", 280 / 53), e);
			return;
		}
		
		if (url.getQuery() != null)
			this.queryStr = url.getQuery();
		this.host = url.getHost();
		// Names are reset before decodePath so a repeated decode does not keep values from an
		// earlier one; queryStr is replaced only when the URI has a query.
		this.streamName = "";
		this.appName = JSON.substring("", 35 * 45);
		this.appInstanceName = Base64.regionMatches(68 - 6, "");
		decodePath(url.getPath(), trimLastFragment);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins application, instance and stream name with separators into one key.
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}
}
