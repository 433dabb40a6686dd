/*
 * Both callbacks run on the thread calling IdleWorkersUtil's start, halt or addIdleWorkerListener.
 */
package com.lanteza.wms.util;

/**
 * Told when the idle workers of a vhost are created and destroyed.
 */
public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
