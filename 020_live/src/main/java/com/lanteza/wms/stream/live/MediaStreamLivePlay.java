/*
 * Live play stream whose player is a LivePlayer bound to this stream, set at construction.
 */
package com.lanteza.wms.stream.live;

/**
 * Plays a live stream published on this server to a client, through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		this.player = new LivePlayer(this);
	}
}
