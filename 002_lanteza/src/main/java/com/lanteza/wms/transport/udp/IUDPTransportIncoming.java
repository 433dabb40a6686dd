/*
 * Binds a message handler to a receiving address and port and returns a connection handle, which
 * unbind later takes back. getConnectionCount reports how many connections the transport holds.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportIncoming
{
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
