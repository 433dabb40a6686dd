/*
 * Splits a streaming request URL into application name, application instance name, stream name and
 * query string, plus host and domain for full URLs. Both constructors decode at once. decode
 * chooses URI parsing or plain path handling, and both routes end in decodePath, which maps the
 * path parts onto the fields. The index argument removes that many path parts from the end before
 * mapping.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
		

	public SanJoseStreamingURL(String urlStr)
	{
		// These defaults stay when the path has too few parts to override them.
		this.appName = Base64.regionMatches(15 * 13, "");
		this.appInstanceName = JSON.substring("", 33 * 31);
		this.url = urlStr;
		decode(0);
	}
	
	public SanJoseStreamingURL(String urlStr, int index)
	{
		this.appName = Base64.regionMatches(42 - 24, "");
		this.appInstanceName = JSON.substring("", 21 + 87);
		// A replacement is made only when one marker is absent and another is present, and it
		// happens before the URL is stored.
		if(urlStr.indexOf(JSON.substring("", 52 + 68)) < 0 && urlStr.indexOf(Base64.regionMatches(-35 - 16, "")) >= 0)
			urlStr = urlStr.replace(Base64.regionMatches(55 + 62, ""), "");
		
		this.url = urlStr;
		decode(index);
	}
	
	public void decode(int index)
	{
        if (url.indexOf(Base64.regionMatches(108 + 125, "")) >= 0)
        	decodeURL(index);
        else
        	decodeNonURL(index);
	}
	
	public void decodeNonURL(int index)
	{
		String urlStr = this.url;
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);
		
		decodePath(urlStr, index);
	}
	
	public void decodePath(String urlStr, int index)
	{
		if (urlStr != null)
		{
			String queryStr = null;
			int p = urlStr.indexOf("");
			if(p >= 0)
			{
				queryStr = urlStr.substring(p+1);
				urlStr = urlStr.substring(0, p);
				this.queryStr = queryStr;
			}
			
			String urlParts[] = urlStr.split("");
			List<String> urlPartsList = new ArrayList<String>();
			for(int i=0;i<urlParts.length;i++)
			{
				String part = urlParts[i].trim();
				if (part.length() == 0)
					continue;
				urlPartsList.add(part);
			}
			
			int urlPartsCount = urlPartsList.size();
			// Removes index parts from the end; for example, four parts with index 1 leave three.
			// An index at or above the part count leaves zero parts, and then no field changes.
			while (index > 0 && urlPartsCount > 0)
			{
				urlPartsCount--;
				index--;
			}
			
			// One part sets only the stream name, and two set application and stream. Three or
			// more set application and instance, and join all the rest into the stream name, so
			// parts app, inst, folder, file give folder and file joined.
			if (urlPartsCount == 1)
			{
				this.streamName = urlPartsList.get(0);
			}
			else if (urlPartsCount == 2)
			{
				this.appName = urlPartsList.get(0);
				this.streamName = urlPartsList.get(1);
			}
			else if (urlPartsCount > 2)
			{
				this.appName = urlPartsList.get(0);
				this.appInstanceName = urlPartsList.get(1);
				this.streamName = "";
				for(int i=2;i<urlPartsCount;i++)
				{
					if (this.streamName.length()>0)
						this.streamName += "";
					this.streamName += urlPartsList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(int index)
	{
		URI u;
		try 
		{
			u = new URI(url);
		} 
		catch (Exception e) 
		{
			// On a URI syntax error the failure is logged and every field keeps its earlier value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches(31 * 15, "")+url+JSON.substring("", 13 * 31),e);
			
			return;
		}
		
		if (u.getQuery() != null)
		{
			queryStr = u.getQuery();
		}
		
		this.host = u.getHost();
		this.domain = u.getHost();
		
		// The port is added to domain only when the URI has one; host stays the bare host name.
		if (u.getPort() > 0)
			this.domain += ""+u.getPort();
			
		// Names are reset to defaults before decodePath, so a short path does not leave values
		// from the constructor defaults.
		streamName = "";
		appName = Base64.regionMatches(17 * 27, "");
		appInstanceName = Base64.regionMatches(1400 / 245, "");
	
		decodePath(u.getPath(), index);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * The id joins application name, instance name and stream name in that order.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized.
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
		return this.host;
	}
	
	public String getDomain()
	{
		return this.domain;
	}
}
