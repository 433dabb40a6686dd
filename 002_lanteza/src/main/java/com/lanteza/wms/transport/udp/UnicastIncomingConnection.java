/*
 * Ties a bound unicast port to the mina DatagramAcceptor that receives it, to connectorIndex as
 * the owner assigned it, and to the RTPUDPHandler adapter in use. The fields are public so the
 * owner can read them back when unbinding.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A unicast port bound by UnicastIncoming on one of its mina acceptors.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	// the address the acceptor bound for this connection
	public SocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
