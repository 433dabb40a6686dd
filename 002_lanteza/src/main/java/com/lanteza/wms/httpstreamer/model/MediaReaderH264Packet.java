/*
 * Carries one packet read from the file together with its 90kHz decode time, sample number, sample
 * description index and key frame flag. Its only logic finds where the media payload begins inside
 * the packet data.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One packet read from an MP4 file for an HTTP streaming chunk, with its decode time in 90kHz
 * units (timecodeAlt) and where it comes from in the file.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private long sampleDesc = 0;
	private boolean keyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, long sampleDesc, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * @return where the media data starts in the packet data: behind the FLV video (5 bytes) or AAC (2 bytes) header
	 */
	public int getDataOffset()
	{
		// Video always skips 5 bytes. For audio, the high nibble of the first byte decides: 0xAF
		// gives ((0xAF >> 4) & 0x0f) = 10, so 2 bytes; any other value, or empty data, gives 1.
		int type = packet.getType();
		if (type == AMFPacket.AMFDATA_TYPE_VIDEO)
			return 5;
		if (type == AMFPacket.AMFDATA_TYPE_AUDIO)
		{
			byte[] data = packet.getData();
			return (data != null && data.length > 0 && ((data[0] >> 4) & 0x0f) == 10) ? 2 : 1;
		}
		return 0;
	}
}
