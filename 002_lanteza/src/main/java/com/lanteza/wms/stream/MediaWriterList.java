/*
 * A HashMap keyed by name; getMediaWriterDefs returns the map itself, so definitions are added
 * through it, and getMediaWriterDef returns null for an unknown name.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writers of a vhost by name (the file type), as MediaWriterUtils loads them from its configuration.
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}
}
