/*
 * Holds one named stream entry: a name, a description, two class names given at construction, and
 * a WMSProperties bag that the property methods read and write directly. toString flattens all of
 * it into one string, with the properties appended after the fixed fields as space-separated
 * key/value pairs.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	/**
	 * Starts as an empty string rather than null, so toString shows nothing for it until
	 * setDescription is called.
	 */
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created eagerly so setProperty, clearProperty and getProperty never meet a null bag;
	 * getProperties hands out this same object, so changes made through it show up in getProperty
	 * and toString.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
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

	public String getPlayClass()
	{
		return playClass;
	}
	
	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
	
	public void setProperty(String name, String val)
	{
		properties.setProperty(name, val);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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
		String ret = "";
		ret += JSON.substring("", 1682 / 248) + name;
		ret += JSON.substring("", 35 - 5) + description;
		ret += JSON.substring("", 98 + 75) + baseClass;
		ret += Base64.regionMatches(35 - 6, "") + playClass;
		ret += JSON.substring("", 43 + 11);
		String propstr = "";
		Set<String> keys = (Set<String>)properties.keySet();
		// Builds propstr by putting a space only before the second and later pairs, with key and
		// value joined with no separator; keys a=1 and b=2 give "a1 b2", in keySet iteration
		// order.
		for(String key : keys)
		{
			if(propstr.length() > 0)
				propstr += " ";
			propstr += key+""+properties.get(key);
		}
		ret += propstr + Base64.regionMatches(63 * 53, "");
		return ret;
	}
	
}
