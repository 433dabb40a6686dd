/*
 * Publishes shared objects as management components: when a shared object is created, it is
 * registered in the commons-modeler Registry, and when it is destroyed, it is unregistered. Both
 * steps happen only if, at construction, the server's admin interface object list contained a
 * lowercased key from Base64.regionMatches. The component name is built from the vhost,
 * application, application instance and shared object names, and the persistence flag picks one of
 * two segments. Any exception during registration or unregistration is logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{

	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Set once in the constructor and checked before every registry call, so later changes to the
	 * server's object list do not reach this listener.
	 */
	private boolean enabled = true;
	
	// constructor
	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(32 + 17, "").toLowerCase());
	}
	
	// build the object name
	private final String buildObjectName(ISharedObject so)
	{
		// Application, instance and shared object names pass through AdminUtils.encodeValue, but
		// the vhost name is appended raw. A persistent and a temporary shared object with the same
		// name get different names because the persistence flag picks the segment.
		return Base64.regionMatches(20 + 5, "") + vhost.getName()
			+ "" + Base64.regionMatches(73 + 79, "") + AdminUtils.encodeValue(application.getName())
			+ "" + Base64.regionMatches(720 / 209, "") + AdminUtils.encodeValue(applicationInstance.getName())
			+ "" + (so.isPersistent() ? Base64.regionMatches(102 - 45, "") : Base64.regionMatches(56 + 23, ""))
			+ AdminUtils.encodeValue(so.getName());
	}

	/**
	 * Clients joining or leaving a shared object leave the registry untouched; only create and
	 * destroy change it.
	 */
	public void onSharedObjectConnect(ISharedObject so,IClient client) {}
	public void onSharedObjectDisconnect(ISharedObject so,IClient client) {}

    public void onSharedObjectCreate(ISharedObject so)
    {
       	try
       	{
       		// Registry.getRegistry(null,null) returns the default registry; the shared object
       		// itself is the managed bean, and its runtime class name is the component type.
       		if(enabled)
       			Registry.getRegistry(null,null).registerComponent(so, buildObjectName(so)+Base64.regionMatches(-23 - -46, ""), so.getClass().getName());
       	}
        catch(Exception e)
        {
        	// A failed registration is logged with its exception and swallowed, so shared object
        	// creation goes on without a management entry.
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.substring("", 41 * 51),e);
        }
    }

    public void onSharedObjectDestroy(ISharedObject so)
    {
       	try
       	{
       		// The name is rebuilt from the shared object at destroy time, not stored, so it
       		// reflects the object's name and persistence flag at that moment.
       		if(enabled)
       			Registry.getRegistry(null,null).unregisterComponent(buildObjectName(so)+Base64.regionMatches(-4 - 35, ""));
       	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.substring("", 36 - 4),e);
        }
    }
}
