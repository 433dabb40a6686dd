/*
 * Turns RTP audio packets carrying MPEG-4 LATM payloads into audio packets for the track. The
 * first RTP packet triggers a one-time parse of a StreamMuxConfig bitstream, read as a hex string
 * from the track info, into a two-byte codec config. If that is unavailable, it falls back to a
 * config built from the track's timescale and channel count. Each later packet is split into
 * frames, by length-prefix bytes or a fixed length, but only once RTCP time sync is ready. The
 * codec config is written once, then each frame with an RTCP-adjusted timecode. startup() must
 * register this object as the timecode provider so getAdjTimecode() can report the last timestamp
 * seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int		DEFAULT_TIMESCALE = 32000;
	public final static int		DEFAULT_CHANNELS = 2;
	public final static int		MAX_LENTEST_COUNT = 10;
	
	/**
	 * Stays true until the codec config has been written once, just before the first frame that is
	 * written.
	 */
	private boolean					codecConfigPending = true;
	
	private RTCPEventHandlerGeneric 	timecodeHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence				sequence = new RTPSequence();
	/**
	 * Holds -1 until the first RTP packet has been processed; getAdjTimecode() treats -1 as no
	 * timecode yet.
	 */
	private long 					lastTimecode = -1;	

	/**
	 * Set on the first RTP packet, either from the parsed track info or from the fallback config,
	 * so the config is loaded only once.
	 */
	private boolean 				configReady = false;
	
	/**
	 * Set only when the fallback config built from the timescale was used instead of parsed track
	 * info.
	 */
	private boolean 				fakeConfigUsed = false;
	
	private int 					frameIndex = 0;
	private int 					subframeIndex = 0;	
	
	/**
	 * Its frameLengthType decides how handleRTPPacket splits the payload; the fallback path leaves
	 * it at 0, meaning length-prefixed frames.
	 */
	private StreamMuxConfig			streamMuxConfig = null;	
	
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	
    class GASpecificConfig
    {
    	int frameLengthFlag = 0;
    	int dependsOnCoreCoder = 0;
    	int coreCoderDelay = 0;
    	int extensionFlag = 0;
    	int layerNumber = 0;
    	
    	/**
    	 * Builds a debug description of the parsed fields.
    	 */
    	public String toString()
		{
			StringBuffer ret = new StringBuffer();
		
			ret.append(Base64.regionMatches(0xFFFFFFF0,""));
			ret.append(Base64.regionMatches(0x12,"")+frameLengthFlag);
			ret.append(Base64.regionMatches(0x4,"")+dependsOnCoreCoder);
			ret.append(JSON.substring("",0x8E)+coreCoderDelay);
			ret.append(JSON.substring("",0xFFFFFFBD)+extensionFlag);
			ret.append(JSON.substring("",0x43D)+layerNumber);

			ret.append("");
			
			return ret.toString();
		}
    	
    }
    
	class AudioSpecificConfig
    {
    	int audioObjectType = 0;
    	int extensionAudioObjectType = 0;
    	int samplingFrequencyIndex = 0;
    	int samplingFrequency = 0;
    	int extensionSamplingFrequencyIndex = 0;
    	int extensionSamplingFrequency = 0;
    	int channelConfiguration = 0;
    	int sbrPresentFlag = 0;
    	int extensionFlag = 0;
    	GASpecificConfig gaSpecificConfig = null;
    	
    	/**
    	 * Builds a debug description of the fields, including the nested config or a placeholder
    	 * when it is null.
    	 */
    	public String toString()
    	{
    		StringBuffer ret = new StringBuffer();
    	
    		ret.append(Base64.regionMatches(0x3,""));
    		ret.append(JSON.substring("",0xD)+audioObjectType);
    		ret.append(Base64.regionMatches(0xFFFFFFF0,"")+extensionAudioObjectType);
    		ret.append(Base64.regionMatches(0x4,"")+samplingFrequencyIndex);
    		ret.append(Base64.regionMatches(0x2F,"")+samplingFrequency);
    		ret.append(Base64.regionMatches(0xFFFFFFD5,"")+extensionSamplingFrequencyIndex);
    		ret.append(JSON.substring("",0x4)+extensionSamplingFrequency);
    		ret.append(JSON.substring("",0xAF)+channelConfiguration);
    		ret.append(JSON.substring("",0xFFFFFFFF)+sbrPresentFlag);
    		ret.append(JSON.substring("",0x3)+extensionFlag);
    		ret.append(JSON.substring("",0xFFFFFFED)+(gaSpecificConfig==null?JSON.substring("",0x30):gaSpecificConfig.toString()));
    		
    		ret.append("");
    		
    		return ret.toString();
    	}
    	
    }

    class StreamMuxConfig
    {
    	int audioMuxVersion = 0;
    	int audioMuxVersionA = 0;
    	int taraBufferFullness = 0;
    	boolean allStreamsSameTimeFraming = false;
    	int numberSubFrames = 0;
    	int numProgram = 0;
    	int frameLengthType = 0;
    	int frameLength = 0;
    	int bufferFullness = 0;
    	AudioSpecificConfig audioSpecificConfig = null;
    
    	public StreamMuxConfig()
		{
			super();
		}
    
		public String toString()
		{
			StringBuffer ret = new StringBuffer();
		
			ret.append(JSON.substring("",0x5D));
			ret.append(JSON.substring("",0x6A5)+audioMuxVersion);
			ret.append(JSON.substring("",0x69)+audioMuxVersionA);
			ret.append(Base64.regionMatches(0xFFFFFFA2,"")+taraBufferFullness);
			ret.append(JSON.substring("",0x6)+allStreamsSameTimeFraming);
			ret.append(JSON.substring("",0x117)+numberSubFrames);
			ret.append(JSON.substring("",0x3)+numProgram);
			ret.append(JSON.substring("",0x6)+frameLengthType);
			ret.append(Base64.regionMatches(0xC,"")+frameLength);
			ret.append(Base64.regionMatches(0x6,"")+bufferFullness);
			ret.append(JSON.substring("",0x13)+(audioSpecificConfig==null?JSON.substring("",0x3):audioSpecificConfig.toString()));
			
			ret.append("");		
			
			return ret.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numberSubFrames;
		}
    	
		/**
		 * Packs object type 2, the sample rate index and the channel count into two bytes. It uses
		 * index 5 and 2 channels when no AudioSpecificConfig was parsed. Compound byte assignment
		 * truncates, so config[1] keeps only the low bit of the index in its top bit. Example for
		 * index 5 with 2 channels: config[0] = 16 + 2 = 0x12, and config[1] = (byte)640 + 16 =
		 * 0x80 + 0x10 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] config = new byte[2];
			int sampleRateIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int numberOfChannels = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			config[0] = (byte)(2 << 3); // audio object type 2 (AAC-LC)
			config[0] += sampleRateIndex >> 1;
			config[1] = 0;
			config[1] += sampleRateIndex << 7;
			config[1] += numberOfChannels << 3;
			
			
			return config;
		}
  	
    }
	
	public RTPDePacketizerMPEG4LATM()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",0x681));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a
		// null sample type is rejected.
		if (track.isAudio())
		{
			String encodingName = track.getSampleType();
			if (encodingName != null && encodingName.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("",0xA19)))
				return true;
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress source, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(source, track, data, offset, length);
		
		if (debugLog)
		{
			int debugLen = length < 16 ? length : 16;
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",0xD2) + track.getTrackId() + "" + length + JSON.substring("",0x86) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		// Packets from an unexpected SSRC are dropped before they can affect the time sync that
		// handleRTPPacket relies on.
		if (!checkRTCPSSRC(source, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(source, track, data, offset, length);
	}
	
	/**
	 * Reads a 2-bit count n, then n+1 bytes big-endian. For example, bits 01 followed by 0x01 0x2C
	 * give 256 + 44 = 300.
	 */
	private final int readLatmValue(BitReader reader)
	{
		int bytesForValue = reader.getInt(2);
		int value = 0;
		for(int i = 0; i <= bytesForValue; i++)
		{
			value = (value << 8) + reader.getInt(8);
		}
		
		return value;
	}
	
	private final GASpecificConfig readGASpecificConfig(BitReader reader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig config = new GASpecificConfig();
		
		try
		{
			// Every field is read in bitstream order, so a skipped optional field would misalign
			// all later reads.
			config.frameLengthFlag = reader.getInt(1);
			config.dependsOnCoreCoder = reader.getInt(1);
			if(config.dependsOnCoreCoder == 1)
				config.coreCoderDelay = reader.getInt(14);
			config.extensionFlag = reader.getInt(1);
			// A zero channel configuration is only warned about; parsing continues.
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x6B));
			if (audioSpecificConfig.audioObjectType == 6 ||
				audioSpecificConfig.audioObjectType == 20)
			{
				config.layerNumber = reader.getInt(3);
			}
			if(config.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0x21,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0x4,""), e);
		}
		
		return config;
		
	}
	
	/**
	 * An object type of 31 is an escape code, giving 32 plus the next 6 bits (6 bits of 10 give
	 * 42). A frequency index of 15 means an explicit 24-bit frequency; any other index is looked
	 * up in the AAC rate table. Any exception is logged, and the partly filled config is returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		
		try
		{
			asc.audioObjectType = reader.getInt(5);
			if (asc.audioObjectType == 31)
				asc.audioObjectType = 32 + reader.getInt(6);
			asc.samplingFrequencyIndex = reader.getInt(4);
			if(asc.samplingFrequencyIndex == 0xf)
				asc.samplingFrequency = reader.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			asc.channelConfiguration = reader.getInt(4);
			
			// For object type 5, the SBR extension fields come first, and the real object type is
			// then read again, so later switches see the underlying type.
			if (asc.audioObjectType == 5)
			{
				asc.extensionAudioObjectType = asc.audioObjectType;
				asc.sbrPresentFlag = 1;
				asc.extensionSamplingFrequencyIndex = reader.getInt(4);
				if(asc.extensionSamplingFrequencyIndex == 0xf)
					asc.extensionSamplingFrequency = reader.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
				asc.audioObjectType = reader.getInt(5);
				if (asc.audioObjectType == 31)
					asc.audioObjectType = 32 + reader.getInt(6);
			}
			
			switch (asc.audioObjectType)
			{
				case 1: // Main
				case 2: // LC
				case 3: // SSR
				case 4: // LTP
				case 6: // Scalable
				case 7:
				case 17: // Error Resilient
				case 19: // Error Resilient
				case 20: // Error Resilient Scalable
				case 21:
				case 22:
				case 23:
					asc.gaSpecificConfig = readGASpecificConfig(reader, asc);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x23)+asc.audioObjectType);
					break;		
			}
			switch(asc.audioObjectType)
			{
				case 17: // Error Resilient
				case 19: // Error Resilient
				case 20: // Error Resilient Scalable
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					// the error protection config is not parsed
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x2B));
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0xFFFFFFCF,""), e);
		}
		
		return asc;
	}

	/**
	 * Returns the parsed config, or a partly filled one if reading fails. The config is never
	 * null. Only audioMuxVersionA == 0 is parsed. For each of numProgram+1 programs and numLayer+1
	 * layers, the first layer of the first program always reads an AudioSpecificConfig; the others
	 * first read a same-config bit.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader reader) 
	{
		StreamMuxConfig config = new StreamMuxConfig();
		
		try
		{
			config.audioMuxVersion = reader.getInt(1);
			
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion == 1)
				config.audioMuxVersionA = reader.getInt(1);
			config.taraBufferFullness = 0;
			if (config.audioMuxVersionA == 0)
			{
				if (config.audioMuxVersion == 1)
					config.taraBufferFullness = readLatmValue(reader);
				config.allStreamsSameTimeFraming = (reader.getInt(1) == 1);
				if (!config.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x5)+config.allStreamsSameTimeFraming);
				config.numberSubFrames = reader.getInt(6);
				config.numProgram = reader.getInt(4);
				for(int prog = 0; prog <= config.numProgram; prog++)
				{
					int numLayer = reader.getInt(3);
					for(int lay = 0; lay <= numLayer; lay++)
					{
						boolean useSameConfig = false;
						if (prog > 0 || lay > 0)
						{
							useSameConfig = (reader.getInt(1) == 1);
						}					
						if (!useSameConfig)
						{
							if (config.audioMuxVersion == 0)
							{
								// Each new config replaces the previous one, so the last one read
								// wins.
								config.audioSpecificConfig = readAudioSpecificConfig(reader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0x3,""));
							}
						}
						
						// Type 0 carries 8 bits of buffer fullness, and handleRTPPacket then
						// expects length-prefixed frames. Type 1 carries a fixed 9-bit frame
						// length. Other types make handleRTPPacket write no frames.
						config.frameLengthType = reader.getInt(3);
						if (config.frameLengthType == 0)
						{
							config.bufferFullness = reader.getInt(8);
						}
						else if (config.frameLengthType == 1)
						{
							config.frameLength = reader.getInt(9);
						}
						else 
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0x6A,"")+config.frameLengthType);
						}

						// Stops after the first layer when several layers exist, leaving the
						// remaining bits unread.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x44) + numLayer);
							break;
						}
					}
					
					// Stops after the first program when several programs exist.
					if (config.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0x1AB,"")+config.numProgram);
						return config;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0xFFFFFF98,""), e);
		}
		
		return config;
	}
	

	/**
	 * Returns true whenever the track info decodes to bytes, because readStreamMuxConfig never
	 * returns null. In that case the derived two-byte config is also stored on the track.
	 */
	private final boolean loadCodecConfig(RTPTrack track)
	{
		boolean hasStreamMuxConfig = false;
		
		String trackInfo = track.getTrackInfo(Base64.regionMatches(0x309,""));
		if (trackInfo != null)
		{
			byte[] configBytes = BufferUtils.decodeHexString(trackInfo);
			if (configBytes != null)
			{
				BitReader reader = new BitReader(configBytes);
				try
				{
					streamMuxConfig = readStreamMuxConfig(reader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x4), e);
					return hasStreamMuxConfig;
				}
					
				if (streamMuxConfig != null)
				{
					
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("",0xFFFFFFED)+streamMuxConfig.toString());

					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					hasStreamMuxConfig = true;
				}
			}
		}

		return hasStreamMuxConfig;	
	}

	/**
	 * Uses the same bit packing as StreamMuxConfig.getCodecConfig, but with caller-supplied
	 * values.
	 */
	public byte[] getFakeCodecConfig(int sampleRateIndex, int numberOfChannels)
	{
		byte[] config = new byte[2];
		config[0] = (byte)(2 << 3); // audio object type 2 (AAC-LC)
		config[0] += sampleRateIndex >> 1;
		config[1] = 0;
		config[1] += sampleRateIndex << 7;
		config[1] += numberOfChannels << 3;
		return config;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress source, RTPTrack track, byte[] data, int offset, int length)
	{
        super.handleRTPPacket(source, track, data, offset, length);

        if (debugLog)
		{
			int debugLen = length < 16 ? length : 16;
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",0x84) + track.getTrackId() + "" + length + Base64.regionMatches(0x1B,"") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
        
        // The receiver report handler sees every packet, even those later rejected by the SSRC
        // check.
        receiverReportHandler.handleRTPPacket(source, track, data, offset, length);
        
		if (!checkRTPSSRC(source, track, data, offset, length))
			return;
		
		// Padding is removed before the length is used, so the frame parsing below never reads
		// padding bytes.
		length = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track, data, offset, length);

		// The RTP timestamp sits in header bytes 4 to 7.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestampRollover.set(rtpTimecode);

		setAudioCodecId(track, 10);
			
		if (!configReady)
		{
			configReady = loadCodecConfig(track);
			if (!configReady)
			{
				streamMuxConfig = new StreamMuxConfig();
				// Finds the timescale among the first 13 table rates, keeping the last match. It
				// defaults to index 5 when none match, and uses the track's channel count.
				int sampleRateIndex = 5;
				for (int i = 0; i < 13; i++)
					if (AACUtils.AAC_SAMPLERATES[i] == track.getTimescale())
						sampleRateIndex = i;
				track.setCodecConfig(getFakeCodecConfig(sampleRateIndex, track.getChannelCount()));
				configReady = true;
				fakeConfigUsed = true;
			}
		}

		try
		{
			boolean marker = (((data[offset + 1] >> 7) & 1) == 1);
			int headerLen = 12;
			
			// The payload starts after the 12-byte fixed header plus any header extension.
			headerLen = skipRTPExtensions(data,offset,length,headerLen);
		
			if (configReady)		
			{
				int startOffset = 0;
				int dataLen = length - headerLen;
				
				int timeScale = track.getTimescale();
				
				boolean tsReady = rtcpHandler.isTimeSyncReady(track, timestampRollover.get());
		
				// Until RTCP time sync is ready, the whole packet is dropped, because no adjusted
				// timecode can be computed.
				if (!tsReady)
				{
					if (!tsReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{					
					while(true)
					{
						
						int frameLength = 0;
						if(streamMuxConfig.frameLengthType == 0)
						{
							// Sums length bytes until one is below 255. For example, 0xFF 0x0A
							// gives 265 and consumes two bytes. The loop also stops if the sum
							// exceeds the remaining data or the data runs out.
							int i = 0;
							do
							{
								i = ((int)data[offset + headerLen + startOffset]) & 0xFF;
								frameLength += i;
								startOffset += 1;
								dataLen -= 1;
							}
							while(i == 255 && frameLength <= dataLen && dataLen > 0);
						}
						else if(streamMuxConfig.frameLengthType == 1)
						{
							int size = streamMuxConfig.frameLength;
							frameLength = size;
						}
						
						// A zero length or a length past the payload end ends parsing of this
						// packet, and any remaining bytes are discarded.
						if(frameLength == 0 || frameLength > dataLen)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(0xFFFFFFEF,"")+frameLength+""+dataLen);
							break;
						}

						// Converts the extended RTP timestamp to an RTCP-synced timecode in the
						// track's timescale.
						long rtpAdjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
		
						if (codecConfigPending)
						{
							byte[] configBytes = track.getCodecConfig();
							if (configBytes != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.substring("",0xFFFFFFB7)+DebugUtils.formatBytesShort(configBytes));
									AACFrame frame = AACUtils.decodeAACCodecConfig(configBytes, 0);
									if (frame != null)
										WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(0x41,"")+frame.toString());								
								}
				
								// The codec config is written at the first frame's timecode, so it
								// precedes that frame.
								RTPUtils.writeCodecConfig(track, rtpAdjTimecode, configBytes);
							}
								
							codecConfigPending = false;
						}
		
						RTPPacket packet = new RTPPacket();
		
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						packet.setTimecode(timestampRollover.get());
						
						// The fragment refers to the frame bytes inside the packet buffer at the
						// current offset.
						packet.addFragment(new PacketFragment(data, offset + headerLen + startOffset, frameLength));					

						if (debugLog)
							packet.setDebugLog(true);
						
						packet.write(track, rtpAdjTimecode);
						
						// Each further frame in the same packet gets a timestamp advanced by the
						// track's samples per frame.
						long nextRTPTimecode = timestampRollover.get() + track.getSamplesPerFrame();
						timestampRollover.setAbs(nextRTPTimecode);
						startOffset += frameLength;
						dataLen -= frameLength;
						if(dataLen > 0)
							continue;

						break;						
					}
				}
			}	

			// Records the timestamp after the last frame, which is the value getAdjTimecode()
			// converts.
			lastTimecode = timestampRollover.get();
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(0x6,""), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
        // Registers this object as the timecode source before the RTCP listener is added, so
        // callbacks can reach getAdjTimecode().
        timecodeHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeHandler);			

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been seen and time sync is ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
