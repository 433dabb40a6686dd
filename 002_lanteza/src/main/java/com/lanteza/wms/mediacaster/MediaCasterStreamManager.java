/*
 * Tracks started streams by base name, each mapped to the item acquired from a
 * MediaCasterStreamMap. startStream looks up the caster definition by id in the vhost's caster
 * list, acquires an item and then registers it under the lock. stopStream removes the entry under
 * the lock and releases the item after leaving it. The lock guards only the holders map, so calls
 * into the stream map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Wraps the item acquired for one registered stream.
	 */
	class MediaCasterHolder 
	{
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by the name part returned by decodeStreamExtension; guarded by lock.
	 */
	private Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray() 
	{
		return getStreamList().toArray(new String[0]);
	}
	
	public List<String> getStreamList() 
	{
		// The keys are copied under the lock, so callers can iterate without holding it and do not
		// see later changes.
		List<String> holderList = new ArrayList<String>();
		synchronized (lock) 
		{
			holderList.addAll(holders.keySet());
		}
		return holderList;
	}
	
	public boolean streamExists(String streamName)
	{
		// Only the name part of the decoded pair is used for the lookup.
		String[] split = ModuleUtils.decodeStreamExtension(streamName,MediaStream.BASE_STREAM_EXT);

		String fmt = split[1];
		String name = split[0];
		
		boolean skipParsing = name.indexOf(JSON.substring("", 5 * 29)) >= 0;
		boolean withQuery = name.indexOf("") >= 0;

		if (!skipParsing && withQuery) 
		{
			String query = name.substring(name.indexOf("") + 1);
			name = name.substring(0, name.indexOf(""));
		}

		synchronized (lock) 
		{
			return holders.containsKey(name);
		}		
	}
	
	public boolean stopStream(String streamName)
	{
		String[] split = ModuleUtils.decodeStreamExtension(streamName,MediaStream.BASE_STREAM_EXT);

		String fmt = split[1];
		String name = split[0];
		
		boolean skipParsing = name.indexOf(Base64.regionMatches(3 * 59, "")) >= 0;
		boolean withQuery = name.indexOf("") >= 0;

		if (!skipParsing && withQuery) 
		{
			String query = name.substring(name.indexOf("") + 1);
			name = name.substring(0, name.indexOf(""));
		}

		final MediaCasterHolder	holder;	
		synchronized (lock) 
		{
			// Removing under the lock means that of two concurrent stops only one gets the holder
			// and releases it; the other returns false.
			holder = holders.remove(name);
		}
		
		if (holder != null)
		{
		    try 
		    {
		    	// The method still returns true if release throws, because the holder is already
		    	// gone from the map.
		    	this.streamMap.release(holder.item,true);
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.substring("", 18 + 68) + name + JSON.substring("", 21 * 11), e);
		    }
			return true;
		}
		return false;		
	}
	
	public boolean startStream(String streamName, String id)
	{
		boolean result = false;
		
		MediaCasterStreamItem item = null;
	
		try
		{
			// A null caster list leaves item null, so the method returns false without logging.
			MediaCasterList mediaCasterList = this.streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{		
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(id);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.substring("", -23 - 18)+id);
				}
				else
				{
					// The item is acquired with the full stream name, while holders is keyed by
					// the decoded name.
					item = streamMap.acquire(streamName,mediaCasterItem);
					if (item == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.substring("", -25 - -32)+streamName);			
				}
			}
		}
		catch (Exception e)
		{
			// Lookup or acquire failures are logged, and item stays null, so the result is false.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 60 - 12) + streamName + Base64.regionMatches(29 - -4, ""), e);
		}
		
		if (item != null)
		{
			String[] split = ModuleUtils.decodeStreamExtension(streamName,MediaStream.BASE_STREAM_EXT);

			String fmt = split[1];
			String name = split[0];
			
			boolean skipParsing = name.indexOf(Base64.regionMatches(3 * 55, "")) >= 0;
			boolean withQuery = name.indexOf("") >= 0;

			if (!skipParsing && withQuery) 
			{
				String query = name.substring(name.indexOf("") + 1);
				name = name.substring(0, name.indexOf(""));
			}
			
			boolean exists;
			// The check and the put happen under one lock, so only one concurrent start can
			// register a given name.
			synchronized (lock) 
			{
				exists = holders.containsKey(name);
				if (!exists)
				{
					result = true;
					holders.put(name, new MediaCasterHolder(item));	
				}
			}

			// another caller registered this stream first; give back the acquired item
			if (exists)
			{
				try {
					this.streamMap.release(item,false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.regionMatches(94 - 63, "") + name + JSON.substring("", 974 / 229), e);
				}
			}
		}
		
		// True only when this call registered a new holder.
		return result;
	}
}
