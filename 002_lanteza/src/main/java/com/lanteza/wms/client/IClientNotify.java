/*
 * Callbacks a listener receives for each client that connects, disconnects, is accepted or is
 * rejected, each given the IClient concerned.
 */
package com.lanteza.wms.client;

/**
 * Listener for the client connections of an application instance.
 */
public interface IClientNotify
{
	public void onClientConnect(IClient client);

	public void onClientDisconnect(IClient client);

	public void onClientAccept(IClient client);

	public void onClientReject(IClient client);
}
