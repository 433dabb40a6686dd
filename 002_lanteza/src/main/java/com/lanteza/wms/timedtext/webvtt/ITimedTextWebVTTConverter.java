/*
 * Contract for turning captions into WebVTT cues. init receives the context, then
 * convertTimedTextToWebVTT converts one representation's captions for a language into a list of
 * cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text captions to WebVTT cues.
 */
public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> captions);
}
