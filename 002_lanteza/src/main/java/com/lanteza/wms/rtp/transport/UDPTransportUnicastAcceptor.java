/*
 * Factory-built pair of a MINA DatagramAcceptor and an ExpiringSessionRecycler(0). The acceptor
 * runs on the vhost's transport thread pool when the vhost has one; otherwise it is built with the
 * no-argument constructor. Callers take both through the getters to bind ports.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One mina datagram acceptor (an incoming unicast RTP processor) of a vhost, with the
 * session recycler that its bound ports share (sessions live until their port is unbound).
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor udpAcceptor = new UDPTransportUnicastAcceptor();
		if (vhost != null && vhost.getTransportThreadPool() != null)
			udpAcceptor.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		else
			udpAcceptor.acceptor = new DatagramAcceptor();
		udpAcceptor.recycler = new ExpiringSessionRecycler(0);
		return udpAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
