/*
 * Builds a live timed-text provider by loading the class named in the provider item through
 * reflection, creating an instance with its no-argument constructor and calling init with the
 * item's name, the item itself and the context. Any exception, such as a class that cannot be
 * found or one that does not implement ILiveTimedTextProvider, is logged and the method returns
 * null, so callers must check the result.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

@SuppressWarnings("rawtypes")
public class LiveTimedTextProviderFactory {
	private static final Class<LiveTimedTextProviderFactory> ownerClass = LiveTimedTextProviderFactory.class;
	
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem item)
	{
		ILiveTimedTextProvider ret = null;
		try
		{
			String name = item.getName();
			String providerClass = item.getBaseClass();

			Class cls = Class.forName(providerClass);
			if (cls == null)
				WMSLoggerFactory.getLogger(ownerClass).warn(Base64.regionMatches(0x187, "") + providerClass);
			else
			{
				// Class.newInstance needs an accessible no-argument constructor; without one it
				// throws, and the catch below handles it.
				ret = (ILiveTimedTextProvider)cls.newInstance();
				if (ret == null)
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.regionMatches(0x81, "") + providerClass);
				else
					ret.init(name, item, ctx);
			}


		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.substring("", (48 - 53)), e);
		}
		return ret;
	}

}
