/*
 * Contract for one track's codec description. It covers the audio or video type, the codec id, and
 * the configuration bytes, with serialize and deserialize to a byte array at an offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void setType(int type);

	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	public int getSerializeSize();

	public int serialize(byte[] buf, int offset);

	public int deserialize(byte[] buf, int offset, int limit);
}
