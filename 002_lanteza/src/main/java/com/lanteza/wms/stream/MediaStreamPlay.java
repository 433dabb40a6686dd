/*
 * Implements only the IMediaStreamPlay members that store state: init keeps the parent stream and
 * stream map, setBufferTime the buffer time, and initLiveStreamRepeating the two names. Concrete
 * subclasses must supply the remaining methods and read these protected fields.
 */
package com.lanteza.wms.stream;

/**
 * Base of the stream players: holds the stream played (the parent), its stream map and buffer time.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Stays 0 until setBufferTime is called.
	 */
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
