/*
 * Handles a command-interface request that starts one virtual host named by a required query
 * parameter. A missing name gives 400, and an already-running vhost gives 200 with no further
 * action. Otherwise the configuration is reloaded, and a name absent from the vhost map gives 404.
 * A vhost that is found is started and answered with 200, and any exception is logged and answered
 * with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStart()
	{
	}

	public void invoke(CommandInterfaceRequestMessage rmsg, CommandInterfaceResponseMessage rspmsg)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName = rmsg.getQueryParam(Base64.regionMatches(63*49, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(317/91, ""));
				rspmsg.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(JSON.substring("", 1441 / 216)+vhostName);

			// The running check comes before the reload, so starting a running vhost does nothing
			// yet still returns 200.
			if (!server.isVHostRunning(vhostName))
			{
				// Reloading before the lookup lets a vhost added to the configuration since the
				// last reload be found and started.
				server.reloadVHostConfig();

				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.substring("", 25 + 24)+vhostName);
					rspmsg.setResponseCode(404);
					return;
				}

				server.startVHost(vhostName);
			}

			rspmsg.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.substring("", 24 - -27), e);
			rspmsg.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
