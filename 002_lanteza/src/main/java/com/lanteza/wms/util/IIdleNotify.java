/*
 * Callback that receives the worker's current wall-clock time in milliseconds.
 */
package com.lanteza.wms.util;

/**
 * Called periodically by the vhost's idle workers (IdleWorkersUtil.registerIdleClient).
 */
public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
