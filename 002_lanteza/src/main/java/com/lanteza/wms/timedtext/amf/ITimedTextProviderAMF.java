/*
 * Gives the AMF rendition of a language, and its AMF caption data between a start and an end time.
 */
package com.lanteza.wms.timedtext.amf;

/**
 * A timed text provider that gives its captions as AMF (onTextData) data.
 */
public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
