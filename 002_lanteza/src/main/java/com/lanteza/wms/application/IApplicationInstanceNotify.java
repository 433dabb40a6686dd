/*
 * Callbacks for instance creation and destruction, registered through
 * IApplication.addApplicationInstanceListener.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance appInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
