/*
 * A HashMap keyed by name; getMediaReaderDefs returns the map itself, so definitions are added
 * through it, and getMediaReaderDef returns null for an unknown name.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media readers of a vhost by name (the file type), as MediaReaderUtils loads them from its configuration.
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}
}
