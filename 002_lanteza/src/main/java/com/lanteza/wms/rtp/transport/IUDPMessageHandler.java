/*
 * Receives the open and close events of a UDP transport's session, and each incoming message
 * together with its sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession transportSession);
	public void sessionClosed(IUDPTransportSession transportSession);
	public void handleMessage(SocketAddress remoteAddress, Object message);
}
