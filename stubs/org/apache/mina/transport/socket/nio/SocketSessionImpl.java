// Stub: replacement of MINA 1.1.7's SocketSessionImpl with the addition the project needs (the read buffer size of its SocketSessionConfig: the size each read of the I/O processor goes into).
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.BaseIoSessionConfig;
import org.apache.mina.common.support.IoServiceListenerSupport;

/**
 * A TCP session: its channel, filter chain, write queue and settings, served by one I/O processor.
 * The service's session settings are put on the channel when the session is made. The processor
 * reads into a buffer of {@link #getReadBufferSize()} bytes: the read buffer size of the session's
 * settings when that is above 0, else a size the processor adapts (from 1024 bytes, halved after
 * a short read down to 64, doubled after a full one up to twice the receive buffer).
 */
class SocketSessionImpl extends BaseIoSession
{
	private static final int INITIAL_READ_BUFFER_SIZE = 1024;
	private static final int MINIMUM_READ_BUFFER_SIZE = 64;

	private final IoService manager;
	private final IoServiceConfig serviceConfig;
	private final SocketSessionConfig config = new SessionConfigImpl();
	private final SocketIoProcessor ioProcessor;
	private final SocketFilterChain filterChain;
	private final SocketChannel ch;
	private final Queue<WriteRequest> writeRequestQueue;
	private final IoHandler handler;
	private final SocketAddress remoteAddress;
	private final SocketAddress localAddress;
	private final SocketAddress serviceAddress;
	private final IoServiceListenerSupport serviceListeners;
	private SelectionKey key;
	// set by the session's settings (0: adapted by the processor)
	private volatile int fixedReadBufferSize;
	private int readBufferSize = INITIAL_READ_BUFFER_SIZE;
	// a size just grown or shrunk is kept for one more read before it shrinks
	private boolean deferDecreaseReadBufferSize = true;

	SocketSessionImpl(IoService service, SocketIoProcessor ioProcessor, IoServiceListenerSupport serviceListeners, IoServiceConfig serviceConfig, SocketChannel ch, IoHandler defaultHandler, SocketAddress serviceAddress)
	{
		this.manager = service;
		this.serviceListeners = serviceListeners;
		this.ioProcessor = ioProcessor;
		this.filterChain = new SocketFilterChain(this);
		this.ch = ch;
		this.writeRequestQueue = new ConcurrentLinkedQueue<WriteRequest>();
		this.handler = defaultHandler;
		this.remoteAddress = ch.socket().getRemoteSocketAddress();
		this.localAddress = ch.socket().getLocalSocketAddress();
		this.serviceAddress = serviceAddress;
		this.serviceConfig = serviceConfig;

		// the service's settings onto this session's channel
		IoSessionConfig sessionConfig = serviceConfig.getSessionConfig();
		if (sessionConfig instanceof SocketSessionConfig)
		{
			SocketSessionConfig cfg = (SocketSessionConfig)sessionConfig;
			config.setKeepAlive(cfg.isKeepAlive());
			config.setOobInline(cfg.isOobInline());
			config.setReceiveBufferSize(cfg.getReceiveBufferSize());
			config.setReuseAddress(cfg.isReuseAddress());
			config.setSendBufferSize(cfg.getSendBufferSize());
			config.setSoLinger(cfg.getSoLinger());
			config.setTcpNoDelay(cfg.isTcpNoDelay());
			if (config.getTrafficClass() != cfg.getTrafficClass())
				config.setTrafficClass(cfg.getTrafficClass());
			config.setReadBufferSize(cfg.getReadBufferSize());
		}
	}

	public IoService getService()
	{
		return manager;
	}

