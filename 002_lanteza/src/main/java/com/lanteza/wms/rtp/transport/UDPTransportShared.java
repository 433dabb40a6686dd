/*
 * Routes RTP UDP bindings either to one lazily created inner transport or to a port-sharing
 * manager. Receive bindings (direction 1) go to the port-sharing manager. All other bindings go to
 * a single RTPMulticastTransport or RTPUDPTransportMina, chosen by the multicast flag and created
 * on first use with this object's context copied in. addressHolders records which side took each
 * address, so unbind and unbindAll send the address back to that same side. init must run before
 * bind, because bind uses the port-sharing manager even when it logs.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * shared is true when the port-sharing manager took the address.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr; binding the same address again replaces the
	 * earlier holder.
	 */
	private Map<String, AddressHolder> addressHolders = new HashMap<String,AddressHolder>();
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager manager, boolean multicast)
	{
		portSharingManager = manager;
		this.multicast = multicast;
	}
	
	/**
	 * Creates the transport once; the multicast flag at the first call fixes its type for this
	 * object's life.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport result = null;
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				// The inner transport takes this object's context so that it works in the same
				// context.
				transport.copyContext(this);
			}
			
			result = transport;
		}
		
		return result;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindStr, int port, String remoteBindStr, int remotePort, int direction)
	{
		InetSocketAddress address = bindStr==null? new InetSocketAddress(port) : new InetSocketAddress(bindStr,port);
    	// Only direction 1 goes to the port-sharing manager; every other direction uses the inner
    	// transport.
    	boolean isReceive = direction == 1;
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.regionMatches(104 + 122, "")+getLoggingContextStr()+Base64.regionMatches(1218 / 250, "") + port + JSON.substring("", -41 - 25) + (direction == 1) +Base64.regionMatches(1371 / 234, "")+portSharingManager.isPortAutoAssigned(port)+Base64.regionMatches(51 + 71, "")+isReceive);
		IUDPTransport transport = null;
		String addrStr = NetworkUtils.socketAddressToUniqueStr(address);
		synchronized(lock)
		{
			if (!isReceive)
				transport = getOrCreateTransport();
			addressHolders.put(addrStr, new AddressHolder(address,isReceive));
		}
		
		Executor executor = getExecutor();
		// The inner transport is called outside the lock, and the address it returns is ignored.
		if (transport != null)
			transport.bind(config, handler, bindStr, port, remoteBindStr, remotePort, direction);
		else
			portSharingManager.bind(this, address, handler, executor, config);
		return address;
	}
	
	/**
	 * transport is null for shared holders and is used only when shared is false.
	 */
	protected void unbind(AddressHolder addrHolder, IUDPTransport transport)
	{
		if (addrHolder != null)
		{
			if (!addrHolder.shared)
				transport.unbind(addrHolder.address);
			else
				portSharingManager.unbind(this, addrHolder.address);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress address)
	{
		AddressHolder addrHolder = null;
		IUDPTransport transport = null;
		String addrStr = NetworkUtils.socketAddressToUniqueStr(address);
		synchronized(lock)
		{
			addrHolder = addressHolders.remove(addrStr);
			if (addrHolder != null)
			{
				if (!addrHolder.shared)
					transport = getOrCreateTransport();
			}
		}
		unbind(addrHolder, transport);
	}
		
	@Override
	public void unbindAll()
	{
		List<AddressHolder> addrHolders = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		synchronized(lock)
		{
			AddressHolder addrHolder = null;
			Collection<AddressHolder> values = addressHolders.values();
			// This first loop creates the transport only if some holder is not shared, so
			// unbinding only shared addresses never creates one.
			for(AddressHolder value : values)
			{
				addrHolder = value;
				if (addrHolder != null && !addrHolder.shared)
				{
					transport = getOrCreateTransport();
					break;
				}
			}
			
			for(AddressHolder value : values)
			{
				addrHolder = value;
				if (addrHolder != null)
					addrHolders.add(addrHolder);
			}
			// The map is cleared under the lock; each address is then unbound outside it.
			addressHolders.clear();
		}
		
		for(AddressHolder addrHolder : addrHolders)
		{
			unbind(addrHolder, transport);
		}
		
	}
	
	public boolean isMulticast() 
	{
		return multicast;
	}

	/**
	 * Changing the flag only matters before the first call that creates the transport.
	 */
	public void setMulticast(boolean multicast) 
	{
		this.multicast = multicast;
	}

}
