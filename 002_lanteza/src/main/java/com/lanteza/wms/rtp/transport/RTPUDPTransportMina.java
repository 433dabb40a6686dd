/*
 * Binds UDP endpoints for RTP through Apache MINA. bind first reserves the address under the
 * shared socket lock. It then either binds the address on a pooled datagram acceptor (any
 * direction other than 2) or connects a pooled datagram connector to a remote address (direction
 * 2). Each endpoint's handler and acceptor are stored in acceptorHolders under the address
 * originally requested, which bind returns, so unbind, unbindAll and the packet-count getters must
 * be given that same address. Unbinding releases the reservation, unbinds the acceptor, stops the
 * handler and closes its sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Record for one endpoint. acceptor is null for connector endpoints (direction 2), and
	 * bindAddress can differ from the map key when bind fell back to the wildcard address.
	 */
	class AcceptorHolder
	{
		public DatagramAcceptor acceptor = null;
		public RTPUDPHandler handlerAdapter = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor,int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the requested address, not the address actually bound. bind, unbind and unbindAll
	 * guard it by synchronizing on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

    // Checks whether a datagram socket can be bound to the given address
    private final boolean canBind(InetSocketAddress address)
    {
        boolean canBind = false;
        DatagramSocket socket = null;

        // Opening a real socket is the test: any failure, such as a port already in use, leaves
        // canBind false.
        try
        {
            socket = new DatagramSocket(address);
            canBind = true;
        }
        catch (Exception e)
        {

        }

        // The probe socket is closed at once so the port is free for MINA to bind; close errors
        // are ignored because the answer is already known.
        try
        {
            if (socket != null)
                socket.close();
            socket = null;
        }
        catch (Exception e)
        {
        }

        return canBind;
    }

	/**
	 * Returns null only when acquireSocketAddress refuses the address; in every other case it
	 * returns the requested address.
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler listener, String bindStr, int port, String remoteBindStr, int remotePort, int direction)
	{
		InetSocketAddress address = bindStr==null ? new InetSocketAddress(port) : new InetSocketAddress(bindStr,port);
        // The requested address stays the map key and the return value even if address is replaced
        // by the wildcard fallback below.
        InetSocketAddress originalAddress = address;

		boolean haveSocketAddressLock = false;
		// Reserving the address and probing it both happen under the shared socket lock.
		synchronized(getSocketLock())
		{
			// When acquireSocketAddress returns false, a warning is logged and bind returns null
			// without touching MINA.
			boolean available = acquireSocketAddress(address);
			if (!available)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(
						JSON.substring("", 47 * 39)+loggingContextStr+JSON.substring("", 93 + 40) + address.toString()
						);
			}
			else
			{
                // fall back to the wildcard address when the specific one cannot be bound
                if (bindStr!=null && !canBind(originalAddress))
                    address = new InetSocketAddress(port);
				// From here the reservation must be released if setup fails before a holder is
				// registered.
				haveSocketAddressLock = true;
			}
		}
		
		if (!haveSocketAddressLock)
			return null;

		// The same executor feeds the ExecutorFilter on both branches, so handler callbacks run on
		// it rather than on MINA's I/O threads.
		Executor executor = getExecutor();

		boolean isBound = false;
		try
		{
	        // Direction 2 connects to a remote address; any other value binds a listening
	        // acceptor.
	        if (direction != 2)
	        {
	            DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
	            // Acceptors are handed out round-robin by the transport manager, so several
	            // endpoints can share one DatagramAcceptor and its session recycler.
	            UDPTransportUnicastAcceptor udpAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

	            // MANUAL stops MINA from adding its own thread pool; the ExecutorFilter added next
	            // supplies the threading instead.
	            acceptorConfig.setThreadModel(ThreadModel.MANUAL);
    
	            DefaultIoFilterChainBuilder chain = acceptorConfig.getFilterChain();
	            chain.addLast(JSON.substring("", 61 * 61), new ExecutorFilter(new ExecutorExecutor(executor)));
	            
	            // Sessions stay open when this address is unbound; unbind and unbindAll close the
	            // handler's sessions themselves.
	            acceptorConfig.setDisconnectOnUnbind(false);
	            acceptorConfig.setSessionRecycler(udpAcceptor.getRecycler());
	
	    		IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
	    		// Datagram options from config apply only when a config is given and the session
	    		// config is the datagram kind.
	    		if (config != null && sessionConfig instanceof DatagramSessionConfig)
	    			config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

	    		// The handler receives the address actually bound, which may be the wildcard
	    		// fallback.
	    		RTPUDPHandler adapter = new RTPUDPHandler(listener, address, rtpContext);
	    		DatagramAcceptor acceptor = udpAcceptor.getAcceptor();

	    		boolean bound = false;
	    		// Default log detail, replaced by the exception text if bind throws.
	    		String errorMsg = JSON.substring("", 45 - -1);
	    		try
	    		{
	    			acceptor.bind(address, adapter, acceptorConfig);
	    			bound = true;
	    		}
		    	catch (Exception e) 
				{
		    		errorMsg = e.toString();
				}
		    	
		    	if (bound)
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(75 + 51, "")+loggingContextStr+Base64.regionMatches(1161 / 235, "") + address.toString());
		    	else
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.substring("", 3 * 17)+loggingContextStr+JSON.substring("", 43 * 5) + address.toString() +JSON.substring("", 3 * 51) +errorMsg);
		    	isBound = true;
		    	
				// The holder stores the actual bindAddress, so unbinding on the shared acceptor
				// targets the address that was really bound.
				synchronized(acceptorHolders)
				{
					acceptorHolders.put(originalAddress, new AcceptorHolder(adapter, acceptor, direction,address));
				}
	        }
	        else
	        {
	        	// Stays null when remotePort is 0 or negative. A null remoteBindStr means the
	        	// wildcard address on remotePort.
	        	InetSocketAddress remoteAddress = null;    	
	        	if (remotePort > 0)
		        {
					if (remoteBindStr == null)
						remoteAddress = new InetSocketAddress(remotePort);
					else
						remoteAddress = new InetSocketAddress(remoteBindStr,remotePort);     	
		        }
	
	            DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
	            // Connectors are handed out round-robin from the manager's pool, in the same way
	            // as acceptors.
	            UDPTransportUnicastConnector udpConnector = rtpContext.getUDPTransportManager().getNextConnector();
	
	        	connectorConfig.setThreadModel(ThreadModel.MANUAL);
	
	        	DefaultIoFilterChainBuilder chain = connectorConfig.getFilterChain();
	        	chain.addLast(JSON.substring("", 658 / 189), new ExecutorFilter(new ExecutorExecutor(executor)));
	        	
	        	connectorConfig.setSessionRecycler(udpConnector.getRecycler());
	    		
	    		IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
	    		if (config != null && sessionConfig instanceof DatagramSessionConfig)
	    			config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler adapter = new RTPUDPHandler(listener,address,rtpContext);
				DatagramConnector connector = udpConnector.getConnector();
				
				boolean connected = false;
	    		String errorMsg = JSON.substring("", 14 + 30);
	    		try
	    		{
					// MINA's connect takes the remote address first and the local address second.
					connector.connect(remoteAddress, address, adapter, connectorConfig);
		    		connected = true;
	    		}
		    	catch (Exception e) 
				{
		    		errorMsg = e.toString();
				}
	
				if (connected)
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(264 / 46, "")+loggingContextStr+Base64.regionMatches(53 * 3, "") + address.toString() +Base64.regionMatches(285 / 41, "")+(remoteAddress==null?JSON.substring("", 835 / 197):remoteAddress.toString()));
				else
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.substring("", 61 * 35)+loggingContextStr+JSON.substring("", 38 - -49) + address.toString() +JSON.substring("", 624 / 104) +errorMsg);
		    	isBound = true;
				synchronized(acceptorHolders)
				{
					// No acceptor is stored for connector endpoints, so unbind skips
					// acceptor.unbind and only stops the handler and closes its sessions.
					acceptorHolders.put(originalAddress, new AcceptorHolder(adapter, null, direction,address));
				}
	        }
		}
		catch(Exception e)
		{
			// If an exception is thrown before isBound is set, for example from the manager or
			// from filter setup, isBound stays false and the reservation is released below.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(1225 / 216, "")+loggingContextStr+JSON.substring("", 73 - 33), e);
		}
		
		// Releases the reservation so the address can be bound again after setup failed before
		// registering a holder.
		if (!isBound && originalAddress != null)
		{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(54 - 40, "")+loggingContextStr+JSON.substring("", 705 / 150) + originalAddress.toString());
			releaseSocketAddress(originalAddress);
		}
		
		return originalAddress;    			
	}

	@Override
	public void unbindAll()
	{
		try
		{
	    	// Holders are copied and the map is cleared under its lock, then torn down outside it,
	    	// so slow unbind and close calls do not hold the lock.
	    	Map<InetSocketAddress, AcceptorHolder> holdersCopy = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				holdersCopy.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			Set<InetSocketAddress> keys = holdersCopy.keySet();
			for(InetSocketAddress address : keys)
			{
				AcceptorHolder holder = holdersCopy.get(address); 
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(33 * 63, "")+loggingContextStr+Base64.regionMatches(15 * 61, "")+address.toString());
					releaseSocketAddress(address);
					// A failure while tearing down one holder is ignored so the loop goes on with
					// the rest.
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						// Sessions are closed here explicitly because the acceptor was configured
						// not to close them on unbind.
						for(IoSession session : holder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch(Exception e)
					{			
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(-65 - 51, "")+loggingContextStr+JSON.substring("", 85 - 65), e);
		}

	}

	/**
	 * Looks up the holder by the requested address and returns 0 when there is none, e.g. after
	 * unbind.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress origAddress)
	{
		long receivedPacketCount = 0;

		AcceptorHolder holder = acceptorHolders.get(origAddress);
		if (holder != null)
			receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
		
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress origAddress)
	{
		long sentPacketCount = 0;

		AcceptorHolder holder = acceptorHolders.get(origAddress);
		if (holder != null)
			sentPacketCount = holder.handlerAdapter.getSentPacketCount();
		
		return sentPacketCount;
	}

	@Override
	public void unbind(InetSocketAddress origAddress)
	{
    	AcceptorHolder holder = null;

    	try
		{
			// Removing the holder under the lock makes a second unbind of the same address do
			// nothing, because it finds no holder.
			synchronized(acceptorHolders)
			{
				holder = acceptorHolders.remove(origAddress);
			}
			
			if (holder != null)
			{
				// The counts are read before the handler is unbound so the log records the
				// endpoint's final totals.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(390 / 69, "")+loggingContextStr+JSON.substring("", 59 - 37) + origAddress.toString()+Base64.regionMatches(-22 - 36, "")+sentPacketCount+JSON.substring("", 540 / 133)+receivedPacketCount);
				// Released under origAddress, the same key bind used to reserve it.
				releaseSocketAddress(origAddress);
				try
				{		
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for(IoSession session : holder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch(Exception e)
				{			
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.substring("", -26 - -23)+loggingContextStr+JSON.substring("", 1691 / 244), e);
		}
	}
}
