/*
 * Callbacks for shared objects being created and destroyed and for clients connecting to or
 * disconnecting from one; listeners register through ISharedObjects.addSharedObjectListener.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Listener for the shared objects of an application instance and their clients.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);

	public void onSharedObjectDestroy(ISharedObject so);

	public void onSharedObjectConnect(ISharedObject so, IClient client);

	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
