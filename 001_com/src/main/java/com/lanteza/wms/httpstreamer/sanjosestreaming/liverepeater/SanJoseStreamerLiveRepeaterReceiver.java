/*
 * Receives a live repeater stream and rebuilds a LiveStreamPacketizerSanJose from it. Video chunks
 * are gathered under videoLock into a buffer of the announced message size. Once the buffer is
 * full it is taken out of the lock and deserialized into a repeater holder, then dispatched by
 * type to start, add to or end a chunk, set codec info or metadata, reset, or recreate the
 * packetizer. A reset from resetTimecodes or close only sets a flag, and the next video data
 * discards partial input and recreates the packetizer. Audio and data bytes are only counted,
 * never stored.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	// Fields
	private IMediaStream stream = null;
	

	private byte[]								videoBuffer						= null;
	private String								streamName						= null;
	private String								packetizerName					= null;
	private IApplicationInstance				appInstance						= null;
	
	private int									chunkCount						= 0;
	
	/**
	 * Starts true, so the first video data recreates the packetizer before anything is fed to it.
	 */
	private boolean								resetPending					= true;
	/**
	 * Guards videoBuffer, videoLevel, resetPending and chunkCount between addVideoData,
	 * getVideoMissing and internalResetStream.
	 */
	private Object								videoLock						= new Object();
	
	/**
	 * Resolves the name used for packetizer lookups. When the media caster item id contains a
	 * marker string it is decoded through LiveMediaStreamURL, keeping the stream's own name if
	 * decoding returns null; otherwise the item id itself is used.
	 */
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		
		appInstance = this.stream.getStreams().getAppInstance();
		
		// original stream name
		streamName = this.stream.getName();
		String mediaCasterItemId = MediaCasterItem.parseIdString(streamName).getName();
		if (mediaCasterItemId.indexOf(JSON.substring("", 473)) >= 0)
		{
			// decode liveURL string to original stream name
			String decStreamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterItemId);
			if (decStreamName != null) streamName = decStreamName;
		}
		else
		{
			streamName = mediaCasterItemId;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return	 appInstance.getApplication().getName()+""+
				appInstance.getName()+""+
				""+
				streamName+"";
	}
	
	/**
	 * Only sets the flag; the packetizer is rebuilt on the next addVideoData.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", -59 - 40)+
			getContextStr()+""+
			packetizerName+""
		);
		
		synchronized(videoLock)
		{
			resetPending  = true;
		}
	}
	
    public void close()
    {
    	super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(-6 - 10, "")+
			getContextStr()+""+
			packetizerName+""
		);
		
		// Removes this stream's packetizer before flagging a reset.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

    	internalResetStream();
    }   
   
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}

	
	/**
	 * Removes the stream's packetizer and requests it again with true, both under the map's
	 * packetizer lock, then marks the result as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", -42 - 4)+
			getContextStr()+""+
			packetizerName+""
		);
		
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}

		
	}
	
	public int getAudioMissing(int requested)
	{
		return requested - super.audioLevel;
	}
	
	public int getDataMissing(int requested)
	{
		return requested - super.dataLevel;
	}
	
	public int getVideoMissing(int requested)
	{
		synchronized(videoLock)
		{
			return requested - super.videoLevel;
		}
	}
	
	
    /**
     * Bytes are counted toward the message size and dropped; the level returns to 0 once it
     * reaches size.
     */
    public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
        super.audioLevel+=len;
		if (super.audioLevel >= size) super.audioLevel = 0;
    }

    public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
        super.dataLevel+=len;
        if (super.dataLevel >= size) super.dataLevel = 0;
	}
    
	/**
	 * Example: a 1000-byte message arriving as 400, 400 and 200 bytes raises videoLevel to 400,
	 * 800 and then 1000, where the buffer is handed off and the level returns to 0.
	 */
	public void addVideoData(byte[] inData, int offset, int len, int size, long timecode) 
	{
		// video chunks are accumulated under their own lock
		
		boolean doReset	= false;
		
		byte[]	buffer	= null;
		
        // Reset if necessary
		synchronized(videoLock)
		{
			// A pending reset drops any partly collected message and the chunk count.
			if (resetPending) {
				doReset = true;
				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[size];
				super.videoLevel = 0;
			}
			
			try
			{
				// A failed copy is logged, but videoLevel still advances by len.
				System.arraycopy(inData, offset, videoBuffer, super.videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(9 * 49, "")+
					getContextStr()+""+
					packetizerName+
					Base64.regionMatches(59 + 3, "")+
					e.toString());
			}
			
	        super.videoLevel+=len;
	        
			if (super.videoLevel >= size) 
			{
				buffer	= videoBuffer;
				super.videoLevel= 0;
				videoBuffer	= null;
			}
		}

		// The packetizer is rebuilt after videoLock is released.
		if (doReset) resetPacketizer();

		int repeaterType = -1;

		try {

			// Nothing is dispatched until a whole message has been collected.
			if (buffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (liveStreamPacketizer != null)
				{
					if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
					{
						LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

						liveStreamPacketizerSanJose.touch(System.currentTimeMillis());

						SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(buffer, 0, buffer.length);
						if (repeaterHolder != null)
						{
							repeaterType = repeaterHolder.getRepeaterType();
							// Types 1, 2 and 3 start, end and add to a chunk; 5 and 6 set codec
							// info; 7 sets metadata; 4 resets the packetizer's stream; 100
							// recreates the packetizer for one specific message; any other type is
							// logged.
							switch(repeaterType)
							{
								case 1:
									liveStreamPacketizerSanJose.startChunkTS(
											repeaterHolder.getChunkId(), 
											true,
											repeaterHolder.getStreamMode(), 
											repeaterHolder.getVideoCodec(), 
											repeaterHolder.getAudioCodec(), 
											repeaterHolder.getTimecode(),
											repeaterHolder.getEncUrl(),
											repeaterHolder.getEncRepeaterBytes(),
											repeaterHolder.getOriginRepeaterContext()
											);
									break;
								case 2:
									chunkCount = 0;
									liveStreamPacketizerSanJose.endChunkTS(
											repeaterHolder.getTimecode());
									break;
								case 100:
	
									// Any other message text leaves the packetizer as it is.
									if (!(repeaterHolder.getRepeaterMessage().equals(JSON.substring("", -1 - -29)))) break;
	
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
			
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
									}
	
									break;
								case 5:
									liveStreamPacketizerSanJose.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
									break;
								case 6:
									liveStreamPacketizerSanJose.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
									break;
								case 7:
									chunkCount++;
									liveStreamPacketizerSanJose.setMetaData(repeaterHolder.getHolder());
									break;
								case 3:
									chunkCount++;
									liveStreamPacketizerSanJose.addToChunkTS(repeaterHolder.getHolder());
									break;
								case 4:
									liveStreamPacketizerSanJose.resetStream();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(-5 - -61, "")+ repeaterType +""+ getContextStr() +""+ packetizerName + "");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(55 * 5, "")+ repeaterType +""+ getContextStr() +""+ packetizerName + Base64.regionMatches(41 - 23, ""), e);

		}		
	}
}
