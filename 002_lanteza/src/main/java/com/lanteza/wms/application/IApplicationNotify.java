/*
 * Callbacks a listener receives when an application is created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication application);
	public void onApplicationDestroy(IApplication application);
}
