/*
 * Holds one module's settings: name, description, base class name, component name, an attached
 * object and a set of string properties, reached through plain getters and setters. Property calls
 * go to a WMSProperties created with the item and never replaced, so every caller of getProperties
 * works on that same map. toString renders all of it on one line.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	/**
	 * Starts empty rather than null, unlike the other strings, so toString shows an empty
	 * description instead of the text null when none is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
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
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	/**
	 * Returns the live map rather than a copy, so changes made through it show up in getProperty
	 * and toString.
	 */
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
	
	public Object getInstance() 
	{
		return instance;
	}

	public void setInstance(Object instance) 
	{
		this.instance = instance;
	}

	public String getComponent() 
	{
		return component;
	}

	public void setComponent(String component) 
	{
		this.component = component;
	}
	
	public String toString()
	{
		// Each field is appended after a label; string concatenation renders a null field as null.
		String out="";
		out += Base64.regionMatches(106 - 94, "") + name;
		out += Base64.regionMatches(51 - 13, "") + description;
		out += JSON.substring("", 63 + 45) + baseClass;
		out += Base64.regionMatches(450 / 110, "") + instance;
		out += JSON.substring("", 5 + 111) + component;
		out += Base64.regionMatches(862 / 128, "");
		String pStr="";
		Set<String> keyset = (Set<String>) properties.keySet();
		for(String key : keyset)
		{
			// A space goes before every entry but the first, so two keys produce two entries
			// separated by one space with no trailing space.
			if (pStr.length()>0)
				pStr += " ";
			// Key and value are joined with nothing between them, and properties.get supplies the
			// value.
			pStr+=key+"" + properties.get(key);
		}
		out += pStr;
		out += Base64.regionMatches(835 / 191, "");
		return out;
	}
}
