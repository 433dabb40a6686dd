/*
 * Performs a seek on a media reader as a Runnable and then hands the outcome to a PlaylistCursor.
 * seek stores the target timecode and type and marks the cursor as seeking. run reads them under
 * the object lock, asks the reader, and repeats with the newest location if restart is set when it
 * finishes. At the end, while holding the stream's lock, it sets cursor flags so playback resumes
 * from the resolved timecode.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean pending = false;
	/**
	 * Written by seek and read by run, always under this object's lock.
	 */
	private long seekLocation;
	private boolean restart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	/**
	 * Instantiates a new playlist seeker.
	 *
	 * @param stream the stream
	 * @param sourceObj the source obj
	 * @param cursor the cursor
	 */
	public PlaylistSeeker(IMediaStream stream, IMediaReader sourceObj, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = sourceObj;
		this.cursor = cursor;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		long resLocation = 0;
		
		long reqLocation = 0;
		
		synchronized (this)
		{
			running = true;
			reqLocation = seekLocation;
			restart = false;
		}

		while (true)
		{
			long lastReqLocation = reqLocation;

			// seek type 2 seeks with match mode 1, any other type with match mode 3
			PlaylistSeekResult result = reader.seek(reqLocation, seekType == 2 ? 1 : 3);
			// A null result means no position was found; the reader is rewound and 0 is reported
			// as the resolved location.
			if (result == null)
			{
				resLocation = 0;
				reader.rewind();
				
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.regionMatches(-16 - 17, ""));
			}
			else
			{
				resLocation = result.getResultTimecode();
				
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.regionMatches(906 / 251, "") + result.getResultTimecode());
			}

			// The restart check and the cursor updates happen under the lock, so a request stored
			// during reader.seek is not lost.
			synchronized (this)
			{
				if (restart)
				{
					reqLocation = seekLocation;
					restart = false;
					continue;
				}

				running = false;
				pending = false;
				
				// Locks are taken in the order this object, then stream; the cursor fields change
				// together for other code that synchronizes on the stream.
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					// The requested and resolved timecodes are both kept, since the reader may
					// land somewhere other than the requested point.
					cursor.setSeekReqLocation(reqLocation);
					cursor.setSeekResLocation(resLocation);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				break;
			}
		}
	}
	
	/**
	 * Seek.
	 *
	 * @param timecode the timecode
	 * @param match the match
	 */
	public synchronized void seek(long timecode, int match)
	{
		// This marks the cursor as seeking; run clears the mark when it finishes.
		cursor.setSeeking(true);
		this.seekLocation = timecode;
		this.seekType = match;
	}
}
