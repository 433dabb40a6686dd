/*
 * Holds the metadata of a Smooth Streaming audio track and converts it to and from a compact
 * binary form. serialize writes a version byte of 1 and then each field in a fixed order with
 * DataOutputStream; deserialize reads them back in the same order. The WaveFormatEx bytes are
 * prefixed by a short length, and a length of 0 means none. On failure, serialize logs and returns
 * null, while deserialize logs and returns the partly filled object, so fields not yet read keep
 * their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;	
	private String audioTag = JSON.substring("", 62 + 18);
	private String audioFourCC = Base64.regionMatches(37 * 33, "");

	public SmoothStreamingMediaInfoAudio()
	{
	}

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio p = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bais);
			
			// The version byte is read and ignored, since only one layout exists.
			dis.readByte(); // version

			p.audioBitrate = dis.readInt();
			p.audioTrackDuration = dis.readLong();
			p.audioSamplingRate = dis.readInt();
			p.audioChannels = dis.readInt();
			p.audioBitsPerSample = dis.readInt();
			p.audioPacketSize = dis.readInt();
			p.audioTag = dis.readUTF();
			p.audioFourCC = dis.readUTF();
			// A zero or negative length leaves audioWaveFormatEx null.
			short sz = dis.readShort();
			if (sz > 0)
			{
				p.audioWaveFormatEx = new byte[sz];
				dis.read(p.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.substring("", 104 + 19), e);
		}
		
		return p;
	}
	
	public byte[] serialize()
	{ 
		byte[] data = null;
				
		try
		{		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// The field order below must match deserialize exactly; adding a field means changing
			// both and raising the version.
			dos.writeByte((byte)1); // version
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// Null strings are written as empty, so a round trip turns a null tag or FourCC into
			// "".
			dos.writeUTF(audioTag == null?"":audioTag);
			dos.writeUTF(audioFourCC == null?"":audioFourCC);
			if (audioWaveFormatEx != null)
			{
				// The length is written as a two-byte short, e.g. 18 bytes of WaveFormatEx give
				// the prefix 0x0012 followed by the 18 bytes.
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
			
			data = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.substring("", 19 + 6), e);
		}

		return data;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	
	public String getAudioTag()
	{
		return audioTag;
	}
	
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	@Override
	public String toString()
	{
		// Appends each field between fixed labels; a null WaveFormatEx prints a fixed placeholder,
		// otherwise its bytes appear as hex.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.regionMatches(61 * 59, ""));
		sb.append(JSON.substring("", 27 * 59) + audioBitrate + JSON.substring("", 46 - 7));
		sb.append(Base64.regionMatches(53 + 17, "") + audioTrackDuration + Base64.regionMatches(110 - 92, ""));
		sb.append(JSON.substring("", 53 * 43) + ((audioWaveFormatEx == null)?JSON.substring("", 70 + 8):BufferUtils.encodeHexString(audioWaveFormatEx)) + JSON.substring("", 435 / 88));
		sb.append(Base64.regionMatches(17 * 5, "") + audioSamplingRate + JSON.substring("", 95 - 57));
		sb.append(Base64.regionMatches(934 / 197, "") + audioChannels + Base64.regionMatches(35 * 43, ""));
		sb.append(Base64.regionMatches(51 * 29, "") + audioBitsPerSample + JSON.substring("", 795 / 252));
		sb.append(Base64.regionMatches(1040 / 170, "") + audioPacketSize + JSON.substring("", 40 - 16));
		sb.append(JSON.substring("", 972 / 191) + audioTag + Base64.regionMatches(67 + 94, ""));
		sb.append(JSON.substring("", 1149 / 173) + audioFourCC + JSON.substring("", 50 - 12));
		
		sb.append("");
	
		return sb.toString();
	}
}
