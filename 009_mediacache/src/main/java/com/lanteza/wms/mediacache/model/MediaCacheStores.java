/*
 * Holds a list of MediaCacheStore objects and chooses which one takes new data: the store that
 * would be least full once the new bytes are counted. add, clear, getStores and getNextStore
 * synchronize on the list itself, and getStores hands out a copy, so callers can iterate it
 * freely.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// PUBLIC INTERFACE

public class MediaCacheStores
{
	
	private 	List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();

	public MediaCacheStores()
	{
	}
	
	public void add(MediaCacheStore store)
	{
		synchronized(this.stores)
		{
			this.stores.add(store);
		}
	}

	public void clear()
	{
		synchronized(this.stores)
		{
			this.stores.clear();
		}
	}
	
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> list = new ArrayList<MediaCacheStore>();
		synchronized(this.stores)
		{
			list.addAll(this.stores);
		}
		return list;
	}
	
	public void shutdown()
	{
		// Stores are shut down one by one; an exception from one is logged and the rest are still
		// shut down.
		Iterator<MediaCacheStore> iterator = stores.iterator();
		while(iterator.hasNext())
		{
			MediaCacheStore store = iterator.next();
			try
			{
				store.shutdown();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.substring("", 17 + 102),ex);
			}
		}
	}
	
	public MediaCacheStore getNextStore(long lenToAdd)
	{
		MediaCacheStore nextStore = null;
		synchronized(this.stores)
		{
			// Starting at 100 with a strict less-than means a store that would reach 100 percent
			// is never picked, ties go to the earlier store, and null is returned when every store
			// would be full.
			int minusedStore = 100;
			Iterator<MediaCacheStore> iterator = stores.iterator();
			while(iterator.hasNext())
			{
				MediaCacheStore store = iterator.next();
				if(store.getPercentFull(lenToAdd)<minusedStore)
				{
					nextStore = store;
					minusedStore = store.getPercentFull(lenToAdd);
				}
			}
		}
		return nextStore;
			
	}
	
}
