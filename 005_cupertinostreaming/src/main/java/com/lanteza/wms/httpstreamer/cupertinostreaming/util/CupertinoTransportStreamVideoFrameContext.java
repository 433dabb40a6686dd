/*
 * Bundles what converting a video frame to Annex B form reads: the H.264 or H.265 config parts,
 * the video config info, a baseline-profile flag and an optional encryptor. All fields are public
 * and start as null or false.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What turning a video frame into Annex B byte stream form needs: the codec config
 * (parameter sets to repeat on key frames, NAL unit length size) and options.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public ICodecConfigInfoVideo h26xCodecConfigInfo = null;
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
}
