/*
 * Thread whose run logs an info message and then stops the server. The IServer it receives must be
 * a Server, or the cast in run throws ClassCastException.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	public void run()
	{		
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.regionMatches(37*49, "Fsen|hHthj{ovlKkjm)z|dP\u007fe{{t~e}I"));
		((Server)server).stopServer();		
	}
}
