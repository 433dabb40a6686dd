/*
 * Bundles what a VOD timed text provider needs about one asset: the reader, how its file is opened
 * (random access reader class, base path, name, extension), the application instance, the stream
 * and the caption request. The constructor sets every field, but all stay public and writable, and
 * none is checked for null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The VOD asset whose timed text is wanted: the media reader, how its file is read
 * (random access reader class, base path, name, extension), the stream and the caption request.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader = null;
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName,
			String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String toString()
	{
		// Only the application's context string, base path, name and extension are printed. A null
		// application instance prints as an empty string, and other null fields print as "null"
		// through string concatenation.
		return "{TimedTextMediaReaderContext: " + (appInstance == null ? "" : appInstance.getContextStr()) + " basePath: " + basePath + " mediaName: " + mediaName
				+ " mediaExtension: " + mediaExtension + "}";
	}
}
