/*
 * Creates a PlaylistParser by loading the named class and calling its no-argument constructor. A
 * missing class, an inaccessible constructor or a class that is not a PlaylistParser is caught and
 * logged, and null is returned, so callers must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	/**
	 * Gets an instance of the specified playlist parser
	 *
	 * @param className the class name
	 * @return the instance
	 */
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser parser = null;
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls == null)
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.regionMatches(756 / 220, "") + className);
			else
			{
				// The cast throws if the class does not implement PlaylistParser; the catch below
				// handles it.
				parser = (PlaylistParser) cls.newInstance();
				if (parser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.regionMatches(23 * 7, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.substring("", 33 * 41) + className
					+ JSON.substring("", 9 * 41), e);
		}
		return parser;
	}
}
