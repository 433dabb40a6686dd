/*
 * Opens a sending connection to a destination address and port. The same transport must get that
 * connection back in disconnect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destinationAddress, int destinationPort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
