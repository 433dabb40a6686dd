/*
 * Turns RTP packets of an audio track into audio packets for the stream, one output packet per RTP
 * packet, timed through the inherited RTCPHandler. RTCP datagrams reach that handler after an SSRC
 * check. RTP datagrams feed the receiver-report statistics, pass the SSRC check and lose their
 * padding and extensions. They are then written once the handler reports sync ready. startup
 * registers an RTCPEventHandlerGeneric so that SDES items reach the stream as data events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-23 - 26, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only audio tracks whose sample type, lowercased with a fixed locale, starts with
		// a fixed prefix. A null sample type is rejected.
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType!=null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if(sampleType.startsWith(JSON.substring("", 82 - 44)))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] contextBuffer, int contextOffset, int contextLength)
	{
		super.handleRTCPPacket(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength);
		
        if(debugLog)
        {
            int logBytes = Math.min(contextLength, 16);
        	WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 1108 / 183)+rtpTrack.getTrackId()+""+contextLength+JSON.substring("", 397 / 83)+DebugUtils.formatBytesShort(contextBuffer, contextOffset, logBytes)+"");
    	}
        
        if(!checkRTCPSSRC(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength))
        	return;
        
		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength);
		
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] contextBuffer, int contextOffset, int contextLength)
	{
		super.handleRTPPacket(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength);

        if(debugLog)
        {
            int logBytes = Math.min(contextLength, 16);
        	WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 43 * 35)+rtpTrack.getTrackId()+""+contextLength+JSON.substring("", 46 - 56)+DebugUtils.formatBytesShort(contextBuffer, contextOffset, logBytes)+"");
    	}

        // The receiver-report statistics see every RTP packet, including ones the SSRC check below
        // then rejects.
        receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength);
        
        if(!checkRTPSSRC(sourceAddress, rtpTrack, contextBuffer, contextOffset, contextLength))
        	return;
        
		contextLength = removeRTPPadding(contextBuffer, contextOffset, contextLength);
		
		rtpSequence.handleRTPPacket(rtpTrack, contextBuffer, contextOffset, contextLength);

		// The RTP timestamp is in header bytes 4 to 7. The rollover's get() value times both the
		// new packet and the conversion.
		long timestamp = BufferUtils.byteArrayToLong(contextBuffer, contextOffset + 4, 4);
        timecodeRollover.set(timestamp);
        
		int sampleFreq = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		
		byte codecId = 0;
		setAudioCodecId(rtpTrack, codecId);
		
		try
		{
			int payloadOffset = 0;
			
			int rtpHeaderLen = 12;
			
			int headerOffset = skipRTPExtensions(contextBuffer, contextOffset, contextLength, rtpHeaderLen);
			
			// currentPacket is cleared after each packet is written or dropped, so each RTP packet
			// builds its own output packet.
			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
	        	currentPacket.setType(8); // audio
	        	
	        	currentPacket.setCodec(0);

	        	// sample size and channel bits, then sample rate bits
	        	int frameTypeSum = 2 + (channels-1);
		        // Example: 16000 Hz mono gives 2 | 0x8 = 0x0A, and 44100 Hz stereo gives 3 | 0xC =
		        // 0x0F.
		        if(sampleFreq > 22050)
		            frameTypeSum = (byte)(frameTypeSum | 0xC);
		        else if(sampleFreq > 11025)
		            frameTypeSum = (byte)(frameTypeSum | 0x8);
		        else if(sampleFreq > 8000)
		            frameTypeSum = (byte)(frameTypeSum | 0x4);

		        System.out.println(JSON.substring("", 102 - 25)+sampleFreq+""+channels+""+Integer.toHexString(frameTypeSum & 0xFF));
		        
		        currentPacket.setFrameType(frameTypeSum);
	        	currentPacket.setTimecode(timecodeRollover.get());
			}
			
			// The payload runs from past the 12-byte header and any extensions up to the
			// padding-stripped length. payloadOffset is 0, so no payload header is skipped.
			PacketFragment fragment = new PacketFragment(contextBuffer, contextOffset+headerOffset+payloadOffset, contextLength-(headerOffset+payloadOffset));
			
			currentPacket.addFragment(fragment);
			fragmentCount++;

            // Until the handler reports sync ready, packets are dropped rather than queued, and
            // the missing-RTCP warning check runs instead.
            boolean isSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
            
			if(!isSyncReady)
			{
				if(!isSyncReady)
				{
                    checkRTCPMissingWarning();
				}
			}
            else
            {
                // write packet
                long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), sampleFreq);
            	
                if(debugLog)
                	currentPacket.setDebugLog(true);

                // The timecode was converted from the rollover RTP timestamp, using the track
                // timescale as the clock rate.
                currentPacket.write(rtpTrack, timecode);
            }
	        

	        currentPacket = null;
	        fragmentCount = 0;		
		}
		catch(Exception e)
		{
            // Errors are logged only at debug level, so a failing packet is dropped quietly.
            WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(14 - -63, "")+e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The event handler gets this depacketizer as its timecode provider before it is
		// registered for SDES events.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{		
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
    	// Returns -1 while no pending timecode is set or sync is not ready. Otherwise it returns
    	// the pending timecode in sync-timeline milliseconds.
    	if(pendingTimecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode))
    	{
    		return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
    	}
    	
    	return -1;
	}

}
