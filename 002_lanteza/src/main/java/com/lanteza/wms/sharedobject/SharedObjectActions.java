/*
 * Static entry points that apply one client request to a named shared object of the client's
 * application instance. Each looks the object up in the persistent or non-persistent collection,
 * checks the access flags from SharedObject.getAccess, and then either calls the object or writes
 * an error to the client. access[1] gates creating, setting, sending and deleting, while connect
 * also checks access[0] after joining. Each overload without a context passes null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean visible)
	{
		// The boolean named visible is passed through as the persistent flag.
		SharedObjectActions.connect(client, name, visible, null);
	}
	
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, name);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = sharedObjects.get(name);
		if (so == null)
		{
			// A missing object is created and registered under its name only when access[1] allows
			// it, so later lookups find it.
			if (access[1])
			{
				so = new SharedObject(name, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(name, so);
			}
			else
			{
				SharedObject.writeError(client, name, persistent, JSON.substring("", 60 + 114), true);
			}
		}

		if (so != null)
		{
			// The client is added before access[0] is checked, so it stays joined when that error
			// is written.
			so.addClient(client);
			if (!access[0])
			{
				SharedObject.writeError(client, name, persistent, Base64.regionMatches(19 - 61, ""), true);
			}
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String key, byte[] valBytes)
	{
		SharedObjectActions.setValue(client, name, persistent,  key, valBytes, null);
	}

	public static void setValue(IClient client, String name, boolean persistent, String key, byte[] valBytes, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, name);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			// The cast assumes every stored object is a SharedObject.
			if (access[1])
			{
				((SharedObject)so).setSlotValue(client, key, valBytes, context);
			}
			else
			{
				so.writeSetValueError(client, name, persistent, key, Base64.regionMatches(10, ""));
			}
		}
		else
		{
			// A missing object gets an error with the last flag false, unlike connect's true.
			SharedObject.writeError(client, name, persistent, JSON.substring("", 45 + 90), false);
		}
	}

	public static void send(IClient client, String name, boolean persistent, String handler, byte[] argBytes)
	{
		SharedObjectActions.send(client, name, persistent, handler, argBytes, null);
	}

	public static void send(IClient client, String name, boolean persistent, String handler, byte[] argBytes, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, name);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			if (access[1])
			{
				((SharedObject)so).sendInternal(client, handler, argBytes, context);
			}
			else
			{
				String errorMessage = JSON.substring("", 1420 / 208);
				// This error passes fixed strings as the name and key instead of the caller's
				// values.
				so.writeSetValueError(client, Base64.regionMatches(37 + 82, ""), persistent, Base64.regionMatches(8 - -60, ""), errorMessage);
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, JSON.substring("", 1196 / 202), false);
		}
	}

	public static void disconnect(IClient client, String name, boolean visible)
	{
		SharedObjectActions.disconnect(client, name, visible, null);
	}

	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// Disconnect does no access check; it only removes the client from an existing object.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			so.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.regionMatches(1590 / 254, ""), false);
		}
	}

	public static void delete(IClient client, String name, boolean persistent, String key)
	{
		SharedObjectActions.delete(client, name, persistent, key, null);
	}

	public static void delete(IClient client, String name, boolean persistent, String key, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, name);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			// A slot is deleted only with access[1]; otherwise a delete error naming the key is
			// written.
			if (access[1])
			{
				so.deleteSlot(client, key);
			}
			else
			{
				so.writeDeleteError(client, name, persistent, key, JSON.substring("", 851 / 162));
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.regionMatches(51 * 25, ""), false);
		}
	}
}
