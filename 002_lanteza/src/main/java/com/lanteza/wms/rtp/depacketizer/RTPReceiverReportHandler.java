package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of one RTP source (RFC 3550 6.4 and A.3, A.8) and writes them
 * as the report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private static final int RTP_SEQ_MOD = 1 << 16;

	private boolean initialized = false;
	private long sourceSSRC = 0;

	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;

	private double jitter = 0;
	private long lastTransit = 0;
	private boolean haveTransit = false;

	private long lastSR = -1;
	private long lastSRReceiveTime = -1;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (length < 12)
			return;

		long arrivalTime = System.currentTimeMillis();
		int seq = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		long ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);

		if (!initialized || ssrc != sourceSSRC)
		{
			initialized = true;
			sourceSSRC = ssrc;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			haveTransit = false;
		}
		else
		{
			int delta = (seq - maxSeq + RTP_SEQ_MOD) % RTP_SEQ_MOD;
			if (delta < RTP_SEQ_MOD / 2)
			{
				// in order, possibly with a gap: a smaller number means the sequence wrapped
				if (seq < maxSeq)
					cycles += RTP_SEQ_MOD;
				maxSeq = seq;
			}
		}
		received++;

		// interarrival jitter in RTP timestamp units (RFC 3550 A.8)
		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			long arrival = (arrivalTime * timescale) / 1000;
			long transit = (arrival - rtpTimestamp) & 0xffffffffL;
			if (haveTransit)
			{
				long d = (transit - lastTransit) & 0xffffffffL;
				if (d > 0x7fffffffL)
					d = 0x100000000L - d;
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			haveTransit = true;
		}
	}

	/**
	 * Writes the 24 byte report block for the source into buffer at offset.
	 *
	 * @param lastSR middle 32 bits of the NTP timestamp of the sender report just received, or -1
	 * @return false if no RTP packet has been received yet (nothing written)
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		if (!initialized)
			return false;

		long now = System.currentTimeMillis();
		if (lastSR >= 0)
		{
			this.lastSR = lastSR;
			this.lastSRReceiveTime = now;
		}

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);
		if (fraction > 255)
			fraction = 255;

		long dlsr = 0;
		if (this.lastSR >= 0)
			dlsr = ((now - lastSRReceiveTime) * 65536) / 1000;

		BufferUtils.longToByteArray(sourceSSRC, buffer, offset, 4);
		buffer[offset + 4] = (byte)fraction;
		BufferUtils.intToByteArray((int)(lost & 0xffffff), buffer, offset + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xffffffffL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, buffer, offset + 12, 4);
		BufferUtils.longToByteArray(this.lastSR >= 0 ? this.lastSR : 0, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xffffffffL, buffer, offset + 20, 4);

		return true;
	}
}
