/*
 * Relays packets from a live stream, looked up by name in the publisher's application instance,
 * into a Publisher, rebasing their timecodes so output starts at timeOffset. The caller polls play
 * repeatedly. On the first call with packets, play picks a starting point: the newest packet plus
 * the stream's last keyframe, or, when startOnPreviousKeyFrame is set, an earlier video keyframe.
 * Every later call writes the packets whose sequence numbers are past lastSeq. writePacket turns
 * each absolute timecode into an offset from lastTimecode, sends stream-start metadata once, and
 * sends audio or video codec config before the first packet of that kind.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every offset computed in writePacket, so the first packet written goes out at this
	 * timecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needStart = true;
	/**
	 * Sequence number of the last packet written; play only writes packets whose sequence number
	 * is past it. The constructor's value is replaced on the first play call that finds packets.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode treated as output zero; writePacket drops any packet older than it.
	 */
	private long lastTimecode = -1;
    private long realTimeStart = -1;
	/**
	 * While true, video packets that are not keyframes are skipped; audio and data packets still
	 * pass.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;
    private boolean sendVideoConfig = true;
    private boolean sendAudioConfig = true;
    /**
     * Wall-clock play limit in milliseconds, measured from the first play call; 0 means unlimited.
     */
    private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean sendMetadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * How far back, in summed video frame time (ms), the keyframe search may look when
	 * startOnPreviousKeyFrame is set.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Media time in ms from the chosen earlier keyframe to the newest video packet; play keeps
	 * that much of the newest video unwritten so output trails by that amount.
	 */
	private long previousKeyFrameOffset = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher,long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
        IMediaStream stream = streams.getStream(this.streamName);
        // Returning here, or below on an empty buffer, leaves debugEnabled false for the
        // provider's life.
        if (stream == null)
            return;

		List<AMFPacket> packets = stream.getPlayPackets();

		int size = packets.size();
		if (size == 0)
			return;
		
		AMFPacket lastPacket = packets.get(size - 1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	@Override
	public void close()
	{
		
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long curTime = System.currentTimeMillis();
		
		if (playStartTime < 0)
		{
			playStartTime = curTime;
		}
		
		// Example: duration 30000 and first call at t=1000 gives false from t=31000 on, and every
		// later call returns false the same way.
		if (duration > 0 && (curTime-playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
        IMediaStream stream = streams.getStream(this.streamName);
        if (stream == null)
        {
    		// With stopIfStreamMissing off, the provider keeps returning true so the caller keeps
    		// polling until the stream appears.
    		if (stopIfStreamMissing)
    			playing = false;
            return playing;
        }
        
		List<AMFPacket> packets = stream.getPlayPackets();

		int size = packets.size();
		if (size == 0)
			return playing;
		
        if (realTimeStart < 0)
        {
        	realTimeStart = curTime;
        }
		
		if (needStart)
		{
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			AMFPacket lastPacket = packets.get(size - 1);
			
			// Set starting keyframe offset to include a preroll of media before the startingKeyFrame
			if (startOnPreviousKeyFrame)
			{
				long bufferTime = 0;
				long lastTimecode = -1;
				for (int i = size - 1; i >= 0;i--)
				{
					AMFPacket packet = packets.get(i);
					// look back for a video keyframe within the buffer time
					if (packet != null && packet.getType() == 9)
					{
						long timecode = packet.getAbsTimecode();
						
						if (lastTimecode >= 0)
						{
							long frameInterval = lastTimecode-timecode;
							if (frameInterval < 0)
								frameInterval = 0;
							// A negative gap counts as 0 and a gap over 1500 ms counts as 33 ms
							// (1000/30 in integer math), so one stall does not use up the
							// look-back; timecodes 5000 then 2000 add 33, not 3000.
							if (frameInterval > 1500) 
								frameInterval = 1000/30;
							
							bufferTime += frameInterval; 	                           
        					if (bufferTime >= startOnPreviousBufferTime)
        						break;
						}

                    	lastTimecode = timecode;						
						// The keyframe becomes the start packet and lastKeyFrame is cleared, so no
						// separate keyframe write happens. The forward pass sums the gaps of later
						// video packets into previousKeyFrameOffset: a keyframe at 1000 followed
						// by 1033 and 1066 gives 66.
						if (FLVUtils.isVideoKeyFrame(packet))
						{
                    		lastPacket = packet;
                    		lastKeyFrame = null;
                    		timecode = packet.getAbsTimecode();
                    		
                    		lastTimecode = timecode;
                    		long endTimecode = timecode;
							for (int n = i+1;n < size;n++)
							{
								AMFPacket nextPacket = packets.get(n);
								if (nextPacket != null && nextPacket.getType() == 9)
								{
									long nextTimecode = nextPacket.getAbsTimecode();
									
									long frameInterval = nextTimecode-lastTimecode;

                        			if (frameInterval < 0)
    									frameInterval = 0;
    								if (frameInterval > 1500) 
    									frameInterval = 1000/30;
    								
    								endTimecode += frameInterval;
    								lastTimecode = nextTimecode;
								}
									
							}
							previousKeyFrameOffset = endTimecode-timecode;
                    		break;
						}
					}
				}
			}
			
			// Setting lastSeq one below the start packet makes the write loop below emit that
			// packet. Its timecode becomes the base, so it goes out at offset 0 plus timeOffset.
			if (lastPacket != null)
			{
				lastSeq = lastPacket.getSeq() - 1;
				lastTimecode = lastPacket.getAbsTimecode();						
			}
			
			// Default start: an empty audio packet and the stream's last keyframe, both at the
			// base timecode, go out before the newest packet.
			if (lastKeyFrame != null)
			{
				writePacket(stream, publisher, null, lastTimecode);
				writePacket(stream, publisher, lastKeyFrame, lastTimecode);
			}
			needStart = false;
		}
 		
		AMFPacket lastPacket = packets.get(size - 1);
		if (lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.substring("", 66 + 39)+size+""+lastPacket.getSeq()+""+lastSeq);
			// Example: size 100, newest seq 500 and lastSeq 495 give start 95, so five packets are
			// written. If more packets arrived than the buffer holds, start is negative, so the
			// loop restarts at 0 and waits for a video keyframe.
			int start = (int)(size - (lastPacket.getSeq() - lastSeq));
			if (start < 0)
			{
				waitForKeyFrame = true;
				start = 0;
			}
			
			// hold back the newest packets that fall within the previous keyframe offset
			int endIndex = size;
			// endIndex moves down to just after each older video packet while the newest packets'
			// summed gaps stay under previousKeyFrameOffset-1. Held-back packets keep lastSeq
			// below them and go out on later calls.
			if (previousKeyFrameOffset > 0)
			{
				long bufferTime = 0;
				long lastTimecode = -1;
                for (int i = size - 1; i >= 0;i--)
                {
                	AMFPacket packet = packets.get(i);
                	if (packet != null && packet.getType() == 9)
                	{
                		long timecode = packet.getAbsTimecode();
                		
                		if (lastTimecode >= 0)
                		{
                			long frameInterval = lastTimecode-timecode;
                			if (frameInterval < 0)
								frameInterval = 0;
							if (frameInterval > 1500) 
								frameInterval = 1000/30;
							
							bufferTime += frameInterval;
                			if (bufferTime >= previousKeyFrameOffset-1)
                			{
                				break;
                			}
                			
                			endIndex = i + 1;
                		}
                		lastTimecode = timecode;						
                	}
                }
			}
			
			for (int i = start;i < endIndex;i++)
			{
				AMFPacket packet = packets.get(i);

				// A skipped non-key frame does not advance lastSeq; the next written packet moves
				// it past.
				if (waitForKeyFrame && packet.getType() == 9)
				{
					if (!FLVUtils.isVideoKeyFrame(packet))
						continue;
					waitForKeyFrame = false;
				}
				// -1 tells writePacket to use the packet's own absolute timecode.
				writePacket(stream, publisher, packet, -1);
				lastSeq = packet.getSeq();
			}
		}
		
		return playing;
	}
	
	/**
	 * timecodeArg, when non-negative, overrides the packet's timecode. With a null packet, an
	 * empty audio packet is written instead.
	 */
	private final void writePacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long timecodeArg)
	{
		long timecode;
		if (timecodeArg < 0)
			timecode = packet.getAbsTimecode();				
		else
			timecode = timecodeArg;
		
		// Example: base 10000, packet 10040 and timeOffset 500 give offset 540. Older packets
		// return early, before metadata or codec config are sent.
		long offset = timecode-lastTimecode;
		if (offset < 0)
			return;
		
		offset += timeOffset;
		
		// The flag is cleared after the first attempt, so stream-start metadata is tried once,
		// even if sendOnMetadata is off or the provider throws.
		if (sendMetadataPending)
		{
			if (sendOnMetadata)
			{    		
				try 
				{
					IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
	    			if (provider!=null)
	    			{
	        			List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
	        			// timecodeArg goes to the provider as passed, which is -1 for ordinary
	        			// packets.
	        			provider.onStreamStart(startPackets, timecodeArg);
	        			for(AMFPacket metaPacket : startPackets)
	        			{
		        			if (metaPacket != null && metaPacket.getSize() > 0)
		        			{
		        				byte [] data = metaPacket.getData();
		        				if (data == null)
		        					continue;
		        				if (debugEnabled)
		        					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(56 - 42, "")+offset);
		        				publisher.addDataData(data, data.length, offset);
		        			}
	        			}
	    			}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.substring("", 127 + 98),e);
				}
			}
			sendMetadataPending = false;
		}
		
		if (packet == null)
		{
			// no packet: write an empty audio packet
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches(306 / 65, "")+offset+Base64.regionMatches(-30 + 88, ""));
			publisher.addAudioData(new byte[0], 0, offset);
		}
		else
		{
			switch (packet.getType())
			{
		    case 8:
		        if (debugEnabled)
		            WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches(333 / 66, "")+offset+""+packet.getSeq());
		        // The codec config is looked up at this packet's timecode and sent at the same
		        // offset just ahead of the first audio packet. The flag clears even if no config
		        // is found.
		        if (sendAudioConfig)
		        {
		        	AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		        	if (audioConfigPacket != null)
		        		publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), offset);
		        	sendAudioConfig = false;
		        }
		        
		        // write audio data
				publisher.addAudioData(packet.getData(), packet.getSize(), offset);
				break;
		    case 9:
		        if (debugEnabled)
		            WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches(62 - -61, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+offset+""+packet.getSeq());

		        if (sendVideoConfig)
		        {
		        	AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
		        	if (videoConfigPacket != null)
		        		publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), offset);
		        	sendVideoConfig = false;
		        }

                // write video data
				publisher.addVideoData(packet.getData(), packet.getSize(), offset);
				break;
		    // RTMP data message types, 15 for AMF3 and 18 for AMF0, are both forwarded as data.
		    case 15:
		    case 18:
		        if (debugEnabled)
		            WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.substring("", 61 * 19)+offset+""+packet.getSeq());
                // write metadata data
		        publisher.addDataData(packet.getData(), packet.getSize(), offset);
		        break;
		    default:
		        break;
			}
		}
	}
	
	@Override
	public boolean seek(long timecode)
	{
		// Live streams cannot seek, so both overloads report failure.
		return false;
	}
	
	@Override
	public boolean seek(long timecode,int seekType)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	@Override
	public void setRealTimeStartTime(long realTimeStartArg) 
	{
	    this.realTimeStart = realTimeStartArg;
	}
	
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}
	
	public void setStartOnPreviousKeyFrame(boolean start)
	{
		this.startOnPreviousKeyFrame = start;
	}
	
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}
	
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
	
	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}
	
	public void setStopIfStreamMissing(boolean stop)
	{
		this.stopIfStreamMissing = stop;
	}
}
