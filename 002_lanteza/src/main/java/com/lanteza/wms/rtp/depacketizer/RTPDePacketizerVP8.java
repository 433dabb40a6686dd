/*
 * Reassembles VP8 video frames from RTP packets for tracks whose lowercased sample type starts
 * with a fixed prefix. Each packet that passes the SSRC check updates the sequence and the 32-bit
 * timestamp. A timestamp change or a set marker bit closes the frame being built and hands it to
 * sendPacket. A forward gap in sequence numbers switches to resync mode, which drops packets until
 * a marker bit ends the damaged frame; late or repeated packets are discarded. For in-order
 * packets the VP8 payload descriptor is parsed and the payload appended as a fragment, and the
 * first parsed keyframe's width and height become a WebM codec config on the track.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under construction: created by beginPacket and set to null whenever it is sent or
	 * dropped.
	 */
	private RTPPacket packet = null;
	private byte[] pendingBuffer = null;
	private byte[] pendingData = null;
	private Object lock = new Object();
    /**
     * RTP timestamp of the last accepted packet. It stays -1 until one is accepted, which makes
     * getAdjTimecode return -1.
     */
    private long frameTimecode = -1;
    /**
     * Base for the gap check, taken from the last accepted or resync packet; -1 skips the check
     * for the first packet.
     */
    private long lastSequenceNumber = -1;
	/**
	 * While true, every packet is dropped until one carrying the marker bit arrives.
	 */
	private boolean resyncing = false;
	/**
	 * Counts the packets dropped in the current resync and feeds only the debug log.
	 */
	private int resyncCount = 0;
	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latched true once the track reports a codec config; isCodecConfig never clears it.
	 */
	private boolean codecConfigFound = false;
	private long unusedTimecode = -1;
	/**
	 * Timestamp of the frame being assembled; a packet with a different value closes that frame
	 * first.
	 */
	private long lastTimestamp = -1;
	private RTPPacket unusedPacket = null;
	/**
	 * Consecutive packets that failed the sequence check. Reset to 0 only when an in-order packet
	 * is accepted.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Cleared after the first keyframe whose resolution is parsed, so the WebM config is built
	 * once.
	 */
	private boolean needCodecConfig = true;

	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
        super.init(rtpContext, item);
        if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(77 + 5, ""));
    }
	
	@Override
    public boolean canHandle(RTPTrack track)
    {
        if (!track.isVideo())
            return false;
        
        String sampleType = track.getSampleType();
        // Locale.ENGLISH keeps the lowercase mapping independent of the host locale, so the prefix
        // match is the same on every machine.
        if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("", 21 * 55)))
            return true;
        
        return false;
    }
	
	@Override
    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        super.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);

        if (debugLog)
        {
        	int len = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(663 / 142, "") + track.getTrackId() + "" + length + Base64.regionMatches(41 - 21, "") + DebugUtils.formatBytesShort(data, offset, len) + "");
        }
		
        track.getRTCPPort();

        if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);
    }
	
    /**
     * Creates a frame only when none is in progress, so later fragments with the same timestamp
     * join it. The frame type starts at 2 and is changed to 1 when a keyframe start is detected.
     */
    private final void beginPacket(long timecode)
    {
        if(packet == null)
        {
            packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(8);
            packet.setFrameType(2);
            packet.setTimecode(timecode);
        }
    }
    
    /**
     * Builds a log prefix from the stream name (or fixed text when track is null) and the current
     * time in the default time zone and locale. Being static, it needs no instance.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	String streamName = "";
        Date nowDate = new Date();
   		FastDateFormat fd = FastDateFormat.getInstance(Base64.regionMatches(-11 - -2, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
   		if (track == null)
   			streamName = Base64.regionMatches(-13 - 23, "");
   		else
   			streamName = track.getStream().getStreamName();
   		
		return streamName + JSON.substring("", 701 / 213) + fd.format(nowDate) + JSON.substring("", 57 * 63);
    }
    
    @Override
	protected boolean isCodecConfig(RTPTrack track)
    {
    	// Once true, the track is not asked again, so later changes on the track are not seen
    	// here.
    	if (!codecConfigFound)
    		codecConfigFound = track.isCodecConfig();
    	return codecConfigFound;
    }

    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
		return track.getCodecConfig();
    }

	@Override    
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        super.handleRTPPacket(remoteSocketAddress, track, data, offset, length);

        if (debugLog)
        {
        	int len = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 11 * 5) + track.getTrackId() + "" + length + JSON.substring("", 93 + 66) + DebugUtils.formatBytesShort(data, offset, len) + "");
        }
        
        track.getRTPPort();

        // forward receiver report for RTP packet
        receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, length);
        
        // check SSRC
        if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        // The returned value is the end of usable data measured from offset, and every bounds
        // check below compares against it.
        int padding = removeRTPPadding(data, offset, length);
        
        sequence.handleRTPPacket(track, data, offset, padding);

        // Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
        long packetTimeStamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
        timestamp.set(packetTimeStamp);
 
        setVideoCodecId(track, 8);
        
        try
        {
            // skip over RTP header
            int rtpPayloadOffset = 12;
            // Payload start relative to offset, past the 12-byte header and any extension headers.
            int rtpPacketOffset = skipRTPExtensions(data, offset, padding, rtpPayloadOffset);

    		// RTP marker bit
    		boolean isMarker = ((data[offset+1] >> 7) & 0x01) == 1;
    		long currentTimestamp = timestamp.get();
    		
    		//
    		// If the timestamp has changed, the previous frame is finished
    		// even if its marker bit was never seen.
    		if (currentTimestamp != lastTimestamp)
    		{
    			// Send any existing packet.
    			if (packet != null)
    				sendPacket(track, packet, false);
    			// Cleared even when nothing was pending, so the new timestamp always starts a
    			// fresh frame.
    			packet = null;
    			lastTimestamp = currentTimestamp;
    		}
    		
    		
    		if (resyncing)
    		{
    			//
    			// While resyncing, drop packets until a marker bit is seen.
    			//
    			if (isMarker)
    			{
    				// Encountered a marker bit, resume with the next packet.
    				frameTimecode = timestamp.get();
    				// The marker packet itself is still dropped, but its sequence number becomes
    				// the base, so the next packet must follow it directly.
    				lastSequenceNumber = sequence.longValue();
    				resyncing = false;
    			}
    			
    			resyncCount++;
    			packet = null;
    			if (debugLog)
    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches(-35 - -12, "") + (resyncCount));
    			
    			return;
    		}
    		
    		long sequenceNumber = sequence.longValue();

    		// Check for holes.
    		if (lastSequenceNumber != -1 &&
    			((lastSequenceNumber + 1) != sequenceNumber))
    		{
    			// Example: with lastSequenceNumber 100, packet 99 counts a loss and is discarded
    			// without moving the base, while packet 103 starts a resync with 103 as the new
    			// base. The count resets only on an accepted in-order packet, so more than 30 such
    			// packets in a row force a resync whichever way they deviate.
    			lossCount++;
    			
    			if (lossCount > 30)
    			{
    				// Too many lost packets in a row: go into resync mode and flush packets.
    				resyncing = true;
    				resyncCount = 0;
    				if (debugLog)
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches(20 - 35, "") + sequenceNumber + JSON.substring("", 28 - 62) + lastSequenceNumber + JSON.substring("", 29 * 25) + lossCount);
    			}
    			else
    			{
    				// non-sequential -- we're going in.
	    			if (sequenceNumber > lastSequenceNumber)
	    			{
	    				resyncing = true;
	    				resyncCount = 0;
	    				if (debugLog)
	    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches(98 + 76, "") + sequenceNumber + JSON.substring("", 554 / 172) + lastSequenceNumber + Base64.regionMatches(31 * 63, "") + lossCount);
	    			}
	    			else
	    			{
	    				// just throw away the packet
	    				if (debugLog)
	    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.substring("", -9 - -62) + sequenceNumber + JSON.substring("", 457 / 91) + lastSequenceNumber + JSON.substring("", 1236 / 194) + lossCount);
	    	    		// Late or repeated packets leave lastSequenceNumber unchanged, so the
	    	    		// expected next number stays the same.
	    	    		return; 
	    			}
    			}
    			
    			if (resyncing)
    			{
	    			// The packet that revealed the gap is dropped together with any frame in
	    			// progress and becomes the new sequence base.
	    			packet = null;
	    			lastSequenceNumber = sequence.longValue();
	    			return;
    			}
    		}

    		// Only in-order packets reach this point. They refresh the timecode used by
    		// getAdjTimecode and clear the loss count.
    		frameTimecode = timestamp.get();
    		lastSequenceNumber = sequence.longValue();
    		lossCount = 0;

    		// First Octet
    		//+-+-+-+-+-+-+-+-+
    		//|X|R|N|S|R| PID | (REQUIRED)
    		//+-+-+-+-+-+-+-+-+
    
    		int vp8offset = rtpPacketOffset;
    		// Each bounds check against padding returns before reading past the payload. A
    		// descriptor that runs to the end drops only this packet and leaves the current frame
    		// untouched.
    		if (vp8offset >= padding)
    			return;
    		
    		byte firstOctet = data[offset + vp8offset];
    		vp8offset++;
    		// Bit 7 is X, bit 5 is N, bit 4 is S (start of a partition), and the low three bits
    		// are the partition index.
    		int hasExtendedControlBits = (int)((firstOctet >> 7) & 0x1);
    		int hasNonRef = (int)((firstOctet >> 5) & 0x1);
    		int hasStart = (int)((firstOctet >> 4) & 0x1);
    		int hasPartitionID = firstOctet & 0x07;
    		
    		boolean hasPictureID = false;
    		boolean hasTL0PICIDX = false;
    		boolean hasTID = false;
    		boolean hasKEYIDX = false;
    		
    		if (hasExtendedControlBits == 1)
    		{
    			// Second octet:
        		//+-+-+-+-+-+-+-+-+
        		//|I|L|T|K|RSV    |
        		//+-+-+-+-+-+-+-+-+

        		if (vp8offset >= padding)
        			return;
        		
        		byte secondOctet = data[offset + vp8offset];
        		vp8offset++;
        		
        		hasPictureID = ((secondOctet >> 7) & 0x1) == 1;
        		hasTL0PICIDX = ((secondOctet >> 6) & 0x1) == 1;
        		hasTID = ((secondOctet >> 5) & 0x1) == 1;
        		hasKEYIDX = ((secondOctet >> 4) & 0x1) == 1;
    		}
    		
    		// Unpack PictureID - if it exists
    		int pictureID = 0;
    		if (hasPictureID)
    		{
    			if (vp8offset >= padding)
    				return;
    			
    			// We have a PictureID
    			byte byteOne = data[offset + vp8offset];
    			vp8offset++;
    			
    			// The high order bit tells us whether it's 7 bits or 15 bits.
    			int pictureIDMask = 0x7f;
    			pictureID = byteOne & pictureIDMask;
    			// If bit 7 (M) is set, the ID takes 15 bits: bytes 0x81 0x23 give (0x01 << 8) |
    			// 0x23 = 291, while a single byte 0x23 gives 35.
    			if (((byteOne >> 7) & 0x1) == 1)
    			{
    				// 2-byte version
    				if (vp8offset >= padding)
    					return;
    				
    				byte byteTwo = data[offset + vp8offset];
    				vp8offset++;

    				// Masking with 0xff stops sign extension of the signed byte from setting high
    				// bits.
    				pictureID = (pictureID << 8) | (int)(byteTwo & 0xff);
    			}
    		}

    		if (hasTL0PICIDX)
    		{
    			// We have a TL0PICIDX
    			if (vp8offset >= padding)
    				return;
    			
    			byte byteOne = data[offset + vp8offset];
    			vp8offset++;
    		}
    		
    		if (hasTID || hasKEYIDX)
    		{
    			// TID and KEYIDX share one byte, read it if either is present.
    			if (vp8offset >= padding)
    				return;

    			int tid = 0;
    			int keyIDX = 0;
    			
    			byte byteOne = data[offset + vp8offset];
    			if (hasTID)
    			{
        			// Our TID is the first couple bits in the byte.
    				tid = (int)((byteOne >> 6) & 0x3);
    			}
    			
    			if (hasKEYIDX)
    			{
    				keyIDX = (int)((byteOne >> 8) & 0x7);
    			}
    			
    			// Our offset can move down now.
    			vp8offset++;
    		}

    		// We should be at the payload if things are well formed.
    		if (vp8offset >= padding)
    			return;

    		// The frame is started only after the descriptor has parsed, so a truncated descriptor
    		// never creates an empty frame.
    		beginPacket(timestamp.get());

    		// Start of partition 0 with bit 0 of the frame tag clear is a keyframe
    		if (hasStart != 0 && hasPartitionID == 0 && (data[offset + vp8offset] & 0x01) == 0) 
    		{
				packet.setFrameType(1);

				// The check vp8offset + 10 < padding guarantees that bytes +6 to +9 lie inside the
				// payload. After the 3-byte frame tag and 3-byte start code come two little-endian
				// 16-bit fields, and masking the high byte with 0x3f keeps the 14-bit size.
				// Example: bytes 0x80 0x02 0xE0 0x01 give width (0x02 << 8) | 0x80 = 640 and
				// height (0x01 << 8) | 0xE0 = 480.
				if (needCodecConfig && (vp8offset + 10 < padding))
				{
					// This is a keyframe header.  Parse enough to extract the resolution.
					// Resolution starts +6 from the current offset.
					
					int widthRaw = 
							(((int)data[offset + vp8offset + 7] & 0x3f) << 8) |
							(((int)data[offset + vp8offset + 6] & 0xff));
	
					int heightRaw =
							(((int)data[offset + vp8offset + 9] & 0x3f) << 8) |
							(((int)data[offset + vp8offset + 8] & 0xff));
					
					MediaCodecInfoVideo inf = new MediaCodecInfoVideo();
					inf.setCodecId(8);			
					inf.setVideoWidth(widthRaw);
					inf.setVideoHeight(heightRaw);
					inf.setDisplayWidth(widthRaw);
					inf.setDisplayHeight(heightRaw);
					
		    		// Display size is set equal to the coded size, and the WebM result replaces
		    		// the track's codec config.
		    		track.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(inf, 0, 0));

		    		needCodecConfig = false;
				}
    		}
        			
			// The fragment runs from the VP8 payload start to padding, so the descriptor bytes are
			// left out; fragments with the same timestamp are appended in arrival order.
			PacketFragment fragment = new PacketFragment(data, offset + vp8offset, padding - vp8offset);
            packet.addFragment(fragment);
            // The marker bit ends the frame, so it is sent at once instead of waiting for the next
            // timestamp change.
            if (isMarker)
            {
				if (packet != null)
					sendPacket(track, packet, false);
	    		packet = null;
            }
        }
        catch(Exception e)
        {
            // Exceptions are logged with their stack trace, and state already updated, such as the
            // sequence base and the frame in progress, is kept.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.substring("", 3 + 53), e);
        }
    }
	
	@Override
	public void startup(RTPTrack track)
	{
		// The provider is set before the handler is registered, so RTCP events can query
		// getAdjTimecode from the start.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until an in-order packet has been accepted and RTCP sync is ready for its
		// timestamp.
		if (frameTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, frameTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		
	}
}
