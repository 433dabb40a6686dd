/*
 * Plain holder of a joined group's owner and listener. isOpen starts true, and all fields are
 * public, so the owner reads and updates them directly.
 */
package com.lanteza.wms.transport.udp;

/**
 * A multicast group joined by MulticastIncoming, with the listener thread that receives it.
 */
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
