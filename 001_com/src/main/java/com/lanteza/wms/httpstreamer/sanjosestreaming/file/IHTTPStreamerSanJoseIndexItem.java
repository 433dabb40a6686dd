/*
 * Gives read-only access to a fragment's span; implementers decide how the values are filled.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of an on-demand HDS index: its time span in milliseconds.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
