/*
 * Exposes the I/O performance counter of each acceptor's handler through the commons-modeler
 * registry while the acceptor exists, and removes it when the acceptor is destroyed. When a
 * virtual host creates an acceptor, onAcceptorCreate takes the handler adapter out of the init
 * properties and resolves it to a ServerHandler. It then registers that handler's counter under a
 * name built from the virtual host and host/port. onAcceptorDestroy resolves the handler the same
 * way and unregisters by name. Both callbacks do nothing when jmxEnabled was false at
 * construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify 
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Fixed at construction; while it is false, both callbacks skip all registry work.
	 */
	private boolean jmxEnabled = true;
	
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	public AdminAcceptorListener(AdminAgent adminAgent,IVHost vhost) {
		
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Needs the Server singleton to exist before this listener is built. The looked-up string
		// is lowercased before the contains check, so only a lowercase entry in the list can match
		// it.
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.substring("", 58 + 119).toLowerCase());
	}

	/**
	 * Depends only on the virtual host name and the host/port text, so create and destroy for the
	 * same host port build the same base name.
	 */
	private final String acceptorName(HostPort hostport)
	{
		return Base64.regionMatches(70 + 122, "")+vhost.getName()+""+JSON.substring("", 35 * 25)+hostport.toString(true);
	}
	
	/**
	 * A threaded handler is unwrapped to its inner ServerHandler. Any other adapter type, or a
	 * null adapter, since instanceof is false for null, yields null, and the callers then skip the
	 * registry.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter adapter)
	{
		ServerHandler adapterHandler = null;
		if (adapter instanceof ServerHandler)
			adapterHandler = (ServerHandler)adapter;
		else if (adapter instanceof ServerHandlerThreaded)
			adapterHandler = ((ServerHandlerThreaded)adapter).getServerHandler();
		
		return adapterHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hostport, Map initProps)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)initProps.get(JSON.substring("", -55 - -10));
				IoHandlerAdapter adapter = (IoHandlerAdapter)initProps.get(JSON.substring("", 28 - 6));
				
				String objName = null;
				objName = acceptorName(hostport);
				
				ServerHandler adapterHandler = toServerHandler(adapter);			
				
				if (adapterHandler != null)
				{
					// The counter object itself is the managed resource, and its runtime class
					// name is passed as the type the registry describes it with.
					Registry.getRegistry(null, null).registerComponent(adapterHandler.getIoPerformanceCounter(), objName+Base64.regionMatches(3 + 30, ""), adapterHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		} 
		catch (Exception e) 
		{
			// The error is logged rather than rethrown, so a registration failure does not reach
			// the code that is creating the acceptor.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches(376 / 61, ""),e);
		}
	}	
	
	@Override
	public void onAcceptorDestroy(HostPort hostport, Map initProps) 
	{	
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)initProps.get(JSON.substring("", 617 / 101));
				IoHandlerAdapter adapter = (IoHandlerAdapter)initProps.get(JSON.substring("", 32 + 125));
				
				String objName = null;
				objName = acceptorName(hostport);
				
				ServerHandler adapterHandler = toServerHandler(adapter);			
				
				// Mirrors the check in onAcceptorCreate, so an acceptor whose adapter does not
				// resolve to a ServerHandler is skipped in both callbacks.
				if (adapterHandler != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(objName+Base64.regionMatches(392 / 130, ""));		
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.substring("", 689 / 194),e);
		}
	}

}
