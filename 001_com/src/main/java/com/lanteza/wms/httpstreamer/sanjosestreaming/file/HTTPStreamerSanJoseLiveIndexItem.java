/*
 * Links a live HDS rendition's stream name and bitrate to the live index it belongs to. The index
 * is fixed by the constructor and has no setter. The name and bitrate are set afterwards and start
 * as null and 0.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live HDS media list: the stream it plays and its bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
