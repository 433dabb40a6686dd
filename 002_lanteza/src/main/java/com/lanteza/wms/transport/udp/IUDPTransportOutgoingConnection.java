/*
 * Handle that sends a slice of a byte array as one datagram.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] message, int offset, int length);
}
