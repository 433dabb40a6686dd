/*
 * Routes the datagrams of one multicast group to its handler through a private UDPRunner. The
 * group's messages are therefore handled one at a time in arrival order, even on a shared
 * executor. Packets are counted with an atomic counter.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * A multicast group joined on a shared listener port, with the handler its datagrams go to.
 */
public class RTPMulticastGroup
{
	private String remoteHost = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private Executor executor = null;
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String remoteHost, int port, IUDPMessageHandler handler)
	{
		this.remoteHost = remoteHost;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer message)
	{
		synchronized(this)
		{
			// The runner follows whichever executor the latest call passes. The check under the
			// lock avoids resetting it when the executor has not changed.
			if (this.executor != executor)
			{
				this.executor = executor;
				runner.setExecutor(executor);
			}
		}
		runner.handleMessage(remoteAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

}
