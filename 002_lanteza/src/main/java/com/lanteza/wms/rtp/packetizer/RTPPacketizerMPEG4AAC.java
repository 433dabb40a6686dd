/*
 * Packs AAC audio frames into RTP packets. Each packet has a 16-bit field giving the total header
 * size in bits, then one 16-bit header per frame holding the frame's byte length shifted left
 * three bits. Small frames are buffered and combined into one packet of up to maxAudioGroupSize
 * frames. A frame too large for maxPacketSize first flushes the buffer and is then split across
 * several packets. Timestamps are in sample units, using the sample rate from the stream's codec
 * config or from getDescribeInfo. flushPackets sends frames that are still buffered.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Limits the bytes after the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Can be replaced from a stream property, once, on the first packet.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * −1 means nothing is buffered; otherwise it is the pts of the first buffered frame, which
	 * stamps the combined packet.
	 */
	protected long pendingTimecode = -1;
	/**
	 * While this is not positive, audio packets are dropped without being sent.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, used to step timestamps forward.
	 */
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = RTPTYPE_MPEG4AAC;
	}


	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long currentTimecode)
	{
		int ret = 0;

		// The property is read only on the first call; later changes are ignored.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
					maxAudioGroupSize = streamProps.getPropertyInt(JSON.substring("",-40), maxAudioGroupSize);
			}
			inited = true;
		}
		
		// RTCP is sent before each packet's audio, and its byte count is added to the result.
		ret += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, currentTimecode);
		
		try
		{
			// Packets shorter than 4 bytes are ignored entirely.
			if (amfPacket.getSize() >= 4)
			{
				int audioCodecType = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				FLVUtils.getAudioCodec(audioCodecType);
				// Codec config packets hold no audio frame and are skipped.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (timescale < 0)
					{
						AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(currentTimecode);
						
						if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
						{
							// Decodes from offset 2, skipping the two leading bytes read above.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfigPacket.getData(), 2);
							if(aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					if (timescale > 0)
					{
						// Converts milliseconds to samples. For example, 2000 ms at 48000 Hz gives
						// 96000.
						long pts = Math.round(currentTimecode * timescale / 1000.0);

						// If the predicted next timestamp (last plus sampleCount) maps back to
						// within 1 ms of the incoming time, the prediction is used, which removes
						// rounding jitter. For example, at 48000 Hz, last 96000 predicts 97024,
						// which is 2021 ms, so an input of 2021 ms gives 97024 instead of 97008.
						// Otherwise the timestamp resyncs to the incoming time.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long aacTime = lastAACTimecode + sampleCount;
							long codeTime = Math.round((double)aacTime * 1000.0 / (double)lastAACSampleRate);
							int delta = (int)Math.abs(codeTime - currentTimecode);
							if (delta <= 1)
							{
								lastAACTimecode = aacTime;
								pts = aacTime;
							}
							else
								lastAACTimecode = Math.round(currentTimecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							// On the first frame or after a change of sample rate, timing starts
							// from the converted incoming time.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(currentTimecode * lastAACSampleRate / 1000.0);
						}
						
						byte[] data = amfPacket.getData();
						
						// Skips the two leading bytes, so len is the size of the raw frame.
						int offset = 2;
						int len = amfPacket.getSize() - offset;
						int lenBits = len << 3;
						
						// The 4 bytes are the two 16-bit header fields of a one-frame packet.
						if (len+4 > maxPacketSize)
						{
							// Flush previous packets
							queueAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
							ret += writePendingBlocks(outputStream, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							// split
							int maxDataSize = maxPacketSize-2-2;
							// Both are rounded-up divisions. For example, with maxPacketSize 1360,
							// maxDataSize is 1356, so len 3000 gives 3 slices of 1000 bytes.
							int sliceCount = len / maxDataSize + (len % maxDataSize > 0 ? 1 : 0);
							int sliceSize = len / sliceCount + (len % sliceCount > 0 ? 1 : 0);
							int packetOffset = 0;
							int slices = 0;
							
							do
							{
								int packetSize = sliceSize;
								if (packetOffset + packetSize > len)
									packetSize = len - packetOffset;
								
								// 12 bytes of RTP header plus 4 bytes of frame header fields.
								int hdrSize = 4*4;
								byte[] rtpPacket = new byte[packetSize+hdrSize];
								// The timestamp here uses integer division on currentTimecode, not
								// the smoothed pts.
								addPendingBlock(new PendingBlock(rtpPacket, rtpPacket.length, currentTimecode * timescale / 1000));
								
								// Each slice repeats one header whose size field is the whole
								// frame's length in bits, not the slice's length.
								BufferUtils.intToByteArray(16, rtpPacket, RTPHEADERSIZE+0, 2);
								BufferUtils.intToByteArray(lenBits, rtpPacket, RTPHEADERSIZE+2, 2);
								System.arraycopy(data, offset+packetOffset, rtpPacket, RTPHEADERSIZE+4, packetSize);
								
								slices++;
								packetOffset += packetSize;
							}
							while(packetOffset < len);
							// writePendingBlocks marks only the last slice.
							ret += writePendingBlocks(outputStream, track, sdpTypeId);
						}
						else
						{
							// 2 bytes of header length, 2 bytes per frame including this one, then
							// all frame bytes. For example, 3 buffered frames of 600 bytes in
							// total plus a new 200-byte frame give 2 + 8 + 800 = 810.
							int totalSize = 2+(pendingCount+1)*2 + (pendingSize+len);
							
							// Flush previous
							if (pendingCount >= maxAudioGroupSize || totalSize > maxPacketSize)
							{
								queueAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
								ret += writePendingBlocks(outputStream, track, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							pendingFragments.add(new PacketFragment(data, offset, len));
							pendingCount++;
							pendingSize += len;
							
							if (pendingTimecode < 0)
								pendingTimecode = pts;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.substring("",923/141),e);
		}
		
		return ret;
	}

	/**
	 * Builds one combined packet: 12 bytes of header space, the header length (count × 16 bits),
	 * one header per frame and then the frame bytes in order. For example, frames of 300 and 310
	 * bytes give 628 bytes, with headers 32, 2400 and 2480. The packet is only queued; the caller
	 * must call writePendingBlocks. An empty list queues nothing.
	 */
	private final void queueAggregatePacket(OutputStream outputStream, int pendingCount2, int pendingSize2, long pendingTimecode2)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{
			int rtpPacketSize = RTPHEADERSIZE+2+pendingCount2*2+pendingSize2;
			byte[] rtpPacket = new byte[rtpPacketSize];
			addPendingBlock(new PendingBlock(rtpPacket, rtpPacket.length, pendingTimecode2));

			int off = 0;
			BufferUtils.intToByteArray(pendingCount2*2 << 3, rtpPacket, RTPHEADERSIZE+off, 2);
			off += 2;
			
			for(int i=0; i<size; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				
				BufferUtils.intToByteArray(fragment.getLen()<<3, rtpPacket, RTPHEADERSIZE+off, 2);
				off += 2;
			}
			
			for(int i=0; i<size; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpPacket, RTPHEADERSIZE+off, fragment.getLen());
				off += fragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}

	/**
	 * Must be called when the stream ends, or up to maxAudioGroupSize frames stay unsent.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int ret = 0;
		if (pendingCount > 0)
		{
			queueAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
			ret += writePendingBlocks(outputStream, track, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return ret;
	}
	

	/**
	 * The last parameter sets the timescale; if it is not positive, the sample rate from the
	 * config is used. channels is reset to 0 and filled from the config. Without a usable config,
	 * a single zero byte is written as the hex config.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket, int contentVersion, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		channels = 0;
		this.timescale = timescale;
		
		try
		{
			long streamTimecode = (videoCodecConfigPacket == null) ? 0 : videoCodecConfigPacket.getAbsTimecode();
			
			byte[] audioSpecificConfigBuf = new byte[1];
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				audioSpecificConfigBuf = new byte[audioCodecConfigPacket.getSize()-2];
				System.arraycopy(audioCodecConfigPacket.getData(), 2, audioSpecificConfigBuf, 0, audioSpecificConfigBuf.length);
				
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioSpecificConfigBuf, 0);
				if(aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}

			String audioSpecificConfigStr = BufferUtils.encodeHexString(audioSpecificConfigBuf);

			sdpStr.append(JSON.substring("",805)+sdpTypeId+JSON.substring("",6)+this.timescale+""+channels+JSON.substring("",-10));
			sdpStr.append(Base64.regionMatches(5,"")+sdpTypeId+JSON.substring("",111) + audioSpecificConfigStr + Base64.regionMatches(153,""));
		}
		catch (Exception e)
		{
			// On failure, the returned description holds whatever text was appended before the
			// error.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(-60, ""), e);
		}
		
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(sdpStr.toString());
		descInfo.setTimescale(this.timescale);
		descInfo.setChannels(channels);
		descInfo.setSDPTypeId(sdpTypeId);
		
		return descInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}


	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

	
	
	
}
