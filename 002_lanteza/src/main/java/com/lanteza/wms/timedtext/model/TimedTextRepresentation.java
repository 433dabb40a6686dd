/*
 * Groups the styles, regions and per-language renditions of one timed-text type, each keyed by a
 * string, plus a table of data-track names and their indices. Renditions live in a LinkedHashMap,
 * so getLanguageKeys reports them in insertion order; styles and regions use HashMaps with no
 * defined order. All map reads and writes for styles, regions and renditions hold the lock object.
 * The data-track methods instead synchronize on the instance itself, which is a separate monitor.
 * Key-list getters return copies, while getProperties and getSourceDataTracksInfo return the live
 * objects.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;

	protected Object lock = new Object();

	protected WMSProperties properties;

	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;

	protected Map<String, TimedTextStyle> styles;

	protected Map<String, TimedTextRegion> regions;

	protected Map<String, TimedTextLanguageRendition> renditions;

	private HashMap<String, Integer> dataTrackIndices;

	public TimedTextRepresentation(String timedTextType)
	{
		this.styles = new HashMap<String, TimedTextStyle>();
		this.regions = new HashMap<String, TimedTextRegion>();
		// Insertion order is kept; replacing an existing key keeps its original position in the
		// order.
		this.renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
		this.properties = new WMSProperties();
		this.dataTrackIndices = new HashMap<String, Integer>();
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * The mimeType argument is just the rendition key used in addLanguageRendition; an unknown key
	 * gives null.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String mimeType)
	{
		synchronized (lock)
		{
			if (renditions == null || renditions.isEmpty())
				return null;

			return renditions.get(mimeType);
		}
	}

	/**
	 * A null or empty key or a null rendition is silently ignored; an existing key is overwritten.
	 */
	public void addLanguageRendition(String mimeType, TimedTextLanguageRendition representation)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(mimeType) || representation == null)
				return;

			renditions.put(mimeType, representation);
		}
	}

	public void removeLanguageRendition(String mimeType)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(mimeType))
				return;

			renditions.remove(mimeType);
		}
	}

	/**
	 * The keys are copied under the lock so callers can iterate without holding it; later
	 * additions or removals are not reflected in the returned list.
	 */
	public List<String> getLanguageKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(renditions.keySet());
		}
		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	/**
	 * Null both when the map is empty and when the id is unknown, so callers cannot tell the two
	 * apart.
	 */
	public TimedTextStyle getStyle(String id)
	{
		synchronized (lock)
		{
			if (styles == null || styles.isEmpty())
				return null;

			return styles.get(id);
		}
	}

	/**
	 * Ignores empty ids and null styles; a second style with the same id replaces the first.
	 */
	public void addStyle(String id, TimedTextStyle style)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id) || style == null)
				return;

			styles.put(id, style);
		}
	}

	public void removeStyle(String id)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id))
				return;

			styles.remove(id);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(styles.keySet());
		}
		return keys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String id)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;

			return regions.get(id);
		}
	}

	/**
	 * Same rules as addStyle: an empty id or null region is ignored and duplicates replace.
	 */
	public void addRegion(String id, TimedTextRegion region)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id) || region == null)
				return;

			regions.put(id, region);
		}
	}

	public void removeRegion(String id)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id))
				return;

			regions.remove(id);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(regions.keySet());
		}
		return keys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return this.sourceType;
	}

	/**
	 * Returns the live map, so changes made through it bypass addDataTrackIndex.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return this.dataTrackIndices;
	}

	public synchronized void addDataTrackIndex(String track, int index)
	{
		this.dataTrackIndices.put(track, index);
	}

	/**
	 * Unknown tracks map to -1; for example, asking for a track never passed to addDataTrackIndex
	 * returns -1 rather than throwing.
	 */
	public synchronized int getDataTrackIndex(String track)
	{
		Integer index = this.dataTrackIndices.get(track);
		return index != null ? index : -1;
	}

	@Override
	public String toString()
	{
		// Formats the name and the property list.
		return String.format(JSON.substring("", 15 * 45), Base64.regionMatches(1043 / 206, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
