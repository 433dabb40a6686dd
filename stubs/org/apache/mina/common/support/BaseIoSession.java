// Stub: replacement of MINA 1.1.7's BaseIoSession with the additions the project calls (write listeners, write-request ids, bytes waiting, idle time in milliseconds).
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.common.WriteFuture;

/**
 * The state every session keeps: attributes, counters, idle times, the close future, and the
 * messages written to it and not yet sent. Each message written through {@link #write(Object)} is
 * tracked from the moment it is queued until its future is told: the transport writes in order, so
 * the bytes it reports written ({@link #increaseWrittenBytes(int)}) go to the oldest messages first,
 * and the write listeners hear of each message queued, of its bytes going out and of its end.
 */
public abstract class BaseIoSession implements IoSession
{
	// once closed nothing waits to be written any more
	private static final IoFutureListener CLOSE_RESETTER = new IoFutureListener()
	{
		public void operationComplete(IoFuture future)
		{
			BaseIoSession session = (BaseIoSession)future.getSession();
			session.scheduledWriteBytes.set(0);
			session.scheduledWriteRequests.set(0);
			// A close drops every pending write; clearing queued makes a later writeDone for one
			// of them remove nothing and report no bytes.
			synchronized (session.pendingWrites)
			{
				for (PendingWrite pending : session.pendingWrites)
					pending.queued = false;
				session.pendingWrites.clear();
			}
		}
	};

	// the message this thread is writing now, so the bytes the transport schedules for it are counted to it
	private static final ThreadLocal<PendingWrite> currentWrite = new ThreadLocal<PendingWrite>();

	private final Object lock = new Object();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private volatile Object attachment;
	private final long creationTime;
	private final CloseFuture closeFuture = new DefaultCloseFuture(this);
	private final AtomicBoolean scheduledForFlush = new AtomicBoolean(false);
	private final AtomicInteger scheduledWriteBytes = new AtomicInteger();
	private final AtomicInteger scheduledWriteRequests = new AtomicInteger();
	private volatile boolean closing;

	// idle times in milliseconds, write timeout in seconds
	private volatile long idleTimeForRead;
	private volatile long idleTimeForWrite;
	private volatile long idleTimeForBoth;
	private volatile int writeTimeout;
	private volatile TrafficMask trafficMask = TrafficMask.ALL;

	private volatile long readBytes;
	private volatile long writtenBytes;
	private volatile long readMessages;
	private volatile long writtenMessages;
	private volatile long lastReadTime;
	private volatile long lastWriteTime;
	private volatile int idleCountForBoth;
	private volatile int idleCountForRead;
	private volatile int idleCountForWrite;
	private volatile long lastIdleTimeForBoth;
	private volatile long lastIdleTimeForRead;
	private volatile long lastIdleTimeForWrite;

	private final List<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	// in the order written; guarded by itself
	private final ArrayDeque<PendingWrite> pendingWrites = new ArrayDeque<PendingWrite>();
	// written bytes already told to the pending writes; guarded by pendingWrites
	private long accountedWrittenBytes;

	protected BaseIoSession()
	{
		creationTime = lastReadTime = lastWriteTime = lastIdleTimeForBoth = lastIdleTimeForRead = lastIdleTimeForWrite = System.currentTimeMillis();
		closeFuture.addListener(CLOSE_RESETTER);
	}

	public boolean isConnected()
	{
		return !closeFuture.isClosed();
	}

	public boolean isClosing()
	{
		return closing || closeFuture.isClosed();
	}

	public CloseFuture getCloseFuture()
	{
		return closeFuture;
	}

	public boolean isScheduledForFlush()
	{
		return scheduledForFlush.get();
	}

	/**
	 * Marks the session as waiting for a flush (true: only if it was not; returns whether it took)
	 * or clears the mark (false).
	 */
	public boolean setScheduledForFlush(boolean flag)
	{
		if (flag)
			return scheduledForFlush.compareAndSet(false, true);
		scheduledForFlush.set(false);
		return true;
	}

	public CloseFuture close()
	{
		synchronized (lock)
		{
			if (isClosing())
				return closeFuture;
			closing = true;
		}
		close0();
		return closeFuture;
	}

