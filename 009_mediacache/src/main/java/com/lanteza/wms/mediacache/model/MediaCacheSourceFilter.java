/*
 * Matches one source name against one pattern.
 */
package com.lanteza.wms.mediacache.model;

/**
 * One entry of an application's list of allowed media cache sources: a source name, or a pattern
 * with a leading or trailing "*", or "*" for any source.
 */
public class MediaCacheSourceFilter
{
	private String pattern = null;

	public MediaCacheSourceFilter(String pattern)
	{
		this.pattern = pattern;
	}

	public boolean isMatch(String sourceName)
	{
		if (sourceName == null || pattern == null)
			return false;
		if (pattern.equals("*"))
			return true;
		// The trailing-star test comes first, so "*x*" acts as a prefix match on "*x". Example:
		// "cache*" matches "cacheA", and "*A" matches "cacheA".
		if (pattern.endsWith("*"))
			return sourceName.startsWith(pattern.substring(0, pattern.length() - 1));
		if (pattern.startsWith("*"))
			return sourceName.endsWith(pattern.substring(1));
		return sourceName.equals(pattern);
	}
}
