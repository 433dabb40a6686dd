package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * An HLS request as modules see it: the request, its type and whether playlists name their
 * items and sub-playlists by relative URLs.
 */
public class HTTPStreamerCupertinoRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	private int requestType = 0;
	private boolean relativePlaylistItems = true;
	private boolean relativePlaylistPlaylists = true;

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}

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
