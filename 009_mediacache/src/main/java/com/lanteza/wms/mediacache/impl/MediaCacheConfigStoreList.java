/*
 * Holds the configured store items in insertion order and logs each one's toString at info level.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheConfigStoreList
{
	/**
	 * Package-visible, and getItems returns the list itself, so changes made through either affect
	 * this list.
	 */
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem storeItem)
	{
		items.add(storeItem);
	}

	public void log()
	{
		for(MediaCacheConfigStoreItem storeItem : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info(storeItem.toString());
	}
}
