// Stub: replacement of MINA 1.1.7's SocketSessionConfigImpl with the addition the project calls (getReadBufferSize, setReadBufferSize: the read buffer size its sessions start with, 0 by default).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.support.BaseIoSessionConfig;

/**
 * The TCP settings a service gives each session it makes. The socket options start at the
 * platform's defaults, read once from a fresh socket, which also tells which options can be set
 * here; the read buffer size starts at 0 (the I/O processor sizes the buffer itself).
 */
public class SocketSessionConfigImpl extends BaseIoSessionConfig implements SocketSessionConfig
{
	private static boolean SET_RECEIVE_BUFFER_SIZE_AVAILABLE = false;
	private static boolean SET_SEND_BUFFER_SIZE_AVAILABLE = false;
	private static boolean GET_TRAFFIC_CLASS_AVAILABLE = false;
	private static boolean SET_TRAFFIC_CLASS_AVAILABLE = false;

	private static boolean DEFAULT_REUSE_ADDRESS = false;
	private static int DEFAULT_RECEIVE_BUFFER_SIZE = 1024;
	private static int DEFAULT_SEND_BUFFER_SIZE = 1024;
	private static int DEFAULT_TRAFFIC_CLASS = 0;
	private static boolean DEFAULT_KEEP_ALIVE = false;
	private static boolean DEFAULT_OOB_INLINE = false;
	private static int DEFAULT_SO_LINGER = -1;
	private static boolean DEFAULT_TCP_NO_DELAY = false;

	static
	{
		Socket socket = new Socket();
		try
		{
			DEFAULT_REUSE_ADDRESS = socket.getReuseAddress();
			DEFAULT_RECEIVE_BUFFER_SIZE = socket.getReceiveBufferSize();
			DEFAULT_SEND_BUFFER_SIZE = socket.getSendBufferSize();
			DEFAULT_KEEP_ALIVE = socket.getKeepAlive();
			DEFAULT_OOB_INLINE = socket.getOOBInline();
			DEFAULT_SO_LINGER = socket.getSoLinger();
			DEFAULT_TCP_NO_DELAY = socket.getTcpNoDelay();

			try
			{
				socket.setReceiveBufferSize(DEFAULT_RECEIVE_BUFFER_SIZE);
				SET_RECEIVE_BUFFER_SIZE_AVAILABLE = true;
			}
			catch (SocketException e)
			{
				SET_RECEIVE_BUFFER_SIZE_AVAILABLE = false;
			}

			try
			{
				socket.setSendBufferSize(DEFAULT_SEND_BUFFER_SIZE);
				SET_SEND_BUFFER_SIZE_AVAILABLE = true;
			}
			catch (SocketException e)
			{
				SET_SEND_BUFFER_SIZE_AVAILABLE = false;
			}

			try
			{
				DEFAULT_TRAFFIC_CLASS = socket.getTrafficClass();
				GET_TRAFFIC_CLASS_AVAILABLE = true;
			}
			catch (SocketException e)
			{
				GET_TRAFFIC_CLASS_AVAILABLE = false;
				DEFAULT_TRAFFIC_CLASS = 0;
			}

			try
			{
				socket.setTrafficClass(DEFAULT_TRAFFIC_CLASS);
				SET_TRAFFIC_CLASS_AVAILABLE = true;
			}
			catch (SocketException e)
			{
				SET_TRAFFIC_CLASS_AVAILABLE = false;
			}
		}
		catch (SocketException e)
		{
			ExceptionMonitor.getInstance().exceptionCaught(e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}
		}
	}

	public static boolean isSetReceiveBufferSizeAvailable()
	{
		return SET_RECEIVE_BUFFER_SIZE_AVAILABLE;
	}

	public static boolean isSetSendBufferSizeAvailable()
	{
		return SET_SEND_BUFFER_SIZE_AVAILABLE;
	}

	public static boolean isGetTrafficClassAvailable()
	{
		return GET_TRAFFIC_CLASS_AVAILABLE;
	}

	public static boolean isSetTrafficClassAvailable()
	{
		return SET_TRAFFIC_CLASS_AVAILABLE;
	}

	private boolean reuseAddress = DEFAULT_REUSE_ADDRESS;
	private int receiveBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE;
	private int sendBufferSize = DEFAULT_SEND_BUFFER_SIZE;
	private int trafficClass = DEFAULT_TRAFFIC_CLASS;
	private boolean keepAlive = DEFAULT_KEEP_ALIVE;
	private boolean oobInline = DEFAULT_OOB_INLINE;
	private int soLinger = DEFAULT_SO_LINGER;
	private boolean tcpNoDelay = DEFAULT_TCP_NO_DELAY;
	private int readBufferSize = 0;

	public SocketSessionConfigImpl()
	{
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLinger()
	{
		return soLinger;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * The size of the buffer each read of a session made with these settings goes into; 0 lets the
	 * I/O processor size it.
	 */
	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		// A negative size throws IllegalArgumentException and leaves the stored size unchanged,
		// while the other setters here store any value they are given; MINA 1.1.7's public class
		// has no read buffer size to check.
		if (readBufferSize < 0)
			throw new IllegalArgumentException("readBufferSize: " + readBufferSize);
		this.readBufferSize = readBufferSize;
	}
}
