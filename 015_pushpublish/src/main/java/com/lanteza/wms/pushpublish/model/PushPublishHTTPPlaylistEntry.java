/*
 * The base playlist entry that each protocol's entry class extends with its own chunk details;
 * every field starts zero, null or false.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * One media chunk of a pushed HTTP playlist: its id in the playlist, its media name on the
 * destination and whether it has fallen out of the playlist and is to be removed.
 */
public class PushPublishHTTPPlaylistEntry
{
	public long chunkListId = 0;
	public String playlistChunkMediaName = null;
	public boolean delete = false;
}
