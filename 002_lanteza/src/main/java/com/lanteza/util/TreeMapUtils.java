/*
 * Null-tolerant ceiling lookup, and copying of a key range out of a TreeMap.
 */
package com.lanteza.util;

import java.util.TreeMap;

/**
 * TreeMap helpers.
 */
public class TreeMapUtils
{
	/**
	 * The least key greater than or equal to key, or null if there is none.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		return map.ceilingKey(key);
	}

	/**
	 * A new TreeMap holding the entries of map from fromKey to toKey; changing it leaves map unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// Reuses the source comparator so the copy orders keys the same way; without one, keys are
		// compared as Comparable.
		TreeMap<K, V> ret = new TreeMap<K, V>(map.comparator());
		// an empty range (fromKey after toKey) copies nothing
		if (ret.comparator() != null ? ret.comparator().compare(fromKey, toKey) > 0 : ((Comparable<? super K>)fromKey).compareTo(toKey) > 0)
			return ret;
		// subMap throws IllegalArgumentException when fromKey is after toKey, which the check
		// above avoids. putAll copies the view's entries but not the value objects.
		ret.putAll(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
		return ret;
	}
}
