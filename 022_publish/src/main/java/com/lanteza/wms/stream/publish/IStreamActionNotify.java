/*
 * Callbacks told when a Stream's playlist item starts and stops.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);

	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
