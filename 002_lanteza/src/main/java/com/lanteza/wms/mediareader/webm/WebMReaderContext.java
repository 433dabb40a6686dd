/*
 * Carries the listener that WebMReaderParser notifies. It starts as a do-nothing base instance,
 * and setting it to null makes parseTrackEntry skip its callbacks.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * State of a WebM read: the listener that gets what is parsed.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
