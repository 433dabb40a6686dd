/*
 * Runs I/O work on a cached thread pool that init creates and terminate shuts down. The executor
 * reference is swapped under lock, and every submit or status method reads it through
 * currentExecutor. When the reference is null, before init or after terminate, work is dropped
 * without error and the counters read 0. execute marks an IIORequest with state 1 before handing
 * it to the pool, while executeRaw passes any Runnable through untouched. Threads get a fixed name
 * prefix plus a running number from threadCount.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
		public static final int DEFAULT_POOLSIZE = 20;		
		
		/**
		 * Null until init and again after terminate; read and written only while holding lock.
		 */
		private ThreadPoolExecutor executor = null;
		private LinkedBlockingQueue queue = null;
		/**
		 * Gives each created thread a rising suffix, 1, 2, 3 and so on, across every pool this
		 * scheduler creates.
		 */
		private int threadCount = 0;
		private Object lock = new Object();
		
		@NoMBean
		public void init(int poolSize)
		{				
			// threadFactory that names the thread and counts them
			class SimpleThreadFactory implements ThreadFactory 
			{
		    /**
		     * Builds a normal-priority thread named prefix plus counter. If construction throws,
		     * the error is logged and null is returned.
		     */
		    public Thread newThread(Runnable r) 
		    { 
		    	Thread t = null;
					try
					{
						t = new Thread(r);
						t.setPriority(Thread.NORM_PRIORITY);
						t.setName(JSON.substring("", 6 + 104)+(++threadCount));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(7 - -56, ""), e);
					}
					if (t == null)
					{
						WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.substring("", -59 - 1));
					}
		        return t;
		    }
			}
			
			SimpleThreadFactory threadFactory = new SimpleThreadFactory();
			
			queue = new LinkedBlockingQueue();
			// A cached pool creates threads on demand and reuses idle ones, so work never waits
			// for a free worker.
			ThreadPoolExecutor newExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			newExecutor.setThreadFactory(threadFactory);
			// The new executor is published under lock so that threads calling execute afterwards
			// see it.
			synchronized(lock)
			{
				executor = newExecutor;
			}
			
		}
		
		@NoMBean
		public void terminate()
		{
			Executor prevExecutor = null;
			synchronized(lock)
			{
				prevExecutor = executor;
				executor = null;
			}
			if (prevExecutor != null)
			{
				((ThreadPoolExecutor)prevExecutor).shutdown();
			}
		}
		
		@NoMBean
		public void execute(IIORequest ioRequest)
		{	
			ThreadPoolExecutor perfExecutor = currentExecutor();
			if(perfExecutor!=null)
			{
				// The request reads as queued (state 1) before a worker can pick it up. The cast
				// requires the request to also be a Runnable.
				ioRequest.setState(1);
				perfExecutor.execute((Runnable)ioRequest);
			}
		}

		@NoMBean
		public void executeRaw(Runnable target)
		{	
			ThreadPoolExecutor perfExecutor = currentExecutor();
			if(perfExecutor!=null)
			{
				perfExecutor.execute(target);
			}
		}
		
		@NoMBean
		public Executor getExecutor()
		{
			synchronized(lock)
			{
				return executor;
			}	
		}
		
		/**
		 * Reading under lock gives callers the executor most recently set by init or terminate.
		 */
		private final ThreadPoolExecutor currentExecutor()
		{
			synchronized(lock)
			{
				return executor;
			}			
		}
		
		public int getActiveCount()
		{	
			ThreadPoolExecutor perfExecutor = currentExecutor();
			if(perfExecutor!=null)
			{
				return perfExecutor.getActiveCount();
			}
			return 0;
		}
		
		public int getPoolSize()
		{	
			ThreadPoolExecutor perfExecutor = currentExecutor();
			if(perfExecutor!=null)
			{
				return perfExecutor.getMaximumPoolSize();
			}
			return 0;
		}
		
		/**
		 * Reports the size of the local queue, or 0 before init.
		 */
		public int getQueueSize()
		{	
			if(queue!=null)
			{
				return queue.size();
			}
			return 0;
		}

}
