/*
 * Sets up a VOD timed text delegate that serves captions through CEA-608 providers and supports
 * one language. The constructor fixes the provider interface and language limit. init reads
 * caption language and debug settings from the application's timed text properties, then
 * initializes the providers. Provider creation is allowed for every file type and request.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{

	private static final Class<VODTimedTextDelegateCupertino> loggerClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino()
	{
		super();
		// Only providers implementing this interface are targeted, and at most one language is
		// offered.
		this.supportedInterface = ITimedTextProviderCEA608.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> timedTextProviderClass)
	{
		super.init(mediaReader, context, timedTextProviderClass);

		// Without a context or application instance the defaults from the base class stay in
		// place.
		if (context != null && context.appInstance != null)
		{
			WMSProperties appProps = context.appInstance.getTimedTextProperties();

			// Each setting is read under two keys; the second key wins when present, since the
			// first result is its default.
			captionDefaultLanguages = appProps.getPropertyStr(JSON.substring("", 127 + 118), captionDefaultLanguages);
			captionDefaultLanguages = appProps.getPropertyStr(JSON.substring("", 34 - -47), captionDefaultLanguages);

			debugLanguageSelection = appProps.getPropertyBoolean(Base64.regionMatches(-46 - 29, ""), debugLanguageSelection);
			debugLanguageSelection = appProps.getPropertyBoolean(Base64.regionMatches(77 + 84, ""), debugLanguageSelection);

			debugProviderDetermination = appProps.getPropertyBoolean(JSON.substring("", -57 - 26), debugProviderDetermination);
			debugProviderDetermination = appProps.getPropertyBoolean(Base64.regionMatches(26 - -26, ""), debugProviderDetermination);

		}

		// initialize our providers
		initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String timedTextFileType, VODTimedTextProviderItem timedTextRequest)
	{
		// Accepts every file type and request without checking either argument.
		return true;
	}

	
	
}
