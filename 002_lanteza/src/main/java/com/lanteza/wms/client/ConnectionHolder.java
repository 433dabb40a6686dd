/*
 * Pairs a client, which may be null, with an integer connection kind on top of LicenseHolder's
 * take-once, release-once accepted or rejected state, so a connection count can track all three
 * together.
 */
package com.lanteza.wms.client;

/**
 * One connection counted by a ConnectionCounter: its client (if any), its kind (the index of
 * the vhost's per type counter), and taken once as accepted or rejected, as a LicenseHolder is.
 */
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	/**
	 * Stays 0 until setConnectionType is called.
	 */
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
