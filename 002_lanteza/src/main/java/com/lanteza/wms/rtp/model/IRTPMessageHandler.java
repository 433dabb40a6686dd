package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress fromAddress, byte[] msgBuffer, int offset, int length);
}
