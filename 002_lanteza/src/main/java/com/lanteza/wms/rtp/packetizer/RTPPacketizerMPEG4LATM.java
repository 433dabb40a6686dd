/*
 * Turns AAC audio packets into RTP packets that carry LATM-style length bytes, and builds the
 * matching session description. handleAMFPacket sends RTCP first and filters packets. The first
 * time it runs, it learns the sample rate, channels and frame size from the stream's codec config.
 * It then keeps RTP timestamps advancing by exactly one frame of samples unless the packet time
 * drifts by more than a millisecond. getDescribeInfo writes the same timescale, channels and
 * sampleCount fields that handleAMFPacket reads, so if it runs first it decides the clock the
 * packets use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * RTP clock rate in Hz. It stays -1 until it is learned from the codec config or set by
	 * getDescribeInfo, and no media packet is built while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame: the step added to the RTP timestamp between consecutive frames.
	 * getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;
	
	/**
	 * Clock rate and RTP timestamp of the previous frame. A different rate restarts the timestamp
	 * sequence from the packet time.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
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
			if (amfPacket.getSize() < 4)
				return bytes;

			int flvByte1 = amfPacket.getFirstByte();
			int flvByte2 = amfPacket.getSecondByte();

			// AAC packets other than raw data are skipped
			if (FLVUtils.getAudioCodec(flvByte1) == 10)
			{
				if (flvByte2 != 1)
					return bytes;
			}

			// The config lookup only happens while timescale is negative, so a value already set
			// by getDescribeInfo is kept. Decoding starts at byte 2, past the two FLV audio header
			// bytes.
			if (timescale < 0)
			{
				AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(absTs);
				if (codecConfigPacket != null)
				{
					if (codecConfigPacket.getSize() >= 4)
					{
						AACFrame codecInfo = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
						if (codecInfo != null)
						{
							timescale = codecInfo.getSampleRate();
							channels = codecInfo.getChannels();
							sampleCount = codecInfo.getSampleCount();
						}
					}
				}
			}

			// Without a rate nothing is packetized, but the RTCP bytes already sent are still
			// returned.
			if (timescale <= 0)
				return bytes;

			// Converts milliseconds to clock units, e.g. absTs 1000 at 44100 Hz gives 44100.
			long ts = Math.round(absTs * timescale / 1000.0);

			if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
			{
				int diff = 0;

				// Example: the previous timestamp is 44100 and 1024 samples are added, giving
				// 45124, which converts back to round(1023.2) = 1023 ms. If absTs is 1023, diff is
				// 0 and 45124 is sent; if absTs is 1030, diff is 7 and the sequence resyncs.
				long newTS = lastAACTimecode + sampleCount;

				diff = (int)Math.abs(Math.round((newTS * 1000.0) / lastAACSampleRate) - absTs);

				if (diff > 1)
					lastAACTimecode = (long)Math.round((absTs * lastAACSampleRate) / 1000.0);
				else
				{
					ts = newTS;
					lastAACTimecode = newTS;
				}
			}
			else
			{
				lastAACSampleRate = timescale;
				// On the first frame or after a rate change, the sequence starts from the packet
				// time.
				lastAACTimecode = (long)Math.round((absTs * lastAACSampleRate) / 1000.0);
			}

			byte[] buffer = amfPacket.getData();
			// Skips the two FLV audio header bytes, so fragLen is the raw frame size.
			int offset = 2;
			int fragLen = amfPacket.getSize() - offset;

			// Six slots cover frames up to 1529 bytes: five 0xFF bytes followed by 254.
			byte[] lengthFields = new byte[6];
			int lengthFieldsLength = 0;
			// Writes one 0xFF byte per full 255 bytes, then the remainder. For example, 600
			// becomes FF FF 90 (255 + 255 + 90).
			int tmpFragLen = fragLen;
			while (tmpFragLen > 255)
			{
				lengthFields[lengthFieldsLength] = (byte)0xFF;
				lengthFieldsLength++;
				tmpFragLen-=255;
			}
			// A remainder of exactly 255 gets an extra 0x00, so the last length byte is always
			// below 255. For example, 510 becomes FF FF 00.
			if (tmpFragLen == 255)
			{
				lengthFields[lengthFieldsLength] = (byte)0xFF;
				lengthFieldsLength++;
				lengthFields[lengthFieldsLength] = (byte)0x00;
				lengthFieldsLength++;
			}
			else
			{
				lengthFields[lengthFieldsLength] = (byte)tmpFragLen;
				lengthFieldsLength++;
			}

			// Layout: 12 bytes left at the front for the RTP header, then the length bytes, then
			// the frame.
			int packetLen = 12+lengthFieldsLength+fragLen;
			byte[] packet = new byte[packetLen];
			addPendingBlock(new PendingBlock(packet, packetLen, ts));
			System.arraycopy(lengthFields, 0, packet, 12, lengthFieldsLength);
			System.arraycopy(buffer, offset, packet, 12+lengthFieldsLength, fragLen);

			bytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(-2 - -27, ""), e);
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

		// Resets the fields shared with handleAMFPacket. A non-negative default timescale stops
		// handleAMFPacket from reading the codec config later.
		channels = 0;
		timescale = defaultTimescale;

		try
		{
			long trackId = 0;
			if (amfAACFirstPacket != null)
				trackId = amfAACFirstPacket.getAbsTimecode();

			int streamMuxConfig = 0;
			String configMode = null;
			int frameLength = -1;
			int muxSlotLengthBytes = 15;
			int constantIndexDeltaLength = 2;
			int sampleRate = -1;
			int channelCount = -1;
			
			// Track info overrides the defaults only when the audio track's mode entry matches. A
			// missing entry sets its parameter to -1 so it is left out of the parameter list,
			// while a non-numeric entry keeps the default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audio = rtpStream.getAudioTrack();
					if (audio != null)
					{
						String mode = audio.getTrackInfo(Base64.regionMatches(473 / 94, ""));
						if (mode != null && mode.equalsIgnoreCase(JSON.substring("", 25 * 27)))
						{
							String sb = audio.getTrackInfo(JSON.substring("", -44 - 4));
							if (sb != null)
							{
								try {streamMuxConfig = Integer.parseInt(sb);} catch(Exception e) {}
							}
							else
								streamMuxConfig = -1;

							String b64 = audio.getTrackInfo(JSON.substring("", -14 - 55));
							if (b64 != null)
							{
								configMode = b64;
							}
							
							String ab = audio.getTrackInfo(JSON.substring("", 29 * 37));
							if (ab != null)
							{
								try {frameLength = Integer.parseInt(ab);} catch(Exception e) {}
							}
							else
								frameLength = -1;
						
							String mb = audio.getTrackInfo(JSON.substring("", 44 - 11));
							if (mb != null)
							{
								try {muxSlotLengthBytes = Integer.parseInt(mb);} catch(Exception e) {}
							}
							else
								muxSlotLengthBytes = -1;
							
							String cb = audio.getTrackInfo(Base64.regionMatches(64 + 123, ""));
							if (cb != null)
							{
								try {constantIndexDeltaLength = Integer.parseInt(cb);} catch(Exception e) {}
							}
							else
								constantIndexDeltaLength = -1;
							
							sampleRate = audio.getTimescale();
							channelCount = audio.getChannelCount();
						
						}
					}
				}
			}

			// audio object type = 2 (AAC LC)
			int audioObjectType = 0x02;

			// audio rate index
			// 0 - 96000
			// 1 - 88200
			// 2 - 64000
			// 3 - 48000
			// 4 - 44100
			// 5 - 32000
			// 6 - 24000
			// 7 - 22050
			// 8 - 16000
			// 9 - 12000
			// 10 - 11025
			// 11 - 8000
			// 12 - reserved
			// 13 - reserved
			// 14 - reserved
			// 15 - 7350

			// channel count
			// 1 - 1 channel: front-center
			// 2 - 2 channels: front-left, front-right
			// 3 - 3 channels: front-center, front-left, front-right
			// 4 - 4 channels: front-center, front-left,
			// front-right,back-center
			// 5 - 5 channels: front-center, front-left, front-right,
			// back-left, back-right
			// 6 - 6 channels: front-center, front-left, front-right,
			// back-left, back-right, LFE-channel
			// 7 - 8 channels: front-center, front-left, front-right, side-left,
			// side-right, back-left, back-right, LFE-channel
			// 8-15 - reserved

			// use the decoder config included with the aac frame
			int channelConfig = 2;
			
			int frameLengthFlag = 0;

			int index = 4;
			// The header packet's first two bytes are skipped and the rest is decoded as AAC
			// config. A successful decode replaces the object type, rate index and channel config,
			// and sets timescale only if the default was not positive.
			if (amfAACHeaderPacket != null && amfAACHeaderPacket.getSize() >= 4)
			{
				byte[] decoderConfig = new byte[amfAACHeaderPacket.getSize() - 2];
				System.arraycopy(amfAACHeaderPacket.getData(), 2, decoderConfig, 0, decoderConfig.length);
			
				AACFrame codecInfo = AACUtils.decodeAACCodecConfig(decoderConfig, 0);

				if (codecInfo != null)
				{
					if (timescale <= 0)
						timescale = codecInfo.getSampleRate();
					channels = codecInfo.getChannels();
					audioObjectType = codecInfo.getProfileObjectType();
					index = codecInfo.getRateIndex();
					channelConfig = codecInfo.getChannelIndex();
				}
			}
			// When track info supplies no config, a mux config is built from the values above. The
			// bit widths add up to 48, filling the six bytes exactly, and the bytes are
			// hex-encoded.
			if(configMode == null)
			{
				byte[] buffer = new byte[6];
	
				BitWriter writer = new BitWriter(buffer);
			
				writer.putInt(1, 0);
				writer.putInt(1, 1); // AllStreamSameTimeFraming
				writer.putInt(6, 0); // numSubFrames
				writer.putInt(4, 0); // numProgram
				writer.putInt(3, 0); // numLayer 
				
				writer.putInt(5, audioObjectType);
				writer.putInt(4, index);
				writer.putInt(4, channelConfig);
				
				writer.putInt(3, frameLengthFlag);
				writer.putInt(1, 0);
				writer.putInt(1, 0);
				writer.putInt(1, 0);
				writer.putInt(8, 0xff); // buffer fullness
				writer.putInt(6, 0);
	
				configMode = BufferUtils.encodeHexString(buffer);
			}
			
			// A track sample rate overrides the clock and channel count. When it exceeds the
			// current timescale, sampleCount is doubled, e.g. 48000 against 24000 turns 1024 into
			// 2048.
			if(sampleRate > 0)
			{
				if(sampleRate > timescale)
					sampleCount = sampleCount << 1;

				timescale = sampleRate;
				channels = channelCount;
			}

			buff.append(Base64.regionMatches(47 - 3, "") + sdpTypeId + JSON.substring("", 90 + 126) + timescale + "" + channels + JSON.substring("", 98 - 28));
		
			String fmtParams = "";
			
			// Any parameter left negative is omitted from the list.
			if(muxSlotLengthBytes >= 0)
				fmtParams += Base64.regionMatches(600 / 132, "")+muxSlotLengthBytes;
			if(constantIndexDeltaLength >= 0)
				fmtParams += JSON.substring("", -27 - 52)+constantIndexDeltaLength;
			if(streamMuxConfig >= 0)
				fmtParams += JSON.substring("", 11 - -10)+streamMuxConfig;
			if(configMode != null)
				fmtParams += JSON.substring("", 523 / 93)+configMode.toUpperCase();
			if(frameLength >= 0)
				fmtParams += Base64.regionMatches(63 * 21, "")+frameLength;

			// Trims the first character of the joined parameter list before it goes into the
			// second attribute line.
			if(fmtParams.length() > 0)
				fmtParams = fmtParams.substring(1);

			buff.append(JSON.substring("", 347 / 84) + sdpTypeId + " " + fmtParams + Base64.regionMatches(1263 / 208, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.substring("", 847 / 122), e);
		}

		// Built even after an exception, holding whatever text, timescale and channels had been
		// set by then.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(buff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;

	}
}
