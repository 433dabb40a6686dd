/*
 * Base record for codec descriptions. It holds a type, a codec id and an optional config byte
 * array, and gives them value equality, hashing, deep copy and a fixed binary layout. The layout
 * is one version byte, a 4-byte type, a 4-byte codec id, a 3-byte config length and then the
 * config bytes. MediaCodecInfoAudio appends its own fields after this record by calling the base
 * serialize and deserialize first.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	/**
	 * Clones codecConfig so the copy never shares the array; version is not copied.
	 */
	public void deepCopy(MediaCodecInfoBase o)
	{
		this.type = o.type;
		this.codecId = o.codecId;
		this.codecConfig = null;
		
		if (o.codecConfig != null)
		{
			this.codecConfig = new byte[o.codecConfig.length];
			System.arraycopy(o.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase other)
	{
		if (other == null)
			return false;
		
		// Arrays.equals treats two null configs as equal; version is not compared.
		return this.type == other.type &&
			this.codecId == other.codecId &&
			Arrays.equals(this.codecConfig, other.codecConfig);
	}
	
	@Override
	public int hashCode()
	{
		int hc = 17;
		hc = 31 * hc + this.type;
		hc = 31 * hc + this.codecId;
		hc = 31 * hc + Arrays.hashCode(this.codecConfig);
		return hc;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public boolean isAudio() {
		// 8 is the type that MediaCodecInfoAudio sets in its constructor; 9 counts as video.
		return type == 8;
	}

	@Override
	public boolean isVideo() {
		return type == 9;
	}

	@Override
	public int getCodecId() {
		return this.codecId;
	}

	@Override
	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	@Override
	public byte[] getCodecConfig() {
		return this.codecConfig;
	}

	@Override
	public void setCodecConfig(byte[] codecConfig) {
		// Stores the caller's array itself, so later changes to it show through getCodecConfig,
		// equals and serialize.
		this.codecConfig = codecConfig;
	}

	@Override
	public int getSerializeSize()
	{
		// 1 version byte plus 4 for type plus 4 for codecId, then a 3-byte length and the config.
		// A 20-byte config gives 9 + 3 + 20 = 32.
		int size = 9; // version + ( type + codecId )
		size += 3 + (this.codecConfig != null ? this.codecConfig.length : 0);	
		return size;
	}
	
	@Override
	public int serialize(byte[] buf, int offset)
	{
		// Always writes version 2, whatever the version field holds.
		buf[offset] = 2;
		offset++;
		
		BufferUtils.intToByteArray(this.type, buf, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(this.codecId, buf, offset, 4);
		offset += 4;
		
		// A null config is written as length 0, the same as an empty one, so both read back the
		// same way.
		if (this.codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, buf, offset, 3);
			offset += 3;
			System.arraycopy(this.codecConfig, 0, buf, offset, this.codecConfig.length);
			offset += this.codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3;
		}
		
		return offset;
	}

	@Override
	public int deserialize(byte[] buf, int offset, int limit)
	{
		this.version = buf[offset];
		offset++;
		this.type = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.codecId = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		int codecConfiglen = BufferUtils.byteArrayToInt(buf, offset, 3);
		offset += 3;
		// With length 0, codecConfig keeps whatever it held before rather than being reset to
		// null.
		if (codecConfiglen > 0)
		{
			this.codecConfig = new byte[codecConfiglen];
			System.arraycopy(buf, offset, this.codecConfig, 0, codecConfiglen);
			offset += codecConfiglen;
		}
		return offset;
	}
	
	public String toCodecsStr()
	{
		return JSON.substring("", 89 - 21);
	}

}
