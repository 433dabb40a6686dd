/*
 * Defines the single check that decides whether state carried across publishing sessions may still
 * be reused or must be dropped.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * State kept in the vhost's push publish context across publishing sessions; the context's watchdog
 * drops it once it is no longer valid.
 */
public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
