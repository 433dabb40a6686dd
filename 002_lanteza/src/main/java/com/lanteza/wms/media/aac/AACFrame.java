/*
 * Holds the AAC stream parameters that AACUtils reads from ADTS headers or AudioSpecificConfig and
 * writes back out. The defaults are object type 2 (LC) and 1024 samples per frame with no CRC.
 * equals compares the codec parameters but not the frame size or CRC presence, so frames of one
 * stream compare equal. hashCode uses only fields that equals also compares, which keeps the two
 * consistent.
 */
package com.lanteza.wms.media.aac;

/**
 * The parameters of an AAC stream, read from an ADTS frame header (ISO/IEC 13818-7 6.2) or from an AudioSpecificConfig
 * (ISO/IEC 14496-3 1.6.2.1).
 */
public class AACFrame
{
	private int profileObjectType = 2;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	/**
	 * Derived from channelIndex through AACUtils.AAC_CHANNELS, e.g. 2 gives 2 and 7 gives 8, and
	 * raised to 2 for parametric stereo over a mono core.
	 */
	private int channels = 0;
	private int size = 0;
	/**
	 * Either 1024, or 960 when frameLengthFlag is set; it is doubled for HE-AAC output (e.g.
	 * 2048), and in ADTS it is 1024 times the raw data block count.
	 */
	private int sampleCount = 1024;
	private boolean errorBitsAbsent = true;

	/**
	 * Audio object type (1 main, 2 LC, 3 SSR, 4 LTP, 5 SBR, 29 PS...).
	 */
	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	/**
	 * sampling_frequency_index of the AAC core.
	 */
	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	/**
	 * Output sample rate (the SBR rate for HE-AAC).
	 */
	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * channel_configuration.
	 */
	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Frame size in bytes, ADTS header included.
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Samples per frame at the output sample rate.
	 */
	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	/**
	 * ADTS protection_absent: true when no CRC follows the 7 byte header.
	 */
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame other = (AACFrame)obj;
		return profileObjectType == other.profileObjectType && rateIndex == other.rateIndex && sampleRate == other.sampleRate &&
			channelIndex == other.channelIndex && channels == other.channels && sampleCount == other.sampleCount;
	}

	@Override
	public int hashCode()
	{
		int hc = 17;
		hc = 31 * hc + profileObjectType;
		hc = 31 * hc + sampleRate;
		hc = 31 * hc + channelIndex;
		hc = 31 * hc + sampleCount;
		return hc;
	}

	@Override
	public String toString()
	{
		// Shows both the profile name and the raw type, e.g. "AAC LC" with objectType 2.
		return "{AACFrame: codec: " + AACUtils.profileObjectTypeToString(profileObjectType) + ", channels: " + channels + ", frequency: " + sampleRate + ", samplesPerFrame: " + sampleCount + ", objectType: " + profileObjectType + "}";
	}
}
