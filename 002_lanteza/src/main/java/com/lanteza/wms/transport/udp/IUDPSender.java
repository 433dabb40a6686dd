/*
 * Target that UDPSender calls to send one queued, copied datagram slice.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] message, int offset, int length);
}
