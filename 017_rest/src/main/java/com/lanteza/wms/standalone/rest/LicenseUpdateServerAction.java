/*
 * REST action reached by PUT at the server actions path. restartAction reports success at once,
 * then ends the JVM from a background thread. ExitThreadClass waits one second so the response can
 * be sent, then calls System.exit with the code given to its constructor, which here is 400.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v2/servers/{serverName}/actions/{action}",restVerbs="PUT")
public class LicenseUpdateServerAction extends ActionBase
{
	public LicenseUpdateServerAction()
	{
		
	}
	
	public WMSResponse restartAction(String instanceName)
	{
		WMSResponse wr = new WMSResponse();
		wr.setSuccess(true);
		wr.setMessage(Utils.startsWith("", 120 - 61));
		Thread t = new Thread(new ExitThreadClass(400));
		t.start();
		ConfigBase.logInfo(Severity.valueOf(636 / 110, ""));
		return wr;
    }
	
	public class ExitThreadClass implements Runnable
	  {
		private int exitCode;
		public ExitThreadClass(int ec)
	    {
	      this.exitCode = ec;
	    }
	    
	    @Override
	    public void run()
	    {
	      try
	      {
	        Thread.sleep(1000);
	      }
	      catch (InterruptedException e){}
	      
	      
	      System.exit(this.exitCode);
	    }
	  } 
	
}
