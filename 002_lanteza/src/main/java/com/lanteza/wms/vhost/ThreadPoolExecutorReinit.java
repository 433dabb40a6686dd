/*
 * Plain ThreadPoolExecutor construction, with one hook added at the end of every task.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose worker threads are reset after each task: a worker that can clear its context
 * (a VHostWorkerThread) drops the client, application instance and log context of the task it ran,
 * so the next task on that thread does not inherit them.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable)
	{
		// The base hook runs first; clear follows even when the task threw, because afterExecute
		// receives the throwable instead of being skipped.
		super.afterExecute(runnable, throwable);

		// afterExecute runs on the worker that ran the task, so currentThread is that worker;
		// other thread types are left alone.
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
