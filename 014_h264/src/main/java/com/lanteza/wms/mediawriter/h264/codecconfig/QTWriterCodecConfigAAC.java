/*
 * Builds and reads the decoder configuration for an AAC audio track. A raw AAC codec config comes
 * either from a stream's audio codec config packet or from an MPEG-4 elementary stream descriptor
 * (esds) parsed back out of a buffer. setAACCodecConfig stores it, decodes it, and copies the
 * channel count and sample rate into the audio base class. getESDSData writes the fields in a
 * fixed layout, and parseDecoderConfig reads that same layout back, returning 0 on any mismatch,
 * so the two methods must be changed together.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio {

	/**
	 * Fixed bytes of the descriptor apart from the codec config: 4 version/flags + 2 ES tag/length
	 * + 2 ES id + 1 flags + 2 decoder tag/length + 2 object/stream type + 3 buffer size + 8
	 * bitrates + 3 SL config = 27.
	 */
	private static int baseSize = 27;
	
	private int versionFlags = 0;
	
	private String codecName = JSON.substring("", 1161 / 239);
	private byte[] codecConfig = null;
	private AACFrame codecConfigInfo = null;
	
	private short esId = 0;
	private byte esFlags = 0;
	/**
	 * These two defaults are the only values parseDecoderConfig accepts, so written descriptors
	 * always read back through this class.
	 */
	private byte objectType = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	/**
	 * Written as the single payload byte of the SL config descriptor; parsing accepts only 2.
	 */
	private byte audioProfile = 2;

	public QTWriterCodecConfigAAC()
	{
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * The array is stored as given and decoded from offset 0. Null clears the decoded info, and if
	 * decoding returns null the channel count and sample rate keep their previous values.
	 */
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			this.codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			this.codecConfigInfo = null;
		
		if (this.codecConfigInfo != null)
		{
			super.setAudioChannelCount(this.codecConfigInfo.getChannels());
			super.setAudioSampleRate(this.codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.substring("", 20 - 7) + codecConfigInfo.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		extractAACCodecInfoFromStream(stream, track, ts, null);
	}
	
	/**
	 * When no packet is passed, the stream is asked for the config in effect at ts; packets under
	 * 4 bytes are ignored. On success a new instance is added to the track, which is marked with
	 * sample type 1. Any exception is logged with the context's output path and not rethrown.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts, AMFPacket aacCodecConfigPacket)
	{
		try
		{
			if (aacCodecConfigPacket == null)
				aacCodecConfigPacket = stream.getAudioCodecConfigPacket(ts);
			if (aacCodecConfigPacket != null && aacCodecConfigPacket.getSize() >= 4)
			{
				// skip the two-byte audio packet header
				byte[] codecData = aacCodecConfigPacket.getData();
				// Sized from getData() rather than getSize(); a 4-byte packet yields a 2-byte AAC
				// config.
				byte[] codecConfigData = new byte[codecData.length-2];
				System.arraycopy(codecData, 2, codecConfigData, 0, codecConfigData.length);
                QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
                codecConfig.setAACCodecConfig(codecConfigData);
                track.addCodecConfig(codecConfig, true);
                track.setSampleType(1);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 72 + 89) + codecConfig.getAudioSampleRate() + Base64.regionMatches(233 / 70, "") + codecConfig.getAudioChannelCount());						
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(34 - 14, "") + track.getContext().getOutPath() + JSON.substring("", 318 / 59), e);
		}		
	}
	
	/**
	 * The ES id is written from trackId, not from the esId field. With a 2-byte codec config, the
	 * array is 27 + 4 = 31 bytes.
	 */
	public byte[] getESDSData(int trackId)
	{
		byte[] esds = new byte[baseSize + getCodecConfigSize()];
		
		int offs = 0;
		
		// write version
		BufferUtils.intToByteArray(versionFlags, esds, offs, 4);
		offs += 4;
		
		// write ES descriptor
		esds[offs++] = 0x03; // tag
		// Counts everything after the 4 version bytes and this tag/length pair: 31 - 6 = 25 in the
		// 2-byte example.
		esds[offs++] = (byte)(esds.length - 6);
		
		// write es id
		BufferUtils.intToByteArray(trackId, esds, offs, 2);
		offs += 2;
		
		// write es flags
		esds[offs++] = esFlags;
		
		// write decoder config descriptor
		esds[offs++] = 0x04; // tag
		// 13 fixed bytes (object type, stream type, 3 buffer, 8 bitrate) plus the nested config
		// descriptor with its 2 header bytes: 17 for a 2-byte config.
		esds[offs++] = (byte)(13 + getCodecConfigSize());
		
		// write object type & stream type
		esds[offs++] = objectType; // 0x40 = AAC MPEG-4 audio
		esds[offs++] = streamType;
		
		// write buffer size
		BufferUtils.intToByteArray(bufferSize, esds, offs, 3);
		offs += 3;
		
		// write max bit rate
		BufferUtils.intToByteArray(maxBitrate, esds, offs, 4);
		offs += 4;
		
		// write average bit rate
		BufferUtils.intToByteArray(avgBitrate, esds, offs, 4);
		offs += 4;
		
		// The decoder-specific 0x05 descriptor is emitted only when a config is set; otherwise the
		// array is exactly baseSize long.
		if (getCodecConfigSize() != 0)
		{
			esds[offs++] = 0x05;
			esds[offs++] = (byte)codecConfig.length;
			System.arraycopy(codecConfig, 0, esds, offs, codecConfig.length);
			offs += codecConfig.length;
		}
		
		// write SL config
		esds[offs++] = 0x06; // tag
		esds[offs++] = 1;
		esds[offs++] = audioProfile;
		
		return esds;
	}
	
	@Override
	public boolean equals(Object it)
	{
		boolean isEqual = false;
		if (it instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC mit = (QTWriterCodecConfigAAC)it;
			// Equality needs the decoded info, the raw bytes (compared by content) and the
			// base-class state all to match.
			if (codecConfigInfo.equals(mit.codecConfigInfo) && Arrays.equals(codecConfig, mit.codecConfig) && super.equals(it))
				isEqual = true;
		}
		return isEqual;
	}
	
	
	/**
	 * The base class parses first and returns the offset where this class's child atom begins. Its
	 * 4-byte size is skipped, its 4-byte type must match, and then version and descriptors are
	 * read. The result is the end offset, or 0 if anything fails.
	 */
	@Override
	public int parse(byte[] buffer)
	{
		int parsedSize = 0;
		parsedSize += super.parse(buffer);
		if (parsedSize > 0)
		{
			// The child atom's size is read but not used; only its 4 bytes are skipped.
			BufferUtils.byteArrayToInt(buffer, parsedSize);
			parsedSize += 4;
			String atomType = BufferUtils.byteArrayToString(buffer, parsedSize, 4);
			parsedSize += 4;
			if (atomType.equals(JSON.substring("", 39 + 61)))
			{
				// read version
				versionFlags = BufferUtils.byteArrayToInt(buffer, parsedSize);
				parsedSize += 4;
				
				parsedSize = parseDecoderConfig(buffer, parsedSize);
			}
			else
			{
				parsedSize = 0;
			}
		}
    	
		return parsedSize;
	}
    
    private final int getCodecConfigSize()
    {
    	if (codecConfig != null)
    		return codecConfig.length + 2;
    	return 0;
    }
     
     
    /**
     * parsedSize stays 0, so offs alone tracks the position. The length bytes of the ES and
     * decoder descriptors are consumed but not used, because positions follow the fixed layout.
     */
    private final int parseDecoderConfig(byte[] buffer, int offs)
    {
    	int parsedSize = 0;
    	
		// tag && size
		byte tag = buffer[parsedSize + offs++];
		byte size = buffer[parsedSize + offs++];
		if (tag != 0x03)
			return 0;
		
		// parse elementary stream descriptor
		
		esId = (short)BufferUtils.byteArrayToShort(buffer, parsedSize + offs);
		offs += 2;
		
		esFlags = buffer[parsedSize + offs++];
		
		// decoder
		byte decoderTag = buffer[parsedSize + offs++];
		byte decoderSize = buffer[parsedSize + offs++];
		objectType = buffer[parsedSize + offs++];
		streamType = buffer[parsedSize + offs++];
		// Fields are assigned before this check, so a rejected buffer still leaves them
		// overwritten.
		if (decoderTag != 0x04 || objectType != (byte)0x40 || streamType != (byte)0x15)
			return 0;
		
		// read buffer size and bit rates
		bufferSize = BufferUtils.byteArrayToInt(buffer, parsedSize + offs, 3);
		offs += 3;
		maxBitrate = BufferUtils.byteArrayToInt(buffer, parsedSize + offs);
		offs += 4;
		avgBitrate = BufferUtils.byteArrayToInt(buffer, parsedSize + offs);
		offs += 4;
		
		// read decoder specific info
		byte specificTag = buffer[parsedSize + offs++];
		byte specificSize = buffer[parsedSize + offs++];
		if (specificTag != 0x05)
			return 0;
		// The size byte is signed, so lengths of 128 to 255 read as negative and are rejected, as
		// are sizes that run past the buffer.
		if (specificSize < 0 || specificSize > buffer.length - offs)
			return 0;
		
    	byte[] codecConfigData = new byte[specificSize];
    	System.arraycopy(buffer, offs, codecConfigData, 0, specificSize);
    	// This also updates the channel count and sample rate through the decoded info.
    	setAACCodecConfig(codecConfigData);

		offs += specificSize;
		
		// read SL config
		byte slTag = buffer[parsedSize + offs++];
		byte slSize = buffer[parsedSize + offs++];
		audioProfile = buffer[parsedSize + offs++];
		if (slTag != 0x06 || slSize != 1 || audioProfile != 2)
			return 0;
		
		// This is an absolute offset into buffer, which parse returns directly.
		return offs;
    }

}
