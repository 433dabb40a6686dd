/*
 * Keeps the per-rendition playlists together with a link to the builder that fills them. The
 * builder accessors, the discontinuity marking and the validity check all synchronize on the map
 * object. The public map and lastUpdate fields are read and written outside those methods.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The playlists of an HTTP push by rendition index, with the time of the last entry added. It may be
 * kept across publishing sessions: while a builder is attached it stays valid, after that for the
 * builder's playlist timeout past the last update, so a republish continues the same playlists.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public long lastUpdate = -1;

	private PushPublishHTTPBase builder = null;
	/**
	 * Copied from the last non-null builder, so the timeout still applies after the builder is
	 * detached by setting it to null.
	 */
	private long playlistTimeout = 0;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
		// Starts the expiry clock at creation, so a map that never gets an entry still expires one
		// timeout after its builder is detached.
		this.lastUpdate = System.currentTimeMillis();
	}

	public synchronized PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	public synchronized void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		// Setting a null builder keeps the earlier timeout, which isSessionValid uses from then
		// on.
		if (builder != null)
			this.playlistTimeout = builder.getPlaylistTimeout();
	}

	/**
	 * The next entry of each playlist is marked as a discontinuity (a new session continues the playlists)
	 */
	public synchronized void markAllAsDiscontinuity()
	{
		for(PushPublishHTTPPlaylistList playlist : map.values())
			playlist.markEntryAsDiscontinuity = true;
	}

	@Override
	public synchronized boolean isSessionValid()
	{
		if (builder != null)
			return true;
		// For example, with a timeout of 30000 ms, a last update 25000 ms ago is still valid,
		// while one 30000 ms or more ago is not. A timeout of 0 makes a detached map invalid at
		// once.
		return System.currentTimeMillis() - lastUpdate < playlistTimeout;
	}
}
