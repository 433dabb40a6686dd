/*
 * Shared base for packetizers. Subclasses queue finished packet buffers as PendingBlocks, each
 * with 12 bytes left free at the front. writePendingBlocks then writes the RTP header into each
 * buffer, sends it through the track and counts packets and bytes. init must run before a subclass
 * uses rtcpSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE	= 12;
	public static final int UDPOVERHEAD	= 28;
	
	/**
	 * data holds the whole RTP packet including the header space, length is the number of bytes to
	 * send, and timecode is already in RTP clock units.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	/**
	 * Kept as a long and increased for each packet; only its low 16 bits are written to the
	 * header.
	 */
	protected long sequence	= 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;

	protected String baseType = Base64.regionMatches(6,"");
	protected int sdpTypeId = 0;
	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock captureBlock)
	{
		pendingBlocks.add(captureBlock);
	}

	protected void fillHeader(byte[] header, boolean marker, long sequence, long timecode, long ssrc, int rtpType)
	{
		// 0x80 means version 2 with no padding, extension or CSRC. The second byte adds the marker
		// bit to rtpType, so rtpType must be below 128.
		header[0] = (byte)0x80;
		header[1] = (byte)((marker ? 0x80 : 0) + rtpType);
		// Sequence goes in bytes 2–3, timestamp in bytes 4–7 and SSRC in bytes 8–11.
		BufferUtils.longToByteArray(sequence, header,  2, 2);
		BufferUtils.longToByteArray(timecode, header,  4, 4);
		BufferUtils.longToByteArray(ssrc, header,  8, 4);
	}

	@Override
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	@Override
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	@Override
	public long getRTCPOctetCount()
	{
        // Counts payload octets by removing 12 header bytes per packet. For example, 10 packets of
        // 212 bytes give 2120 − 120 = 2000.
        return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream socket, RTPTrack track, int rtpType)
	{
		int len = 0;
		int size = pendingBlocks.size();
		long ssrc = track.getSSRC();

		if (size > 0)
		{
			for(int i=0; i<size; i++)
			{
				PendingBlock captureBlock = pendingBlocks.get(i);
				
				// Increased before use, so the first packet after resetSequence carries 1.
				sequence++;
				// Only the last block of each batch gets the marker, so a frame split over several
				// packets is marked on its final slice.
				fillHeader(captureBlock.data, i == size-1, sequence, captureBlock.timecode, ssrc, rtpType);
				track.sendRTPMessage(socket, captureBlock.data, 0, captureBlock.length);
				len += captureBlock.length;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(captureBlock.length);
			}
			// Cleared after sending, so each block is sent once.
			pendingBlocks.clear();
		}
		return len;
	}
	
	@Override
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	@Override
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	@Override
	public void resetSequence()
	{
		sequence = 0;
	}
	
	@Override
	public int getNextSequence()
	{
		// Gives the number the next packet will carry, wrapped to 16 bits. For example, a sequence
		// of 65535 gives 0.
		return (int)((sequence + 1) & 0x0000FFFF);
	}
	
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket)
	{
	}
	
	

	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
