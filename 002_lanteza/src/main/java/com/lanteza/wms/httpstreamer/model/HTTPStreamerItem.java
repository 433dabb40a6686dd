/*
 * Holds one HTTP streamer's configuration: name, description, base class, application context
 * class, request filter, live stream packetizer and repeater names, idle frequency and a property
 * set. Values are set through plain setters and read back through getters. toString writes all of
 * them into one string, followed by the properties as key and value pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Shared by reference: getProperties returns this object and setProperties replaces it. An
	 * application context that merges it during init therefore sees the values present at that
	 * moment.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Apart from the name, the base class is the only field given at construction; the other
	 * strings start out empty.
	 */
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass() 
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter() 
	{
		return requestFilter;
	}
	
	public void setRequestFilter(String requestFilterStr)
	{
		this.requestFilter = requestFilterStr;
	}

	public String getLiveStreamPacketizer() 
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizerStr)
	{
		this.liveStreamPacketizer = liveStreamPacketizerStr;
	}
	
	public String getLiveStreamRepeater() 
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeaterStr) 
	{
		this.liveStreamRepeater = liveStreamRepeaterStr;
	}

	public int getIdleFrequency() 
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency) 
	{
		this.idleFrequency = idleFrequency;
	}
	
	public String getApplicationContextClass() {
		return applicationContextClass;
	}
	
	public void setApplicationContextClass(String applicationContextClass) {
		this.applicationContextClass = applicationContextClass;
	}
	
	@Override
	public String toString()
	{
		String str = "" + JSON.substring("", 418 / 121)+name;
		str += JSON.substring("", 47 + 36)+description;
		str += JSON.substring("", 13 + 105)+baseClass;
		str += JSON.substring("", 1140 / 175)+applicationContextClass;
		str += Base64.regionMatches(7 + 1, "")+idleFrequency;
		str += JSON.substring("", 15 * 31)+requestFilter;
		str += JSON.substring("", 51 * 3)+liveStreamPacketizer;
		str += JSON.substring("", 1189 / 191)+liveStreamRepeater;
		str += Base64.regionMatches(1382 / 202, "");
		
		// Properties are appended after the fixed fields in the key set's iteration order, with a
		// space between entries. With no properties, propStr stays empty.
		String propStr = "";
		Set<String> keys = (Set<String>)properties.keySet();
		for (String key : keys)
		{
			if (propStr.length() > 0)
				propStr+=" ";
			propStr += key+""+properties.get(key);
		}
		str += propStr+Base64.regionMatches(25 * 25, "");
		return str;
	}
}
