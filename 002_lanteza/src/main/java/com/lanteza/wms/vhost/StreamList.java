/*
 * A name-keyed StreamItem registry; getStreamDefs exposes the map itself, which callers can change
 * directly.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types a vhost knows, by name, as its stream types configuration defines them.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// Builds a new list on each call, in HashMap order, which is not fixed.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
