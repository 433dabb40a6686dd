/*
 * Groups values under keys by keeping one ArrayList per key in a LinkedHashMap. Keys stay in the
 * order they were first put, values stay in put order, and duplicate values are kept.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps a list of values per key, in the order they were put.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	/**
	 * Adds value to the values of key.
	 */
	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The values of key; an empty list if there are none.
	 */
	public ArrayList<V> get(K key)
	{
		// A missing key gets a fresh empty list that is not stored, so adding to it changes
		// nothing; a present key returns the stored list itself.
		ArrayList<V> values = map.get(key);
		return values == null ? new ArrayList<V>() : values;
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	/**
	 * Number of keys.
	 */
	public int size()
	{
		return map.size();
	}
}
