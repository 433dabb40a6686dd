/*
 * Streamer definitions by name in a LinkedHashMap, with every reader synchronizing on the map
 * itself. getOrder returns a copy of the names, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	// kept in the order the streamers were defined: adapters are asked in this order
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new LinkedHashMap<String, HTTPStreamerItem>();

	/**
	 * Hands out the live map without locking, so anyone writing through it must synchronize on the
	 * same map to match the readers.
	 */
	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		synchronized(httpStreamerDefs)
		{
			return new ArrayList<String>(httpStreamerDefs.keySet());
		}
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		synchronized(httpStreamerDefs)
		{
			return httpStreamerDefs.get(name);
		}
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		synchronized(httpStreamerDefs)
		{
			return httpStreamerDefs.containsKey(name);
		}
	}
}
