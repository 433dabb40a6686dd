/*
 * Holds fixed build details as static values: a build date set from a constant millisecond
 * timestamp, version and project strings built once when the class loads, and a constant build
 * number.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = Base64.regionMatches(21 * 37, "");
	public static final String getVersion()
	{
		return version;
	}

	private static String project = JSON.substring("", 404 / 132);
	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 4570;
	}
}
