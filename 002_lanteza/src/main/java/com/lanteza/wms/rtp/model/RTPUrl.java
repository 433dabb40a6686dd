/*
 * Splits a stream URL or bare path into an application name, an application instance name, a
 * stream name, a query string and a host. Both constructors set default app and instance names,
 * store the URL and call decode. decode either parses the URL as a URI or handles it as a plain
 * path, and then URL-decodes the three name fields. The names come from decodePath, which counts
 * the nonblank path parts to decide which fields they fill. Setters keep every field mutable, so
 * getUrlId reflects later changes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	/**
	 * Parses at once and treats the last path part as a stream name.
	 */
	public RTPUrl(String url)
	{
		appName = JSON.substring("", 53 * 9);
		appInstanceName = JSON.substring("", 37 * 33);
		this.url = url;
		decode(false);
	}

	/**
	 * When noStreamName is true, the last path part is left out of the name count, so it fills no
	 * field.
	 */
	public RTPUrl(String url, boolean noStreamName)
	{
		appName = Base64.regionMatches(45 * 9, "");
		appInstanceName = Base64.regionMatches(314 / 62, "");
		// The replacement runs only when the URL lacks the first constant and contains the second;
		// otherwise the URL is stored unchanged.
		if (url.indexOf(JSON.substring("", 50 - -5)) < 0 && url.indexOf(Base64.regionMatches(-51 - 46, "")) >= 0)
			url = url.replace(JSON.substring("", 78 + 91), "");
		this.url = url;
		decode(noStreamName);
	}

	public void decode(boolean noStreamName)
	{
		// Only whether the URL contains this constant decides the branch; both branches end with
		// decodeFields.
		if (url.indexOf(Base64.regionMatches(1 - -24, "")) >= 0)
		{
			decodeURL(noStreamName);
		}
		else
		{
			decodeNonURL(noStreamName);
		}
		
		decodeFields();
	}

	public void decodeNonURL(boolean noStreamName)
	{
		// Drops the first character before handing the rest to decodePath.
		String path = url;
		if (path.startsWith(""))
		{
			path = path.substring(1);
		}
		decodePath(path, noStreamName);
	}

	public void decodePath(String path, boolean noStreamName)
	{
		// A null path leaves every field as it was; URI.getPath can return null.
		if (path == null)
			return;

		path = path.trim();

		boolean pathStartsWithForwardSlash = path.startsWith("");
		if (pathStartsWithForwardSlash)
		{
			if (path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}

		String[] pathParts = path.split("");

		String pathPart = "";
		// Trims and rejoins the parts. When several parts carry a query marker, queryStr keeps the
		// text from the last one.
		for (int i = 0; i < pathParts.length; i++)
		{
			pathParts[i] = pathParts[i].trim();

			// remove query strings from the pathPart
			int queryIndex = pathParts[i].indexOf("");
			if (queryIndex >= 0)
			{
				queryStr = pathParts[i].substring(queryIndex + 1);
				pathParts[i] = pathParts[i].substring(0, queryIndex);
			}

			if (pathPart.length() > 0)
				pathPart += "";
			pathPart += pathParts[i];
		}

		if (pathStartsWithForwardSlash)
		{
			pathPart = "" + pathPart;
		}

		String[] streamNameParts = pathPart.split("");
		List<String> nameParts = new ArrayList<String>();

		for (int i = 0; i < streamNameParts.length; i++)
		{
			String pathPart2 = streamNameParts[i].trim();
			if (pathPart2.length() == 0)
				continue;
			nameParts.add(pathPart2);
		}

		// The count of nonblank parts picks the layout. For example, parts a, b, c, d give app a,
		// instance b and stream c joined with d. With noStreamName the count drops to 3, so the
		// stream is just c and d is ignored. One part sets only the stream name, and zero parts
		// change nothing.
		int nameSize = nameParts.size();
		if (noStreamName && nameSize > 0)
			nameSize--;

		if (nameSize == 1)
		{
			streamName = nameParts.get(0);
		}
		else if (nameSize == 2)
		{
			appName = nameParts.get(0);
			streamName = nameParts.get(1);
		}
		else if (nameSize > 2)
		{
			appName = nameParts.get(0);
			appInstanceName = nameParts.get(1);
			streamName = "";
			for (int i = 2; i < nameSize; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += nameParts.get(i);
			}
		}
	}

	/**
	 * Returns the value URL-decoded with the charset named by the constant. On any exception it
	 * logs the error and returns the original value, and null passes through as null.
	 */
	private final String decodeValue(String value)
	{
		String retStr = value;
		if (retStr != null)
		{
			try
			{
				retStr = URLDecoder.decode(retStr, JSON.substring("", 61 * 35));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(35 + 81, "") + value + Base64.regionMatches(9 * 5, ""), e);
			}
		}
		return retStr;
	}

	/**
	 * Runs after every decode path, including a failed URI parse, so the names set by the
	 * constructor are decoded too.
	 */
	private final void decodeFields()
	{
		appName = decodeValue(appName);
		appInstanceName = decodeValue(appInstanceName);
		streamName = decodeValue(streamName);
	}

	public void decodeURL(boolean noStreamName)
	{
		// If the URL doesn't parse as a URI, a warning is logged, host stays null and the
		// constructor's default names remain.
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)

		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", 377 / 81) + this.url + Base64.regionMatches(20 + 116, ""), e);
			return;
		}

		// A URI without a query keeps any earlier queryStr.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();

		// Resets the name fields before decodePath so that values from earlier decoding don't
		// carry into this one.
		this.streamName = "";
		this.appName = Base64.regionMatches(30 - -44, "");
		this.appInstanceName = JSON.substring("", 22 - 1);

		decodePath(uri.getPath(), noStreamName);

	}

	public String getUrl()
	{
		return url;
	}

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

	public String getUrlId()
	{
		// Joins the app name, the instance name and the stream name in that order; the first two
		// are read through their getters.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}
