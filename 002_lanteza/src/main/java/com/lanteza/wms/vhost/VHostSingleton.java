/*
 * Holds a process-wide registry of virtual hosts by name and a list of lifecycle listeners.
 * getInstance with the create flag builds a VHost, passes it to the server set through setServer
 * and fires create events. init then initializes that vhost and fires init events, and shutdown
 * fires start events, shuts the vhost down, removes it and fires completion events. Each notify
 * method copies the listener list under its lock and calls the listeners outside it, so a listener
 * may add or remove listeners while being called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * A synchronized map; getInstance also locks on it to make its check-then-put a single step.
	 */
	private static Map hosts = Collections.synchronizedMap(new HashMap());
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	public static IVHost getInstance(String vhostName, boolean bCreateIfNotFound)
	{
		VHost vhost = null;
		synchronized (hosts)
		{
			// Because creation happens inside the lock, two callers cannot both create the same
			// name, and only the creating caller ends up with a non-null vhost and fires events.
			if (hosts.get(vhostName) == null && bCreateIfNotFound)
			{
				vhost = new VHost(vhostName);
				hosts.put(vhostName, vhost);
			}
		}
		// The server and listener callbacks run after the lock is released.
		if (vhost != null)
		{
			if (server != null)
			{
				((Server) server).onNewVHost(vhost);
			}
			notifyVHostCreate(vhost);
		}
		// Returns null when the name is absent and creation was not asked for.
		return (IVHost) hosts.get(vhostName);
	}

	/**
	 * Does nothing unless getInstance has already registered this name.
	 */
	public static void init(String vhostName, String serverHome)
	{
		IVHost vhost = (IVHost) hosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(serverHome);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, (IMediaStream) null, Base64.regionMatches(1411 / 248, "snh{}"), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) hosts.get(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, (IMediaStream) null, Base64.regionMatches(17 * 23, "q`fy\u007f"), "vhost-stop", 200, vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, (IMediaStream) null, Base64.regionMatches(1057 / 217, "rmit|"), "vhost-stop", 200, vhostName);
		}
		// The start and completion events fire even when no vhost has this name, and then they
		// pass null.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// The entry is removed only after vhost.shutdown, so lookups made during shutdown still
		// find it.
		hosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(hosts.keySet());
	}

	/**
	 * Drops the entry without shutting the vhost down or notifying listeners.
	 */
	public static void remove(String name)
	{
		hosts.remove(name);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Removes from the same list that addVHostListener fills.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		ArrayList list = null;
		synchronized (listeners)
		{
			list = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IVHostNotify listener = iterator.next();
			listener.onVHostClientConnect(vhost, client, requestFunction, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList list = null;
		synchronized (listeners)
		{
			list = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IVHostNotify listener = iterator.next();
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList list = null;
		synchronized (listeners)
		{
			list = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IVHostNotify listener = iterator.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList list = null;
		synchronized (listeners)
		{
			list = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IVHostNotify listener = iterator.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList list = null;
		synchronized (listeners)
		{
			list = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IVHostNotify listener = iterator.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
