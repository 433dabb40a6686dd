/*
 * Mutable holder behind IQTCodecData: the parser stores the record bytes and the profile and level
 * it reads from them. Until then the bytes are null and profile and level are 0. The getter
 * returns the stored array itself.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * A codec configuration record: its bytes (the box data) and the profile and level it names.
 */
public class QTCodecDataBase implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;

	@Override
	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
