/*
 * Common view of the VOD and live timed text contexts: both expose their application instance.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is being worked on: the application instance (its timed text properties).
 */
public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
