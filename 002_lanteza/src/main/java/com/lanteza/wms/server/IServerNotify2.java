/*
 * Server.start tests each listener with instanceof and calls onServerConfigLoaded only on this
 * subtype.
 */
package com.lanteza.wms.server;

/**
 * Server listener that is also told once the server configuration has been read, before the
 * vhosts start.
 */
public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
