/*
 * Keeps configured source items in a HashMap keyed by a string, and logs each entry on one line.
 * putSource() replaces any earlier item under the same key, and getSource() returns null for an
 * unknown key.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String,MediaCacheConfigSourceItem> items = new HashMap<String,MediaCacheConfigSourceItem>();

	/**
	 * Returns the live map, so callers can add or remove entries directly.
	 */
	public Map<String,MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}
	
	public void putSource(String alias, MediaCacheConfigSourceItem configSourceItem)
	{
		items.put(alias,configSourceItem);
	}
	
	public MediaCacheConfigSourceItem getSource(String applicationName)
	{
		return items.get(applicationName);
	}
	
	public boolean containsKey(String applicationName)
	{
		return items.containsKey(applicationName);
	}
	
	public void log()
	{
		// HashMap iteration, so the log lines come out in no fixed order.
		Iterator<String> iterator = items.keySet().iterator();
		while(iterator.hasNext())
		{
			String appName = iterator.next();

			MediaCacheConfigSourceItem sourceItem = items.get(appName);
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+appName+Base64.regionMatches(63*49,"50")+sourceItem.toString()+"}");
		}
	}
}
