/*
 * Both callbacks receive the IApplicationInstance that is starting or stopping.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A module told of its application instance's start and stop.
 */
public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);

	public void onAppStop(IApplicationInstance appInstance);
}
