/*
 * Opens outgoing multicast connections and spreads them across a fixed array of connector slots;
 * each slot holds a shared UDPSender and a count of the connections using it. connect picks a
 * slot, opens a socket that is joined and connected to the destination group, and registers the
 * connection. disconnect reverses that bookkeeping and closes the socket. init must run first,
 * because it sizes the slot array and supplies the executor; one lock guards the slots, the list
 * and the counter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Threshold below which a slot keeps being filled before load balancing starts. It is public
	 * and mutable, so a change affects later selections.
	 */
	public static int MINCONNECTIONS = 20;

	/**
	 * Counts connections per slot. The sender is created once and kept for the slot's whole life,
	 * even when the count drops to zero.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender s)
		{
			sender = s;
		}
	}

	private int maxConnectors = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder connectorHolders[] = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Must be called while holding lock. Slots are scanned in order: the first empty slot gets a
	 * new holder, otherwise the first slot under MINCONNECTIONS wins, otherwise the slot with the
	 * lowest count, earliest on ties. With counts 20, 25, 22, none is empty or below 20, so index
	 * 0 is chosen. With 20, 20 and an empty slot, index 2 is created and chosen.
	 */
	private final int selectConnectorIndex()
	{
		int selectedIndex = 0;
		int lowestCount = Integer.MAX_VALUE;

		// 1st find unused
		for (int i = 0; i < this.connectorHolders.length; i++)
		{
			ConnectorHolder holder = this.connectorHolders[i];
			if (holder == null)
			{
				this.connectorHolders[i] = new ConnectorHolder(new UDPSender(this.executor));
				selectedIndex = i;
				break;
			}
			else if (holder.count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else if (holder.count < lowestCount)
			{
				lowestCount = holder.count;
				selectedIndex = i;
			}
		}

		// With zero slots this still returns 0; the slot access in connect then throws, and
		// connect logs the error and returns null.
		return selectedIndex;
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destinationAddress, int destinationPort)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		try
		{
			synchronized (lock)
			{
				// get the connector holder with the least number of connections
				int selectedIndex = selectConnectorIndex();
				ConnectorHolder holder = this.connectorHolders[selectedIndex];

				// open the socket
				InetAddress address = InetAddress.getByName(destinationAddress);
				// The socket binds to the destination port as well as sending to it.
				socket = new MulticastSocket(destinationPort);
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(address);
				// the connection's datagrams carry no address: they go to the group the socket is connected to
				socket.connect(address, destinationPort);

				// add the connection
				connection = new MulticastOutgoingConnection(this, socket, holder.sender, selectedIndex);

				this.connections.add(connection);
				// Counts are raised only after every socket step has succeeded, so a failed
				// connect leaves the slot counts unchanged.
				holder.count++;
				this.connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.substring("", 39 - -60), e);
		}

		// A null connection means some step threw, possibly after the socket was already opened.
		if (connection == null)
		{
			// close socket if any error
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
			socket = null;
		}

		return connection;

	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection mc = null;
		MulticastSocket socket = null;
		try
		{
			synchronized (lock)
			{
				if (connection instanceof MulticastOutgoingConnection && this.connections.contains(connection))
				{
					mc = (MulticastOutgoingConnection) connection;
					// The slot index stored in the connection says which holder's count to lower.
					// Slots are never cleared, so a later connect can reuse this one.
					int connectorIndex = mc.connectorIndex;
					ConnectorHolder holder = this.connectorHolders[connectorIndex];
					holder.count--;

					this.connectionCount--;
					socket = mc.socket;
					this.connections.remove(mc);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.regionMatches(-5 - -26, ""), e);
		}

		// Closing happens under the connection's monitor, which its send methods also hold. A send
		// in progress therefore finishes before isOpen is cleared and the socket is closed.
		if (mc != null)
		{
			synchronized (mc)
			{
				mc.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
				}

				socket = null;
			}
		}

	}

	@Override
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return this.connectionCount;
		}
	}
}
