/*
 * Both vhost commands get an identical request, decoded from the path "/" alone so that it names
 * no vhost, and each must answer with code 400.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.*;

import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;

import org.junit.Test;

/**
 * Job 2: vhost start and stop refuse a request that names no vhost, and leave the server as it is.
 * (Server stop is in ServerStartStopTest.)
 */
public class CommandInterfaceCommandsTest
{
	@Test
	public void vhostStartAndStopWithoutVHostNameAnswer400()
	{
		for (ICommandInterfaceCommand command : new ICommandInterfaceCommand[] {new CommandInterfaceCommandVHostStart(), new CommandInterfaceCommandVHostStop()})
		{
			CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage();
			req.setPath("/");
			req.decodeMessage();
			CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
			command.invoke(req, resp);
			// The simple class name in the assertion message shows which of the two commands
			// failed.
			assertEquals(command.getClass().getSimpleName(), 400, resp.getResponseCode());
		}
	}
}
