/*
 * Holds a mapped play request as public fields set by the caller; playStart 0 and playLen -1 are
 * the defaults until set.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to the media caster (repeater origin) name, with the
 * rest of the request it came with.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
