/*
 * A named timed-text type with a property bag. The property methods pass straight through to
 * WMSProperties: getProperty reads through getPropertyStr and clearProperty removes the key.
 * Nothing here synchronizes, and getProperties returns the live object.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{

	@SuppressWarnings("unused")
	private static final Class<TimedTextTypeItem> logClass = TimedTextTypeItem.class;

	private String name = null;
	private WMSProperties properties;

	public TimedTextTypeItem(String timedTextTypeId)
	{
		this.properties = new WMSProperties();
		this.name = timedTextTypeId;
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Formats only the name; properties are left out.
		return String.format(Base64.regionMatches(50 + 118, ""), Base64.regionMatches(3 * 3, ""), name);
	}
}