	public IoServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}

	public IoSessionConfig getConfig()
	{
		return config;
	}

	SocketIoProcessor getIoProcessor()
	{
		return ioProcessor;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	SocketChannel getChannel()
	{
		return ch;
	}

	IoServiceListenerSupport getServiceListeners()
	{
		return serviceListeners;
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
		return TransportType.SOCKET;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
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
		ioProcessor.updateTrafficMask(this);
	}

	// the size of the buffer the processor reads into next
	int getReadBufferSize()
	{
		int fixed = fixedReadBufferSize;
		return fixed > 0 ? fixed : readBufferSize;
	}

	// after a read that filled the buffer (a set size stays as set)
	void increaseReadBufferSize()
	{
		if (fixedReadBufferSize > 0)
			return;
		int newReadBufferSize = readBufferSize << 1;
		if (newReadBufferSize <= (((SocketSessionConfig)getConfig()).getReceiveBufferSize() << 1))
			setAdaptedReadBufferSize(newReadBufferSize);
	}

	// after a read that filled less than half the buffer (a set size stays as set)
	void decreaseReadBufferSize()
	{
		if (fixedReadBufferSize > 0)
			return;
		if (deferDecreaseReadBufferSize)
		{
			deferDecreaseReadBufferSize = false;
			return;
		}
		if (readBufferSize > MINIMUM_READ_BUFFER_SIZE)
			setAdaptedReadBufferSize(readBufferSize >>> 1);
	}

	private void setAdaptedReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
		this.deferDecreaseReadBufferSize = true;
	}

	// the session's settings, read from and written to its channel; the read buffer size is the session's own
	private class SessionConfigImpl extends BaseIoSessionConfig implements SocketSessionConfig
	{
		public boolean isKeepAlive()
		{
			try
			{
				return ch.socket().getKeepAlive();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setKeepAlive(boolean on)
		{
			try
			{
				ch.socket().setKeepAlive(on);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public boolean isOobInline()
		{
			try
			{
				return ch.socket().getOOBInline();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setOobInline(boolean on)
		{
			try
			{
				ch.socket().setOOBInline(on);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public boolean isReuseAddress()
		{
			try
			{
				return ch.socket().getReuseAddress();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReuseAddress(boolean on)
		{
			try
			{
				ch.socket().setReuseAddress(on);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getSoLinger()
		{
			try
			{
				return ch.socket().getSoLinger();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setSoLinger(int linger)
		{
			try
			{
				if (linger < 0)
					ch.socket().setSoLinger(false, 0);
				else
					ch.socket().setSoLinger(true, linger);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public boolean isTcpNoDelay()
		{
			try
			{
				return ch.socket().getTcpNoDelay();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setTcpNoDelay(boolean on)
		{
			try
			{
				ch.socket().setTcpNoDelay(on);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getTrafficClass()
		{
			if (!SocketSessionConfigImpl.isGetTrafficClassAvailable())
				return 0;
			try
			{
				return ch.socket().getTrafficClass();
			}
			catch (SocketException e)
			{
				if (SocketSessionConfigImpl.isSetTrafficClassAvailable())
					throw new RuntimeIOException(e);
				return 0;
			}
		}

		public void setTrafficClass(int tc)
		{
			if (!SocketSessionConfigImpl.isSetTrafficClassAvailable())
				return;
			try
			{
				ch.socket().setTrafficClass(tc);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getSendBufferSize()
		{
			try
			{
				return ch.socket().getSendBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setSendBufferSize(int size)
		{
			if (!SocketSessionConfigImpl.isSetSendBufferSizeAvailable())
				return;
			try
			{
				ch.socket().setSendBufferSize(size);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getReceiveBufferSize()
		{
			try
			{
				return ch.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReceiveBufferSize(int size)
		{
			if (!SocketSessionConfigImpl.isSetReceiveBufferSizeAvailable())
				return;
			try
			{
				ch.socket().setReceiveBufferSize(size);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		// the set size of the session's read buffer (0: adapted by the processor)
		public int getReadBufferSize()
		{
			return fixedReadBufferSize;
		}

		public void setReadBufferSize(int size)
		{
			if (size < 0)
				throw new IllegalArgumentException("readBufferSize: " + size);
			fixedReadBufferSize = size;
		}
	}
}
