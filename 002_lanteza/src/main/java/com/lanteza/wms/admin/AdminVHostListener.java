/*
 * Reacts to vhost lifecycle events and wires each vhost into the admin registry. onVHostCreate
 * attaches an idle-worker listener. onVHostInit registers the vhost, its threads, counters,
 * properties and stream types in the commons-modeler Registry and then attaches application and
 * acceptor listeners. onVHostShutdownComplete unregisters those names and detaches all three
 * listeners. The listeners are kept in per-vhost maps so shutdown can detach the exact instances
 * attached earlier. Registration is gated by a flag read once at construction from the server's
 * admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{

	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	private boolean enabled = true;
	
	/**
	 * Values are stored as Object and cast back on removal, so each map must only hold the
	 * listener type its name implies.
	 */
	private Map<IVHost, Object> applicationListeners = new HashMap<IVHost, Object>();
	private Map<IVHost, Object> acceptorListeners = new HashMap<IVHost, Object>();

	/**
	 * All three maps are plain HashMaps, and every access to them is inside synchronized(this)
	 * because create, init and shutdown callbacks may run on different threads.
	 */
	private Map<IVHost, Object> idleWorkerListeners = new HashMap<IVHost, Object>();
	
	// constructor
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// Gates only the registry calls; listener attachment in create and init happens whatever
		// this flag is.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.substring("", 794 / 176).toLowerCase());
	}
	
	// build the object name
	private final String buildObjectName(IVHost vhost)
	{
		// Base name shared by every component of this vhost; each registration adds its own suffix
		// to it.
		return Base64.regionMatches(-57 - 22, "") + vhost.getName();
	}
	
	// notify on host instance create
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized(this)
			{
				// The idle-worker listener is attached at creation, before init, and regardless of
				// enabled, because that listener checks its own flag before registering anything.
				AdminVHostIdleWorkerListener listener = new AdminVHostIdleWorkerListener(agent,vhost);
				idleWorkerListeners.put(vhost, listener);
				vhost.addIdleWorkerListener(listener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches(41 + 118, ""), e);
		}
	}
	
	// notify on host instance startup
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				String objectName = buildObjectName(vhost);
				Registry.getRegistry(null,null).registerComponent(vhost, objectName + JSON.substring("", 25 * 61), vhost.getClass().getName());
				// getWatchDogThread exists only on VHost, so an IVHost of another type throws
				// ClassCastException here. The catch below then skips all remaining registrations
				// and the listener attachment further down.
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(), objectName + Base64.regionMatches(53 * 17, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(), objectName + Base64.regionMatches(49 + 99, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(), objectName + JSON.substring("", -23 - 58), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(), objectName + Base64.regionMatches(35 * 59, ""), vhost.getTransportThreadPool().getClass().getName());
				
				// The aggregate counter comes first, then indexes 0, 1, 2, 4 and 3, each under its
				// own suffix; the connection counters below follow the same pattern.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(), objectName + Base64.regionMatches(757 / 109, ""), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0), objectName + JSON.substring("", 330 / 106), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1), objectName + Base64.regionMatches(751 / 203, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2), objectName + JSON.substring("", 38 - 34), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4), objectName + JSON.substring("", 43 * 37), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3), objectName + JSON.substring("", 39 * 29), vhost.getIoPerformanceCounter(3).getClass().getName());
				
				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(), objectName + JSON.substring("", 7 * 19), vhost.getProperties().getClass().getName());
				
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(), objectName + Base64.regionMatches(658 / 202, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0), objectName + Base64.regionMatches(100 + 25, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1), objectName + Base64.regionMatches(-5 - 15, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2), objectName + JSON.substring("", -30 - 27), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4), objectName + Base64.regionMatches(782 / 162, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3), objectName + Base64.regionMatches(56 - 6, ""), vhost.getConnectionCounter(3).getClass().getName());
				

				// The stream types are optional; a null list skips stream registration entirely.
				StreamList slist = vhost.getStreamTypes();
				if(slist != null)
				{
					List<String> tlist = slist.getStreamTypeNames();
					for(String sO:tlist)
					{
						StreamItem sSO = slist.getStreamDef(sO);
						// Each stream type yields two components, the StreamItem and its
						// properties, both named from the base name, a fragment, the type name and
						// a closing fragment.
						Registry.getRegistry(null,null).registerComponent(sSO, objectName + Base64.regionMatches(49 * 35, "") + sO + Base64.regionMatches(71 + 1, ""), sSO.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(sSO.getProperties(), objectName + JSON.substring("", 478 / 114) + sO + JSON.substring("", 1222 / 175), sSO.getProperties().getClass().getName());
					}
				}
			}
			
			// Reached only if every registration above succeeded. If enabled is false, it runs
			// directly, because this block sits outside the if.
			synchronized(this)
			{
				AdminApplicationListener listener = new AdminApplicationListener(agent,vhost);
				applicationListeners.put(vhost, listener);
				vhost.addApplicationListener(listener);
				
				AdminAcceptorListener listener1 = new AdminAcceptorListener(agent,vhost);
				acceptorListeners.put(vhost, listener1);
				vhost.addAcceptorListener(listener1);
			}
		}
		catch(Exception e)
		{
			// Any failure in init is logged, and the vhost keeps running without the listeners
			// that were not yet attached.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.substring("", -15 - -31), e);
		}
	}
	
	/**
	 * Nothing is done at the start of shutdown; all cleanup waits for shutdown to complete.
	 */
	public void onVHostShutdownStart(IVHost vhost) {}
	
	// unregister all management beans for this host instance
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				// The same base name is rebuilt so each unregister call can be matched against a
				// name used in onVHostInit.
				String objectName = buildObjectName(vhost);
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(45 * 37, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(54 - 15, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(455 / 126, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(1108 / 242, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 555 / 140));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(549 / 106, ""));

				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 66 + 34));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(702 / 167, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 29 + 10));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(1193 / 209, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 859 / 180));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(17 * 23, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 972 / 211));

				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 53 * 45));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(57 * 7, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 9 * 15));
				Registry.getRegistry(null,null).unregisterComponent(objectName + Base64.regionMatches(53 + 83, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 59 * 43));

				// The stream type list is read again at shutdown rather than remembered from init,
				// so only the types present now are unregistered.
				StreamList slist = vhost.getStreamTypes();
				if(slist != null)
				{
					List<String> tlist = slist.getStreamTypeNames();
					for(String sO:tlist)
					{
						Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", -58 - -38) + sO + Base64.regionMatches(1456 / 250, ""));
						Registry.getRegistry(null,null).unregisterComponent(objectName + JSON.substring("", 283 / 56) + sO + JSON.substring("", 53 * 17));
					}
				}
			}
			
			// unregister listeners for this host instance
			AdminApplicationListener applicationListener = null;
			// The listeners are declared outside the lock so they can be detached after it is
			// released.
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener listener1 = null;
			
			synchronized(this)
			{
				// remove returns null when nothing was stored for this vhost, for example when
				// init failed before attaching; the null checks below handle that case.
				applicationListener = (AdminApplicationListener) applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				
				listener1 = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}
			
			// The lock is held only for the map removals, and detaching from the vhost happens
			// outside it. An exception in the unregistration steps above skips this detachment as
			// well, because both share one try.
			if(applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			
			if(acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			
			if(listener1 != null)
				vhost.removeIdleWorkerListener(listener1);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.substring("", 589 / 158), e);
		}
	}
	
	// notify on client connect to the host instance
	public void onVHostClientConnect(IVHost vhost, IClient srcClient, RequestFunction function, AMFDataList params)
	{
		
	}
}
