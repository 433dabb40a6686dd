/*
 * Implements ILivePlayer with no output: both packet-sending play methods return 0 and every
 * control call is empty. The boolean play methods check only that a stream is open, either the one
 * given or the parent stored by init, so a caller still sees a live stream as playable. A subclass
 * can override just the calls it needs, using parentStream and streams.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the default player of a live repeater play stream until the
 * packetizer's own repeater player (a subclass) takes over.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Set by init; while null, play() returns false.
	 */
	protected IMediaStream parentStream = null;
	protected MediaStreamMap streams = null;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parentStream = stream;
		this.streams = streams;
	}

	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen)
	{
		// Nothing is written, so 0 is returned and sentLen is left untouched.
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen)
	{
		return 0;
	}

	public boolean play(IMediaStream mediaStream)
	{
		// True only for a non-null open stream; nothing is sent.
		return mediaStream != null && mediaStream.isOpen();
	}

	public boolean play()
	{
		return parentStream != null && parentStream.isOpen();
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void close()
	{
	}

	public void reset(boolean reSeek)
	{
	}

	public void resetNoLookup()
	{
	}

	public void shutdown()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void pause(int paused, long position)
	{
	}

	public void pauseRaw(int paused, long position)
	{
	}

	public void seek(int position)
	{
	}

	public void setBufferTime(int msTime)
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}
}
