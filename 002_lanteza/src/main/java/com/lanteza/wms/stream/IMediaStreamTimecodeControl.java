/*
 * Has a single method with no arguments or result, so each implementer decides what gets reset.
 */
package com.lanteza.wms.stream;

/**
 * A stream whose timecodes can be reset, e.g. when its source restarts.
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
