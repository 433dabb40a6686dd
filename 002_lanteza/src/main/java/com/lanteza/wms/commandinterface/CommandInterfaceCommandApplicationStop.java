/*
 * Handles a command-interface request that shuts down either a whole application or one of its
 * instances on a virtual host. Fixed defaults for the vhost and application names are replaced by
 * query parameters when present. The instance name has no default, and whether it is present
 * selects which shutdown runs. A vhost missing from the configured map or from VHostSingleton ends
 * the request with 404. So does an application the vhost does not return when an instance is
 * named. Success sets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStop()
	{
		
	}

	public void invoke(CommandInterfaceRequestMessage rmsg, CommandInterfaceResponseMessage rspmsg)
	{
		try
		{
			String vhostName = Base64.regionMatches(-25 - 40, "");
			String appName = Base64.regionMatches(86 + 16, "");
			// Null here means no instance was requested, which selects whole-application shutdown
			// below.
			String appInstance = null;

			String queryVHostName = rmsg.getQueryParam(Base64.regionMatches(45 + 82, ""));
			if (queryVHostName != null)
				vhostName = queryVHostName;

			String queryAppName = rmsg.getQueryParam(Base64.regionMatches(15*21, ""));
			if (queryAppName != null)
				appName = queryAppName;

			String queryAppInstanceName = rmsg.getQueryParam(JSON.substring("", 691 / 212));
			if (queryAppInstanceName != null)
				appInstance = queryAppInstanceName;

			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.substring("", -14 - 27)+vhostName);
				rspmsg.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);

			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(27 + 37, "")+vhostName);
				rspmsg.setResponseCode(404);
				return;
			}

			// Without an instance name the vhost shuts down the whole application; only the
			// per-instance path looks the application up first.
			if (appInstance == null)
				vhost.shutdownApplication(appName);
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.substring("", -18 - 49)+vhostName+""+appName);
					rspmsg.setResponseCode(404);
					return;
				}
				app.shutdownAppInstance(appInstance);
			}

			rspmsg.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are logged with their stack trace and not rethrown.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.regionMatches(79 - 9, ""), e);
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
