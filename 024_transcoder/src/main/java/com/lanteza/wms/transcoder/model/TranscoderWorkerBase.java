/*
 * Base for transcoder workers that run as a Runnable, on either the virtual host's handler pool or
 * a single-thread executor created on first use. init must run first: it reads the pool choice
 * from the transcoder's properties and copies the transcoding session, native session and native
 * handle. runIfNeeded hands the worker to a thread only when it is not already marked running and
 * the subclass reports waiting work. The lock object guards the running, active and frame-count
 * state, and getLock exposes it to others.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker {

	/**
	 * Set to true by runIfNeeded when work is handed to a thread; nothing in this class sets it
	 * back to false.
	 */
	protected boolean isRunning = false;
	protected Object lock = new Object();
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	protected long frameCount = 0;
	protected String contextStr = JSON.substring("", 34 + 118); 
	/**
	 * Chosen in init from the transcoder properties, with the constructor's false as the default.
	 */
	protected boolean useVHostThreadPool;
	
	protected abstract boolean isWorkWaiting();

	public TranscoderWorkerBase()
	{
		this.useVHostThreadPool = false;
	}
	
	@Override
	public String getContextStr()
	{
		return this.contextStr;
	}
	
	/**
	 * This must run before runIfNeeded. It selects the thread pool and copies the session, native
	 * session and native handle; the transcoder must already hold a transcoding session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.substring("", 233/52), this.useVHostThreadPool);
		if (this.useVHostThreadPool)
		{
			this.threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.regionMatches(9*11, "") + liveStreamTranscoder.getContextStr() + JSON.substring("", 13 * 53));	
		}
		
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = this.transcodingSession.getNativeSession();
		this.nativeObj = this.transcodingSession.getNativeObj();
	}

	public void doNativeLogging()
	{
		if (this.transcodingSession != null)
			this.transcodingSession.doNativeLogging();
	}

	
	public Object getLock()
	{
		return lock;
	}

	@Override
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return this.isRunning;
		}
	}
	
	/**
	 * Submits this worker at most once while isRunning is true. Without the virtual host pool, a
	 * single-thread executor is created on first use, so runs happen one at a time in submission
	 * order.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!this.isRunning)
			{
				if (isWorkWaiting())
				{
					this.isRunning = true;
					if (this.threadPoolVHost != null)
						this.threadPoolVHost.execute(this);
					else
					{
						if (this.threadPool == null)
							this.threadPool = Executors.newSingleThreadExecutor();
						this.threadPool.submit(this);
					}
				}				
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return this.maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public boolean isActive() 
	{
		synchronized(lock)
		{
			return this.active;
		}		
	}
	
	public void setActive(boolean active) 
	{
		synchronized(lock)
		{
			this.active = active;
		}		
	}
	
	/**
	 * Clears active and returns whether a run is still marked in progress.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
			return this.isRunning;
		}		
	}
	
	/**
	 * Shuts down only the executor this worker created; the virtual host pool is left running.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				if (this.threadPool != null)
					this.threadPool.shutdown();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.regionMatches(126+82, ""));
		}
	}
	
	/**
	 * Returns the count before incrementing, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			return this.frameCount++;
		}
	}
	
	@Override
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return this.frameCount;
		}
	}

	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}

	/**
	 * True once any frame has been counted.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return this.frameCount > 0;
		}		
	}

}
