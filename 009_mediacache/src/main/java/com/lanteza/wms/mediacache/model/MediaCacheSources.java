/*
 * Holds a cache's sources keyed by name, in insertion order, and routes each media name to the
 * first source that accepts it.
 */
package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sources of a media cache by name, in the order they were added. A media name goes to the
 * first source that can handle it. Callers hold the cache's lock.
 */
public class MediaCacheSources
{
	/**
	 * A LinkedHashMap keeps insertion order; adding a name again replaces the source but keeps its
	 * first position in the order.
	 */
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String name, IMediaCacheSource source)
	{
		sources.put(name, source);
	}

	public IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public List<String> getSourceNames()
	{
		// Returns a copy of the names, so callers can change it freely.
		return new ArrayList<String>(sources.keySet());
	}

	/**
	 * Returns the source for the media name, or null if no source handles it
	 */
	public IMediaCacheSource getSource(String mediaName)
	{
		for(IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}
}
