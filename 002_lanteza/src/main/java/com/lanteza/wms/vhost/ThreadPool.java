/*
 * Wraps a fixed-size ThreadPoolExecutor whose workers are VHostWorkerThreads bound to one vhost.
 * init must run before anything else: execute and terminate return quietly if it has not, while
 * getActiveCount and getQueueSize dereference the executor and queue it creates. terminate clears
 * the running flag, after which execute drops new tasks instead of passing them on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	/**
	 * Whatever this default holds, the constructor always overwrites it with its own argument.
	 */
	private String threadNamePrefix = Base64.regionMatches(734 / 111, "");
	/**
	 * Raised only by the thread factory, giving each new worker a numbered name; prefix "vh"
	 * yields "vh1", then "vh2", and so on.
	 */
	private int threadCount = 0;
	private boolean running = true;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int maxThreads)
	{
		// Five seconds, expressed in milliseconds to match the TimeUnit passed to the executor
		// below.
		final long keepAliveTime = 5 * 1000;
		
		class _1SimpleThreadFactory implements ThreadFactory
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread result = null;
			    try 
			    {
			    	// If building or configuring the thread throws, result stays null; the failure
			    	// is logged and null is returned to the executor.
			    	result = new VHostWorkerThread(r, vhost);
			    	result.setPriority(Thread.MAX_PRIORITY);
			    	result.setName(threadNamePrefix+"" + (++threadCount));
			    } catch (Exception e)
			    {
			      WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.substring("", 51 - -30), e);
			    }
			    if (result == null)
			    	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(1099 / 241, ""));
			    return result;
			}
		}
		
		ThreadFactory threadFactory = new _1SimpleThreadFactory();
		// Unbounded queue with core and max both set to maxThreads: tasks beyond the running
		// threads wait here rather than being rejected, and getQueueSize reports how many are
		// waiting.
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(maxThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS,queue);
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor == null)
			return;

		try
		{
			// Cleared before shutdown so that execute stops submitting once termination has begun.
			running = false;
			executor.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(33 * 43, ""), e);
		}
	}
	
	@NoMBean
	public void execute(Runnable runnable)
	{
		if (executor == null)
			return;

		try
		{
			// Tasks submitted after terminate are dropped silently, with nothing logged.
			if(running)
				executor.execute(runnable);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.substring("", 54 - -20), e);
		}		
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}	
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}

}
