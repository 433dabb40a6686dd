/*
 * Adapter that lets code holding an IUDPTransportSession send through an RTPUDPListener. Before
 * init, or after init with null, writes are dropped without notice.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a plain UDP socket listener: writes are queued on the listener,
 * which sends them from its own thread.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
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
