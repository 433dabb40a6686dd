/*
 * Adapter that lets code holding an IUDPTransportSession send through an RTPMulticastListener.
 * Before init, or after init with null, writes are dropped without notice.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast group listener: writes are queued on the listener,
 * which sends them to the group from its own thread.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteSocketAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, len, remoteSocketAddress);
	}
}
