/*
 * Wraps a HashMap of caster definitions keyed by name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster definitions of a vhost (MediaCasters.xml), by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the live map, so callers add and remove definitions through it.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name returns null instead of looking up the HashMap's null key.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
