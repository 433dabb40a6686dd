/*
 * Registers a vhost's idle workers as management components. Each worker is added to the
 * commons-modeler Registry when it is created and removed when it is destroyed. This only happens
 * if the server's admin interface object list contained a lowercased key when the listener was
 * constructed. Each component is named from the owning vhost's name plus the worker's index, and
 * registry exceptions are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{

	public static final String VHOSTIDLEWORKER_OBJECTNAME = "idleWorkers=IdleWorkers,idleWorker=";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "IdleWorker";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;

	private boolean enabled = true;
	
	// constructor
	public AdminVHostIdleWorkerListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Evaluated once per listener, which means once per vhost, so the flag cannot change while
		// the listener lives.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(102 + 73, "").toLowerCase());
	}
	
	// build the object name
	private final String buildObjectName(IdleWorkerUtil w)
	{
		// A fixed prefix, the vhost name and further fragments precede w.getIndex(), so workers of
		// one vhost are told apart only by their index. Two workers with the same index would
		// collide.
		return JSON.substring("\f3*$>SupfehoioLdleck5fY}``f+APvioo1hWorvMehc:", 39 * 13)+vhost.getName()+""+JSON.substring("", 595 / 94)+Base64.regionMatches(60 - 14, "")+w.getIndex();
	}

	// called when an idleworker is created
	public void onIdleWorkerCreate(IdleWorkerUtil w)
	{
       	try
       	{
       		// The worker itself is the managed bean, typed by its runtime class name.
       		if(enabled)
       			Registry.getRegistry(null,null).registerComponent(w, buildObjectName(w), w.getClass().getName());
       	}
        catch(Exception e){WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches(18 - -32, ""),e);}
    }
	// called when an idleworker is deleted
    public void onIdleWorkerDestroy(IdleWorkerUtil w)
    {
       	try
       	{
       		if(enabled)
       			Registry.getRegistry(null,null).unregisterComponent(buildObjectName(w));
       	}
        catch(Exception e){WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches(31 * 5, ""),e);}
    }

}
