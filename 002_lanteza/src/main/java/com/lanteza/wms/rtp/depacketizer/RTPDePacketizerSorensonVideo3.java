/*
 * Handles RTP and RTCP traffic for video tracks whose lowercased sample type starts with a fixed
 * prefix. RTCP packets that pass the SSRC check go to the shared rtcpHandler. startup registers an
 * event handler that uses this object as its timecode provider. RTP packets are first counted for
 * receiver reports, then SSRC-checked and sequenced, and their 32-bit timestamp is recorded. After
 * that, up to 128 packet bytes and a summary line go to standard output, and the first payload
 * bits are read with a BitReader. getAdjTimecode maps the stored timecode through RTCP time sync
 * and returns -1 until both a timecode and sync are available.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Keeps RTP sequence state across calls and is fed once for each packet that passes the SSRC
     * check.
     */
    private RTPSequence sequence = new RTPSequence();
	/**
	 * -1 means no timecode yet, and getAdjTimecode returns -1 while it holds that value.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
    
	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
        super.init(rtpContext, item);
        if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 101 - 75));
    }
	
	@Override
    public boolean canHandle(RTPTrack track)
    {
        if (!track.isVideo())
            return false;
        
        String sampleType = track.getSampleType();
        // Locale.ENGLISH makes the lowercase mapping independent of the host's default locale
        // (Turkish dotted and dotless i, for example), so the prefix match behaves the same
        // everywhere.
        if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(286 / 60, "")))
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
    		WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 31 + 84)+track.getTrackId()+""+length+Base64.regionMatches(62 - -29, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
        }
		
        // Packets whose SSRC fails the check are dropped here, after the base class and the debug
        // log have already seen them.
        if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);
    }

	@Override    
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        super.handleRTPPacket(remoteSocketAddress, track, data, offset, length);

        if (debugLog)
        {
        	int len = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 41 * 45)+track.getTrackId()+""+length+JSON.substring("", -32 - 31)+DebugUtils.formatBytesShort(data, offset, len)+"");
        }
        
        // forward receiver report for RTP packet
        receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, length);
        
        // check SSRC
        if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        // The returned value is used below as the usable packet length from offset with RTP
        // padding excluded, and it bounds both the dump and the reader.
        int padding = removeRTPPadding(data, offset, length);
        
        sequence.handleRTPPacket(track, data, offset, padding);

        // Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp, which is passed to the
        // rollover counter.
        long packetTimeStamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(packetTimeStamp);
		track.getTimescale();
		
        setVideoCodecId(track, 2);

        try
        {
            System.out.println(DebugUtils.formatBytes(data, offset, Math.min(padding, 128)));
            
            System.out.println(Base64.regionMatches(21 * 49, "")+timestamp.get()+JSON.substring("", 39 * 49)+padding+JSON.substring("", 109 + 21)+sequence.longValue());
            
            // skip over RTP header
            int rtpPayloadOffset = 12;
            int rtpPacketOffset = skipRTPExtensions(data, offset, padding, rtpPayloadOffset);
                  
            BitReader rtpPayloadReader = new BitReader(data, offset+padding);
            // The reader starts at the array's first byte, so offset is added before converting
            // bytes to bits. With offset 0, no extensions and a 12-byte header, 12 << 3 = 96 bits
            // are skipped, leaving the reader on the first payload byte.
            rtpPayloadReader.skip((rtpPacketOffset+offset)<<3);
             
            rtpPayloadReader.skip(1);
            rtpPayloadReader.getInt(1);
            
            // parse payload header
            rtpPayloadReader.getInt(1);
            rtpPayloadReader.getInt(1);
        }
        catch (Exception e)
        {
            // Any exception while dumping or reading the payload is logged with its stack trace
            // and does not leave this method.
            WMSLoggerFactory.getLogger(null).error(JSON.substring("", 357 / 63), e);
        }
    }
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// The provider is set before the handler is registered, so the handler already has it when
		// its first event arrives.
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
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		
	}	
}
