/*
 * Called with the ModuleItem of each module as it is loaded or unloaded.
 */
package com.lanteza.wms.module;

/**
 * Listener for the modules an application instance loads and unloads.
 */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem item);

	public void onModuleUnload(ModuleItem item);
}
