/*
 * Factory-built pair of a MINA DatagramConnector and an ExpiringSessionRecycler(0). The connector
 * runs on the vhost's transport thread pool when the vhost has one; otherwise it is built with the
 * no-argument constructor. Callers take both through the getters to open connections.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One mina datagram connector (an outgoing unicast RTP processor) of a vhost, with the
 * session recycler that its connections share (sessions live until they are closed).
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector udpConnector = new UDPTransportUnicastConnector();
		if (vhost != null && vhost.getTransportThreadPool() != null)
			udpConnector.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		else
			udpConnector.connector = new DatagramConnector();
		udpConnector.recycler = new ExpiringSessionRecycler(0);
		return udpConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
