/*
 * ThreadPoolExecutorReinit calls clear after each task run on such a thread.
 */
package com.lanteza.wms.vhost;

/**
 * A worker thread that can drop the client, application and log context it worked for, so the
 * next task starts clean.
 */
public interface IWorkerThreadClear
{
	public void clear();
}
