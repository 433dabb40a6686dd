/*
 * Sends outgoing datagrams through the MINA session set by init and counts each write on the
 * handler. When a remote address is given and the session is a DatagramSessionImpl, the packet is
 * addressed to that remote address; otherwise it goes to the session's own peer.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{	
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteSocketAddress)
	{
		try 
		{
			// Before init sets a session, write drops the data without an error.
			if (session != null)
			{
				if (remoteSocketAddress != null && session instanceof DatagramSessionImpl)
				{
					((DatagramSessionImpl)session).write(ByteBuffer.wrap(buffer, offset, len), remoteSocketAddress);
				}
				else
					session.write(ByteBuffer.wrap(buffer, offset, len));		
				// Counted only after write returns; a write that throws is logged and not counted.
				if (udpHandler !=null)
					udpHandler.incSentPacketCount();
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.substring("", 52 - -33), e);
		}
	}
}
