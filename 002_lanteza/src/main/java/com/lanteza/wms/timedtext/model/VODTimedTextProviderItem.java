/*
 * Describes a VOD timed-text provider: its name, source type, implementing class name,
 * description, accepted file extensions, output types and properties. The array setters rebuild
 * their list only for a non-empty array, so null or empty input leaves the previous list in place.
 * The list getters return the live lists rather than copies. No member synchronizes.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
	@SuppressWarnings("unused")
	private static final Class<VODTimedTextProviderItem> logClass = VODTimedTextProviderItem.class;

	private String name = null;
	private String sourceType = null;
	/**
	 * The description starts as an empty string, while the name, source type and base class start
	 * as null unless the constructor sets them.
	 */
	private String description = "";
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties;

	public VODTimedTextProviderItem(String timedTextSourceId, String timedTextSourceType, String baseClass)
	{
		this.properties = new WMSProperties();
		this.name = timedTextSourceId;
		this.sourceType = timedTextSourceType;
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

	/**
	 * Replaces, never appends: setting {"a","b"} after {"c"} leaves [a, b]. A null or zero-length
	 * array keeps the current list.
	 */
	public void setOutputTypes(String[] outputTypes)
	{
		if (ArrayUtils.isEmpty(outputTypes))
			return;

		this.outputTypes = new ArrayList<String>();
		for (String outputType : outputTypes)
			this.outputTypes.add(outputType);
	}

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}

	/**
	 * Same replace-only-when-non-empty rule as setOutputTypes; duplicate entries are kept as
	 * given.
	 */
	public void setFileExtensions(String[] fileExtensions)
	{
		if (ArrayUtils.isEmpty(fileExtensions))
			return;

		this.fileExtensions = new ArrayList<String>();
		for (String fileExtension : fileExtensions)
			this.fileExtensions.add(fileExtension);
	}

	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Writes the same field that getSourceType reads and that the constructor's second argument
	 * sets.
	 */
	public void setType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	@Override
	public String toString()
	{
		// Formats the name, source type, base class, output types, file extensions and properties;
		// the description is not included.
		return String.format(JSON.substring("", 9 - -47), JSON.substring("", 49 * 3), name, sourceType, baseClass, StringUtils.toStringList(outputTypes),
				StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}
}
