/*
 * Mutable record of a store item's name, description, base class name and WMSProperties bag, and
 * toString formats all four into one string. Each instance starts with its own empty
 * WMSProperties, an empty description and base class, and the constructor's name, which may be
 * null.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name)
	{
		this.name = name;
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

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Stores the reference as given, so later changes made through the caller's WMSProperties
	 * object show up here too.
	 */
	public void setProperties(WMSProperties properties) {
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

	public String toString()
	{
		return String.format(Base64.regionMatches(97 - 61, ""), name, description, baseClass, properties);
	}
}
