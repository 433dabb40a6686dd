/*
 * Forwards every play-side call of the stream to the ILivePlayer that a subclass stores in player,
 * so the play logic can be swapped without changing this class. Each call does nothing when player
 * is null: the play methods then return 0 or false, and length and size return 0. The player has
 * to be set before init, since init is the only place it is given the stream and map. contextStr
 * copies the stream's context string and is never null.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Play side of a live stream: hands the play requests of the parent stream to its live player. A
 * subclass sets the player (LivePlayer, NullLivePlayer, a repeater player) before init.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Set in the subclass constructor; if it is left null, every call here does nothing.
	 */
	protected ILivePlayer player = null;
	protected String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		if (stream != null)
		{
			String streamContextStr = stream.getContextStr();
			// A null context becomes empty text; a null stream leaves the previous value, empty by
			// default.
			contextStr = streamContextStr == null ? "" : streamContextStr;
		}

		// The player gets the same stream and map as the base; a player set after init is never
		// initialized here.
		if (player != null)
			player.init(stream, streams);
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.setName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		// The base keeps its own buffer time as well, so both hold the same value.
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	/**
	 * Returns whatever the player returns, or 0 with no player; the sentLen array is handed
	 * through as is.
	 */
	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen)
	{
		if (player == null)
			return 0;
		return player.play(outputStream, audioObj, videoObj, dataObj, sentLen);
	}

	/**
	 * Same as above, but for a given stream rather than the parent.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentLen)
	{
		if (player == null)
			return 0;
		return player.play(mediaStream, outputStream, audioObj, videoObj, dataObj, sentLen);
	}

	/**
	 * Returns false with no player, so a caller sees the play as not started.
	 */
	public boolean play()
	{
		if (player == null)
			return false;
		return player.play();
	}

	public boolean play(IMediaStream mediaStream)
	{
		if (player == null)
			return false;
		return player.play(mediaStream);
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void seek(int timecode)
	{
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int locationTC, long playbackTC)
	{
		if (player != null)
			player.pause(locationTC, playbackTC);
	}

	public void pauseRaw(int locationTC, long playbackTC)
	{
		if (player != null)
			player.pauseRaw(locationTC, playbackTC);
	}

	public void reset(boolean timeout)
	{
		if (player != null)
			player.reset(timeout);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		if (player == null)
			return 0;
		return player.length();
	}

	public long size()
	{
		if (player == null)
			return 0;
		return player.size();
	}
}
