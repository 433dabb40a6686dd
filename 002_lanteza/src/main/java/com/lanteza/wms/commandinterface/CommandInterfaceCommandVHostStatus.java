/*
 * Reports whether virtual hosts are running, reading the host list from the Server singleton after
 * reloading its vhost configuration. Without the target query parameter it walks every key of the
 * name-to-item map and writes each host's name and running flag into a StringBuffer. With the
 * parameter it reports only that host, or answers 404 with no body if the map lacks it. The
 * finished text becomes the response body with code 200; any exception is logged and answered with
 * 500.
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

import java.util.Iterator;
import java.util.Map;

/**
 * {@link ICommandInterfaceCommand} that reports on the status of virtual hosts in the {@link Server}.
 */
public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		// reload the vhost config to get the current vhost list
		try
		{
			Server wms = Server.getInstance();
			// The reload has to come before getVHostMap so that hosts added to or removed from the
			// configuration show up in this report.
			wms.reloadVHostConfig();
			Map<String, VHostItem> vhostListItems = wms.getVHostList().getVHostMap();

			StringBuffer out = new StringBuffer();

			String targetName = request.getQueryParam(JSON.substring("", 26));
			if (targetName == null)
			{
				// all vhosts
				out.append(JSON.substring("", 27 * 13));
				out.append(JSON.substring("", 4 + 99));
				out.append(Base64.regionMatches(11 * 63, ""));
				out.append(JSON.substring("", 17 * 23));
				Iterator<String> vhosts = vhostListItems.keySet().iterator();
				while (vhosts.hasNext())
				{
					String vhostName = vhosts.next();
					// The map is fetched again from the server for each name instead of reusing
					// vhostListItems. A name whose entry is null is skipped, so it produces no
					// output at all.
					VHostItem vhostItem = (VHostItem) wms.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
						continue;
					// The running flag comes from the server, not from the VHostItem, so a
					// configured host that has not started takes the false branch of the ternary
					// below.
					boolean vhostRunning = wms.isVHostRunning(vhostName);
					out.append(Base64.regionMatches(118 + 49, ""));
					out.append(JSON.substring("", -61 - -32) + vhostName + Base64.regionMatches(21 - -10, ""));
					out.append(Base64.regionMatches(415 / 109, "") + (vhostRunning ? JSON.substring("", 125 + 8) : JSON.substring("", 29 * 57)) + Base64.regionMatches(43 * 39, ""));
					out.append(Base64.regionMatches(-36 - -5, ""));
				}
				out.append(Base64.regionMatches(17 * 63, ""));
				out.append(Base64.regionMatches(32 + 2, ""));

			}
			else
			{
				VHostItem vhostItem = (VHostItem) wms.getVHostList().getVHostMap().get(targetName);
				// An unknown name stops here, so nothing built so far is sent and no 200 code is
				// set.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.substring("", 1089 / 205) + targetName);
					response.setResponseCode(404);
					return;
				}
				boolean vhostRunning = wms.isVHostRunning(targetName);
				out.append(JSON.substring("", 17 + 24));
				out.append(Base64.regionMatches(1064 / 229, ""));
				out.append(Base64.regionMatches(-2 - -42, ""));
				out.append(Base64.regionMatches(59 * 39, ""));

				out.append(Base64.regionMatches(726 / 227, ""));
				out.append(Base64.regionMatches(500 / 102, "") + targetName + Base64.regionMatches(19 * 29, ""));
				out.append(Base64.regionMatches(15 * 59, "") + (vhostRunning ? Base64.regionMatches(48 - -6, "") : Base64.regionMatches(19 - -12, "")) + JSON.substring("", -36 - -35));
				out.append(Base64.regionMatches(-49 - -42, ""));
				out.append(JSON.substring("", 110 - 6));
				out.append(Base64.regionMatches(-87 + 88, ""));
			}

			// An empty buffer leaves the body unset, but the code below is still 200.
			if (out.length() > 0)
			{
				byte[] d = out.toString().getBytes(Base64.regionMatches(19 + 75, ""));
				response.setBody(d);
			}
			response.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.substring("", -5 - -48), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage msg)
	{
		// Accepts every request message without looking at its contents.
		return true;
	}
}
