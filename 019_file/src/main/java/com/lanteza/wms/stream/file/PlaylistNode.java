/*
 * A settable description of one item. Setting startTC or stopTC also marks that timecode valid,
 * and nothing here clears those flags, so a node keeps its timecodes once they are set.
 * getDuration is the only method that combines fields.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.MediaStream;

import java.net.URL;

/**
 * One item of a playlist: the file, the part of it to play (start and length in ms, -1 length for
 * the whole file), and the timecodes in the file where that part starts and stops once they are known.
 */
public class PlaylistNode
{
	private String name = null;
	/**
	 * Defaults to MediaStream.BASE_STREAM_EXT, and setStreamExt(null) restores that default, so
	 * getStreamExt never returns null.
	 */
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private String queryStr = "";
	private URL url = null;
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 0;
	private long startTC = 0;
	private boolean startTCValid = false;
	private long stopTC = -1;
	private boolean stopTCValid = false;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt == null ? MediaStream.BASE_STREAM_EXT : streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		// Null becomes the empty string, so getQueryStr never returns null.
		this.queryStr = queryStr == null ? "" : queryStr;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		// The valid flag is how callers tell a timecode set to 0 from the default 0.
		this.startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	/**
	 * @return the length (ms) of the part played: from the start and stop timecodes once both are
	 * known, else the requested play length; -1 for "to the end of the file"
	 */
	public long getDuration()
	{
		// E.g. start 2000 and stop 7000 give 5000; a stop before the start gives 0 rather than a
		// negative length.
		if (startTCValid && stopTCValid)
			return Math.max(0, stopTC - startTC);
		// Without both timecodes the requested length is rounded, e.g. 1500.6 gives 1501; any
		// negative length gives -1.
		if (playLen >= 0)
			return Math.round(playLen);
		return -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
