/*
 * Callbacks for ConnectionCounter events. Each receives the counter, the ConnectionHolder, a Date
 * and a long stamp; rejects add an int reason, and disconnects tell whether the connection had
 * been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * Listener for the accepts, rejects and disconnects a ConnectionCounter counts.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date time, long stamp);
}
