/*
 * Builds and reads the 70 visual bytes that follow the common sample entry header. Only width and
 * height vary. getBytes fixes resolution at 72 dpi, frame_count at 1, depth at 24 and leaves the
 * compressor name empty. parse reads back only width and height from the same offsets.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * A video sample entry (VisualSampleEntry, ISO/IEC 14496-12 12.1.3): width, height and the fixed visual fields.
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int VIDEO_FIELDS_SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	/**
	 * The visual fields that follow the data reference index.
	 */
	@Override
	public byte[] getBytes()
	{
		// Offsets count from the end of the common header: 16 bytes of pre_defined and reserved
		// fields come first, then width at 16, height at 18, the resolutions at 20 and 24, 4
		// reserved bytes, frame_count at 32, the 32-byte name at 34, depth at 66 and the last
		// field at 68, 70 bytes in all.
		byte[] fields = new byte[VIDEO_FIELDS_SIZE];
		// pre_defined, reserved and pre_defined[3] stay 0
		BufferUtils.intToByteArray(videoWidth, fields, 16, 2);
		BufferUtils.intToByteArray(videoHeight, fields, 18, 2);
		BufferUtils.intToByteArray(0x00480000, fields, 20, 4); // horizresolution 72 dpi
		BufferUtils.intToByteArray(0x00480000, fields, 24, 4); // vertresolution 72 dpi
		BufferUtils.intToByteArray(1, fields, 32, 2); // frame_count
		// compressorname (32 bytes) stays empty
		BufferUtils.intToByteArray(0x0018, fields, 66, 2); // depth
		BufferUtils.intToByteArray(0xffff, fields, 68, 2); // pre_defined -1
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
		return VIDEO_FIELDS_SIZE;
	}

	@Override
	public int parse(byte[] buffer)
	{
		int offset = super.parse(buffer);
		if (offset <= 0 || offset + VIDEO_FIELDS_SIZE > buffer.length)
			return 0;

		videoWidth = BufferUtils.byteArrayToInt(buffer, offset + 16, 2);
		videoHeight = BufferUtils.byteArrayToInt(buffer, offset + 18, 2);
		return offset + VIDEO_FIELDS_SIZE;
	}

	@Override
	public boolean equals(Object it)
	{
		if (!(it instanceof QTWriterTrackCodecConfigVideo) || !super.equals(it))
			return false;
		QTWriterTrackCodecConfigVideo other = (QTWriterTrackCodecConfigVideo)it;
		return videoWidth == other.videoWidth && videoHeight == other.videoHeight;
	}

	@Override
	public int hashCode()
	{
		return 31 * videoWidth + videoHeight;
	}
}
