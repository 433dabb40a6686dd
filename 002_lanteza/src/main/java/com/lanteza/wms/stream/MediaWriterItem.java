/*
 * Holds one media writer definition: name, base class name, description, file extension and a
 * property set. MediaWriterFactory creates the base class and hands this item to the new writer.
 * toString flattens the fields into one line of text.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Returned directly by getProperties, so edits made through that reference change this item.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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

	@Override
	public String toString()
	{
		// Joins fixed pieces from JSON.substring and Base64.regionMatches around name, description
		// and base class, then the properties, then a closing piece; unlike the reader item it has
		// no content-type piece.
		String ret = "";

		ret += JSON.substring("", 15 - -53);
		ret += name;
		ret += JSON.substring("", 104 + 23);
		ret += description;
		ret += Base64.regionMatches(39 * 15, "");
		ret += baseClass;
		ret += Base64.regionMatches(51 * 57, "");

		String propStr = "";
		// Each key is followed directly by its value, entries are separated by one space, and they
		// come in the set's unsorted iteration order.
		for (String key : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}

		ret += propStr;
		ret += Base64.regionMatches(39 * 13, "");
		return ret;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}
