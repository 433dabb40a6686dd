/*
 * Holds one picture's raw bytes and layout, with public fields the native side fills and bean
 * accessors for Java callers. isGood checks only that bytes and a positive size exist, while
 * isValid also checks that the stride-based layout fits inside the array. The dst fields matter
 * only for overlay images, and timecode stays -1 until the library stamps a frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture exchanged with the native transcoder library: frames grabbed from the decoder or an
 * encoder (the library fills bytes, stride, fourcc and timecode at the requested width and height)
 * and overlay images handed to it (BGRA bytes with their placement: dstX, dstY, dstWidth,
 * dstHeight and the dstAlign flags).
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	/**
	 * Spacing between row starts in the array; isValid rejects any value below width.
	 */
	public int stride = 0;
	/**
	 * Position in bytes where the first row begins, so a frame can sit inside a larger shared
	 * array.
	 */
	public int frameStartOffset = 0;
	public long fourcc = 0;
	public long timecode = -1;

	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	/**
	 * @return true when the frame holds picture bytes of a size.
	 */
	public boolean isGood()
	{
		// Stride and start offset are not checked here, so call isValid before reading rows.
		return bytes != null && width > 0 && height > 0;
	}

	/**
	 * @return true when the picture bytes cover the frame its width, height, stride and start offset describe.
	 */
	public boolean isValid()
	{
		if (!isGood())
			return false;
		// Rejects rows spaced closer than width and a start position before the array.
		if (stride < width || frameStartOffset < 0)
			return false;
		// The cast to long keeps stride * height from overflowing int. For example, offset 0,
		// stride 1920 and height 1080 need 2,073,600 bytes, so a 2,000,000-byte array fails.
		return frameStartOffset + ((long)stride * height) <= bytes.length;
	}

	/**
	 * Keeps the given array reference, so changes the caller makes to it afterwards show up in the
	 * frame.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
