/*
 * Listener contract for a net connection's session life cycle: called as the session opens, goes
 * idle and closes, with that session passed in.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Notified of a net connection's session opening, closing and idle periods.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);

	public void onSessionOpened(INetConnection netConnection, IoSession session);

	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
