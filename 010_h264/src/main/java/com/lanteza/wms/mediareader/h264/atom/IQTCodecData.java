/*
 * Read-only view of a codec record: its raw bytes, profile and level.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The codec configuration record of a video sample entry (avcC, hvcC).
 */
public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();

	public int getProfile();

	public int getLevel();
}
