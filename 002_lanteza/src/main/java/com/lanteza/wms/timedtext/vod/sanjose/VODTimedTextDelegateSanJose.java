/*
 * Sets up a VOD timed-text delegate for SanJose that works only with ITimedTextProviderAMF
 * providers and supports one language. init runs the base setup first. It then optionally
 * overrides the default caption languages and two debug flags from the application's timed-text
 * properties. Only after that does it initialize the providers. Every candidate provider is
 * accepted.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose>  selfClass = VODTimedTextDelegateSanJose.class;

	
	/**
	 * Sets the base-class fields for the allowed provider interface and the one-language limit.
	 */
	public VODTimedTextDelegateSanJose()
	{
		super();
			
		// set the supported interface for the provider(s).
		supportedInterface = ITimedTextProviderAMF.class;
		
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext readerContext, Class<?> mediaReaderClass) 
	{
		super.init(mediaReader, readerContext, mediaReaderClass);
		
		// if available, retrieve property settings for default languages to load and debugging mode.
		if ( readerContext != null && readerContext.appInstance != null)
		{
			WMSProperties timedTextProperties = readerContext.appInstance.getTimedTextProperties();
			// Each field is read under two keys, with the running value passed as the default. The
			// second key therefore takes precedence, and the prior value is kept when both keys
			// are absent.
			captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.regionMatches(809/171, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.substring("", 15*5), captionDefaultLanguages);
			
			debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.regionMatches(574/118, ""), debugLanguageSelection);
			debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.regionMatches(17*23, ""), debugLanguageSelection);
	
			debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.regionMatches(45-55, ""), debugProviderDetermination);
			debugProviderDetermination = timedTextProperties.getPropertyBoolean(JSON.substring("", 471/81), debugProviderDetermination);
		}
		
		// Providers are set up after the overrides, so they are created with any updated settings
		// already applied.
		initializeTimedTextProviders();
	}

	/**
	 * Decides whether a timed text provider should be created.
	 * 
	 * @param providerKey Provider key.
	 * @param providerItem Representation of the provider and its configuration properties.
	 * @return Always true.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerKey, VODTimedTextProviderItem providerItem)
	{
		// No provider key or item is rejected; any selection would have to be added here.
		boolean result = true;

		return result;
	}

}