	protected void close0()
	{
		closeFuture.setClosed();
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	public WriteFuture write(Object message, SocketAddress remoteAddress)
	{
		synchronized (lock)
		{
			if (isClosing() || !isConnected())
				return DefaultWriteFuture.newNotWrittenFuture(this);
		}

		WriteFuture future = new DefaultWriteFuture(this);
		WriteRequest request = new WriteRequest(message, future, remoteAddress);

		// MINA's write only builds the request and calls write0; here the listeners hear of it
		// first, and a listener that throws goes to the ExceptionMonitor without stopping the
		// write.
		for (IWriteListener listener : writeListeners)
		{
			try
			{
				listener.onQueWriteRequest(request);
			}
			catch (Throwable t)
			{
				ExceptionMonitor.getInstance().exceptionCaught(t);
			}
		}

		// The entry starts at size 0 and grows by what increaseScheduledWriteBytes adds when
		// write0 calls it on this thread, since it finds the entry through currentWrite.
		final PendingWrite pending = new PendingWrite(this, request, 0);
		synchronized (pendingWrites)
		{
			pendingWrites.addLast(pending);
		}
		future.addListener(new IoFutureListener()
		{
			public void operationComplete(IoFuture doneFuture)
			{
				writeDone(pending, ((WriteFuture)doneFuture).isWritten());
			}
		});

		// Restoring the outer value lets a write made inside another write0 on this thread take
		// its own bytes, and the outer write take the later ones.
		PendingWrite outer = currentWrite.get();
		currentWrite.set(pending);
		try
		{
			// MINA's default write0 sets the future not written at once; this stub's empty default
			// leaves the future untold, so the entry stays in pendingWrites until the session
			// closes.
			write0(request);
		}
		finally
		{
			if (outer == null)
				currentWrite.remove();
			else
				currentWrite.set(outer);
		}
		return future;
	}

	// hands the request to the transport: each session type overrides it (a session without one writes nothing)
	protected void write0(WriteRequest writeRequest)
	{
	}

	// a message's future is told: the bytes of it (and of what the filters queued before it) are out
	private void writeDone(PendingWrite done, boolean written)
	{
		// Other messages ahead of the done one stay queued. Example: own bytes A (size 10, 4
		// reported) and then message B (size 20). If B is written, A gets 6 and B gets 20,
		// accountedWrittenBytes grows by 26, both are removed and 20 is reported for B. If B is
		// not written, only B is removed and no bytes are reported.
		long unreported = 0;
		synchronized (pendingWrites)
		{
			if (done.queued)
			{
				Iterator<PendingWrite> it = pendingWrites.iterator();
				while (it.hasNext())
				{
					PendingWrite pending = it.next();
					if (pending != done && pending.request != null)
						continue;
					if (written)
					{
						long open = Math.max(0, pending.size - pending.reported);
						pending.reported += open;
						accountedWrittenBytes += open;
						if (pending == done)
							unreported = open;
					}
					else if (pending != done)
						continue;
					pending.queued = false;
					it.remove();
					if (pending == done)
						break;
				}
			}
		}

		for (IWriteListener listener : writeListeners)
		{
			try
			{
				if (unreported > 0)
					listener.onWriteWriteRequest(done.request, unreported);
				listener.onCompleteWriteRequest(done.request);
			}
			catch (Throwable t)
			{
				ExceptionMonitor.getInstance().exceptionCaught(t);
			}
		}
	}

	public Object getAttachment()
	{
		return attachment;
	}

	public Object setAttachment(Object attachment)
	{
		Object old = this.attachment;
		this.attachment = attachment;
		return old;
	}

	public Object getAttribute(String key)
	{
		synchronized (attributes)
		{
			return attributes.get(key);
		}
	}

	public Object setAttribute(String key, Object value)
	{
		synchronized (attributes)
		{
			if (value == null)
				return attributes.remove(key);
			return attributes.put(key, value);
		}
	}

	public Object setAttribute(String key)
	{
		return setAttribute(key, Boolean.TRUE);
	}

	public Object removeAttribute(String key)
	{
		synchronized (attributes)
		{
			return attributes.remove(key);
		}
	}

	public boolean containsAttribute(String key)
	{
		synchronized (attributes)
		{
			return attributes.containsKey(key);
		}
	}

	public Set<String> getAttributeKeys()
	{
		synchronized (attributes)
		{
			return new HashSet<String>(attributes.keySet());
		}
	}

	public int getIdleTime(IdleStatus status)
	{
		return (int)(getIdleTimeInMillis(status) / 1000L);
	}

	public long getIdleTimeInMillis(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return idleTimeForBoth;
		if (status == IdleStatus.READER_IDLE)
			return idleTimeForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return idleTimeForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public void setIdleTime(IdleStatus status, int idleTime)
	{
		if (idleTime < 0)
			throw new IllegalArgumentException("Illegal idle time: " + idleTime);
		setIdleTimeInMillis(status, idleTime * 1000L);
	}

	public void setIdleTimeInMillis(IdleStatus status, int idleTimeInMillis)
	{
		if (idleTimeInMillis < 0)
			throw new IllegalArgumentException("Illegal idle time: " + idleTimeInMillis);
		setIdleTimeInMillis(status, (long)idleTimeInMillis);
	}

	private void setIdleTimeInMillis(IdleStatus status, long idleTimeInMillis)
	{
		if (status == IdleStatus.BOTH_IDLE)
			idleTimeForBoth = idleTimeInMillis;
		else if (status == IdleStatus.READER_IDLE)
			idleTimeForRead = idleTimeInMillis;
		else if (status == IdleStatus.WRITER_IDLE)
			idleTimeForWrite = idleTimeInMillis;
		else
			throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public int getWriteTimeout()
	{
		return writeTimeout;
	}

	public long getWriteTimeoutInMillis()
	{
		return writeTimeout * 1000L;
	}

	public void setWriteTimeout(int writeTimeout)
	{
		if (writeTimeout < 0)
			throw new IllegalArgumentException("Illegal write timeout: " + writeTimeout);
		this.writeTimeout = writeTimeout;
	}

	public TrafficMask getTrafficMask()
	{
		return trafficMask;
	}

	public void setTrafficMask(TrafficMask trafficMask)
	{
		if (trafficMask == null)
			throw new NullPointerException("trafficMask");
		if (this.trafficMask == trafficMask)
			return;
		this.trafficMask = trafficMask;
		updateTrafficMask();
	}

	public void suspendRead()
	{
		setTrafficMask(getTrafficMask().and(TrafficMask.READ.not()));
	}

	public void suspendWrite()
	{
		setTrafficMask(getTrafficMask().and(TrafficMask.WRITE.not()));
	}

	public void resumeRead()
	{
		setTrafficMask(getTrafficMask().or(TrafficMask.READ));
	}

	public void resumeWrite()
	{
		setTrafficMask(getTrafficMask().or(TrafficMask.WRITE));
	}

	protected abstract void updateTrafficMask();

	public long getReadBytes()
	{
		return readBytes;
	}

	public long getWrittenBytes()
	{
		return writtenBytes;
	}

	public long getWrittenWriteRequests()
	{
		return writtenMessages;
	}

	public long getReadMessages()
	{
		return readMessages;
	}

	public long getWrittenMessages()
	{
		return writtenMessages;
	}

	public int getScheduledWriteBytes()
	{
		return scheduledWriteBytes.get();
	}

	public int getScheduledWriteRequests()
	{
		return scheduledWriteRequests.get();
	}

	public long getMessageBytesWaiting()
	{
		// The count goes below zero when written bytes are reported after the close reset it, and
		// that reads as 0.
		return Math.max(0, scheduledWriteBytes.get());
	}

	public long getFirstWriteRequestId()
	{
		synchronized (pendingWrites)
		{
			for (PendingWrite pending : pendingWrites)
			{
				if (pending.request != null)
					return pending.request.getWriteId();
			}
		}
		return -1;
	}

	public void addWriteListener(IWriteListener listener)
	{
		if (listener == null)
			throw new NullPointerException("listener");
		((CopyOnWriteArrayList<IWriteListener>)writeListeners).addIfAbsent(listener);
	}

	public void clearWriteListeners()
	{
		writeListeners.clear();
	}

	public void increaseReadBytes(int increment)
	{
		if (increment <= 0)
			return;
		readBytes += increment;
		lastReadTime = System.currentTimeMillis();
		idleCountForBoth = 0;
		idleCountForRead = 0;
	}

	/**
	 * Counts bytes the transport wrote: they leave the scheduled bytes and, in the order written, go
	 * to the messages waiting; the write listeners hear of each message's share.
	 */
	public void increaseWrittenBytes(int increment)
	{
		if (increment <= 0)
			return;
		writtenBytes += increment;
		lastWriteTime = System.currentTimeMillis();
		idleCountForBoth = 0;
		idleCountForWrite = 0;
		scheduledWriteBytes.addAndGet(-increment);

		List<PendingWrite> progressed = null;
		List<Long> shares = null;
		synchronized (pendingWrites)
		{
			// Bytes writeDone already credited are not handed out again. Example: writtenBytes 30
			// and accountedWrittenBytes 24 leave 6, so an entry with 4 open takes 4 and the next
			// takes 2.
			long unaccounted = writtenBytes - accountedWrittenBytes;
			if (unaccounted <= 0)
				return;
			accountedWrittenBytes = writtenBytes;

			Iterator<PendingWrite> it = pendingWrites.iterator();
			while (unaccounted > 0 && it.hasNext())
			{
				PendingWrite pending = it.next();
				long open = pending.size - pending.reported;
				if (open <= 0)
					continue;
				long share = Math.min(open, unaccounted);
				pending.reported += share;
				unaccounted -= share;
				if (pending.request == null)
				{
					// bytes the filters queued on their own: done with once written
					if (pending.reported >= pending.size)
					{
						pending.queued = false;
						it.remove();
					}
				}
				else if (!writeListeners.isEmpty())
				{
					if (progressed == null)
					{
						progressed = new ArrayList<PendingWrite>();
						shares = new ArrayList<Long>();
					}
					progressed.add(pending);
					shares.add(share);
				}
			}
		}

		if (progressed == null)
			return;
		for (int i = 0; i < progressed.size(); i++)
		{
			WriteRequest request = progressed.get(i).request;
			long share = shares.get(i);
			for (IWriteListener listener : writeListeners)
			{
				try
				{
					listener.onWriteWriteRequest(request, share);
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
				}
			}
		}
	}

	public void increaseReadMessages()
	{
		readMessages++;
		lastReadTime = System.currentTimeMillis();
	}

	public void increaseWrittenMessages()
	{
		writtenMessages++;
		lastWriteTime = System.currentTimeMillis();
		scheduledWriteRequests.decrementAndGet();
	}

	/**
	 * Counts bytes the transport queued to write; bytes queued while a message is being written
	 * through {@link #write(Object, SocketAddress)} belong to that message.
	 */
	public void increaseScheduledWriteBytes(int increment)
	{
		scheduledWriteBytes.addAndGet(increment);
		if (increment <= 0)
			return;
		// Bytes scheduled while this thread writes no message of this session, as when a filter
		// writes on its own, become an entry with no request.
		PendingWrite current = currentWrite.get();
		synchronized (pendingWrites)
		{
			if (current != null && current.owner == this)
				current.size += increment;
			else
			{
				PendingWrite own = new PendingWrite(this, null, increment);
				pendingWrites.addLast(own);
			}
		}
	}

	public void increaseScheduledWriteRequests()
	{
		scheduledWriteRequests.incrementAndGet();
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public long getLastWriteTime()
	{
		return lastWriteTime;
	}

	public boolean isIdle(IdleStatus status)
	{
		return getIdleCount(status) > 0;
	}

	public int getIdleCount(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return idleCountForBoth;
		if (status == IdleStatus.READER_IDLE)
			return idleCountForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return idleCountForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public long getLastIdleTime(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return lastIdleTimeForBoth;
		if (status == IdleStatus.READER_IDLE)
			return lastIdleTimeForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return lastIdleTimeForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public void increaseIdleCount(IdleStatus status)
	{
		long now = System.currentTimeMillis();
		if (status == IdleStatus.BOTH_IDLE)
		{
			idleCountForBoth++;
			lastIdleTimeForBoth = now;
		}
		else if (status == IdleStatus.READER_IDLE)
		{
			idleCountForRead++;
			lastIdleTimeForRead = now;
		}
		else if (status == IdleStatus.WRITER_IDLE)
		{
			idleCountForWrite++;
			lastIdleTimeForWrite = now;
		}
		else
			throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public String toString()
	{
		return "(" + getTransportType() + ", R: " + getRemoteAddress() + ", L: " + getLocalAddress() + ", S: " + getServiceAddress() + ")";
	}

	// a message written to the session (or bytes the filters queued on their own: request null)
	private static final class PendingWrite
	{
		final BaseIoSession owner;
		final WriteRequest request;
		long size;
		long reported;
		boolean queued = true;

		PendingWrite(BaseIoSession owner, WriteRequest request, long size)
		{
			this.owner = owner;
			this.request = request;
			this.size = size;
		}
	}
}
