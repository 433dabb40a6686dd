/*
 * Holds the VOD and live provider definitions by name, kept in insertion order by LinkedHashMap.
 * The getters return the maps themselves, so callers fill and change them directly. The VOD lookup
 * helpers treat a null name as absent instead of passing it to the map.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The vhost's timed text provider definitions (from its timed text providers file), by name:
 * the VOD providers and the live providers.
 */
public class TimedTextProviderConfiguration
{
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();

	public TimedTextProviderConfiguration()
	{
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return name == null ? null : vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		return name != null && vodTimedTextProviderDefs.containsKey(name);
	}
}
