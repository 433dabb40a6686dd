/*
 * The base record of one chunk to send; protocol subclasses set the rendition index and may attach
 * a playlist entry.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * One packetizer chunk (of the protocol's chunk type) to send, the rendition it belongs to and, where
 * the protocol builds it up front, its playlist entry.
 */
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
