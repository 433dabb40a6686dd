package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager 
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
		
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			pendingKillSessions.add(session);
		}
	}
	
	public void doIdle()
	{
		List<IoSession> killSessions = new ArrayList<IoSession>();
		synchronized(pendingKillSessions)
		{
			killSessions.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}
		
    	for(IoSession kill : killSessions)
    	{
    		try
			{
    			kill.close();
			}
			catch(Exception e)
			{
			}
    	}
    	killSessions.clear();
	}
	
    /**
     * Gets the next unicast acceptor.
     *
     * @return UDPTransportUnicastAcceptor
     */
    public UDPTransportUnicastAcceptor getNextAcceptor()
	{
    	UDPTransportUnicastAcceptor nextAcceptor = null;
		synchronized(lock)
		{
	    	if (nextAcceptorIndex >= unicastAcceptors.size())
	    		unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
	    	nextAcceptor = unicastAcceptors.get(nextAcceptorIndex);
	    	nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return nextAcceptor;
	}
	
    /**
     * Gets the next unicast connector.
     * @return UDPTransportUnicastConnector
     */
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector nextConnector = null;
		synchronized(lock)
		{
	    	if (nextConnectorIndex >= unicastConnectors.size())
	    		unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
	    	nextConnector = unicastConnectors.get(nextConnectorIndex);
	    	nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return nextConnector;
	}

	/**
	 * Gets the number of unicast incoming RTP processor threads. Default is 2 threads.
	 * @return int
	 */
	public int getUnicastIncomingProcessorCount() 
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * Sets the number of unicast incoming RTP processor threads. Default is 2 threads.
	 * @param unicastIncomingProcessorCount the number of incoming threads
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount) 
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	/**
	 * Gets the number of unicast outgoing RTP processor threads. Default is 4 threads.
	 * @return int
	 */
	public int getUnicastOutgoingProcessorCount() 
	{
		return unicastOutgoingProcessorCount;
	}

	/**
	 * Sets the number of unicast outgoing RTP processor threads. Default is 4 threads.
	 * @param unicastOutgoingProcessorCount the number of outgoing threads
	 */
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount) 
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	/**
	 * Gets the number of multicast incoming RTP processor threads. Default is 1 threads.
	 * @return int
	 */
	public int getMulticastIncomingProcessorCount() 
	{
		return multicastIncomingProcessorCount;
	}

	/**
	 * Sets the number of multicast incoming RTP processor threads. Default is 1 threads.
	 * @param multicastIncomingProcessorCount the number of incoming threads
	 */
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount) 
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	/**
	 * Gets the number of multicast outgoing RTP processor threads. Default is 1 threads.
	 * @return int
	 */
	public int getMulticastOutgoingProcessorCount() 
	{
		return multicastOutgoingProcessorCount;
	}

	/**
	 * Sets the number of outgoing multicast RTP processor threads. Default is 1 threads.
	 * @param multicastOutgoingProcessorCount the number of outgoing threads
	 */
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount) 
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
    @Override
    public String toString()
	{
    	StringBuffer bufStr = new StringBuffer();

    	bufStr.append(Base64.regionMatches(35 + 106, ""));
    	bufStr.append(Base64.regionMatches(522 / 84, "")+unicastIncomingProcessorCount+"");
    	bufStr.append(JSON.substring("", 13 * 45)+unicastOutgoingProcessorCount+"");
    	bufStr.append(Base64.regionMatches(78 - 71, "")+multicastIncomingProcessorCount+"");
    	bufStr.append(JSON.substring("", 60 - 5)+multicastOutgoingProcessorCount+"");
    	bufStr.append("");

    	return bufStr.toString();
	}
}
