/*
 * Builds and reads the 20 audio bytes that follow the common sample entry header. getBytes lays
 * out channel count, sample size and a 16.16 sample rate at fixed offsets: channels at 8, sample
 * size at 10 and rate at 16. parse reads the same offsets back after the base class has checked
 * the header, so the two methods must stay in step.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * An audio sample entry (AudioSampleEntry, ISO/IEC 14496-12 12.2.3): channel count, sample size and sample rate.
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int AUDIO_FIELDS_SIZE = 20;

	/**
	 * Defaults of 2 channels and 16-bit samples stand until parse or a setter changes them; a rate
	 * of 0 means none is known.
	 */
	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int audioSampleRate = 0;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	/**
	 * The audio fields that follow the data reference index.
	 */
	@Override
	public byte[] getBytes()
	{
		byte[] fields = new byte[AUDIO_FIELDS_SIZE];
		// version, revision level and vendor stay 0
		BufferUtils.intToByteArray(audioChannelCount, fields, 8, 2);
		BufferUtils.intToByteArray(audioSampleSize, fields, 10, 2);
		// compression id and packet size stay 0; the rate is 16.16 fixed point and must fit in 16 bits
		int rate = audioSampleRate <= 0xffff ? audioSampleRate : 0;
		// A rate of 44100 is shifted up 16 bits into the integer half of the fixed-point value; a
		// rate of 0, or one above 65535, is written as 0.
		BufferUtils.intToByteArray(rate << 16, fields, 16, 4);
		return fields;
	}

	@Override
	public boolean isPreFormatted()
	{
		return false;
	}

	@Override
	public int getSize()
	{
		return AUDIO_FIELDS_SIZE;
	}

	@Override
	public int parse(byte[] buffer)
	{
		int offset = super.parse(buffer);
		if (offset <= 0 || offset + AUDIO_FIELDS_SIZE > buffer.length)
			return 0;

		audioChannelCount = BufferUtils.byteArrayToInt(buffer, offset + 8, 2);
		audioSampleSize = BufferUtils.byteArrayToInt(buffer, offset + 10, 2);
		// Only the upper 16 bits, the integer rate, are kept, so any fraction is dropped; a rate
		// read as 0 leaves the value already held.
		int rate = (int)(BufferUtils.byteArrayToLong(buffer, offset + 16, 4) >>> 16);
		if (rate > 0)
			audioSampleRate = rate;
		return offset + AUDIO_FIELDS_SIZE;
	}

	@Override
	public boolean equals(Object it)
	{
		if (!(it instanceof QTWriterTrackCodecConfigAudio) || !super.equals(it))
			return false;
		QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)it;
		return audioChannelCount == other.audioChannelCount && audioSampleRate == other.audioSampleRate && audioSampleSize == other.audioSampleSize;
	}

	@Override
	public int hashCode()
	{
		return 31 * (31 * audioChannelCount + audioSampleRate) + audioSampleSize;
	}
}
