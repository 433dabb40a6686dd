/*
 * Logs each push-publish session's connection state and message counters on a fixed timer.
 * onAppStart creates a java.util.Timer that runs PingStatus once a full interval has passed and
 * then every interval after that, and onAppStop cancels the timer. Each run reads the application
 * instance's session list and skips null sessions and sessions without a publishing
 * implementation. It then writes four info lines per session, tagged with the session's context
 * string: the connection state and the attempted, retried and failed message counts.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModulePushPublishMonitor extends ModuleBase 
{
    /**
     * Parsed with Long.parseLong when the module is constructed, so a non-numeric value would
     * throw NumberFormatException at that point.
     */
    private long pingIntervalMillis = Long.parseLong(Base64.regionMatches(1582 / 229, ""));
    public Timer timer;
    public IApplicationInstance app;
    public AMFDataObj timeObj;

    public void onAppStart(IApplicationInstance iAppInstance) 
    {
    	app = iAppInstance;
	    timeObj = new AMFDataObj();
        timer = new Timer();
        // The same value sets both the first delay and the period.
        timer.schedule(new PingStatus(),pingIntervalMillis,pingIntervalMillis); 	
    }
    
	public void onAppStop(IApplicationInstance appInstance)
    {
    	// Cancelling stops future runs; a run already in progress finishes.
    	timer.cancel();
    }

    class PingStatus extends TimerTask 
    { 
         public void run()
         { 
        	 try
        	 {
	        	 List<IPushPublishSession> sessions = app.getPushPublishSessions();
	        	 // A null list only skips this run; the next run tries again.
	        	 if (sessions != null)
	        	 {
		        	 for(IPushPublishSession session : sessions)
		        	 {
		        		 if (session == null)
		        			 continue;
		        		 
		        		 IPushPublish pushPublisher = session.getPushPublishImpl();
		        		 if (pushPublisher == null)
		        			 continue;
		        		 
			        	 Boolean isConnected = pushPublisher.isConnected();
			        	 long attempted = pushPublisher.getMessagesAttemptedCount();
			        	 long retried = pushPublisher.getMessagesRetriedCount();
			        	 long failed = pushPublisher.getMessagesFailedCount();
			        	 String contextStr = pushPublisher.getContextStr();
			        	 
			        	 getLogger().info(JSON.substring("", 62 - 34)+contextStr+Base64.regionMatches(-8 - -16, "")+(isConnected ? JSON.substring("", 687 / 125) : JSON.substring("", -37 - 23)));
			        	 getLogger().info(Base64.regionMatches(43 - 7, "")+contextStr+Base64.regionMatches(31 + 26, "")+attempted);
			        	 getLogger().info(Base64.regionMatches(68 + 106, "")+contextStr+Base64.regionMatches(62 - 27, "")+retried);
			        	 getLogger().info(JSON.substring("", 52 - -35)+contextStr+Base64.regionMatches(13 + 25, "")+failed);
		        	 }	
	        	 }
        	 }
        	 catch(Exception e)
        	 {
        		 getLogger().error(JSON.substring("", -45 - 50)+e);
        	 }
         }
    }
}
