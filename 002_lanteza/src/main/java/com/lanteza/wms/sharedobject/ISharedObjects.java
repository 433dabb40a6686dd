/*
 * Registry of an application instance's shared objects keyed by name, with a storage directory, a
 * load step, client removal and create, destroy, connect and disconnect listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * The shared objects (persistent or not) of an application instance, by name.
 */
public interface ISharedObjects
{
	public ISharedObject get(String name);

	public void put(String name, ISharedObject so);

	public void removeClient(IClient client);

	public String getStorageDir();

	public void setStorageDir(String dir);

	public void load();

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
