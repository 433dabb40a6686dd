/*
 * Coordinates the VOD caption providers of one media reader. init binds it to a reader, a context
 * and the provider interface required, initializeTimedTextProviders builds the list, and
 * indexTimedText indexes it. The getters filter providers by interface and language, and
 * determineCaptionLanguages returns a map from key to the provider chosen for a request.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

/**
 * Chooses and runs the timed text providers of a media reader (for one streaming protocol).
 */
public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> supportedInterface);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> vodTimedTextProviderClass);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> vodTimedTextProviderClass, String languageId);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest languageRequest, Class<?> vodTimedTextProviderClass);
}
