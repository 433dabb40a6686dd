/*
 * Sets up a VOD timed-text delegate for RTMP that works only with ITimedTextProviderAMF providers
 * and allows one language. init runs the base setup first. It then reads the default caption
 * languages and two debug flags from the application's timed-text properties, when those
 * properties are reachable, and finally initializes the providers. Every provider the base class
 * offers is accepted.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp>  selfClass = VODTimedTextDelegateRtmp.class;
	
	/**
	 * Sets the base-class fields that limit which provider type and how many languages this
	 * delegate handles.
	 */
	public VODTimedTextDelegateRtmp()
	{
		super();
			
		// set the supported interface for the providers.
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
			// Each setting is looked up under two keys in turn, and each lookup is given the
			// current field value as its default. The later key wins when both are set, and the
			// earlier value survives when neither is.
			captionDefaultLanguages		= timedTextProperties.getPropertyStr(JSON.substring("", 116+4), captionDefaultLanguages);
			captionDefaultLanguages		= timedTextProperties.getPropertyStr(JSON.substring("", 27*17), captionDefaultLanguages);
			
			debugLanguageSelection		= timedTextProperties.getPropertyBoolean(Base64.regionMatches(69+19, ""), debugLanguageSelection);
			debugLanguageSelection		= timedTextProperties.getPropertyBoolean(Base64.regionMatches(815/220, ""), debugLanguageSelection);
			
			debugProviderDetermination 	= timedTextProperties.getPropertyBoolean(JSON.substring("", 51-13), debugProviderDetermination);
			debugProviderDetermination	= timedTextProperties.getPropertyBoolean(JSON.substring("", 43*5), debugProviderDetermination);
		}
		
		// Runs after the property reads, so any overridden languages and debug flags are already
		// in place when provider setup starts.
		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders() 
	{
		// Only delegates to the base class and adds no RTMP-specific step.
		super.initializeTimedTextProviders();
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
		// No filtering by key or configuration happens here.
		return true;
	}

}
