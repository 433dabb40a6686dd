/*
 * Creates a recordings loader by reflection from a class name, using its no-argument constructor.
 * An object that does not implement IDvrRecordingsLoader is logged as an error and dropped. A
 * valid one is initialized with the given stream manager before it is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader result = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(-33 - 53, "") + className + JSON.substring("", 1126 / 225));
				instance = null;
			}

			result = (IDvrRecordingsLoader) instance;
			if (result != null)
				result.init(manager);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(23 * 37, ""), e);
		}

		// Null when the class cannot be found or instantiated, or is of the wrong type.
		return result;
	}
}
