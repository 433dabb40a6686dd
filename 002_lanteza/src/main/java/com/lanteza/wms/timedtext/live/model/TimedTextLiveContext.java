/*
 * Holds the application instance and stream name of a live stream so that live timed text code can
 * reach both. The fields are public and can be changed after construction.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The live stream whose timed text a live timed text provider handles.
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public String toString()
	{
		// A null application instance prints as an empty prefix before the slash, for example
		// {TimedTextLiveContext: /myStream}.
		return "{TimedTextLiveContext: " + (appInstance == null ? "" : appInstance.getContextStr()) + "/" + streamName + "}";
	}
}
