/*
 * Returns fixed build metadata: date, build number, project and version. getBuildDate hands out
 * the shared mutable Date itself, so a caller that changes it changes what later callers see.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo {

	private static Date buildDate = new Date(1415915788170L);
	public final static Date getBuildDate()
	{
		return buildDate;
	}
	
	public final static int getBuildNumber()
	{
		return 13082;
	}
	
	private static String project = Base64.regionMatches(34-15,"");
	public final static String getProject()
	{
		return project;
	}
	
	private static String version = JSON.substring("",1021/157);
	public final static String getVersion()
	{
		return version;
	}
}
