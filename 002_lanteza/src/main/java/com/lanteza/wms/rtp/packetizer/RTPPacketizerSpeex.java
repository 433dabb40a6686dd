/*
 * Packetizes Speex audio from FLV-style packets into RTP and describes it in SDP. handleAMFPacket
 * skips the 1-byte FLV audio header and splits the rest into chunks of up to maxPacketSize bytes.
 * Each chunk is padded to a multiple of 4 and queued with the same timestamp, then all chunks are
 * written together. getDescribeInfo stores the clock rate and channel count in fields and emits
 * one SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	/**
	 * Set only by getDescribeInfo; handleAMFPacket uses the track's timescale instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

    
	public RTPPacketizerSpeex()
	{
		super();
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream,IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
    	int bytesSent = 0;
    	
    	bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet,timecode);

    	try
    	{
			// Fewer than 2 bytes means no audio data after the header byte.
			if (packet.getSize() < 2)
	        	return bytesSent;

	        int audioCodec = packet.getFirstByte();
            int codecType = FLVUtils.getAudioCodec(audioCodec);
        
	        // 11 is the FLV Speex codec id
	        if (codecType != 11)
	        	return bytesSent;

	        byte[] inBuf = packet.getData();
	        
	        // Size and offset exclude the header byte, so chunking covers only the Speex data.
	        int inBufSize = packet.getSize() - 1;
	        
	        int inBufOffset = 1;
	        
	        int outBufOffset = 0;
	        
	        int outBufSize = 0;
	        
	        int payloadSize = 0;

	        int padSize = 0;
	        
        	int timescale = track.getTimescale();
	        
	        do
	        {
	        	payloadSize = maxPacketSize;

	        	if(payloadSize > (inBufSize - outBufOffset))
	        		payloadSize = inBufSize - outBufOffset;
	        	
	        	// pad the buffer to a modulus of 4
	        	padSize = 0;
	        	
	        	// Pads to a 4-byte boundary: a 1001-byte payload gets 3 pad bytes, for a 12+1001+3
	        	// = 1016 byte buffer.
	        	if((payloadSize%4)>0)
	        		padSize = 4 - (payloadSize%4);

	        	outBufSize = payloadSize + 12 + padSize;
	        	
	        	byte[] outBuf = new byte[outBufSize];

	        	// Every chunk of one packet gets the same timestamp: 500 ms at 16000 Hz gives
	        	// 8000.
	        	addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, outBufSize, (timecode*timescale)/1000L));
	        	
	        	System.arraycopy(inBuf, inBufOffset + outBufOffset, outBuf, 12, payloadSize);
	        	
	        	for(int padPos=0;padPos<padSize;padPos++)
	        		outBuf[12 + payloadSize + padPos] = (byte)(padPos==0?127:255);

	        	outBufOffset += payloadSize;
	        }
	        while(outBufOffset < inBufSize);
	        
			bytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
	    }
	    catch (Exception e) {
	    	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.regionMatches(23 * 53, ""), e);
	    }
		return bytesSent;
	}
	
	@Override
	public int flushPackets(OutputStream outputStream,IMediaStream stream, RTPTrack track)
	{
		return 0;
    }


	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int duration, int timescale)
	{
        StringBuffer sdpCollection = new StringBuffer();
   		
        // Reset to mono on each call and switched to 2 when the low bit of the first byte, the FLV
        // stereo flag, is set.
        channels = 1;
        this.timescale = timescale;
		
        try
        {
			if (packet != null)
			{
	        	byte[] inBuf = packet.getData();
		        
		        int inBufSize = packet.getSize() - 1;
		        
	            // The 16000 default applies only when a packet is given; with a null packet a
	            // non-positive timescale is kept.
	            if(this.timescale <= 0)
	            	this.timescale = 16000;
           	
				if((inBuf[0] & 0x01) == 0x01)
					channels = 2;
			}
            
            sdpCollection.append(Base64.regionMatches(25 + 81, "") +sdpTypeId+Base64.regionMatches(15 * 31, "")+this.timescale+""+channels+JSON.substring("", 1218 / 213));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.substring("", -10 - -60), e);
        }
        RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
        
        rtpDescribeInfo.setSDPStr(sdpCollection.toString());
        rtpDescribeInfo.setTimescale(this.timescale);
        rtpDescribeInfo.setChannels(channels);
        rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

}
