/*
 * Loads the DASH streamer's per-instance settings. init first runs the base init, then reads each
 * setting from the properties the base exposes, passing the field's current value as the fallback
 * argument. A setting that is not configured therefore keeps its initial value: null for the host
 * domain and empty text for the others. The setters change a value after init, and a later init
 * call reads the properties again.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

/**
 * The MPEG-DASH streamer's settings for one application instance: the host (domain and protocol)
 * manifests name, and the Cache-Control values of manifest and segment responses.
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	/*
	 * The property names and default values are hidden (see the other streamers' application
	 * contexts); they stand here as "".
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = "";
	private String cacheControlPlaylist = "";
	private String cacheControlMediaChunk = "";

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		playlistHostDomain = props.getPropertyStr("", playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr("", playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr("", cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr("", cacheControlMediaChunk);
	}

	public String getPlaylistHostDomain()
	{
		// Can be null when no host domain was configured or set, unlike the other three settings,
		// which start as empty text.
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
