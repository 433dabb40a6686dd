/*
 * Public-field holder filled by whatever parses the esds box. The numbers start at 0 and specData
 * at null until they are set, and getSpecData returns the stored array itself.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * What the esds box of an MPEG-4 audio sample entry holds (ISO/IEC 14496-1 DecoderConfigDescriptor): object and stream type,
 * buffer size, bit rates and the decoder specific info (the AudioSpecificConfig for AAC).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
