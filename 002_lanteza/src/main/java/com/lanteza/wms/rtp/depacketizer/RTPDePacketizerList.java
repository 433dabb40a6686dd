package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers of an RTP context by name, in the order they were configured (the first
 * one that can handle a track is used for it).
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizerItems.put(name, dePacketizerItem);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(dePacketizerItems.keySet());
	}
}
