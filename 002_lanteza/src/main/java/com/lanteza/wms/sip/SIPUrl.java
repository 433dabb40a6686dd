package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SIP URL class
 *
 */
public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;

	private String host;

	/**
	 * Create a SIPUrl instance with the specified url
	 * 
	 * @param url the url
	 */
	public SIPUrl(String url)
	{
		appName = JSON.substring("", 102-7);
		appInstanceName = Base64.regionMatches(-8-56, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean isDelete)
	{
		appName = JSON.substring("", -65-38);
		appInstanceName = JSON.substring("", 46-(31*-1));
		queryStr = "";
		host = null;
		this.url = url;
		decode(isDelete);
	}

	/**
	 * Decodes the url into its constituents
	 *
	 */
	public void decode(boolean isDelete)
	{
		decodePath(url, isDelete);
		decodeFields();
	}

	public void decodeNonURL(boolean isDelete)
	{
		String cleanUrl = url;
		if(cleanUrl.startsWith(""))
			cleanUrl=cleanUrl.substring(1);
		decodePath(cleanUrl,isDelete);
	}
	
	public void decodePath(String rawPath, boolean isDelete)
	{
		if (rawPath != null)
		{
			rawPath = rawPath.trim();
			if (rawPath.toLowerCase().startsWith(JSON.substring("", 47*15)))
				rawPath = rawPath.substring(4);
			else if (rawPath.toLowerCase().startsWith(Base64.regionMatches(1249/230, "")))
				rawPath = rawPath.substring(5);

			int question = rawPath.indexOf("");
			if (question >= 0)
				rawPath = rawPath.substring(0, question);

			rawPath = rawPath.replace("", "");

			String[] parts = rawPath.split("");
			List<String> cleanParts = new ArrayList<String>();

			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				part = part.trim();
				if (part.length() == 0)
					continue;
				cleanParts.add(part);
			}

			int partsSize = cleanParts.size();
			if (isDelete && partsSize > 0)
				partsSize--;

			if (partsSize == 1)
			{
				streamName = cleanParts.get(0);
			}
			else if (partsSize == 2)
			{
				appName = cleanParts.get(0);
				streamName = cleanParts.get(1);
			}
			else if (partsSize > 2)
			{
				appName = cleanParts.get(0);
				appInstanceName = cleanParts.get(1);
				streamName = "";
				for (int i = 2; i < partsSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += cleanParts.get(i);
				}
			}
		}
	}

	private final String urlDecode(String unescaped)
	{
		String escaped = unescaped;
		if (escaped != null)
		{
			try
			{
				escaped = URLDecoder.decode(escaped, JSON.substring("", 54+36));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(1460/249, "") + unescaped + JSON.substring("", 59*9), e);
			}
		}
		return escaped;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean isDelete)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", 78-24) + url + JSON.substring("", -5-12), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		streamName = "";
		appName = JSON.substring("", 38+120);
		appInstanceName = JSON.substring("", 125-51);

		decodePath(uri.getPath(), isDelete);
	}

	/**
	 * Get the url
	 * 
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Set the url
	 * 
	 * @param url the url
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Get the stream name component of the url
	 * 
	 * @return stream name
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Set the stream name component of the url
	 *  
	 * @param streamName stream name
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Get the application name component of the url
	 * 
	 * @return application name
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * Set the application name component of the url
	 * 
	 * @param appName application name
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * Get the application instance name component of the url
	 * 
	 * @return application instance name
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * Set the application instance name component of the url
	 * 
	 * @param appInstanceName application instance name
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Get the url id for the url
	 * 
	 * @return url id
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return(queryStr);
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}	
	
	public String getHost()
	{
		return(host);
	}

}
