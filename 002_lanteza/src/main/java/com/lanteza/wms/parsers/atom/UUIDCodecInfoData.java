/*
 * Groups a type code, a codec code and its IMediaCodecInfo; toString passes all three to one
 * format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	@Override
    public String toString() {
    	return String.format(JSON.substring("",801/226),type,codec,codecInfo);
    }
}
