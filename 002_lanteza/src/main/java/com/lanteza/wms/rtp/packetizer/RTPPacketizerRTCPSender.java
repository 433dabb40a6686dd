/*
 * Builds each RTCP compound packet by hand in one byte array, with the sender report first and the
 * SDES chunk second, and hands it to the track's sendRCTPMessage. The pacing state is kept in
 * lastSendTime, so all tracks sent through one instance share its five-second pacing. init only
 * remembers a fallback packetizer for the packet and octet counters.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends the RTCP sender reports of a packetized track (RFC 3550 6.4.1): with the first packet
 * and then every few seconds, a compound packet of a sender report (wallclock NTP time, the
 * RTP timestamp of the packet being sent, packet and octet counts) and an SDES CNAME item.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Minimum gap in milliseconds between reports. A call 3000 ms after the last send returns 0
	 * without sending.
	 */
	private static final int SENDERREPORTINTERVAL = 5000;

	private IRTPPacketizer rtpPacketizer = null;
	private long lastSendTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	@Override
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// With no track, or with a track that has RTCP off, nothing is sent and 0 is returned.
		if (rtpTrack == null || !rtpTrack.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && now - lastSendTime < SENDERREPORTINTERVAL)
			return 0;
		// The time is recorded before the packet is built. A send that throws therefore still
		// waits the full interval before the next attempt.
		lastSendTime = now;

		// The packetizer passed with the call wins over the one given to init. With neither, the
		// packet and octet counts are written as 0.
		IRTPPacketizer packetizer = rtpPacketizer != null ? rtpPacketizer : this.rtpPacketizer;
		int sent = 0;
		try
		{
			long ssrc = rtpTrack.getSSRC();
			int timescale = rtpTrack.getTimescale();
			// Converts the millisecond timecode to the track's clock. With timescale 90000,
			// timecode 2000 gives 180000. A timescale of 0 or less uses the timecode unchanged.
			long rtpTimestamp = timescale > 0 ? (timecode * timescale / 1000) : timecode;

			// The CNAME text is the SSRC in lower-case hex without leading zeros, for example
			// 1a2b3c4d, which is 8 bytes.
			byte[] cname = Long.toHexString(ssrc).getBytes();
			int sdesItemsLength = 4 + 2 + cname.length + 1;	// SSRC, CNAME item, end of list
			// Worked through for an 8-byte CNAME: the items take 4+2+8+1 = 15 bytes, rounded up to
			// 16. Adding the 4-byte header gives 20, so the buffer is 28 + 20 = 48 bytes.
			int sdesLength = 4 + ((sdesItemsLength + 3) & ~3);

			byte[] buffer = new byte[28 + sdesLength];

			// sender report
			buffer[0] = (byte)0x80;
			// 0x80 above is version 2 with no padding and zero report blocks, and type 200 marks a
			// sender report. Length 6 is the 28-byte report counted in 32-bit words, minus one.
			buffer[1] = (byte)200;
			BufferUtils.intToByteArray(6, buffer, 2, 2);
			BufferUtils.longToByteArray(ssrc, buffer, 4, 4);
			// Bytes 8 to 15 carry the 64-bit NTP form of the same wall-clock instant used for
			// pacing.
			BufferUtils.longToByteArray(SystemUtils.toNTPTime(now), buffer, 8, 8);
			// Only the low 32 bits of the RTP timestamp fit, so it wraps. The packet and octet
			// counts are masked the same way.
			BufferUtils.longToByteArray(rtpTimestamp & 0xffffffffL, buffer, 16, 4);
			BufferUtils.longToByteArray(packetizer == null ? 0 : packetizer.getPacketCount() & 0xffffffffL, buffer, 20, 4);
			BufferUtils.longToByteArray(packetizer == null ? 0 : packetizer.getRTCPOctetCount() & 0xffffffffL, buffer, 24, 4);

			// source description: CNAME
			int pos = 28;
			buffer[pos] = (byte)0x81;
			buffer[pos + 1] = (byte)202;
			// The SDES length is counted in words minus one: 20 bytes gives 4. Byte 0x81 is
			// version 2 with one source chunk.
			BufferUtils.intToByteArray((sdesLength / 4) - 1, buffer, pos + 2, 2);
			BufferUtils.longToByteArray(ssrc, buffer, pos + 4, 4);
			// Item type 1 is CNAME, followed by its length byte and its text. A hex long is at
			// most 16 characters, well within the one-byte length.
			buffer[pos + 8] = 1;
			buffer[pos + 9] = (byte)cname.length;
			System.arraycopy(cname, 0, buffer, pos + 10, cname.length);
			// the remaining bytes are zero: end of the item list and padding

			sent = rtpTrack.sendRCTPMessage(outputStream, buffer, 0, buffer.length);
		}
		catch(Exception e)
		{
			// On any failure sent is still 0, so the error is logged and 0 is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: ", e);
		}
		return sent;
	}
}
