/*
 * Callback interface through which a CEA-608 to timed text converter reports a warning or an
 * error, each with a message.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * Handles the warnings and errors of a CEA-608 to timed text converter.
 */
public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message);

	public void handleParserError(CEA608ToTimedTextConverter converter, String message);
}
