/*
 * Registry of packetizer definitions keyed by name in a HashMap. The definitions map is returned
 * directly, so callers add or replace entries through it, and a duplicate name overwrites the
 * earlier item.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// Returns a new list, so changing it does not affect the map; the order follows HashMap
		// iteration and is not sorted.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(1469 / 225, ""), liveStreamPacketizerDefs);
	}
}
