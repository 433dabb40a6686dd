/*
 * Connects the generic play interface to RTP. init creates an RTPPlayer for the stream, and each
 * call of play(out, ...) hands the output to that player, which decides what is due. Most hooks
 * used by file playback are empty here, because seeking and pausing go through the RTP stream. The
 * lifecycle calls (startPlay, reset, close, shutdown) only restart the player, so the object can
 * be reused afterwards. length and size come from the RTP stream's media reader and are 0 for a
 * live stream.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Play side of a stream an RTSP client plays: its RTPPlayer sends a live stream or the RTP stream's
 * file over RTP.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	/**
	 * Null until init runs; every method checks it, so calls made before init do nothing.
	 */
	private RTPPlayer player = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		player = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	/**
	 * @param seq the packet sequence of the live stream's audio the RTP-Info of the PLAY response
	 * was made from: play starts there
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (player != null)
			player.setTargetAudioPacketSeq(seq);
	}

	/**
	 * @param seq the packet sequence of the live stream's video the RTP-Info of the PLAY response
	 * was made from: play starts there
	 */
	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (player != null)
			player.setTargetVideoPacketSeq(seq);
	}

	/**
	 * Null for a live RTP stream, or when there is no parent or RTP stream, which makes length and
	 * size report 0.
	 */
	private final IMediaReader getMediaReader()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return null;
		return rtpStream.getMediaReader();
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * The AMF objects and writeStats are ignored. Nothing is sent while the parent is missing or
	 * closed, and the result is the byte count the player reports.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] writeStats)
	{
		if (player == null || parent == null || !parent.isOpen())
			return 0;
		return player.play(out);
	}

	/**
	 * For a file, the reader must exist and be open. Otherwise the source is looked up by name in
	 * the stream map, so a live play is ready only once a stream of that name is present.
	 */
	public boolean play()
	{
		if (parent == null || !parent.isOpen())
			return false;
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream != null && !rtpStream.isLive())
		{
			IMediaReader reader = rtpStream.getMediaReader();
			return reader != null && reader.isOpen();
		}
		return parent.getStreams().getStream(parent.getName()) != null;
	}

	public void startPlay()
	{
		if (player != null)
			player.reset();
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	// an RTSP client seeks with the Range of a PLAY request, which the RTP stream handles
	public void seek(int timecode)
	{
	}

	public void pause(int locationTC, long playbackTC)
	{
	}

	public void pauseRaw(int locationTC, long playbackTC)
	{
	}

	public void reset(boolean timeout)
	{
		if (player != null)
			player.reset();
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.reset();
	}

	/**
	 * Closing only resets the player and keeps the player object, so a later play starts again
	 * from the beginning.
	 */
	public void close()
	{
		if (player != null)
			player.reset();
	}

	public void shutdown()
	{
		if (player != null)
			player.reset();
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		IMediaReader reader = getMediaReader();
		if (reader == null || !reader.isOpen())
			return 0;
		// The reader's duration is divided by 1000.0, so a duration of 90500 gives 90.5.
		return reader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader reader = getMediaReader();
		if (reader == null || !reader.isOpen())
			return 0;
		return reader.getLength();
	}
}
