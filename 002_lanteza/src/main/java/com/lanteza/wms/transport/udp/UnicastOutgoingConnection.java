/*
 * Sends outgoing UDP payloads over one unicast datagram session that a MINA connect future
 * supplies. The constructor stores the parent transport, connector, connector index, RTP handler
 * and pending connect future, and marks the base connection as not multicast. sendMessage later
 * takes the session from that future and writes the requested byte range. The fields are public
 * and also have setters, so callers can replace the future or connector after construction.
 * sendMessage holds the object lock while it writes.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
    public DatagramConnector connector = null;
    public RTPUDPHandler handlerAdapter = null;
    public ConnectFuture connectFuture = null;
    /**
     * -1 means no connector index has been assigned yet.
     */
    public int connectorIndex = -1;

    public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
    {
        super();
        this.parent = parent;
        this.connector = connector;
        this.connectorIndex = connectorIndex;
        this.handlerAdapter = handlerAdapter;
        this.connectFuture = connectFuture;
        // parent and isMulticast are inherited. Clearing isMulticast marks this as a
        // point-to-point connection.
        this.isMulticast = false;
    }

    public DatagramConnector getConnector()
    {
        return connector;
    }

    public void setConnector(DatagramConnector connector)
    {
        this.connector = connector;
    }

    public RTPUDPHandler getHandlerAdapter()
    {
        return handlerAdapter;
    }

    public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
    {
        this.handlerAdapter = handlerAdapter;
    }

    public ConnectFuture getConnectFuture()
    {
        return connectFuture;
    }

    public void setConnectFuture(ConnectFuture connectFuture)
    {
        this.connectFuture = connectFuture;
    }
    
    public int getConnectorIndex()
    {
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

    @Override
    public synchronized void sendMessage(byte[] data, int offset, int length)
    {
        try
        {
            // If the connection is closed or no connect future exists yet, the data is dropped
            // silently.
            if (isOpen && connectFuture != null)
            {
            	IoSession session = connectFuture.getSession();
            	// A null or disconnected session also drops the message without an error.
            	if(session != null && session.isConnected())
            		session.write(ByteBuffer.wrap(data, offset, length));
            }
        }
        catch (Exception e)
        {
            // Write failures are logged together with the exception and are not rethrown, so
            // callers never see send errors.
            WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.regionMatches(39 + 56, ""), e);
        }
    }
}
