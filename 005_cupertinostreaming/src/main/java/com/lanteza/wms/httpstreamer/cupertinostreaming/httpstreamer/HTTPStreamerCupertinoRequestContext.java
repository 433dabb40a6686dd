/*
 * Adds two flags to the base request context, both true by default. They are plain fields with no
 * checks, and whoever handles the request sets and reads them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * An HLS request as modules see it: the request, its type and whether playlists name their
 * items and sub-playlists by relative URLs.
 */
public class HTTPStreamerCupertinoRequestContext extends HTTPStreamerRequestContextBase
{
	/**
	 * Stays true unless a module calls the setter with false.
	 */
	private boolean relativePlaylistItems = true;
	private boolean relativePlaylistPlaylists = true;

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
}
