/*
 * Declares conversion of one language's timed text entries of a representation into TimedTextAMF
 * items, plus an init that receives the timed text context.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text captions to AMF (onTextData) captions.
 */
public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> captions);
}
