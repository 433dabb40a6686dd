/*
 * Keeps one RTPUDPListener thread per bind address, all sharing one UDPRunner created on first
 * bind with the base class's executor. bind replaces any existing listener for the same address
 * and starts the new one as a daemon thread at maximum priority. unbind closes and stops one
 * listener, and unbindAll applies it to every address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress,RTPUDPListener> listeners = new HashMap<SocketAddress,RTPUDPListener>();
	private UDPRunner runner = null;
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String transportSessionId, int buffSize, int maxRetries)
	{
		InetSocketAddress bindAddress = null;
		try
		{
	        Executor exec = getExecutor();
	        // Created once and reused; later binds do not change its executor.
	        if (runner == null)
	        {
	        	runner = new UDPRunner();
	        	runner.setExecutor(exec);
	        }

            // A null or empty address, or one matching either of two fixed strings, binds all
            // local addresses on the given port.
            if (address != null)
            	if (address.equals(JSON.substring("", 3 - 15)) || address.equals(Base64.regionMatches(-34 - 27, "")) || address.equals(""))
            		bindAddress = new InetSocketAddress(port);
            	else
            		bindAddress = new InetSocketAddress(address,port);
            else
            	bindAddress = new InetSocketAddress(port);
	        
            // Rebinding an address first closes and stops the old listener, so binding port 5004
            // twice leaves one listener and frees the socket before the new thread opens it.
            RTPUDPListener attachedRunner = listeners.remove(bindAddress);
            if (attachedRunner != null)
            {
            	attachedRunner.unbind();
            	attachedRunner.quit();
            }
            
            attachedRunner = new RTPUDPListener(config, bindAddress, messageHandler, runner);
            
            // Keyed by the requested address even if the listener later falls back to the wildcard
            // address.
            listeners.put(bindAddress, attachedRunner);
        	
            // Daemon threads so open listeners do not keep the JVM alive.
            attachedRunner.setDaemon(true);
        	attachedRunner.setName(Base64.regionMatches(47 * 51, "")+bindAddress.toString());
        	attachedRunner.setPriority(Thread.MAX_PRIORITY);
        	attachedRunner.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(382 / 115, "")+bindAddress+Base64.regionMatches(69 + 73, ""),e);
		}
		
		// The socket is opened later on the listener thread, so a returned address does not mean
		// the bind succeeded; it is null if the address could not be built.
		return bindAddress;
	}
	
	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(61 * 11, "")+bindAddress+JSON.substring("", 27 * 29),e);
		}
	}
	
	@Override
	public void unbindAll()
	{
		// Iterates a copy of the keys because unbind removes entries from the map.
		Iterator<SocketAddress> it = new ArrayList<SocketAddress>(listeners.keySet()).iterator();
		while(it.hasNext())
			unbind((InetSocketAddress)it.next());
	}

}
