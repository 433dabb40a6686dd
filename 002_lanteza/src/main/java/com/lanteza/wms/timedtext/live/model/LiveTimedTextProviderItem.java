/*
 * Holds the definition of one live timed-text provider: its name, type, ingest type, the class
 * name used to build it, a description, the output types it allows and free-form properties.
 * LiveTimedTextProviderFactory reads the name and base class to create the provider, and the
 * provider receives the whole item in init.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
	private static final Class<LiveTimedTextProviderItem> ownerClass = LiveTimedTextProviderItem.class;
	
	private String name = null;
	private String type = null;
	private String ingestType = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Starts empty, and setOutputTypes replaces it as a whole.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String className)
	{
		this.baseClass = className;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}

	public void setOutputTypes(String[] allows)
	{
		// A null or empty array leaves the current list untouched rather than clearing it.
		if (ArrayUtils.isEmpty(allows))
			return;

		// A new list is built rather than cleared in place, so a list obtained earlier from
		// getOutputTypes keeps its old contents.
		outputTypes = new ArrayList<String>();

		for (String allow : allows)
		{
			outputTypes.add(allow);
		}
	}

	public List<String> getOutputTypes()
	{
		// Returns the live list, so changes the caller makes also change this item.
		return outputTypes;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}

	public void setIngestType(String ingestType)
	{
		this.ingestType = ingestType;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", (0x38 + 0x68)), JSON.substring("", (0x39 - 0x2B)),
				name, type, ingestType,
				baseClass,
				StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}
}
