/*
 * Watches a live stream's packetizer on a daemon thread and forwards each new chunk to an HTTP
 * output queue, which pooled worker tasks drain. The poller thread starts in the constructor. On
 * each poll interval it looks up the source stream and notices a new or restarted packetizer. When
 * the builder's last chunk id changes, it asks the builder for an output item and enqueues it
 * through addOutput. addOutput starts an OutputRunner on the vhost handler thread pool only when
 * no runner is active, and the runner sends queued items in order through one HTTPByteWriter. The
 * shared running flag ends both the poller and the runners.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	
	private boolean running = false;
	private Object packetizerLock = new Object();
	/**
	 * -1 means nothing has been queued for the current packetizer, so any chunk id of 0 or above
	 * counts as new; resetNewPacketizer puts it back to -1.
	 */
	private int lastChunkId = -1;
	private ILiveStreamPacketizer lastPacketizer = null;
	/**
	 * Cleared after the first chunk change and never set again here, so the send timeout is
	 * derived once, even if the packetizer is later replaced.
	 */
	private boolean needsChunkDurationTarget = true;
	/**
	 * Timeout handed to every sendOutput call; it keeps this initial value until the poller
	 * derives one from the chunk duration target.
	 */
	private int sendTimeout = 2000;
	
	/**
	 * True while a runner owns the queue. It is read and set under outputLock together with the
	 * queue, so addOutput does not start a second runner while one is draining.
	 */
	private boolean outputRunnerActive = false;
	
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String threadName)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		
		this.poller = new HTTPPoller();
		this.poller.setDaemon(true);
		this.poller.setName(threadName);
		this.poller.start();
	}
	
	public String getContextStr()
	{
		// Joins the application instance's context with the source and destination stream names to
		// tag log messages.
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";  
	}
   
   	public void disconnect()
   	{
   		// The poller leaves its loop at its next running check, and a runner exits at its next
   		// queue read; items still queued are dropped.
   		running = false;
   		clearOutput();
   	}
   	
   	public ILiveStreamPacketizer getLastPacketizer()
   	{
   		return lastPacketizer;
   	}
   	
   	/**
   	 * Forgets the last chunk id so the next chunk of the new packetizer is always queued, and lets
   	 * the builder reset its own state for it. The poller calls this while already holding
   	 * packetizerLock, which works because Java monitors are reentrant.
   	 */
   	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder,ILiveStreamPacketizer packetizer)
   	{
   		synchronized(packetizerLock)
   		{
   			lastChunkId = -1;
   			outputBuilder.resetNewPacketizer(packetizer);
   		}
   	}
   	
   	public void startOutputRunner()
   	{
   		// Runs on the vhost's shared handler pool rather than on a thread of its own.
   		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
   	}
   	
   	public void clearOutput()
   	{
   		synchronized(outputLock)
		{
   			outputQueue.clear();
		}
   	}
   	
   	public void addOutput(PushPublishHTTPOutputItem outputItem)
   	{
   		boolean startRunner = false;
   		// The enqueue and the check-and-set of the active flag happen atomically, so only the
   		// first item added after a runner went idle starts a new runner; the runner is started
   		// after the lock is released.
   		synchronized(outputLock)
		{
   			outputQueue.add(outputItem);
   			if (!outputRunnerActive)
   			{
   				outputRunnerActive = true;
   				startRunner = true;
   			}
		}
   		if (startRunner)
   			startOutputRunner();	
   	}

	public class HTTPPoller extends Thread
	{
		/**
		 * Negative until the first pass, which only records the time; stream lookups begin one
		 * interval later.
		 */
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		/**
		 * The loop sleeps 100 ms between checks and polls only once more than 300 ms have passed,
		 * so a poll comes on roughly every fourth wake.
		 */
		protected int pollInterval = 300;
		private int sleepMillis = 100;
		/**
		 * Counts polls that found the stream but no packetizer. At the tenth one it logs a single
		 * warning and becomes -1, which stops further counting.
		 */
		protected int sendPacketizerWarning = 0;
	
	    public void run()
	    {
	    	running = true;
	    	while(true)
    	    {
	    		long now = System.currentTimeMillis();
    	    	if (lastUpdateTime < 0 || now-lastUpdateTime > pollInterval)
                {
                	boolean recall = lastUpdateTime >= 0;   				
                	lastUpdateTime = now;
                	if (recall)
                	{
                		IMediaStream mediaStream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
    	   				if (mediaStream != null)
    	   				{
    	   					ILiveStreamPacketizer packetizer = mediaStream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
    	   					if (packetizer == null)
    	   					{	
    	   						if (sendPacketizerWarning >= 0)
    	   						{
    	   							sendPacketizerWarning++;
    	   							if (sendPacketizerWarning >= 10)
    		   						{
    	   								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    		   		                	logger.warn(Base64.regionMatches(107 + 38, "") + getContextStr() + JSON.substring("", 121 - 31) + outputBuilder.getLiveStreamPacketizerName());
    		   		                	sendPacketizerWarning = -1;
    		   						}
    	   						}
    	   					}
    	   					else
    	   					{
    	   						synchronized(packetizerLock)
    	   		   				{
    	   							// A new packetizer is detected by reference identity;
    	   							// lastPacketizer is updated either way.
    	   							if (lastPacketizer == null || packetizer != lastPacketizer)
    		   						{
    	   								resetNewPacketizer(outputBuilder,packetizer);
    		   						}
    	   							lastPacketizer = packetizer;
    	   		   					
    	   							// The builder's per-packetizer lock keeps the chunk id read
    	   							// and the item creation consistent with each other.
    	   							synchronized(outputBuilder.getPacketizerLock(packetizer))
    	   							{
    	   								int chunkId = outputBuilder.getLastChunkId(packetizer);
    	   								// A negative id from the builder means nothing is queued
    	   								// on this poll.
    	   								if (chunkId >= 0)
    			   						{
    	   									if (chunkId != lastChunkId)
    	   									{
    	   										// A chunk id that moves backwards is treated as a
    	   										// restarted packetizer: it is logged and lastChunkId
    	   										// is reset to -1 before this chunk is handled.
    	   										if (chunkId < lastChunkId)
    	   										{
    	   											WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    	   		    				        		logger.info(JSON.substring("", 3 * 43) + getContextStr() + Base64.regionMatches(-56 - 55, "") + chunkId + "" + lastChunkId + JSON.substring("", -36 - -58));
    	   											resetNewPacketizer(outputBuilder,packetizer);
    	   										}
    	   										if (needsChunkDurationTarget)
    	   										{
    	   											int chunkDurationTarget = outputBuilder.getChunkDurationTarget(packetizer);
    	   											// Clamped to 500..60000 so the division below stays
    	   											// between 300 and 36000.
    	   											if (chunkDurationTarget < 500)
    	   												chunkDurationTarget = 500;
    	   											if (chunkDurationTarget > 60000)
    	   												chunkDurationTarget = 60000;
    	   											
    	   											// 60000*300 = 18,000,000 fits in an int. For
    	   											// example, a target of 10000 gives 18,000,000 /
    	   											// 10000 = 1800, and a target of 500 gives 36000.
    	   											sendTimeout = (60000*300) / chunkDurationTarget;
    	   											
    	   											if (outputBuilder.isDebugLog())
    	   											{
    	   												WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    		               				        		logger.info(Base64.regionMatches(57 * 63, "") + getContextStr() + Base64.regionMatches(13 * 3, "") + chunkDurationTarget + Base64.regionMatches(33 - 56, "")+sendTimeout);
    	   											}
    	   											
    	   											needsChunkDurationTarget = false;
    	   										}
    	   										
    			   								// The builder receives the chunk id last queued (-1
    			   								// after a reset). lastChunkId advances only when an
    			   								// item comes back, so a null result means the same
    			   								// change is tried again on the next poll.
    			   								PushPublishHTTPOutputItem outputitem = outputBuilder.createOutputItem(packetizer,lastChunkId);
    			   								if (outputitem != null)
    			   								{
    			   									lastChunkId = chunkId;
    			   									addOutput(outputitem);
    			   								}
    	   									}
    			   						}
    		   						}
    	   			        	}
    	   					}
    					}
                	}
                }
    	    	
                // running is checked both before and after the sleep, so a disconnect during the
                // sleep ends the loop without another poll.
                if (!running)
                {
                    break;
                }
    	        
    	        // Interruption is swallowed; only the running flag ends the loop.
    	        try
    	        {
    	        	sleep(sleepMillis);
    	        }
    	        catch (Exception e)
    	        {};
    	        if (!running)
                	break;
    	    }
	    }
	}

	/**
	 * Sends queued items one by one through a single HTTPByteWriter set up from the builder's
	 * ingress, retry and timeout settings, and closes the writer once the queue is empty or the
	 * runner hands off.
	 */
	class OutputRunner implements Runnable
	{
        public void run()
        {
        	int count = 0;
        	try
        	{
        		HTTPByteWriter httpWriter = new HTTPByteWriter(outputBuilder.getIngressDomain(),outputBuilder.getIngressPort(),true);
        		httpWriter.setMaxRetries(outputBuilder.getMaxRetries());
        		httpWriter.setConnectionTimeout(outputBuilder.getConnectionTimeout());
        		httpWriter.setReadWriteTimeout(outputBuilder.getReadWriteTimeout());
        		httpWriter.setDebugOn(outputBuilder.isHttpWriterDebug());
        		
        		while(true)
                {
        			boolean startmore = false;
        			PushPublishHTTPOutputItem outputItem = null;
        			synchronized(outputLock)
        			{
        				// After a disconnect the runner leaves without sending whatever is still
        				// queued.
        				if (!running)
        					break;
        				
        				if (outputQueue.size() > 0)
        				{
        					// after 20 items this runner stops and hands the rest of the queue to a new one
        					if (count < 20)
        					{
        						outputItem = outputQueue.remove(0);
        					}
        					else
        					{
        						startmore = true;
        					}
        				}
        				else
        				{
        					// On an empty queue the flag is cleared under the lock, so the next
        					// addOutput starts a fresh runner; outputItem stays null and the loop
        					// ends below.
        					outputRunnerActive = false;
        				}
        			}
        			
        			// On a hand-off the successor is started and this runner breaks because
        			// outputItem is null; the active flag stays true, so addOutput starts no third
        			// runner.
        			if (startmore)
         				startOutputRunner();
        			
        			if (outputItem == null)
        				break;
        			
        			count++;
        			
        			// Sent outside outputLock so the poller's addOutput is never blocked by a slow
        			// HTTP send.
        			outputBuilder.sendOutput(outputItem,httpWriter,sendTimeout);
                }
        		
        		if (httpWriter != null)
        			httpWriter.close();
        	}
        	catch(Exception e)
        	{
        		// Any exception, including one raised while creating the writer, is logged and the
        		// flag is cleared; remaining items wait until the next addOutput starts a runner.
        		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        		logger.error(Base64.regionMatches(1409 / 250, "") + getContextStr() + JSON.substring("", 185 / 50), e);
        		outputRunnerActive = false;
        	}
        }
	}

}
