/*
 * Contract for turning timed text captions into CEA-608 command sets. init receives the context
 * first, then convertTextCaptionsToCEA608 converts one representation's captions for a given
 * character set.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text captions to CEA-608 command sets.
 */
public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext context);

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String characterSet, List<TimedTextEntry> captions);
}
