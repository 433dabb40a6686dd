/*
 * One outgoing multicast connection. sendMessage hands data to the UDPSender of its connector
 * slot, and handleSendMessage writes a datagram on the connected socket. Both methods hold the
 * connection's monitor and check isOpen, which disconnect clears under that same monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;	
	public MulticastSocket socket = null;
	public UDPSender sender = null;

	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}

	@Override
	public synchronized void handleSendMessage(byte[] message, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				// The packet carries no address, so it goes wherever the socket was connected in
				// MulticastOutgoing.connect.
				DatagramPacket dp = new DatagramPacket(message, offset, length);
				socket.send(dp);						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.substring("", 90 + 43), e);
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] message, int offset, int length)
	{
		try
		{
			// A message passed in after disconnect is silently dropped rather than queued.
			if (isOpen)
				sender.handleMessage(this, message, offset, length);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.substring("", -18 - 18), e);
		}
	}
}
