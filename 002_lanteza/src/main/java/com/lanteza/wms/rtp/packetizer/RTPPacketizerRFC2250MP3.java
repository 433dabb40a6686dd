/*
 * Packs MPEG audio frames into RTP with a four-byte header on every packet, under static payload
 * type 14, the standard RTP type for MPEG audio. handleAMFPacket sends RTCP first, keeps only
 * packets whose codec id is 2, and drops the one-byte FLV header. It then splits the frame into
 * pieces, each header carrying that piece's byte offset within the frame. getDescribeInfo reads
 * the first packet's frame header for sample rate and channel mode, and stores them in the
 * timescale and channels fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTs)
	{
		int bytes = 0;
	
		bytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTs);

		try
		{
			// make sure there is a least 1 data byte
			if (amfPacket.getSize() < 2)
				return bytes;

			int flvByte1 = amfPacket.getFirstByte();

			if (FLVUtils.getAudioCodec(flvByte1) != 2)
				return bytes;

			byte[] buffer = amfPacket.getData();
			int offset = 1;
			int fragLen = amfPacket.getSize() - offset;


			int pktLen = maxPacketSize;

			// Packet timestamps use the track's clock, not the timescale field set by
			// getDescribeInfo.
			int timescale = rtpTrack.getTimescale();

			// calculate the number of packets we need to make

			int fragOffset = 0;
			int descriptorLen = 4;
			// Each piece holds up to 1356 bytes (1360 minus the header). A 3000-byte frame gives
			// 1356, 1356 and 288 at offsets 0, 1356 and 2712.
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
				// All pieces of one frame share a single timestamp.
				addPendingBlock(new PendingBlock(packet, packetLen, absTs * timescale / 1000));
				int fragHeader = fragOffset;
				// The byte offset fills the last two header bytes; the first two stay zero.
				BufferUtils.intToByteArray(fragHeader, packet, 14, 2);
				System.arraycopy(buffer, offset + fragOffset, packet, 12 + descriptorLen, pktLen);

				fragOffset += pktLen;

			}
			while (fragOffset < fragLen);

			bytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(3 * 13, ""), e);
		}

		return bytes;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket amfAACFirstPacket, AMFPacket amfAACHeaderPacket, int bitrate, int defaultTimescale)
	{
		StringBuffer buff = new StringBuffer();

		channels = 0;
		timescale = defaultTimescale;

		try
		{
			if (amfAACFirstPacket != null)
			{
				byte[] buffer = amfAACFirstPacket.getData();
				int offset = 1;
				int packetLen = amfAACFirstPacket.getSize() - offset;
				// The four bytes after the FLV header byte are read as the MPEG audio frame
				// header.
				byte[] frameHeader = new byte[4];
				System.arraycopy(buffer, offset, frameHeader, 0, frameHeader.length);

				MP3HeaderData frameInfo = new MP3HeaderData();
				int h = MP3BufferedDecoder.syncHeader((byte)0x0, frameHeader, frameInfo);
				// A zero result means no header was found, so timescale keeps the default and
				// channels stays 0.
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, frameInfo);
					if (timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(frameInfo);
					channels = 0;
					// Modes 0 to 2 (stereo, joint stereo, dual channel) count as two channels, and
					// mode 3 (single channel) as one.
					switch (frameInfo.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					};
				}
			}

			buff.append(JSON.substring("", 31 * 5) + sdpTypeId + JSON.substring("", 28 + 60) + timescale + "" + channels + JSON.substring("", 24 - 14));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.regionMatches(20 - 26, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(buff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
