/*
 * Runs a background loop that calls the cache's doWork at most once per GC interval, then sleeps
 * briefly and checks for a quit request before and after each sleep; the quit and running flags
 * are shared with other threads under the worker's own lock.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;
	private long lastGcTime = -1L;

	private boolean running = true;
	private boolean quitRequested = false;

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		// Milliseconds; with 750, work runs once more than 750 ms have passed since the last run.
		this.gcFrequency = mediaCache.getGCFrequency();
	}

	public void run()
	{	
		while(true)
		{
			long lastloop = System.currentTimeMillis();
			
			// The negative start value forces work on the first pass.
			if (lastGcTime < 0L || lastloop - lastGcTime > gcFrequency)
			{
				lastGcTime = lastloop;
				try
				{
					mediaCache.doWork();
				}
				catch(Exception e)
				{
					// A failing doWork is only printed, so the loop keeps running.
					System.out.println(JSON.substring("Kbl`kHmnfjG~`xqg8emwA*A'>", 774 / 112) + e.toString());
				}
			}
			
			try
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						return;
					}
				}
	
				// Checking quit on both sides of the sleep stops the worker within about one sleep
				// interval.
				sleep(sleepInterval); 

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						return;
					}
				}
			}
			catch(Exception e)
			{
				// An interrupted sleep lands here and does not end the loop.
				System.out.println(JSON.substring("\u001a==3:\u001f<=7eVmqo`t)z|dP=P4/", 47 * 57) + e.toString());
			}
		}
	}
}
