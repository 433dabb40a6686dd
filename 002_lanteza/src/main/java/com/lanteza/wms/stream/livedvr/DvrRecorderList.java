/*
 * A HashMap keyed by recorder name: getDvrRecorderDefs exposes the map itself for filling,
 * getDvrRecorderDef returns null for an unknown name, and containsDvrRecorderDef tells a missing
 * name from one mapped to null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR recorders defined for a virtual host, by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
