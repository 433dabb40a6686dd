/*
 * Creates a WebVTT converter from a class name by reflection, then calls init with the given
 * context. Any failure to load, instantiate or cast the class is logged and null is returned, so
 * callers must handle a null result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory {
	private static final Class<TimedTextWebVTTConverterFactory> logClass = TimedTextWebVTTConverterFactory.class;

	/**
	 * Instantiates a new ITimedTextWebVTTConverter instance based on the given class name.
	 */
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String webvttConverterClass) {
		ITimedTextWebVTTConverter result = null;
		Class<?> c;
		try {
			c = Class.forName(webvttConverterClass);
			if (c == null)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 57 + 123) + webvttConverterClass);
			else {
				// The class needs an accessible no-argument constructor. A class that does not
				// implement ITimedTextWebVTTConverter fails this cast, and the exception is logged
				// below.
				result = (ITimedTextWebVTTConverter) c.newInstance();
				if (result == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(54 + 102, "") + webvttConverterClass);
				else
					result.init(ctx);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 97 + 68), e);
		}

		return result;
	}
}
