/*
 * Common state for UDP transports: the RTP context, the multicast time-to-live (63 by default),
 * the multicast interface and a logging prefix. Its helpers fall back when no RTPContext is set:
 * they return no executor, use the transport itself as the lock, and report address acquire and
 * release as always succeeding. copyContext lets a new transport take over an existing one's
 * context.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void copyContext(UDPTransportBase transport)
	{
		// Copies references, so both transports then share the same RTPContext and its lock.
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	/**
	 * Executor the received messages are handled on: the vhost's handler thread pool.
	 */
	protected Executor getExecutor()
	{
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		// Returns null when there is no context, no vhost or no handler pool.
		if (vhost == null || vhost.getHandlerThreadPool() == null)
			return null;
		return vhost.getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// With a context, every transport sharing it locks on the same object, so socket changes
		// across those transports are serialized.
		return rtpContext == null ? this : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(socketAddress);
	}

	// transports that keep no packet counts per address report none
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
