/*
 * Maps names to AuthenticationItem objects, with every access holding the object's lock so that
 * threads can read and register methods at the same time.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/*
 * The authentication methods a vhost knows, by name, as read from its authentication configuration.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// Returns null for an unknown name.
		return items.get(name);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	/**
	 * A second put under the same name replaces the earlier item.
	 */
	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		items.put(name, authenticationItem);
	}
}
