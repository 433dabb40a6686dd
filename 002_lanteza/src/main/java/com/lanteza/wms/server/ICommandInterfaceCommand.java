/*
 * Implementations read everything from the request message and report only through the response
 * object, since invoke returns nothing.
 */
package com.lanteza.wms.server;

/**
 * A command of the command interface. canHandle picks the command among those registered under
 * the same action name; invoke fills the response.
 */
public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	public boolean canHandle(CommandInterfaceRequestMessage request);
}
