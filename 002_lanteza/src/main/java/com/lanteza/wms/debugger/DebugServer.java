/*
 * Holds one WMSProperties instance created with the object; getProperties always returns that same
 * instance, so callers fill and read it in place.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debug settings of the server, loaded from its configuration file (DebuggerUtils.loadConfigFile).
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
