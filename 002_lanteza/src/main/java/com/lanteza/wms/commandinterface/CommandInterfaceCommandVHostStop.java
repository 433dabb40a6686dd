/*
 * Stops one virtual host named by a query parameter through the Server singleton. A missing name
 * gives 400. A running host that is absent from the vhost map gives 404. In every other case the
 * answer is 200, whether or not a stop was actually needed. Any exception is logged and answered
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage msg, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server wms = Server.getInstance();

			String targetVhostName = msg.getQueryParam(JSON.substring("", 711 / 199));
			if (targetVhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.regionMatches(39 - 43, ""));
				resp.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.regionMatches(15 * 27, "") + targetVhostName);

			boolean vhostRunning = wms.isVHostRunning(targetVhostName);
			// A host that is not running is never looked up, so a name that is not running gets
			// 200 even if it is unknown.
			if (vhostRunning)
			{
				VHostItem vhostItem = (VHostItem) wms.getVHostList().getVHostMap().get(targetVhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.regionMatches(55 * 53, "") + targetVhostName);
					resp.setResponseCode(404);
					return;
				}
				// The stop is reached only after the map confirms the host exists.
				wms.stopVHost(targetVhostName);
			}
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.substring("", 259 / 85), e);
			resp.setResponseCode(500);
		}

	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage msg)
	{
		// Accepts every request message, like the status command.
		return true;
	}

}
