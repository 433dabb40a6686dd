/*
 * Declares the play side of a live stream: setup with init, writing packets through the play
 * overloads, start, switch and interrupt, pause and seek, buffer time, and teardown through close,
 * reset and shutdown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The player behind a live play stream (MediaStreamLivePlayAbstract): sends a live stream's packets to
 * the playing client.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	/**
	 * The two play calls that return an int write to the given output stream with AMF state for
	 * each track; sentLen is an array, so the call can hand a length back through it.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen);

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen);

	public boolean play(IMediaStream mediaStream);

	public boolean play();

	public void startPlay();

	public void switchPlay();

	public void interruptPlay();

	public void close();

	public void reset(boolean reSeek);

	public void resetNoLookup();

	public void shutdown();

	public void updateLoggingValues();

	public double length();

	public long size();

	public void pause(int paused, long position);

	public void pauseRaw(int paused, long position);

	public void seek(int position);

	public void setBufferTime(int msTime);

	/**
	 * setName, stopName and switchName share one argument list: the new and previous names, stream
	 * extension, query, play start and length, and a transition value.
	 */
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
}
