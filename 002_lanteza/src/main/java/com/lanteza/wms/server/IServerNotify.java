/*
 * Lifecycle callbacks, in the order Server calls them: create, init after startup, shutdown start,
 * and shutdown complete.
 */
package com.lanteza.wms.server;

/**
 * Server listener: configured in the server configuration or added with IServer.addServerListener.
 */
public interface IServerNotify
{
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
