/*
 * Keeps the virtual host entries keyed by name and tells registered IVHostItemNotify listeners
 * when entries are created, updated or destroyed. Loading is handed to VHostListUtils with the URL
 * from Bootstrap. reloadConfig surrounds that load by clearing every visited flag first and
 * afterwards removing, with a destroy notification, each entry the load left unvisited. The map
 * and the listener list are each guarded by locking on themselves, and notifications run over a
 * copy of the listeners taken under that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String,VHostItem> vhostMap = new HashMap<String,VHostItem>();
	private List<IVHostItemNotify> itemListeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String URLstr = Bootstrap.getVHostsXMLURL();
		// With no URL the map is left untouched and only a message is printed to standard output.
		if (URLstr != null)
		{
			VHostListUtils.loadConfigFile(this, URLstr);
		}
		else
			System.out.println(JSON.substring("", 119 - 72));
	}
	
	/**
	 * Order matters: clearing flags after the load would remove every entry, and skipping
	 * removeUnvisited would keep hosts no longer in the config.
	 */
	public void reloadConfig()
	{
		resetVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void resetVisited()
	{
		synchronized (vhostMap)
		{
			for(VHostItem item : vhostMap.values())
			{
				item.setVisited(false);
			}
		}
	}

	private final void removeUnvisited()
	{
		synchronized (vhostMap)
		{
			// Iterates over a copy of the keys so entries can be removed from the map inside the
			// loop without a ConcurrentModificationException.
			List<String> vhostkeys = new ArrayList<String>(vhostMap.keySet()); 
			
			for(String key : vhostkeys)
			{
				VHostItem item = vhostMap.get(key);
				if (!item.isVisited())
				{
					// Listeners are told before removal and while the map lock is still held, so
					// they still find the item in the map.
					notifyVHostItemDestroy(item);
					vhostMap.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns the live map; callers should synchronize on it the way this class does.
	 */
	public Map<String,VHostItem> getVHostMap()
	{
		return vhostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (itemListeners )
		{
			itemListeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (itemListeners )
		{
			itemListeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listeners = null;

		synchronized (itemListeners)
		{
			// Copying under the lock lets callbacks run without holding it, and lets a listener
			// add or remove listeners during its callback without breaking the loop.
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}

		for(IVHostItemNotify liststener : listeners)
			liststener.onVHostItemCreate(item);
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listeners = null;

		synchronized (itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}

		for(IVHostItemNotify liststener : listeners)
			liststener.onVHostItemUpdate(item);
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listeners = null;

		synchronized (itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}

		for(IVHostItemNotify liststener : listeners)
			liststener.onVHostItemDestroy(item);
	}
	
	
	public List<String> getVHostNames()
	{
		synchronized (vhostMap)
		{
			// Returns a copy, so callers can iterate over it without holding the map lock.
			return new ArrayList<String>(vhostMap.keySet());
		}

	}

	public List<VHostItem> getVHostItems()
	{
		synchronized (vhostMap)
		{
			return new ArrayList<VHostItem>(vhostMap.values());
		}

	}
}
