/*
 * Contract for a UDP transport that binds local ports and unbinds them singly or all at once. Each
 * bind takes a handler, an optional remote end and a direction, and returns the bound address.
 * That address is the key for unbind and for the packet counters. The setters carry the shared
 * context that copyContext copies from one transport to another.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String remoteAddress, int remotePort, int direction);
	public void unbind(InetSocketAddress bindAddress);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress bindAddress);
	public long getSentPacketCount(InetSocketAddress bindAddress);
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}
