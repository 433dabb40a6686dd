/*
 * Static helpers that treat null collections and maps as empty, plus floor lookups on a TreeMap
 * that answer null for a null map or key before the map is consulted.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	/**
	 * Number of elements, 0 for null.
	 */
	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key less than or equal to key, or null if there is none (or map is null).
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		// Returning early on a null key also keeps a null out of TreeMap.floorKey, which rejects
		// it under natural ordering.
		if (map == null || key == null)
			return null;
		return map.floorKey(key);
	}

	/**
	 * The value of the greatest key less than or equal to key, or null if there is none.
	 */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		// floorEntry finds key and value in one lookup; e.g. keys 0, 1000 and 2000 with key 1500
		// give the value stored at 1000.
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
