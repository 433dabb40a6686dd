/*
 * Receives repeated stream data on a repeater edge and replays it into a Cupertino live stream
 * packetizer. Video bytes arrive in pieces and are gathered into a buffer of the caller-given
 * size. Once the buffer is full, it is deserialized into a CupertinoRepeaterHolder, and that
 * holder's repeater type picks which packetizer call runs: starting, adding to or ending TS
 * chunks, setting codec info, subtitles, ECM bytes or a reset. Audio and data bytes are only
 * counted against the buffer size and are not kept. close and resetTimecodes only set a flag under
 * the lock; the next video call then clears the buffer and counters and recreates the packetizer
 * as a repeater edge before handling its data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {

    private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;
    private IMediaStream mediaStream = null;
    /**
     * Holds one serialized holder while it is being assembled. It is allocated at bufferSize on
     * the first piece after a reset or a completed buffer, and is handed off and set to null once
     * videoLevel reaches bufferSize.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerId = null;
    private IApplicationInstance appInstance = null;
    private int videoChunkCount = 0;
    private int audioChunkCount = 0;
    private int videoChunkIndex = 0;

    /**
     * Starts true, so the very first addVideoData call also recreates the packetizer. It is
     * guarded by lock together with videoBuffer and videoLevel.
     */
    private boolean needsReset = true;
    private Object lock = new Object();
    
    @Override
    public void init(IMediaStream stream) {
    	super.init(stream);
    	
    	mediaStream = stream;
    	appInstance = stream.getStreams().getAppInstance();
    	streamName = mediaStream.getName();
    	String parsedName = MediaCasterItem.parseIdString(streamName).getName();
    	if(parsedName.indexOf(Base64.regionMatches(889 / 183, "")) >= 0)
    	{
        	String name = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
        	if(name != null)
        		streamName = name;
    	}
    	else
    		streamName = parsedName;
    	// Together with streamName, this id keys every packetizer lookup, removal and recreation
    	// in this class.
    	packetizerId = mediaStream.getLiveStreamPacketizer();
    }

    public String getContextStr()
    {
    	// Joins application, instance and stream name to tag this class's log lines.
    	return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    }

    /**
     * Only raises the flag. Clearing the buffer and recreating the packetizer are deferred to the
     * next addVideoData, which checks the flag under the same lock.
     */
    protected void internalResetStream()
    {
        WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).info(JSON.substring("", 6 - -38)+getContextStr()+""+packetizerId+"");

    	synchronized(lock)
    	{
    		needsReset = true;
    	}
    }

	@Override
	public void close()
	{
		super.close();
        WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).info(Base64.regionMatches(21 * 13, "")+getContextStr()+""+packetizerId+"");

		// The packetizer is removed before the reset is flagged, so any later video is fed to a
		// freshly recreated packetizer instead of the removed one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		// A timecode reset discards any partly assembled buffer through the same deferred reset.
		internalResetStream();
	}
	
	/**
	 * Removal and the following get run under the stream map's packetizer lock, so they happen as
	 * one step with respect to other holders of that lock. The packetizer returned is marked as a
	 * repeater edge.
	 */
	private final void recreatePacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).info(Base64.regionMatches(392 / 100, "")+getContextStr()+""+packetizerId+"");
		
        synchronized(streams.getLiveStreamPacketizerLock())
        {
        	streams.removeLiveStreamPacketizer(streamName, packetizerId);
        	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
        	liveStreamPacketizer.setRepeaterEdge(true);
        }
	}
	
	/**
	 * Returns the bytes still needed to finish the current buffer; for example, bufferSize 1000 at
	 * level 400 gives 600.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - super.audioLevel;
	}

    public int getDataMissing(int bufferSize)
    {
    	return bufferSize - super.dataLevel;
    }

	public int getVideoMissing(int bufferSize)
	{
		// Read under lock because addVideoData changes videoLevel under the same lock.
		synchronized(lock)
		{
			return bufferSize - super.videoLevel;
		}
	}
	
	/**
	 * The audio payload is dropped and only the level advances. It wraps to 0 once it reaches
	 * bufferSize: with bufferSize 100, adds of 60 and 40 give 60, then 100, which wraps to 0.
	 */
	public void addAudioData(byte[] buffer,int offset,int len, int bufferSize, long ts)
    {
    	super.audioLevel += len;
    	if(super.audioLevel >= bufferSize)
    		super.audioLevel = 0;
    }

	/**
	 * Same counting as audio: the level advances by len and wraps to 0 at bufferSize, and the
	 * bytes are not kept.
	 */
	public void addDataData(byte[] buffer,int offset,int len, int bufferSize, long ts)
    {
    	super.dataLevel += len;
    	if(super.dataLevel >= bufferSize)
    		super.dataLevel = 0;
    }

	/**
	 * Copies each piece into videoBuffer at videoLevel. When the level reaches bufferSize, the
	 * full buffer is taken out and parsed outside the lock. If a piece overruns the buffer,
	 * arraycopy throws and the error is logged, but videoLevel still advances past bufferSize, so
	 * the buffer is handed off anyway.
	 */
	public void addVideoData(byte[] buffer,int offset,int len, int bufferSize, long ts)
    {
    	boolean wasReset = false;
    	byte[] _videoBuffer = null;
    	synchronized(lock)
    	{
	    	// A pending reset discards any partly assembled buffer and zeroes the counters before
	    	// this piece is stored. wasReset defers the packetizer recreation until after the lock
	    	// is released.
	    	if(needsReset)
	    	{
	    		wasReset = true;
	    		videoBuffer = null;
	    		videoChunkCount = 0;
	    		audioChunkCount = 0;
	    		videoChunkIndex = 0;
	    		
	    		needsReset = false;
	    	}

	    	// A new array is allocated for each holder, so the buffer handed off below is never
	    	// overwritten by later calls.
	    	if(videoBuffer == null)
	    	{
	    		videoBuffer = new byte[bufferSize];
	    		super.videoLevel = 0;
	    	}

	    	try
	    	{
	        	System.arraycopy(buffer, offset, videoBuffer, super.videoLevel, len);
	    	}
	    	catch(Exception e)
	    	{
	            WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).error(JSON.substring("", 28 + 36)+getContextStr()+""+packetizerId+Base64.regionMatches(13 + 106, "")+e.toString());
	    	}
	    	
	    	super.videoLevel += len;
	    	if(super.videoLevel >= bufferSize)
	    	{
	    		// Copied to a local so parsing and packetizer calls run after lock is released.
	    		_videoBuffer = videoBuffer;
	    		
	    		super.videoLevel = 0;
	    		videoBuffer = null;
	    	}
    	}


        // Recreation runs outside lock and holds only the stream map's packetizer lock.
        if(wasReset)
        	recreatePacketizer();
        
        
        int repeaterType=-1;

        try
        {
        	if(_videoBuffer != null)
        	{
	        	MediaStreamMap streams = mediaStream.getStreams();
	        	
	        	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
	        	// A null result, or a packetizer that is not a LiveStreamPacketizerCupertino,
	        	// drops the completed buffer without logging.
	        	if(liveStreamPacketizer == null || !(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
	        		return;
	        	
	        	LiveStreamPacketizerCupertino r2sLiveStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
	        	r2sLiveStreamPacketizer.touch(System.currentTimeMillis());
	
		        // Make sure we can parse the data
	            CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(_videoBuffer, 0, _videoBuffer.length);
	            // A null deserialize result drops the buffer silently.
	            if(repeaterHolder != null)
	            {
	        		repeaterType = repeaterHolder.getRepeaterType();
			        // Types 1, 3 and 2 start, add to and end the TS chunk; 11, 13 and 12 do the
			        // same for the audio TS chunk; 14, 16 and 15 for the video TS chunk. Types 21
			        // to 23 send ECM bytes for those three, 4 resets the packetizer, 5 and 6 set
			        // codec info, and 20 ends a subtitles chunk.
			        switch(repeaterType)
			        {
				        case 4:		
				        	r2sLiveStreamPacketizer.resetStream();
				            break;
	
				        case 5:		
				        	r2sLiveStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
				            break;
				        case 6:		
				        	r2sLiveStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
				            break;
	
				        case 1:		
				        	r2sLiveStreamPacketizer.startChunkTS(
				        			repeaterHolder.getChunkId(), 
				        			true, 
				        			repeaterHolder.getStreamMode(), 
				        			repeaterHolder.getVideoCodec(), 
				        			repeaterHolder.getAudioCodec(), 
				        			repeaterHolder.getTimecode(), 
				        			repeaterHolder.getEncMethod(), 
				        			repeaterHolder.getEncUrl(), 
				        			repeaterHolder.getEncRepeaterBytes(), 
				        			repeaterHolder.getEncIVBytes(), 
				        			repeaterHolder.getEncKeyFormat(), 
				        			repeaterHolder.getEncKeyFormatVersion(), 
				        			repeaterHolder.getEncPlayReadyHeader(), 
				        			repeaterHolder.getOriginRepeaterContext());
				            break;
				        case 3:		
				        	videoChunkCount++;
				        	r2sLiveStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
				            break;
				        case 2:		
				        	videoChunkCount = 0;
				        	r2sLiveStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
				            break;
				        case 20:		
				        	r2sLiveStreamPacketizer.endChunkSubtitlesRepeater(repeaterHolder.getCaptions());
				            break;
				
		        		case 11:
		        			r2sLiveStreamPacketizer.startChunkAudioTS(
		        					repeaterHolder.getChunkId(), 
		        					true, 
		        					repeaterHolder.getStreamMode(), 
		        					repeaterHolder.getVideoCodec(), 
		        					repeaterHolder.getAudioCodec(), 
		        					repeaterHolder.getTimecode(), 
		        					repeaterHolder.getEncMethod(), 
		        					repeaterHolder.getEncUrl(), 
		        					repeaterHolder.getEncRepeaterBytes(), 
		        					repeaterHolder.getEncIVBytes(), 
		        					repeaterHolder.getEncKeyFormat(), 
		        					repeaterHolder.getEncKeyFormatVersion(), 
		        					repeaterHolder.getEncPlayReadyHeader(), 
		        					repeaterHolder.getOriginRepeaterContext());
		                    break;
		                case 13:
		                	audioChunkCount++;
		                	r2sLiveStreamPacketizer.addToChunkAudioTS(repeaterHolder.getHolder());
		                    break;
		                case 12:
		                	audioChunkCount = 0;
		                	r2sLiveStreamPacketizer.endChunkAudioTS(repeaterHolder.getTimecode());
		                    break;
		                case 14:
		                	r2sLiveStreamPacketizer.startChunkVideoTS(
		                			repeaterHolder.getChunkId(), 
		                			true, 
		                			repeaterHolder.getStreamMode(), 
		                			repeaterHolder.getVideoCodec(), 
		                			repeaterHolder.getAudioCodec(), 
		                			repeaterHolder.getTimecode(), 
		                			repeaterHolder.getEncMethod(), 
		                			repeaterHolder.getEncUrl(), 
		                			repeaterHolder.getEncRepeaterBytes(), 
		                			repeaterHolder.getEncIVBytes(), 
		                			repeaterHolder.getEncKeyFormat(), 
		                			repeaterHolder.getEncKeyFormatVersion(), 
		                			repeaterHolder.getEncPlayReadyHeader(), 
		                			repeaterHolder.getOriginRepeaterContext());
		                    break;
		                case 16:
		                	videoChunkIndex++;
		                	r2sLiveStreamPacketizer.addToChunkVideoTS(repeaterHolder.getHolder());
		                    break;
		                case 15:
		                	videoChunkIndex = 0;
		                	r2sLiveStreamPacketizer.endChunkVideoTS(repeaterHolder.getTimecode());
		                    break;
			        	
				        case 21:		
				        	r2sLiveStreamPacketizer.sendECMBytesTS(repeaterHolder.getECMHolders());
				            break;
		                case 22:
		                	r2sLiveStreamPacketizer.sendECMBytesAudioTS(repeaterHolder.getECMHolders());
		                    break;
		                case 23:
		                	r2sLiveStreamPacketizer.sendECMBytesVideoTS(repeaterHolder.getECMHolders());
		                    break;
			        		
			    		case 100:
			    			// A null message throws here and is logged by the catch below. A
			    			// message that does not match the fixed string is ignored.
			    			String repeaterMessage = repeaterHolder.getRepeaterMessage();
			    			if(repeaterMessage.equals(Base64.regionMatches(22 - -32, "")))
			    			{
			                	// Replaces the packetizer the same way recreatePacketizer does,
			                	// under the stream map's packetizer lock.
			                	synchronized(streams.getLiveStreamPacketizerLock())
			                	{
				                	streams.removeLiveStreamPacketizer(streamName, packetizerId);
				                	ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				                	liveStreamPacketizer2.setRepeaterEdge(true);
				                	r2sLiveStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer2;
			                	}
			    			}
			    			break;
				        default:		
				        	// Unknown repeater types are logged with the type and the stream
				        	// context; the buffer is otherwise ignored.
				        	WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).error(Base64.regionMatches(-25 - 39, "")+repeaterType+""+getContextStr()+""+packetizerId+"");
				            break;
			        }
	            }
        	}
        }
        catch(Exception e)
        {
            // Any exception from parsing or from the packetizer is logged with the repeater type,
            // which is still -1 if the failure came before the type was read.
            WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.loggerClass).error(JSON.substring("", 61 * 47)+repeaterType+""+getContextStr()+""+packetizerId+Base64.regionMatches(81 + 49, ""), e);
        }
    }

}
