/*
 * Wraps a HashMap of store definitions keyed by name, and lookups give null for an unknown name.
 * getDvrStoreDefs hands out the live map, which is the only way to add entries here.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR stores defined for a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList" + dvrStoreDefs;
	}
}
