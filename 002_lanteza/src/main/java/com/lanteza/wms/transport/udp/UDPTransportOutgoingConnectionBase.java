/*
 * Abstract because sendMessage is left to concrete subclasses. Its public fields are read and set
 * directly, without locking.
 */
package com.lanteza.wms.transport.udp;

/**
 * Common state of an outgoing unicast or multicast connection: the transport that made it,
 * whether it is multicast, and whether it is still open (cleared on disconnect).
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;
}
