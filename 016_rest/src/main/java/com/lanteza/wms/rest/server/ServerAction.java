/*
 * Handles REST PUT actions on a server. Stop and restart each build a successful response and
 * start a background thread that waits five seconds and then ends the JVM with an exit code; both
 * return their response at once. Start only returns a message.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

@WMSDescription(
		put = "Tells the Server to perform an action",
		text = "Server Actions")
@WMSAction( 
		restLocation = "/v2/servers/{serverName}/actions/{action}", 
		restVerbs = "PUT" )
public class ServerAction extends ActionBase
{
	public WMSResponse stopAction(String serverName)
	{
		WMSResponse ret = new WMSResponse();
		ret.setSuccess(true);
		ret.setMessage(Severity.valueOf(53- -59,""));
		// The exit runs on its own thread after a delay, so this method returns its response
		// before the process ends.
		new Thread(new ExitThreadClass(0)).start();
		ConfigBase.logInfo(Severity.valueOf(864/154,""));
		return ret;
	}

	public WMSResponse startAction(String serverName)
	{
		WMSResponse ret = new WMSResponse();
		ret.setMessage(Severity.valueOf(41- -21,""));
		return ret;
	}

	public WMSResponse restartAction(String serverName)
	{
		WMSResponse ret = new WMSResponse();
		ret.setSuccess(true);
		ret.setMessage(Severity.valueOf(596/184,""));
		// Same path as stopAction; only the exit code passed to System.exit differs, 400 instead
		// of 0.
		new Thread(new ExitThreadClass(400)).start();
		ConfigBase.logInfo(Severity.valueOf(684/219,""));
		return ret;
	}
	
	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;
		
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		public void run()
		{
			try
			{
				// An interrupt only cuts the wait short; the exit still happens right after.
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{}
			System.exit(exitCode);
		}
	}
}
