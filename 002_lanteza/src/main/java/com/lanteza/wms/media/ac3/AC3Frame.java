/*
 * Holds one AC-3 or E-AC-3 stream description. It keeps the raw header codes (fscod, acmod, bsid
 * and the like), read from a syncframe or from a dac3/dec3 box. Next to them it keeps the values
 * the AC3Utils decoders derive from those codes: sample rate, channel count, frame size, bitrate
 * and channel layout. The getters only return these stored fields.
 */
package com.lanteza.wms.media.ac3;

/**
 * The parameters of an AC-3 or E-AC-3 syncframe (ATSC A/52, ETSI TS 102 366), or of a dac3/dec3 box.
 */
public class AC3Frame
{
	public boolean eac3 = false;
	public int fscod = 0;
	public int frmsizecod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int strmtyp = 0;
	public int substreamid = 0;
	/**
	 * Audio blocks per syncframe, 256 samples each. AC-3 always has 6; E-AC-3 has 1, 2, 3 or 6, so
	 * the default gives 1536 samples.
	 */
	public int numBlocks = 6;
	public int chanmap = 0;

	public int sampleRate = 0;
	public int channels = 0;
	/**
	 * Stays 0 when the source does not give it, as for a frame read from a dec3 box.
	 */
	public int frameSize = 0;
	public int bitrate = 0;

	// Dolby audio channel configuration (ETSI TS 102 366 Table E.5 order: L C R Ls Rs ... LFE), as DASH wants it
	public int channelLayout = 0;

	// number of dependent substreams and their channel locations (dec3)
	public int numDependentSubstreams = 0;
	public int chanLoc = 0;

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	/**
	 * Size of the syncframe in bytes.
	 */
	public int getFrameSize()
	{
		return frameSize;
	}

	/**
	 * Data rate in kbit/s.
	 */
	public int getBitrate()
	{
		return bitrate;
	}

	public int getSamplesPerFrame()
	{
		return numBlocks * 256;
	}

	/**
	 * Every AC-3 syncframe can be decoded on its own.
	 */
	public boolean isKeyFrame()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "{AC3Frame: codec: " + (eac3 ? "E-AC-3" : "AC-3") + ", channels: " + channels + ", frequency: " + sampleRate + ", samplesPerFrame: " + getSamplesPerFrame() + ", bitrate: " + bitrate + ", frameSize: " + frameSize + ", acmod: " + acmod + ", lfeon: " + lfeon + ", bsmod: " + bsmod + "}";
	}
}
