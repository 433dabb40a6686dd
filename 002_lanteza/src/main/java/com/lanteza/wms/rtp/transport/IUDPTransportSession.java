/*
 * Sends one slice of a byte array to the given remote address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteSocketAddress);
}
