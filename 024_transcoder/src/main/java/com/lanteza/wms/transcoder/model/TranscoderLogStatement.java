/*
 * Fields default to level 2, no context (-1 in both context fields) and an empty statement until
 * set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * One log line the native transcoder library hands back from getLogStatements.
 * level: 1 debug, 2 info, 3 warn, 4 error, 5 fatal. A contextType of 0 or more, with contextIndex,
 * names the native encoder or decoder the line belongs to (see TranscoderSession.addLogContextMap).
 */
public class TranscoderLogStatement
{
	public int level = 2;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = "";
}
