/*
 * Read-only view of a video stream's decoded configuration: codec, frame and display sizes, frame
 * rate, profile, level and NAL unit length.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getCodec();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public double getFrameRate();

	public int getProfile();

	public int getLevel();

	public int getNALUnitLen();
}
