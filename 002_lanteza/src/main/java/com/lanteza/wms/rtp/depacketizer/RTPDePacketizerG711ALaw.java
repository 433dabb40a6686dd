/*
 * Handles the RTP and RTCP packets of one G.711 audio track. RTCP packets go to the shared RTCP
 * handler after an SSRC check. RTP packets are checked by SSRC, stripped of padding and header
 * extensions, and stamped with a timecode taken from the 32-bit RTP timestamp. Once RTCP time sync
 * is ready, each payload is cut into packets of samplesPerPacket samples per channel and each
 * packet is written with a sync-converted timecode. startup must run first, because it registers
 * this object as the RTCP listener's timecode provider and reads the packet size and timing-log
 * properties.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Stays -1 until the first RTP packet arrives, and getAdjTimecode returns -1 while it is
	 * unset.
	 */
	private long lastTimecode = -1;
	/**
	 * Receives each packet's 32-bit RTP timestamp, and its get() value serves as the timecode for
	 * written packets and for getAdjTimecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean sendEnabled = true;
	private int audioCodecId = 0;
	/**
	 * Samples per channel in each output packet. startup can override the default of 160, and a
	 * value of 0 or less puts the whole payload into one packet.
	 */
	private int samplesPerPacket = 160;

	private long samplesSent = 0;
	private long firstTimecode = -1;
	private long startTimeMillis = -1;
	private boolean logTiming = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 53 + 17));
	}

	/**
	 * Besides answering, this method sets audioCodecId to 7 or 8 from the lowercased sample type
	 * prefix. It returns false for non-audio tracks and for a null sample type.
	 */
	public boolean canHandle(RTPTrack t)
	{
		if (t.isAudio())
		{
			String sampleType = t.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("", 15 * 19)))
				{
					audioCodecId = 7;
					return true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(22 - -16, "")))
				{
					audioCodecId = 8;
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack t, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, t, buffer, offset, length);

		if (debugLog)
		{
			int debugBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -42 - -52) + t.getTrackId() + "" + length + Base64.regionMatches(718 / 163, "") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// check for SSRC change
		if (!checkRTCPSSRC(address, t, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, t, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack t, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, t, buffer, offset, length);

		if (debugLog)
		{
			int debugBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -18 - -28) + t.getTrackId() + "" + length + JSON.substring("", 59 - -50) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		receiverReportHandler.handleRTPPacket(address, t, buffer, offset, length);

		// check for SSRC change
		if (!checkRTPSSRC(address, t, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		rtpSequence.handleRTPPacket(t, buffer, offset, length);

		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(timestamp);
		lastTimecode = rolloverTimestamp.get();

		int sampleRate = t.getTimescale();
		int channels = t.getChannelCount();
		// A channel count of zero or less is treated as mono, which keeps the division by channels
		// when advancing the timecode valid.
		if (channels<=0)
			channels = 1;

		// audio frame type flags: sound size, stereo and sample rate bits
		int frameType = 2;
		if (channels>=2)
			frameType |= 1;

		if (sampleRate > 22050)
			frameType |= 0xc;
		else if (sampleRate > 11025)
			frameType |= 8;
		else if (sampleRate > 8000)
			frameType |= 4;

		setAudioCodecId(t, audioCodecId);
		try
		{
			// 12 is the fixed RTP header size, and the call returns the header length including
			// any extensions.
			int rtpHeaderLength = skipRTPExtensions(buffer, offset, length, 12);

			int skipByteCount = 0;

			// This falls back to the sample type when canHandle never set a codec id.
			if (audioCodecId <= 0)
			{
				String sampleType = t.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.substring("", 49 * 39)))
						audioCodecId = 7;
					else if (sampleType.toLowerCase().startsWith(JSON.substring("", -48 - 46)))
						audioCodecId = 8;
				}
			}

			long timecode = rolloverTimestamp.get();
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(t, timecode);

			// Until sync is ready, the payload is dropped and only a missing-RTCP warning is
			// checked.
			if (!isSyncReady)
			{
				if (!isSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				int payLoadSize = length - (rtpHeaderLength + skipByteCount);
				int payloadOffset = offset + rtpHeaderLength + skipByteCount;

				int payloadReadOffset = 0;
				// split the payload into packets of samplesPerPacket samples per channel (whole payload if not set)
				do
				{
					// One byte is treated as one sample per channel. For example, 160 samples with
					// 1 channel and a 400-byte payload gives packets of 160, 160 and 80 bytes.
					int packetSize = samplesPerPacket > 0 ? samplesPerPacket * channels : payLoadSize;
					if (packetSize > payLoadSize - payloadReadOffset)
						packetSize = payLoadSize - payloadReadOffset;

					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(audioCodecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);

					// The current chunk's timecode is converted, so each chunk gets its own
					// adjusted time.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, sampleRate);
					if (logTiming)
					{
						long now = System.currentTimeMillis();
						// The first logged packet sets the baseline, and later packets add their
						// size to samplesSent so that expected and actual timecodes can be
						// compared.
						if (firstTimecode < 0)
						{
							firstTimecode = timecode;
							startTimeMillis = now;
						}
						else
						{
							samplesSent += packetSize;
						}
						
						// For example, at 8000 Hz with 1600 samples sent, the expected time is the
						// start time plus 200 ms.
						long pktTime = startTimeMillis + (samplesSent * 1000) / sampleRate;
						WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(146 / 36, "") + t.getStream().getStreamName() + Base64.regionMatches(81 - 76, "") + timecode + "" + (firstTimecode + samplesSent) + JSON.substring("", 40 - -8) + (timecode - (firstTimecode + samplesSent)) + "" + Base64.regionMatches(13 * 3, "") + now + "" + pktTime + JSON.substring("", 47 * 61) + (now-pktTime) + "");
					}

					PacketFragment digestFragment = new PacketFragment(buffer, payloadOffset + payloadReadOffset, packetSize);
					currentPacket.addFragment(digestFragment);

					packetCount++;
					if (debugLog)
						currentPacket.setDebugLog(true);
					currentPacket.write(t, adjTimecode);
					payloadReadOffset += packetSize;
					// The timecode advances by samples per channel, so 320 bytes of stereo
					// advances it by 160.
					timecode += (packetSize/channels);
				}
				while (payloadReadOffset < payLoadSize);

			}
			// This state is cleared after every RTP packet, so nothing carries over to the next
			// call.
			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception ex)
		{
			// If any step throws, the exception is logged at debug level and the remaining chunks
			// of this payload are not written.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(41 * 23, "") + ex.toString());
		}

	}

	public void startup(RTPTrack t)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, t);
		
		samplesPerPacket = properties.getPropertyInt(Base64.regionMatches(1268 / 253, ""), samplesPerPacket);
		logTiming = properties.getPropertyBoolean(JSON.substring("", -36 - -30), logTiming);		
		
	}

	@Override
	public void shutdown(RTPTrack t)
	{
	}

	/**
	 * Returns the sync-converted start timecode of the latest RTP payload, or -1 when no packet
	 * has arrived yet or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack t)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(t, lastTimecode))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, t.getTimescale());
				return adjTimecode;
			}
		}
		return -1;
	}

}
