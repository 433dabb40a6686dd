package com.lanteza.wms.transport.udp;

/**
 * A port or multicast group bound by an IUDPTransportIncoming; handed back to it to unbind.
 */
public interface IUDPTransportIncomingConnection
{
}
