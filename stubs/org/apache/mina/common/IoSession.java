// Stub: replacement of MINA 1.1.7's IoSession with the additions the project calls (addWriteListener, clearWriteListeners, getFirstWriteRequestId, getMessageBytesWaiting, setIdleTimeInMillis).
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	IoService getService();

	IoServiceConfig getServiceConfig();

	IoHandler getHandler();

	IoSessionConfig getConfig();

	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttachment();

	Object setAttachment(Object attachment);

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	Object setAttribute(String key);

	Object removeAttribute(String key);

	boolean containsAttribute(String key);

	Set<String> getAttributeKeys();

	TransportType getTransportType();

	boolean isConnected();

	boolean isClosing();

	CloseFuture getCloseFuture();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	SocketAddress getServiceAddress();

	int getIdleTime(IdleStatus status);

	long getIdleTimeInMillis(IdleStatus status);

	void setIdleTime(IdleStatus status, int idleTime);

	/**
	 * Sets the idle time of the given status in milliseconds (0 turns it off).
	 */
	void setIdleTimeInMillis(IdleStatus status, int idleTimeInMillis);

	int getWriteTimeout();

	long getWriteTimeoutInMillis();

	void setWriteTimeout(int writeTimeout);

	TrafficMask getTrafficMask();

	void setTrafficMask(TrafficMask trafficMask);

	void suspendRead();

	void suspendWrite();

	void resumeRead();

	void resumeWrite();

	long getReadBytes();

	long getWrittenBytes();

	long getReadMessages();

	long getWrittenMessages();

	long getWrittenWriteRequests();

	int getScheduledWriteRequests();

	int getScheduledWriteBytes();

	/**
	 * Bytes handed to the transport and not written yet.
	 */
	long getMessageBytesWaiting();

	/**
	 * The write id of the oldest message written to this session and not yet sent, -1 if none waits.
	 */
	long getFirstWriteRequestId();

	/**
	 * Adds a listener told when a message is queued on this session, as its bytes go out and when it
	 * is done; adding the same listener again changes nothing.
	 */
	void addWriteListener(IWriteListener listener);

	void clearWriteListeners();

	long getCreationTime();

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	boolean isIdle(IdleStatus status);

	int getIdleCount(IdleStatus status);

	long getLastIdleTime(IdleStatus status);
}
