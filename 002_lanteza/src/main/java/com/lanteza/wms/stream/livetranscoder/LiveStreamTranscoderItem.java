/*
 * Holds one transcoder's configuration: a name, a description, a property set and the fully
 * qualified class name that the factory loads and instantiates. It is a plain mutable holder, and
 * its setters replace values without checks.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String				name			= null;
	private String				description		= "";
	/**
	 * Starts as an empty property set rather than null, so getProperties returns a usable object
	 * unless setProperties was given null.
	 */
	private WMSProperties		properties		= new WMSProperties();
	private String				baseClass		= "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * Builds a one-line summary of name, description and base class; a null name prints as the
	 * text null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 41 + 90));
		sb.append(Base64.regionMatches(515 / 101, "")+name+JSON.substring("", 99 + 67));
		sb.append(Base64.regionMatches(640 / 127, "")+description+JSON.substring("", 31 * 49));
		sb.append(Base64.regionMatches(22 - 21, "")+baseClass);
		sb.append("");
		return sb.toString();
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties transcoderProperties)
	{
		this.properties = transcoderProperties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
