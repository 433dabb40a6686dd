/*
 * Rebuilds H.264 video frames from RTP packets as 4-byte big-endian length-prefixed NAL units.
 * handleRTPPacket checks the SSRC, strips padding, and tracks sequence numbers and the RTP
 * timestamp. When the timestamp changes, the frame built so far is closed and passed to
 * sendPacket, which holds one frame back so that a following frame with an earlier timecode can
 * lower the held frame's timecode and set a time offset. Single NAL units, STAP-A aggregates and
 * FU-A fragments all feed the same current frame; an FU-A unit's length is written only when the
 * next NAL or the next frame begins. A sequence gap sets waitForFirstEnd, and packets are then
 * dropped until the timestamp changes.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed by every RTP packet; its longValue is the sequence number compared against lastSequence
	 * for gap detection.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for the current RTP timestamp; null between frames and created on demand
	 * by startPacket.
	 */
	private RTPPacket currentPacket = null;
	private byte[] spsData = null;
	private byte[] ppsData = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it
	 * through the RTCP time sync.
	 */
	private long resyncTimecode = -1;
	/**
	 * -1 means nothing has been accepted yet, so the first packet can never count as out of order.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one arrives with a new RTP timestamp.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean pendingFlag = false;
	/**
	 * Running byte count of the open FU-A NAL unit, including its reconstructed one-byte header.
	 */
	private int fuaLengthAccum = 0;
	/**
	 * The 5-byte fragment already added to the frame for an open FU-A unit: bytes 0-3 receive the
	 * length at flush, byte 4 holds the rebuilt NAL header; null when no FU-A unit is open.
	 */
	private byte[] fuaHeaderBytes = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	/**
	 * Latches once the track reports codec config, and is never cleared afterwards.
	 */
	private boolean codecConfigFound = false;
	
	/**
	 * Timecode of the last frame actually forwarded, used to average a replacement timecode in
	 * sendPacket.
	 */
	private long previousTimecode = -1;
	
	/**
	 * -1 until the first packet, so that first packet does not count as the start of a new frame.
	 */
	private long lastFrameTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of consecutive sequence gaps; reset to 0 by each accepted packet.
	 */
	private int outOfOrderCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * When true, payloads are added raw and converted in sendPacket through
	 * h264StartCodesToLengths instead of being parsed here.
	 */
	private boolean convertStartCodes = false;
	/**
	 * 0 disables the frame size limit.
	 */
	private long maxPacketSize = 0;
	private String streamContext = JSON.substring("", 1329 / 228);
	/**
	 * Bit mask with one bit each for NAL types 25, 26, 27 and 29, so each warning is logged once
	 * per instance.
	 */
	private int warnedNalTypes = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		// Each setting keeps its field default when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.regionMatches(-54 - 63, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.substring("", 46 + 57), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(61 - -44, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtcpData, int offset, int length)
	{
		super.handleRTCPPacket(fromAddress, rtpTrack, rtcpData, offset, length);

		if (debugLog)
		{
			int n = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(55 * 35, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(368 / 121, "") + DebugUtils.formatBytesShort(rtcpData, offset, n) + "");
		}    		

		// Only packets passing checkRTCPSSRC reach rtcpHandler, whose sync drives getAdjTimecode.
		if (!checkRTCPSSRC(fromAddress, rtpTrack, rtcpData, offset, length))
			return;
    		
		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, rtcpData, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once found, the track is not asked again.
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	// writes the accumulated FU-A length into the pending length header
	private final void flushFuaState()
	{
		// Example: an accumulated length of 1399 writes 00 00 05 77. The header array joined the
		// frame when the FU-A start arrived, and only here, after all fragments are counted, is
		// its length written.
		if (fuaHeaderBytes != null)
		{
			fuaHeaderBytes[0] = (byte)((fuaLengthAccum >> 24) & 0xff);
			fuaHeaderBytes[1] = (byte)((fuaLengthAccum >> 16) & 0xff);
			fuaHeaderBytes[2] = (byte)((fuaLengthAccum >> 8) & 0xff);
			fuaHeaderBytes[3] = (byte)(fuaLengthAccum & 0xff);
		}
		
		// Clearing the state makes a second call a no-op, so callers may flush before every NAL
		// without checking.
		fuaHeaderBytes = null;
		fuaLengthAccum = 0;    			
	}
	
	// called when the start of a packet is detected
	private final void startPacket(long timecode)
	{
		// Only the first NAL of a timestamp creates the packet; later NALs with the same timestamp
		// join it, keeping the first timecode.
		if (currentPacket == null)
		{
			int nalType = 1;
			
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);    				
			currentPacket.setFrameType(nalType);			
			currentPacket.setTimecode(timecode);			
		}
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
		Date nowDate = new Date();
		FastDateFormat t = FastDateFormat.getInstance(JSON.substring("", -36 - -54), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		// A null track gets fixed fallback text in place of the stream name.
		String streamName = rtpTrack==null ?  JSON.substring("", 33 - 53) : rtpTrack.getStream().getStreamName();
		return streamName + JSON.substring("", 27 * 45) + t.format(nowDate) + JSON.substring("", 9 + 72);
	}		
	
	public static String logContext(RTPTrack rtpTrack)
	{
		return rtpTrack==null ?  Base64.regionMatches(35 * 19, "") : rtpTrack.getStream().getStreamName();
	}		
	
	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(fromAddress, rtpTrack, packet, offset, length);

		if (debugLog)
		{
			int n = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 35 * 3) + rtpTrack.getTrackId() + "" + length + JSON.substring("", 82 + 10) + DebugUtils.formatBytesShort(packet, offset, n) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check rejects
		// next.
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, packet, offset, length);

		if (!checkRTPSSRC(fromAddress, rtpTrack, packet, offset, length))
			return;
				
		// Padding is removed before length is used to bound the payload.
		length = removeRTPPadding(packet, offset, length);
		
		// break out the header and payload
		sequence.handleRTPPacket(rtpTrack, packet, offset, length);
		// Bytes 4-7 of the RTP header hold the big-endian 32-bit timestamp.
		long ts = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		rtpTimestamp.set(ts);

		setVideoCodecId(rtpTrack, 7);    		

		int payloadStart = 0;

		try
		{
			// look at the RTP header bits
			int markerFlag = ((packet[offset + 1] >> 7) & 1) == 1 ? 1 : 0;

			boolean newFrame = false;
			
			// A timestamp change closes the previous frame; an open FU-A length is written first
			// so the frame is complete when sent.
			if (rtpTimestamp.get() != lastFrameTimestamp)
			{
				if (currentPacket != null)
				{
					flushFuaState();
					
					// forward the packet					
					sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				// Stays false for the very first packet, so a wait in progress cannot end on it.
				newFrame = lastFrameTimestamp >= 0;
				lastFrameTimestamp = rtpTimestamp.get();
			}

			// An oversized frame in progress is discarded and building starts over.
			if (currentPacket != null && (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 353 / 88) + streamContext + JSON.substring("", -50 - 63) + currentPacket.getSize() + Base64.regionMatches(55 * 45, "") + maxPacketSize);
				currentPacket = null;
			}
			
			// 12 is the fixed RTP header size; parsing begins past any header extension.
			payloadStart = skipRTPExtensions(packet, offset, length, 12);

			// Packets sharing the old timestamp are dropped. The first packet with a new one
			// resumes, and lastSequence is set to its sequence minus one so the gap check below
			// accepts it.
			if (waitForFirstEnd)
			{
				// skip until the first end, don't resync on the timecode, and ignore the sequence
				if (!newFrame)
				{
					skippedPackets++;
					currentPacket = null;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(1588 / 242, "") + skippedPackets);
					return;
				}
				// force resync when we write the packet after this
				resyncTimecode = rtpTimestamp.get();
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			long seq = sequence.longValue();

			// eat out of order packets
			if (lastSequence != -1 && lastSequence + 1 != seq)
			{
				outOfOrderCount += 1;

				if (outOfOrderCount > 30)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 49 - 35) + seq + JSON.substring("", 51 * 27) + lastSequence + JSON.substring("", -47 - 55) + outOfOrderCount);

				}
				else if (seq <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(43 * 27, "") + seq + Base64.regionMatches(1 + 81, "") + lastSequence + Base64.regionMatches(-1 - 49, "") + outOfOrderCount);

					return;
				}
				else
				{
					waitForFirstEnd = true;
					skippedPackets = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("", 114 + 30) + seq + JSON.substring("", 90 + 10) + lastSequence + Base64.regionMatches(47 * 45, "") + outOfOrderCount);

				}

				// lastSequence moves to this packet so the resumed stream is measured from here.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Accepted packet: the resync point, sequence and gap count all advance together.
			resyncTimecode = rtpTimestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;
			
			
			// A packet with no payload after its headers adds nothing but still counts as
			// accepted.
			if (payloadStart < length)
			{
				if (convertStartCodes)
				{
					// add the data to the current packet (the first byte(s) is the NAL data)
					startPacket(rtpTimestamp.get());    				
					PacketFragment fragment = new PacketFragment(packet, offset + payloadStart, length - payloadStart);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The low 5 bits of the first payload byte give the NAL type.
					int nalType = packet[offset + payloadStart + 0] & 0x1f;
					// NAL type 30 is followed by a 12 byte block that is skipped
					if (nalType == 30)
					{
						payloadStart += 12;
						nalType = packet[offset + payloadStart + 0] & 0x1f;
					}
	    			// single NAL unit packet
					if (nalType >= 0 && nalType <= 23)
					{
						// Example: payloadStart 12 and length 1012 give len 1000, written as the
						// prefix 00 00 03 E8 before the NAL bytes.
						int len = length - payloadStart;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 934 / 177) + rtpTimestamp.get() + JSON.substring("", 9 * 27) + len);

						if (len > 0)
						{
							// add the data to the current packet (the first byte(s) is the NAL data)
							startPacket(rtpTimestamp.get());
							// Closes any open FU-A unit before this NAL follows it in the frame.
							flushFuaState();
							byte[] lenBuf = new byte[4];
							lenBuf[0] = (byte)((len >> 24) & 0xff);
							lenBuf[1] = (byte)((len >> 16) & 0xff);
							lenBuf[2] = (byte)((len >> 8) & 0xff);
							lenBuf[3] = (byte)(len & 0xff);
							PacketFragment fragment = new PacketFragment(lenBuf, 0, lenBuf.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(packet, offset + payloadStart, length - payloadStart);
							currentPacket.addFragment(fragment);
						}
					}
					// STAP-A packet
					else if (nalType == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 460 / 101) + rtpTimestamp.get());

						// i is the payload size after the one-byte STAP-A header, and p is the
						// read position within it. Each unit is a 2-byte size followed by that
						// many NAL bytes.
						int i = length - payloadStart - 1;
						int pstart = offset + payloadStart + 1;
						int p = 0;
						while (true)
						{
							// Fewer than 2 bytes left cannot hold another size field.
							if (i - p < 2)
								break;
							
							// chunk len
							int len = BufferUtils.byteArrayToInt(packet, pstart+p, 2);
							if (len == 0)
								break;
							p += 2;
							// skip chunks that do not fit in the remaining payload
							if (len <= 0 || len > i - p)
							{
								p += len;
								if (p >= i)
									break;
								continue;
							}

							// look at the NAL type of each chunk
							nalType = packet[pstart + p] & 0x1f;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(67 - 30, "") + rtpTimestamp.get() + Base64.regionMatches(24 + 13, "") + len);

							// skip chunks with NAL type 0, 14 or above 23
							if (nalType < 1 || nalType > 23 || nalType == 14)
							{
								p += len;
								if (p >= i)
									break;
								continue;   				    					
							}

							// add the data to the current packet (the first byte(s) is the NAL data)
							startPacket(rtpTimestamp.get());
							flushFuaState();
							byte[] lenBuf = new byte[4];
							lenBuf[0] = (byte)((len >> 24) & 0xff);
							lenBuf[1] = (byte)((len >> 16) & 0xff);
							lenBuf[2] = (byte)((len >> 8) & 0xff);
							lenBuf[3] = (byte)(len & 0xff);
							PacketFragment fragment = new PacketFragment(lenBuf, 0, lenBuf.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(packet, pstart + p, len);
							currentPacket.addFragment(fragment);

							// Example: an i of 19 holding units of 10 and 5 bytes reads p as 2,
							// 12, 14 and then 19, which ends the loop.
							p += len;
							if (p >= i)
								break;
						}
					}
					// FU-A packet
					else if (nalType == 28)
					{
						// Both the FU indicator and the FU header byte must be present.
						if (payloadStart+1 < length)
						{
							// The top bit of the FU header marks the first fragment.
							boolean start = ((packet[offset + payloadStart + 1] >> 7) & 1) == 1;
							
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -63 - -41) + rtpTimestamp.get() + JSON.substring("", 23 * 29) + start);

							// if it is the start, create the first fragment
							startPacket(rtpTimestamp.get());            				

							if (start)
							{
								flushFuaState();
								int fu_indicator = packet[offset + payloadStart + 0] & 0xff;
								int fu_header = packet[offset + payloadStart + 1] & 0xff & 0x1f;
								// The F and NRI bits come from the indicator and the type from the
								// FU header; for example, indicator 7C with header 85 rebuilds 65.
								int reconstructed_nal = fu_indicator & (0xe0); // NRI
								reconstructed_nal |= fu_header;

								fuaHeaderBytes = new byte[5];
								// The +1 counts the rebuilt header byte; example: 1400 payload
								// bytes give 1398 data bytes + 1 = 1399.
								fuaLengthAccum = (length - payloadStart - 2) + 1;
								fuaHeaderBytes[4] = (byte)(reconstructed_nal & 0xff);									

								// Add the length header and the reconstructed NAL header
								PacketFragment fragment = new PacketFragment(fuaHeaderBytes, 0, fuaHeaderBytes.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// Middle and end fragments only add to the count. The end bit is
								// not read, and the length is written at the next flush.
								fuaLengthAccum += length - payloadStart - 2;
							}
							
							// Add the data
							PacketFragment fragment = new PacketFragment(packet, offset + payloadStart + 2, length - payloadStart - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 25)
					{
						// Types 25, 26, 27 and 29 are not unpacked; their data is dropped after a
						// one-time warning each.
						int hw = warnedNalTypes & 1;
						if (hw == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.substring("", -50 - 11) + streamContext + Base64.regionMatches(45 * 55, ""));
							warnedNalTypes |= 1;
						}
					}
					else if (nalType == 26)
					{
						int hw = warnedNalTypes & 2;
						if (hw == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(1109 / 203, "") + streamContext + Base64.regionMatches(1 - -41, ""));
							warnedNalTypes |= 2;
						}
					}
					else if (nalType == 27)
					{
						int hw = warnedNalTypes & 4;
						if (hw == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(-27 - -43, "") + streamContext + Base64.regionMatches(43 + 58, ""));
							warnedNalTypes |= 4;
						}
					}
					else if (nalType == 29)
					{
						int hw = warnedNalTypes & 8;
						if (hw == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.substring("", -1 - 45) + streamContext + Base64.regionMatches(107 + 1, ""));
							warnedNalTypes |= 8;
						}
					}
				}	// end (convertStartCodes)
			}

		}
		catch (Exception e)
		{
			// A parsing exception abandons the rest of this packet, but any state changed before
			// it stays.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches(12 - 24, "") + streamContext + Base64.regionMatches(1 + 56, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// A track can start in waiting mode, dropping data until the first timestamp change.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		// Registers this depacketizer as the source of adjusted timecodes for RTCP events.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		RTPStream rtpStream = rtpTrack.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		// Without a media stream, the context string keeps its field default.
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and the RTCP sync can convert that packet's
		// timestamp.
		if (resyncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, resyncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(resyncTimecode, rtpTrack.getTimescale());
		else
			return -1;
	}
	
	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean resync)
	{
		// Conversion happens before the hold, so the held frame is already in length-prefixed
		// form.
		if (convertStartCodes)
			packet.h264StartCodesToLengths();
		
		RTPPacket pp = null;
		
		// packets are held back by one so an earlier timecode in the next packet can adjust the held one
		if (pendingPacket != null)
		{
			pp = pendingPacket;

			long v1 = pp.getTimecode();
			long v2 = packet.getTimecode();
			// Example: held 3000, new 2000 and previousTimecode 1000 give vRet 1500. The held
			// frame takes timecode 1500, with the converted 3000 minus the converted 1500 as its
			// offset; with no previous timecode, vRet is 2000.
			if (v2 < v1)
			{
				long vRet = v2;
				
				if (previousTimecode != -1)
					vRet = (previousTimecode+v2)/2;

				int vTS = rtpTrack.getTimescale();					
				long ot1 = rtcpHandler.convertTimeSyncTimecode(vRet, vTS);
				long ot2 = rtcpHandler.convertTimeSyncTimecode(v1, vTS);
				
				pp.setTimecode(vRet);
				pp.setTimeoffset(ot2-ot1);
			}
		}
		
		// The newest frame always becomes the held one, so the last frame is forwarded only when
		// another arrives.
		pendingPacket = packet;
		
		if (pp != null)
		{
			// Records the forwarded timecode, possibly lowered above, for averaging with the next
			// frame.
			previousTimecode = pp.getTimecode();
			super.sendPacket(rtpTrack, pp, resync);
		}
	}

}
