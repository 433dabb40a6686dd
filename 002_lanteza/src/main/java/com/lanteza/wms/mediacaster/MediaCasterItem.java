/*
 * Configuration record for one kind of media caster: name, description, stream type, base class
 * name, connection timeout, keep-alive time and a property set. MediaCasterFactory loads the base
 * class by name, and MediaCaster.init copies the properties and uses connectionTimeout as its idle
 * timeout. Static helpers combine a stream name with packetizer and repeater names into one id
 * string and split such a string back into a MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";

	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both default to 2000 unless a setter changes them; MediaCaster.getIdleTimeout returns
	 * connectionTimeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * When both packetizer and repeater are null, the stream name is returned unchanged. Otherwise
	 * packetizer, repeater and name are joined in that order, and a null one appears as the text
	 * "null" through string concatenation.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer==null && liveStreamRepeater==null)
			return streamName;
		else
			return ""+liveStreamPacketizer+""+liveStreamRepeater+""+streamName;
	}

	/**
	 * idString must not be null. For a prefixed id, the name is the text after the marker, and the
	 * text between the first character and the marker is split. Packetizer and repeater are set
	 * only when that split gives at least two pieces; otherwise they keep MediaCasterStreamId's
	 * defaults. An id without the prefix becomes the name alone.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId result = new MediaCasterStreamId();
		if (idString.startsWith(""))
		{
			int atIdx = idString.indexOf("");
			result.name = idString.substring(atIdx+1);
			String tmp = idString.substring(1, atIdx);
			String[] sp = tmp.split(JSON.substring("", 71 - 31));
			if (sp.length >= 2)
			{
				result.liveStreamPacketizer = sp[0];
				result.liveStreamRepeater = sp[1];
			}
		}
		else
		{
			result.name = idString;
		}
		
		return result;
	}

	/**
	 * Returns the id string unchanged.
	 */
	public String idStringToName(String idString)
	{
		String outStr = idString;
		
		return outStr;
	}

	
	/**
	 * Lists the fields in a fixed order, then each property as a key and value pair separated by
	 * spaces, in the order the key set gives; the cast assumes every key is a String.
	 */
	public String toString()
	{
		String outStr = "";
		outStr += JSON.substring("", 89 + 23)+name;
		outStr += Base64.regionMatches(313 / 55, "")+description;
		outStr += JSON.substring("", 294 / 44)+baseClass;
		outStr += Base64.regionMatches(29 - -4, "")+streamType;
		outStr += Base64.regionMatches(27 - -43, "")+connectionTimeout;
		outStr += Base64.regionMatches(25 - -22, "")+keepAliveTime;
		outStr += JSON.substring("", 3 - 20);
		String props = "";
		for(String key : (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		outStr += props;
		
		return outStr + JSON.substring("", 27 - 12);
	}

}
