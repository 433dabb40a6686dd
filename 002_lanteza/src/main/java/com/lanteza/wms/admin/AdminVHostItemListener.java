/*
 * Mirrors vhost items into the commons-modeler Registry. It registers an item when it is created
 * and unregisters it when it is destroyed, but only if the server's admin interface object list
 * contained a lowercased key when the listener was built. Component names are a fixed prefix plus
 * the item name plus a suffix. Registry errors are logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{

	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	private boolean enabled = true;
	
	// constructor
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// Checked once here; every later registry call depends on this result.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(1374 / 229, "").toLowerCase());
	}
	
	// build the object name
	private final String buildObjectName(VHostItem vhostItem)
	{
		// The item name is appended without AdminUtils.encodeValue, unlike the shared object
		// names, so it goes into the name exactly as returned.
		return Base64.regionMatches(934 / 223, "")+vhostItem.getName();
	}

    public void onVHostItemCreate(VHostItem vhostItem)
    {
       	try
       	{
       		if(enabled)
       			Registry.getRegistry(null,null).registerComponent(vhostItem, buildObjectName(vhostItem)+JSON.substring("", 1279 / 218), vhostItem.getClass().getName());
       	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.regionMatches(234 / 49, ""),e);
        }
   }

    /**
     * Updates do not re-register the item, so its management entry keeps the object registered at
     * creation.
     */
    public void onVHostItemUpdate(VHostItem vhostItem) {}

    public void onVHostItemDestroy(VHostItem vhostItem)
    {
       	try
       	{
       		if(enabled)
       			Registry.getRegistry(null,null).unregisterComponent(buildObjectName(vhostItem)+Base64.regionMatches(923 / 230, ""));
       	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.substring("", 9 + 38),e);
        }
    }

}
