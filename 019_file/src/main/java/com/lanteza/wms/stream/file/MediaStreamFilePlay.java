/*
 * Plays stored files for one stream by keeping a Playlist of nodes and a PlaylistPlayer that reads
 * from it, both created in init. setName checks the name, optionally clears the list, builds a
 * node whose URL joins the application's stream storage path, the name and the extension, and
 * appends it. Most other calls are passed to the player and do nothing while it is null, which is
 * the case before init and after shutdown.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Shared with the player built in init; the player gets this same instance, so entries added
	 * by setName are the ones it plays.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer player = null;
	/**
	 * Only read and written through the accessors here; it starts as true.
	 */
	private boolean throttled = true;
	
	/**
	 * Gets the playlist object
	 *
	 * @return the playlist
	 */
	public Playlist getPlaylist()
	{
		return playlist;
	}
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.stream.MediaStreamPlay#init(com.lanteza.wms.stream.IMediaStream, com.lanteza.wms.stream.MediaStreamMap)
     */
    @Override
    public void init(IMediaStream stream, MediaStreamMap owner)
    {
    	super.init(stream, owner);
		// The playlist must exist before the player is built, because the player is given it in
		// its constructor.
		playlist = new Playlist();
		player = new PlaylistPlayer(playlist, stream);
    }

    public void switchName(String name, String streamType, String streamExt, String tcUrl, double playStart, double playLen, int playReset)
    {
    	if (player != null)
    		player.switchName(name, streamType, streamExt, tcUrl, playStart, playLen, playReset);
    }

    public void stopName(String name, String streamType, String streamExt, String tcUrl, double playStart, double playLen, int playReset)
    {
   	}
    
    public void setName(String name, String streamType, String streamExt, String tcUrl, double playStart, double playLen, int playReset)
    {
		if (playlist == null)
			return;
		
		try
		{
			// A name or extension with a ".." path segment is rejected; the exception goes to the
			// catch below, so nothing is added and the call only logs.
			if (name == null || hasParentSegment(name) || (streamExt != null && hasParentSegment(streamExt)))
				throw new IllegalArgumentException(String.valueOf(name));

			// Reset values 1 and 3 stop the current playback with reset(true) and empty the list,
			// so the new node replaces what was queued; other values append to it.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(tcUrl);

			// No separator is inserted here: the URL is the plain concatenation of the storage
			// path URL, the name and the node's extension, which is taken from the node rather
			// than from the raw argument.
			String path = URLUtils.pathToFileURL(parent.getStreams().getAppInstance().getStreamStoragePath());
			URL url = new URL(path + name + node.getStreamExt());
			
			node.setURL(url);
			
			// The check runs before add, so playStart fires only when this node is the first in an
			// empty list.
			if (playlist.size() == 0)
				player.playStart();
			
			playlist.add(node);
		}
		catch(Exception e)
		{	
			// Any failure, including a rejected name or a malformed URL, is logged and swallowed;
			// a failure before add leaves the playlist unchanged.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.regionMatches(21 - -30, ""), e);
		}
    }

    /**
     * Both slash kinds count as separators, so "a/../b" and "a\..\b" match, while "..." or "..x"
     * do not.
     */
    private static boolean hasParentSegment(String path)
    {
    	for (String segment : path.split("[/\\\\]"))
    	{
    		if (segment.equals(".."))
    			return true;
    	}
    	return false;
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

    public int play(OutputStream clientStream, AMFObj streamData, AMFObj syncOffsetObj, AMFObj lastSyncObj, long[] codecInfo)
    {
		// A closed parent returns 0 before the player is consulted.
		if (!parent.isOpen())
			return 0;
    	if (player != null)
    		return player.play(parent, clientStream, streamData, syncOffsetObj, lastSyncObj, codecInfo);
    	return 0;
    }

    public boolean play()
    {
		if (!parent.isOpen())
			return false;
		return (player != null);
    }
    
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.stream.MediaStreamPlay#setBufferTime(int)
     */
    @Override
    public void setBufferTime(int milliSeconds)
    {
    	// The value is kept in the superclass and also passed on to the player when one exists.
    	super.setBufferTime(milliSeconds);
    	if (player != null)
    		player.setBufferTime(milliSeconds);
    }

    public void resetNoLookup()
    {
    	reset(true);
    }

    public void reset(boolean timeout)
    {
    	if (player != null)
    		player.reset(timeout);
    }

    public void shutdown()
    {
    	// After this, player and playlist are null, so setName returns at once and the forwarding
    	// calls do nothing until init runs again.
    	if (player != null)
    		player.shutdown();
    	player = null;
    	if (playlist != null)
    		playlist.clear();
    	playlist = null;
    }

    public void close()
    {
    }

    public void interruptPlay()
    {
    	if (player != null)
    		player.interruptPlay();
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
    
    public boolean isThrottled()
    {
    	return this.throttled;
    }
    
    public void setThrottled(boolean throttled)
    {
    	this.throttled = throttled;
    }
    
    public void updateLoggingValues()
    {
    	if (player != null)
        	player.updateLoggingValues();		
    }

    public double length()
    {
    	// Both length and size report 0 when there is no player.
    	double length = 0.0;
    	if (player != null)
    		length = player.length();
    	return length;
    }
    
    public long size()
    {
    	long size = 0;
    	if (player != null)
    		size = player.size();
    	return size;
    }
}
