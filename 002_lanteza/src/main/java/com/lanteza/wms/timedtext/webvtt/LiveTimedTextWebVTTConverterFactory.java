/*
 * Loads a WebVTT converter class by name through reflection and instantiates it. It then calls the
 * converter's init with the given context and returns the converter. Failures are logged rather
 * than thrown.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory {
	private static final Class<LiveTimedTextWebVTTConverterFactory> selfClass = LiveTimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext context, String converterClassName) 
	{
		ITimedTextWebVTTConverter converter = null;
		try {
			Class converterClass = Class.forName(converterClassName);
			if (converterClass == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.substring("", 596/181) + converterClassName);
			} else {
				// Needs an accessible no-argument constructor. If the class does not implement
				// ITimedTextWebVTTConverter, the cast throws, the exception is caught, and null is
				// returned.
				converter = (ITimedTextWebVTTConverter) converterClass.newInstance();
				if (converter == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(-16-10, "") + converterClassName);
				} else {
					// If init throws, the error is logged, but the converter already created is
					// still returned.
					converter.init(context);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches(-29-8, ""), e);
		}
		return converter;
	}

}
