/*
 * Plain settings holder with defaults. Only configureSessionConfig applies any of them, and only
 * to a MINA DatagramSessionConfig; other sockets read the getters themselves.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the vhost's incoming or outgoing RTP/UDP datagrams (VHost.xml's
 * RTP datagram settings), applied to mina sessions and to the plain and multicast sockets.
 */
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Buffer defaults in bytes: 2048000 for receiving and 65000 for sending.
	 */
	private int receiveBufferSize = 2048000;
	private int sendBufferSize = 65000;
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	/**
	 * Default largest datagram, 4096 bytes.
	 */
	private int datagramMaximumPacketSize = 4096;

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		// A size of 0 or less leaves the session's own buffer size in place. Reuse address and
		// traffic class are always written.
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		// The default trafficClass of 0 is written as is, so it asks for no particular type of
		// service.
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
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

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
