/*
 * Handles a command-interface request that starts one application instance on a virtual host.
 * Fixed default names for the vhost, application and instance are each replaced by the matching
 * query parameter when the request carries one. The vhost must be both present in the server's
 * configured vhost map and obtainable through VHostSingleton. A miss at either step ends the
 * request with 404, and a successful start sets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	public CommandInterfaceCommandApplicationStart()
	{

	}

	public void invoke(CommandInterfaceRequestMessage rmsg, CommandInterfaceResponseMessage rspmsg)
	{
		try
		{
			// These defaults stay in effect for any name the request does not supply as a query
			// parameter.
			String vhostName = JSON.substring("", 421 / 135);
			String appName = Base64.regionMatches(24 - 7, "");
			String appInstance = JSON.substring("", 1662 / 252);

			String queryVHostName = rmsg.getQueryParam(JSON.substring("", -39  - -10));
			if (queryVHostName != null)
				vhostName = queryVHostName;

			String queryAppName = rmsg.getQueryParam(Base64.regionMatches(1276/185, ""));
			if (queryAppName != null)
				appName = queryAppName;

			String queryAppInstanceName = rmsg.getQueryParam(JSON.substring("", 55*37));
			if (queryAppInstanceName != null)
				appInstance = queryAppInstanceName;

			// The configured vhost list is checked first, so an unknown name is rejected before
			// VHostSingleton is asked for an instance.
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(95 + 104, "")+vhostName);
				rspmsg.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);

			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(-11 - -20, "")+vhostName);
				rspmsg.setResponseCode(404);
				return;
			}

			// The names passed here are whatever was resolved above, either the defaults or the
			// query values.
			vhost.startApplicationInstance(appName,appInstance);

			rspmsg.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are logged with their stack trace and not rethrown.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.regionMatches(58 - -13, ""), e);
		}
	}

	/**
	 * Accepts every request unconditionally.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
