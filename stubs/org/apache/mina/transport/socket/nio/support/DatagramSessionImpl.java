// Stub: public replacement for mina 1.1.7's package-private UDP session, so the RTP/UDP code can name it; keeps the members mina's datagram acceptor, connector and filter chain call and hands the socket options on to the DatagramChannel.
package org.apache.mina.transport.socket.nio.support;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.common.BroadcastIoSession;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.transport.socket.nio.DatagramServiceConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class DatagramSessionImpl extends BaseIoSession implements BroadcastIoSession
{
	private final IoService service;
	private final IoServiceConfig serviceConfig;
	private final DatagramSessionConfig config = new SessionConfigImpl();
	private final DatagramService managerDelegate;
	private final DatagramFilterChain filterChain;
	private final DatagramChannel channel;
	private final Queue<WriteRequest> writeRequestQueue = new ConcurrentLinkedQueue<WriteRequest>();
	private final IoHandler handler;
	private final SocketAddress localAddress;
	private final SocketAddress serviceAddress;
	private SocketAddress remoteAddress;
	private SelectionKey key;
	private int readBufferSize;

	DatagramSessionImpl(IoService service, DatagramService managerDelegate, IoServiceConfig serviceConfig, DatagramChannel channel, IoHandler handler, SocketAddress serviceAddress, SocketAddress localAddress)
	{
		this.service = service;
		this.managerDelegate = managerDelegate;
		this.filterChain = new DatagramFilterChain(this);
		this.channel = channel;
		this.handler = handler;
		this.remoteAddress = channel.socket().getRemoteSocketAddress();
		this.serviceAddress = serviceAddress;
		this.localAddress = localAddress;
		this.serviceConfig = serviceConfig;

		// take the service's datagram settings onto this session's channel
		IoSessionConfig sessionConfig = serviceConfig.getSessionConfig();
		if (sessionConfig instanceof DatagramSessionConfig)
		{
			DatagramSessionConfig cfg = (DatagramSessionConfig)sessionConfig;
			config.setBroadcast(cfg.isBroadcast());
			config.setReceiveBufferSize(cfg.getReceiveBufferSize());
			config.setReuseAddress(cfg.isReuseAddress());
			config.setSendBufferSize(cfg.getSendBufferSize());
			if (config.getTrafficClass() != cfg.getTrafficClass())
				config.setTrafficClass(cfg.getTrafficClass());
		}
	}

	public IoService getService()
	{
		return service;
	}

	public IoServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}

	public IoSessionConfig getConfig()
	{
		return config;
	}

	DatagramService getManagerDelegate()
	{
		return managerDelegate;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	DatagramChannel getChannel()
	{
		return channel;
	}

	SelectionKey getSelectionKey()
	{
		return key;
	}

	void setSelectionKey(SelectionKey key)
	{
		this.key = key;
	}

	public IoHandler getHandler()
	{
		return handler;
	}

	@Override
	protected void close0()
	{
		IoServiceConfig cfg = getServiceConfig();
		if (cfg instanceof DatagramServiceConfig)
			((DatagramServiceConfig)cfg).getSessionRecycler().remove(this);
		filterChain.fireFilterClose(this);
	}

	Queue<WriteRequest> getWriteRequestQueue()
	{
		return writeRequestQueue;
	}

	@Override
	protected void write0(WriteRequest writeRequest)
	{
		filterChain.fireFilterWrite(this, writeRequest);
	}

	public TransportType getTransportType()
	{
		return TransportType.DATAGRAM;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	void setRemoteAddress(SocketAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getServiceAddress()
	{
		return serviceAddress;
	}

	@Override
	protected void updateTrafficMask()
	{
		managerDelegate.updateTrafficMask(this);
	}

	int getReadBufferSize()
	{
		return readBufferSize;
	}

	// the session's socket options, read from and written to its channel
	private class SessionConfigImpl extends DatagramSessionConfigImpl implements DatagramSessionConfig
	{
		@Override
		public int getReceiveBufferSize()
		{
			try
			{
				return channel.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public void setReceiveBufferSize(int receiveBufferSize)
		{
			if (!DatagramSessionConfigImpl.isSetReceiveBufferSizeAvailable())
				return;
			try
			{
				channel.socket().setReceiveBufferSize(receiveBufferSize);
				// the socket may round the size: read buffers follow what it took
				readBufferSize = channel.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public boolean isBroadcast()
		{
			try
			{
				return channel.socket().getBroadcast();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public void setBroadcast(boolean broadcast)
		{
			try
			{
				channel.socket().setBroadcast(broadcast);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public int getSendBufferSize()
		{
			try
			{
				return channel.socket().getSendBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public void setSendBufferSize(int sendBufferSize)
		{
			if (!DatagramSessionConfigImpl.isSetSendBufferSizeAvailable())
				return;
			try
			{
				channel.socket().setSendBufferSize(sendBufferSize);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public boolean isReuseAddress()
		{
			try
			{
				return channel.socket().getReuseAddress();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public void setReuseAddress(boolean reuseAddress)
		{
			try
			{
				channel.socket().setReuseAddress(reuseAddress);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public int getTrafficClass()
		{
			if (!DatagramSessionConfigImpl.isGetTrafficClassAvailable())
				return 0;
			try
			{
				return channel.socket().getTrafficClass();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		@Override
		public void setTrafficClass(int trafficClass)
		{
			if (!DatagramSessionConfigImpl.isSetTrafficClassAvailable())
				return;
			try
			{
				channel.socket().setTrafficClass(trafficClass);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}
	}
}
