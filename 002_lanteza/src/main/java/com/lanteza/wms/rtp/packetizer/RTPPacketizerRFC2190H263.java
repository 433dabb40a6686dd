/*
 * Splits each video frame into RTP packets of at most maxPacketSize bytes, each carrying a
 * two-byte payload descriptor, and describes the stream with a single attribute line.
 * handleAMFPacket sends RTCP first and accepts only packets whose first-byte codec id is 9. Every
 * fragment of a frame gets the same timestamp.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTs)
	{
		int bytes = 0;

		bytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTs);

		try
		{
			if (amfPacket.getSize() < 2)
				return bytes;

			int flvByte1 = amfPacket.getFirstByte();
			amfPacket.getSecondByte();

			if (FLVUtils.getVideoCodec(flvByte1) != 9)
				return bytes;

			byte[] buffer = amfPacket.getData();
			// Frame data starts after three header bytes.
			int offset = 3;
			int fragLen = amfPacket.getSize() - offset;

			int pktLen = maxPacketSize;

			int timescale = rtpTrack.getTimescale();

			// calculate the number of packets we need to make
			int fragOffset = 0;
			int descriptorLen = 2;
			// Each packet carries up to 1436 payload bytes (1438 minus the descriptor), so a
			// 3000-byte frame gives 1436, 1436 and 128. Because this is a do-while, an empty frame
			// still yields one descriptor-only packet.
			do
			{
				// reduce pktLen by descriptorLen
				pktLen = maxPacketSize - descriptorLen;
				// make sure we do not read past the end of the frame
				if (pktLen > fragLen - fragOffset)
					pktLen = fragLen - fragOffset;

				// add packet data
				int packetLen = 12 + descriptorLen + pktLen;
				byte[] packet = new byte[packetLen];
				// Milliseconds times clock rate with integer division, e.g. 1001 ms at 90000 gives
				// 90090.
				addPendingBlock(new PendingBlock(packet, packetLen, absTs * timescale / 1000));
				// Only the first fragment gets 4 in the first descriptor byte. The second
				// descriptor byte stays zero.
				packet[12] = (byte)((fragOffset == 0) ? 4 : 0); // h.263 descriptor
				System.arraycopy(buffer, offset + fragOffset, packet, 12 + descriptorLen, pktLen);

				fragOffset += pktLen;

			}
			while (fragOffset < fragLen);

			bytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.substring("", 51 * 33), e);
		}

		return bytes;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket amfVideoSequencePacket, AMFPacket amfVideoConfigPacket, int bitrate, int defaultTimescale)
	{
		StringBuffer buff = new StringBuffer();

		int timescale = defaultTimescale;
		// Falls back to a 90000 Hz clock when no positive default is given.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			int trackId = sdpTypeId;
			buff.append(Base64.regionMatches(-57 - 27, "") + trackId + Base64.regionMatches(75 + 11, "") + timescale + JSON.substring("", 21 - 35));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.substring("", 78 - 73), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(buff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;

	}
}
