/*
 * Declares a player that init ties to a stream and a MediaStreamMap; MediaStreamPlay keeps that
 * stream as the one getParent returns. There are two play forms: one writes to an OutputStream
 * with audio, video and data AMFObj and a long[] of write statistics and returns an int, the other
 * takes no arguments and returns a boolean.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * Player of a stream: sends the stream's media (a file, a live stream, ...) to its client.
 * Made by {@link MediaStreamFactory} from the stream type's play class.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public IMediaStream getParent();

	/**
	 * switchName and stopName take these same seven arguments in the same order.
	 */
	public void setName(String name, String newName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String name, String newName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String name, String newName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public void setBufferTime(int bufferTime);

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] writeStats);

	public boolean play();

	public void startPlay();

	public void switchPlay();

	public void interruptPlay();

	public void seek(int timecode);

	/**
	 * pauseRaw takes the same location and playback timecode as pause.
	 */
	public void pause(int locationTC, long playbackTC);

	public void pauseRaw(int locationTC, long playbackTC);

	public void reset(boolean timeout);

	public void resetNoLookup();

	public void close();

	public void shutdown();

	public void updateLoggingValues();

	public double length();

	public long size();
}
