/*
 * Contract for a provider that exposes its representation and returns CEA-608 data for one
 * language over a start and end time.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that gives its captions as CEA-608 data.
 */
public interface ITimedTextProviderCEA608
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
