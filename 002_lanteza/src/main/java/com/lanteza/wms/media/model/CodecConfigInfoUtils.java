/*
 * Chooses a video config decoder by numeric codec id and returns its result, or null for any id
 * without a case. Ids 11, 10 and 8 read configBytes.length, so configBytes must not be null for
 * them. Ids 7 and 12 pass the array straight to H264Utils.decodeAVCC and H265Utils.decodeHVCC.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] configBytes)
	{
		ICodecConfigInfoVideo codecConfig = null;
		
		switch(codecId)
		{
			case 11:
				codecConfig = MPEG2Utils.decodeConfigBytes(configBytes, 0, configBytes.length);
				break;
			case 7:
				codecConfig = H264Utils.decodeAVCC(configBytes);
				break;
			case 10:
				codecConfig = MPEG4Utils.decodeConfigBytes(configBytes, 0, configBytes.length);
				break;
			case 12:
				codecConfig = H265Utils.decodeHVCC(configBytes);
				break;
			case 8:
				codecConfig = WebMUtils.webmTrackToVideoCodecConfig(configBytes, 0, configBytes.length);
				break;
		}
		
		return codecConfig;
	}

}
