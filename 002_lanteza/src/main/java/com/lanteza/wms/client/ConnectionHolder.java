package com.lanteza.wms.client;

/**
 * One connection counted by a ConnectionCounter: its client (if any), its kind (the index of
 * the vhost's per type counter) and whether it has been taken as accepted or rejected.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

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

	/**
	 * Takes the connection as accepted or rejected; false if it was already taken.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection: returns {was taken, was accepted}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] { grabbed, grabbed && accepted };
		grabbed = false;
		accepted = false;
		return ret;
	}
}
