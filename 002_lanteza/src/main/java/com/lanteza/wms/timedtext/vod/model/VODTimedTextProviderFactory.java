/*
 * Builds a timed-text provider from its configuration item: it loads the configured class by name,
 * creates it with its no-argument constructor, and calls init with the media reader and context.
 * Any failure is logged and returns null, so callers must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> factoryClass = VODTimedTextProviderFactory.class;

	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem providerItem)
	{
		IVODTimedTextProvider provider = null;

		try
		{
			String name = providerItem.getName();
			String providerClassPath = providerItem.getBaseClass();
			// An unchecked cast; a class that does not implement the interface fails with
			// ClassCastException at the assignment below, which the catch handles.
			Class<IVODTimedTextProvider> providerCls = (Class<IVODTimedTextProvider>)Class.forName(providerClassPath);
			if (providerCls == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.regionMatches(224, "") + providerClassPath);
				return provider;
			}

			// Needs an accessible no-argument constructor.
			provider = providerCls.newInstance();
			if (provider == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(JSON.substring("", 76) + providerClassPath);
				return provider;
			}

			provider.init(name, providerItem, mediaReader, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.substring("", 65), e);
		}

		return provider;
	}
}
