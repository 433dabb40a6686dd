// Stub: replacement of MINA 1.1.7's SocketSessionConfig with the additions the project calls (getReadBufferSize, setReadBufferSize: the size of the buffer each read of a session goes into).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

/**
 * The settings of a TCP session: the socket options, and the read buffer size. A read buffer size
 * above 0 is the size of the buffer the session's I/O processor reads into on every read; 0 leaves
 * it to the processor, which starts at 1024 bytes, halves it after short reads (not below 64) and
 * doubles it after full ones (up to twice the receive buffer).
 */
public interface SocketSessionConfig extends IoSessionConfig
{
	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);

	boolean isKeepAlive();

	void setKeepAlive(boolean keepAlive);

	boolean isOobInline();

	void setOobInline(boolean oobInline);

	int getSoLinger();

	void setSoLinger(int soLinger);

	boolean isTcpNoDelay();

	void setTcpNoDelay(boolean tcpNoDelay);

	int getReadBufferSize();

	void setReadBufferSize(int readBufferSize);
}
