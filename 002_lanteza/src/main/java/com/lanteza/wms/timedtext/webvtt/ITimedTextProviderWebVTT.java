/*
 * Contract for a provider that exposes its representation and returns WebVTT cues for one language
 * between a start and end time.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that gives its captions as WebVTT cues.
 */
public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
