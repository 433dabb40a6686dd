/*
 * Contract for one VOD caption source, created from a named configuration item against a media
 * reader and its context. canProvideTimedText tells whether it applies, and indexTimedText
 * prepares it. The language, interface and file extension checks let a caller pick providers, and
 * getLanguageRendition returns a language's rendition.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

/**
 * A provider of the timed text of a VOD asset (from a caption file or from the media file itself).
 */
public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext context);

	public boolean canProvideTimedText();

	public void indexTimedText();

	public TimedTextLanguageRendition getLanguageRendition(String languageId);

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageId);

	public boolean supportsInterface(Class<?> cls);

	public boolean supportsFileExtension(String fileExtension);

	public String getSourceType();

	public String getName();
}
