/*
 * Pairs a client with the shared object version it last received; the client reference is fixed
 * after construction, while the version may change.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the version of the shared object it last got
 * (-1: none yet).
 */
public class SharedObjectClient
{
	private IClient client = null;
	// -1 until the client got the whole shared object
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Synchronized with setVersion, so a thread reading the version sees the latest value another
	 * thread wrote.
	 */
	public synchronized int getVersion()
	{
		return version;
	}

	public synchronized void setVersion(int version)
	{
		this.version = version;
	}
}
