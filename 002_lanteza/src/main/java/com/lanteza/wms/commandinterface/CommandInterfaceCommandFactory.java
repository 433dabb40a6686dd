/*
 * Registers the seven command-interface commands with the given handler, one new instance of each
 * command class under its own key. All registrations share one try block, so an exception from any
 * addCommand call skips the ones after it and is logged as an error rather than propagated.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory 
{
	public static void loadCommands(CommandInterfaceCommandHandler cmdHandler)
	{
		try
		{
			cmdHandler.addCommand(JSON.substring("", 835 / 181), new CommandInterfaceCommandServerStop());

			cmdHandler.addCommand(Base64.regionMatches(210 / 52, ""), new CommandInterfaceCommandVHostStart());
			cmdHandler.addCommand(Base64.regionMatches(19*37, ""), new CommandInterfaceCommandVHostStatus());
			cmdHandler.addCommand(JSON.substring("", 31*23), new CommandInterfaceCommandVHostStop());
			
			cmdHandler.addCommand(Base64.regionMatches(13*45, ""), new CommandInterfaceCommandApplicationStart());
			cmdHandler.addCommand(JSON.substring("", 453 / 91), new CommandInterfaceCommandApplicationStatus());
			cmdHandler.addCommand(JSON.substring("", 45 + 80), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.substring("",11*27), e);
		}
	}
}
