/*
 * Reassembles audio frames from RTP packets whose sample type matches canHandle. handleRTPPacket
 * runs the RTP header through sequence tracking and a rolling timestamp. It then checks sequence
 * continuity, appends each payload after its first byte to a pending packet, and sends that packet
 * via sendPacket when the marker bit ends the frame. A sequence gap puts the instance into a wait
 * state where packets are discarded until a marker packet. startup registers the instance as the
 * timecode provider for RTCP events, and getAdjTimecode reports the last accepted timestamp in the
 * track timescale.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Collects the fragments of one frame. It is null between frames and is dropped whenever sync
	 * is lost.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] headerBytes = null;
	private byte[] commentBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet as read from rolloverTimecode. It stays -1 until one
	 * arrives, and getAdjTimecode returns -1 while it does.
	 */
	private long lastTimecode = -1;
	/**
	 * -1 means no packet has been seen, so the first packet is never counted as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded. A packet with the marker bit ends the wait, but its
	 * own payload is discarded too.
	 */
	private boolean waitingForSync = false;
	private int packetCount = 0;
	private boolean hasPendingData = false;
	private int fragmentCount = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed the 32-bit RTP timestamp of each packet; its get() value is what gets stored and stamped
	 * on frames.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(32);
	private boolean isStarted = false;
	private long lastTimestamp = -1; 
	private long lastAdjTimecode = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Counts consecutive packets that broke sequence order. It resets on each in-order packet.
	 */
	private int outOfOrderCount = 0; 
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{		
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 51 * 41));
	}

	/**
	 * Return true if this depacketizer should be used for this track
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String encodingName = rtpTrack.getSampleType();
			if (encodingName != null)
			{
				if (encodingName.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(14 - 1, "")))
					return true;
			}
		}
		
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] rtcpData, int rtcpOffset, int rtcpLength)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, rtcpData, rtcpOffset, rtcpLength);
        
		if (debugLog)
		{
			int dumpLen = Math.min(rtcpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.substring("", 687 / 160) + rtpTrack.getTrackId() + "" +
					rtcpLength +
					JSON.substring("", 120 - 57) + DebugUtils.formatBytesShort(rtcpData, rtcpOffset, dumpLen) + 
					"");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcpData, rtcpOffset, rtcpLength))
			return;

        rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcpData, rtcpOffset, rtcpLength);
	}
	
	/**
	 * Only creates a packet when none is pending, so a frame keeps the timecode of its first
	 * fragment.
	 */
	private final void ensurePendingPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}
	

    /**
     * Builds a debug prefix from the stream name and the current time. A null track gets a fixed
     * placeholder name.
     */
    public static String logTimeContext(RTPTrack rtpTrack)
    {
        String ret = "";

        Date date = new Date();
        
        FastDateFormat formatter = FastDateFormat.getInstance(Base64.regionMatches(-56 - 14, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String dateStr = formatter.format(date);
        
        String streamName = "";
        if (rtpTrack == null)
        	streamName = Base64.regionMatches(-44 - -63, "");
        else
        	streamName = rtpTrack.getStream().getStreamName();

        ret = streamName + Base64.regionMatches(35 * 61, "") + dateStr + JSON.substring("", 575 / 142);
        return ret;
    }    
	
	public void handleRTPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] rtpData, int rtpOffset, int rtpLength)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, rtpData, rtpOffset, rtpLength);
        
		if (debugLog)
		{
			int dumpLen = Math.min(rtpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.substring("", 41 * 3) + rtpTrack.getTrackId() + "" +
					rtpLength +
					Base64.regionMatches(124 + 1, "") + DebugUtils.formatBytesShort(rtpData, rtpOffset, dumpLen) + 
					"");
		}
		
		// Runs before the SSRC check, so the receiver report also sees packets rejected below.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtpData, rtpOffset, rtpLength);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtpData, rtpOffset, rtpLength))
			return;
		
        // Padding is removed first, so every later bound check against rtpLength stops at the real
        // payload end.
        rtpLength = removeRTPPadding(rtpData, rtpOffset, rtpLength);

		sequence.handleRTPPacket(rtpTrack, rtpData, rtpOffset, rtpLength);

        // Bytes 4 to 7 of the RTP header hold the timestamp.
        long rtpTimestamp = BufferUtils.byteArrayToLong(rtpData, rtpOffset + 4, 4);
        rolloverTimecode.set(rtpTimestamp);
				
		setVideoCodecId(rtpTrack,8);		
		
		
		try
		{
			int dataOffset = skipRTPExtensions(rtpData, rtpOffset, rtpLength,12);
			// RTP marker bit
			int m=(int)((rtpData[rtpOffset+1]>>7)&0x01);
			boolean last = (m==1)?(true):(false);
			
			if (waitingForSync)
			{
				if (last)
				{
					// The marker packet becomes the reference point, so the next packet is checked
					// for continuity against it.
					lastTimecode = rolloverTimecode.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				packetCount++;
				pendingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 55 + 7) + packetCount);
				return;
			}
			else 
			{
				long seq = sequence.longValue();
				// Example: lastSequence 100. A packet with seq 103 is a forward gap and forces a
				// resync. A packet with seq 99 is older: it is dropped and lastSequence stays 100.
				// After more than 30 such breaks in a row, a resync is forced whatever the
				// direction.
				if (lastSequence!=-1 && lastSequence+1!=seq)
				{
					outOfOrderCount++;
					if (outOfOrderCount>30)
					{
						waitingForSync = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 714 / 120) + seq + Base64.regionMatches(7 * 5, "") + lastSequence + JSON.substring("", 570 / 121) + outOfOrderCount);
					} 
					else if (seq>lastSequence)
					{
						waitingForSync = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 80 + 98) + seq + Base64.regionMatches(61 * 13, "") + lastSequence + JSON.substring("", 42 - -33) + outOfOrderCount);
					}
					else 
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 113 - 26) + seq + JSON.substring("", 107 + 92) + lastSequence + JSON.substring("", 2 + 71) + outOfOrderCount);
						return;
					}
					
					// Any partial frame is discarded, and lastSequence moves to this packet so the
					// wait starts from here.
					if (waitingForSync)
					{
						pendingPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
				lastTimecode = rolloverTimecode.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;

			    int payloadOffset=dataOffset;
			    if (payloadOffset<rtpLength)
			    {
				    // One byte precedes the fragment data in each payload. It is stepped over and
				    // not copied.
				    int firstByte = ((int)rtpData[rtpOffset+payloadOffset])&0xff;
				    
					payloadOffset++;
						
					if (payloadOffset<rtpLength)
					{
					    int recordLength = rtpLength - payloadOffset;
			        	ensurePendingPacket(rolloverTimecode.get());
			        	PacketFragment packetFragment = new PacketFragment(rtpData, rtpOffset+payloadOffset, recordLength); 
			        	pendingPacket.addFragment(packetFragment);
			        						    							
			    		// The marker bit closes the frame. Clearing pendingPacket makes the next
			    		// fragment open a new frame with its own timecode.
			    		if (last && pendingPacket != null)
			    		{
			    			if (pendingPacket != null)
				    			sendPacket(rtpTrack, pendingPacket, false);
		    				pendingPacket=null;
			    		}
					}
			    }
		    }
		}
		catch (Exception e)
		{
			// Any failure in parsing or sending is logged, and the packet is lost.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.substring("", 76 + 62), e);
		}

	}
	
	/**
	 * The wait-for-first-end setting means a stream can start by discarding packets until the
	 * first frame boundary.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitingForSync = rtpTrack.isWaitForFirstEnd();
		
        timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
        setupAppInstanceRTCPEventHandler(this,rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync covers it. Otherwise it
	 * converts the last accepted timestamp to the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
        if (lastTimecode == -1)
            return -1;

        if (!rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
            return -1;

        return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
	
}
