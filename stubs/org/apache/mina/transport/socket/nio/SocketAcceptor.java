// Stub: replacement of MINA 1.1.7's SocketAcceptor with the addition the project calls (suspend(SocketAddress): stop accepting on an address, keeping its sessions).
package org.apache.mina.transport.socket.nio;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoAcceptor;
import org.apache.mina.util.NamePreservingRunnable;
import org.apache.mina.util.NewThreadExecutor;

/**
 * Accepts TCP connections on the addresses bound to it. Each bound address has a server channel
 * registered with one selector, watched by one worker run on the executor while anything is bound;
 * each accepted connection becomes a session handed to one of the I/O processors in turn.
 *
 * suspend(address) closes the address's server channel and keeps everything else: the address stays
 * managed, its sessions stay connected, and a later bind of the address takes connections again;
 * unbind(address) of a suspended address ends it as unbind does a bound one.
 */
public class SocketAcceptor extends BaseIoAcceptor
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final Executor executor;
	private final Object lock = new Object();
	private final String threadName;
	private final SocketIoProcessor[] ioProcessors;
	private final Queue<Runnable> selectorTasks = new ConcurrentLinkedQueue<Runnable>();
	// guarded by lock
	private final Map<SocketAddress, Binding> bindings = new HashMap<SocketAddress, Binding>();
	private final SocketAcceptorConfig defaultConfig = new SocketAcceptorConfig();
	private Selector selector;
	private boolean workerRunning;
	private volatile Thread workerThread;
	private int processorDistributor;

	public SocketAcceptor()
	{
		this(1, new NewThreadExecutor());
	}

	public SocketAcceptor(int processorCount, Executor executor)
	{
		if (processorCount < 1)
			throw new IllegalArgumentException("Must have at least one processor");
		if (executor == null)
			throw new NullPointerException("executor");
		this.executor = executor;
		int id = nextId.incrementAndGet();
		threadName = "SocketAcceptor-" + id;
		ioProcessors = new SocketIoProcessor[processorCount];
		for (int i = 0; i < processorCount; i++)
			ioProcessors[i] = new SocketIoProcessor("SocketAcceptorIoProcessor-" + id + "." + i, executor);
	}

	public SocketAcceptorConfig getDefaultConfig()
	{
		return defaultConfig;
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (handler == null)
			throw new NullPointerException("handler");
		if (address != null && !(address instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unexpected address type: " + address.getClass());
		if (config == null)
			config = getDefaultConfig();
		SocketAcceptorConfig acceptorConfig = config instanceof SocketAcceptorConfig ? (SocketAcceptorConfig)config : getDefaultConfig();

		ServerSocketChannel channel = ServerSocketChannel.open();
		SocketAddress serviceAddress;
		try
		{
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(acceptorConfig.isReuseAddress());
			channel.socket().setReceiveBufferSize(acceptorConfig.getSessionConfig().getReceiveBufferSize());
			InetSocketAddress inetAddress = address == null ? new InetSocketAddress(0) : (InetSocketAddress)address;
			channel.socket().bind(inetAddress, acceptorConfig.getBacklog());
			// an address with no port is known by the port it got
			serviceAddress = inetAddress.getPort() == 0 ? channel.socket().getLocalSocketAddress() : inetAddress;

			synchronized (lock)
			{
				Binding binding = bindings.get(serviceAddress);
				if (binding != null && binding.channel != null)
					throw new IOException("Address already bound: " + serviceAddress);
				if (binding == null)
				{
					binding = new Binding(serviceAddress, handler, config);
					bindings.put(serviceAddress, binding);
				}
				else
				{
					// a suspended address taking connections again
					binding.handler = handler;
					binding.config = config;
				}
				binding.channel = channel;
				final Binding registered = binding;
				final ServerSocketChannel registeredChannel = channel;
				// Unlike MINA 1.1.7, whose bind has the worker open, bind and register the server
				// channel and waits for it, rethrowing any failure, this stub binds on the
				// caller's thread and only queues the registration. So bind returns before the
				// worker has registered the channel, and a registration failure goes to the
				// ExceptionMonitor rather than to the caller.
				runOnSelector(new Runnable()
				{
					public void run()
					{
						try
						{
							if (registeredChannel.isOpen())
								registeredChannel.register(selector, SelectionKey.OP_ACCEPT, registered);
						}
						catch (IOException e)
						{
							ExceptionMonitor.getInstance().exceptionCaught(e);
						}
					}
				});
			}
		}
		catch (IOException e)
		{
			closeQuietly(channel);
			throw e;
		}
		catch (RuntimeException e)
		{
			closeQuietly(channel);
			throw e;
		}

		getListeners().fireServiceActivated(this, serviceAddress, handler, config);
	}

	/**
	 * Stops accepting on the address: its server channel is closed, while the address stays managed
	 * and its sessions go on. Suspending a suspended address does nothing.
	 */
	public void suspend(SocketAddress address)
	{
		if (address == null)
			throw new NullPointerException("address");
		CountDownLatch closed;
		synchronized (lock)
		{
			Binding binding = bindings.get(address);
			if (binding == null)
				throw new IllegalArgumentException("Address not bound: " + address);
			closed = closeChannel(binding);
		}
		awaitClosed(closed);
	}

	public void unbind(SocketAddress address)
	{
		if (address == null)
			throw new NullPointerException("address");
		Binding binding;
		CountDownLatch closed;
		synchronized (lock)
		{
			binding = bindings.remove(address);
			if (binding == null)
				throw new IllegalArgumentException("Address not bound: " + address);
			closed = closeChannel(binding);
		}
		awaitClosed(closed);
		// closes the address's sessions if its config says so
		getListeners().fireServiceDeactivated(this, binding.address, binding.handler, binding.config);
	}

	public void unbindAll()
	{
		List<SocketAddress> addresses;
		synchronized (lock)
		{
			addresses = new ArrayList<SocketAddress>(bindings.keySet());
		}
		for (SocketAddress address : addresses)
		{
			try
			{
				unbind(address);
			}
			catch (IllegalArgumentException e)
			{
				// unbound meanwhile
			}
		}
	}

	// under lock: has the worker close the binding's server channel (and drop it from the selector); null if it had none
	private CountDownLatch closeChannel(Binding binding)
	{
		final ServerSocketChannel channel = binding.channel;
		if (channel == null)
			return null;
		binding.channel = null;
		final CountDownLatch closed = new CountDownLatch(1);
		runOnSelector(new Runnable()
		{
			public void run()
			{
				try
				{
					SelectionKey key = channel.keyFor(selector);
					if (key != null)
						key.cancel();
					closeQuietly(channel);
					// lets the selector drop the cancelled key, which frees the port
					selector.selectNow();
				}
				catch (IOException e)
				{
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
				finally
				{
					closed.countDown();
				}
			}
		});
		return closed;
	}

	// waits until the worker has closed a server channel (not on the worker itself, which would wait for itself)
	private void awaitClosed(CountDownLatch closed)
	{
		if (closed == null || Thread.currentThread() == workerThread)
			return;
		try
		{
			closed.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// under lock: queues a task for the worker, starting the worker if it is not running
	private void runOnSelector(Runnable task)
	{
		selectorTasks.add(task);
		if (!workerRunning)
		{
			try
			{
				selector = Selector.open();
			}
			catch (IOException e)
			{
				selectorTasks.remove(task);
				throw new RuntimeException("Cannot open a selector", e);
			}
			workerRunning = true;
			executor.execute(new NamePreservingRunnable(new Worker(selector), threadName));
		}
		else
			selector.wakeup();
	}

	private SocketIoProcessor nextProcessor()
	{
		synchronized (lock)
		{
			if (processorDistributor >= ioProcessors.length)
				processorDistributor = 0;
			return ioProcessors[processorDistributor++];
		}
	}

	private void accept(SelectionKey key)
	{
		Binding binding = (Binding)key.attachment();
		SocketChannel ch = null;
		try
		{
			ServerSocketChannel serverChannel = (ServerSocketChannel)key.channel();
			ch = serverChannel.accept();
			if (ch == null)
				return;
			SocketSessionImpl session = new SocketSessionImpl(this, nextProcessor(), getListeners(), binding.config, ch, binding.handler, binding.address);
			getFilterChainBuilder().buildFilterChain(session.getFilterChain());
			binding.config.getFilterChainBuilder().buildFilterChain(session.getFilterChain());
			binding.config.getThreadModel().buildFilterChain(session.getFilterChain());
			session.getIoProcessor().addNew(session);
		}
		catch (Throwable t)
		{
			ExceptionMonitor.getInstance().exceptionCaught(t);
			closeQuietly(ch);
		}
	}

	private static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			ExceptionMonitor.getInstance().exceptionCaught(e);
		}
	}

	// an address bound to this acceptor; channel is null while it is suspended
	private static final class Binding
	{
		final SocketAddress address;
		IoHandler handler;
		IoServiceConfig config;
		ServerSocketChannel channel;

		Binding(SocketAddress address, IoHandler handler, IoServiceConfig config)
		{
			this.address = address;
			this.handler = handler;
			this.config = config;
		}
	}

	// selects on the server channels, runs the queued tasks, and ends once nothing is left to watch
	private final class Worker implements Runnable
	{
		private final Selector workerSelector;

		Worker(Selector workerSelector)
		{
			this.workerSelector = workerSelector;
		}

		public void run()
		{
			workerThread = Thread.currentThread();
			while (true)
			{
				try
				{
					workerSelector.select(1000);

					Runnable task;
					while ((task = selectorTasks.poll()) != null)
						task.run();

					Iterator<SelectionKey> it = workerSelector.selectedKeys().iterator();
					while (it.hasNext())
					{
						SelectionKey key = it.next();
						it.remove();
						if (key.isValid() && key.isAcceptable())
							accept(key);
					}

					synchronized (lock)
					{
						if (selectorTasks.isEmpty() && !hasChannel())
						{
							workerRunning = false;
							workerThread = null;
							selector = null;
							closeQuietly(workerSelector);
							return;
						}
					}
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						// go on
					}
				}
			}
		}

		private boolean hasChannel()
		{
			for (Binding binding : bindings.values())
			{
				if (binding.channel != null)
					return true;
			}
			return false;
		}
	}
}
