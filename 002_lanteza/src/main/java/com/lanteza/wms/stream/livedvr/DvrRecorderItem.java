/*
 * Holds one recorder definition: the name and base class are fixed at construction, the
 * description can be changed, and getProperties returns its own WMSProperties, so callers fill it
 * in place.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

/**
 * A DVR recorder defined for a virtual host: its name, description, recorder class and properties.
 */
public class DvrRecorderItem
{
	private String name = null;
	/**
	 * Empty unless setDescription is called.
	 */
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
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

	public String getBaseClass()
	{
		return baseClass;
	}

	@Override
	public String toString()
	{
		// Prints properties through WMSProperties.toString.
		return "DvrRecorderItem{name:" + name + ", description:" + description + ", baseClass:" + baseClass + ", properties:" + properties + "}";
	}
}
