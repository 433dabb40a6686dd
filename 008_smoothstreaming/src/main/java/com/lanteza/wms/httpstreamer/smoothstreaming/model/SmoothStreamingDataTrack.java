/*
 * A plain bean for one data track's manifest attributes, with its quality levels in a list that
 * callers fill directly.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A live Smooth Streaming data (text) track as its manifest StreamIndex describes it: type, subtype,
 * name, language and quality levels.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	/**
	 * The getter returns this live list, not a copy, and nothing here locks it.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
