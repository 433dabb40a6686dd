/*
 * Creates a chunk memory cache from a class name by reflection, checks its type and initializes it
 * with the store. It returns null if the class cannot be loaded or created, or is the wrong type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * DvrMemoryCacheFactory
 * 
 * Constructs and initializes the IDvrChunkMemoryCache named by the given class
 * name.
 * 
 */
public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String writerClass)
	{
		IDvrChunkMemoryCache instance = null;
		try
		{
			// This needs an accessible no-argument constructor; a missing class or a failed
			// construction is caught below and yields null.
			Object obj = Class.forName(writerClass).newInstance();
			if (!(obj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(
						JSON.substring("", 55 - -39)
								+ writerClass + JSON.substring("", 92 + 11));
				// Clearing obj makes the cast below yield null instead of throwing.
				obj = null;
			}
			instance = (IDvrChunkMemoryCache) obj;
			if (instance != null)
			{
				// If init throws, the error is logged and the instance is still returned.
				instance.init(store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(-23 - 43, ""), e);
		}

		return instance;

	}

}
