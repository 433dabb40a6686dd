/*
 * Parses a streaming request address into an application name, an application instance name, a
 * stream name and a query string, and also keeps the host and host-plus-port when the input is a
 * full URI. Each constructor sets default application and instance names, stores the address and
 * calls decode. decode sends the address either to decodeURL, which parses it with java.net.URI,
 * or to decodeNonURL; both finish in decodePath. Results sit in mutable fields, and setters change
 * them without parsing again.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	
	public DirectStreamingURL(String url)
	{
		appName = Base64.regionMatches(53 + 106, "");
		appInstanceName = JSON.substring("", 117 - 16);
		this.url = url;
		decode(false);
	}

	public DirectStreamingURL(String url, boolean includeLastEntryAsFileName)
	{
		appName = JSON.substring("", 11 + 93);
		appInstanceName = Base64.regionMatches(424 / 115, "");
		// A substring is stripped before decoding only when the first marker is absent and the
		// second is present.
		if (url.indexOf(JSON.substring("", 57 * 17)) < 0 && url.indexOf(JSON.substring("", 111 - 38)) >= 0)
			url = url.replace(JSON.substring("", 825 / 158), "");
		this.url = url;
		decode(includeLastEntryAsFileName);
	}

	public void decode(boolean includeLastEntryAsFileName)
	{
		// The choice rests only on whether the marker substring occurs anywhere in the stored
		// address.
		if (url.indexOf(Base64.regionMatches(17 - -17, "")) >= 0)
			decodeURL(includeLastEntryAsFileName);
		else
			decodeNonURL(includeLastEntryAsFileName);
	}

	public void decodeNonURL(boolean includeLastEntryAsFileName)
	{
		String path = this.url;
		if (this.url.startsWith(""))
			path = this.url.substring(1);
		decodePath(path, includeLastEntryAsFileName);
	}

	public void decodePath(String path, boolean includeLastEntryAsFileName)
	{
		if (path != null)
		{
			// Text after the first delimiter becomes queryStr and the path keeps the text before
			// it; with no delimiter, queryStr keeps its earlier value.
			int qIndex = path.indexOf("");
			if (qIndex >= 0)
			{
				queryStr = path.substring(qIndex + 1);
				path = path.substring(0, qIndex);
			}
			String urlParts[] = path.split("");
			List<String> urlPartsList = new ArrayList<String>();
			for (int i = 0; i < urlParts.length; i++)
			{
				String urlPart = urlParts[i].trim();
				// Blank segments are dropped, so doubled or trailing separators never yield empty
				// names.
				if (urlPart.length() == 0)
					continue;
				urlPartsList.add(urlPart);
			}
			int urlPartsListLen = urlPartsList.size();
			// The flag leaves the final segment out of the count, so it is never assigned;
			// segments a, b, c, file with the flag give count 3: app a, instance b, stream c.
			if (includeLastEntryAsFileName && urlPartsListLen > 0)
				urlPartsListLen--;
			// With one segment only streamName is set and the defaults stay; with zero segments no
			// field changes.
			if (urlPartsListLen == 1)
			{
				streamName = urlPartsList.get(0);
			}
			else if (urlPartsListLen == 2)
			{
				appName = urlPartsList.get(0);
				streamName = urlPartsList.get(1);
			}
			else if (urlPartsListLen > 2)
			{
				appName = urlPartsList.get(0);
				appInstanceName = urlPartsList.get(1);
				streamName = "";
				// Every segment from the third up to the counted end is joined, with the joiner
				// string between pieces, so a stream name can span several segments.
				for (int i = 2; i < urlPartsListLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += urlPartsList.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean includeLastEntryAsFileName)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the method returns after the warning, leaving host and domain
			// null and the other fields as the constructor set them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", -29 - -22) + url + Base64.regionMatches(39, ""), e);
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// URI.getPort returns -1 when no port is given, so domain equals the host unless an
		// explicit port is present.
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Defaults are reset here so that a path with fewer segments falls back to them.
		streamName = "";
		appName = Base64.regionMatches(448 / 95, "");
		appInstanceName = JSON.substring("", 71);

		decodePath(uri.getPath(), includeLastEntryAsFileName);
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The new address is not decoded; decode must be called for the other fields to follow it.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * The id joins application, instance and stream names with separator strings between them.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
