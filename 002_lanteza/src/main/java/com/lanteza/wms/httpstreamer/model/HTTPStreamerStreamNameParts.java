/*
 * Carries the parts of a stream name: original, resolved, repeater name and extension.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;
}
