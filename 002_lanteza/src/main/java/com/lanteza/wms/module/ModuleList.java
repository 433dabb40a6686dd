/*
 * Wraps a LinkedHashMap from module name to ModuleItem, with every method synchronized on the
 * list. put replaces an entry with the same name and keeps its original position. getModuleItems
 * returns a snapshot that callers can iterate without holding the lock.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules loaded into an application instance, by name, in the order they were loaded.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem item)
	{
		moduleItems.put(name, item);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	/**
	 * A copy of the modules by name.
	 */
	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
