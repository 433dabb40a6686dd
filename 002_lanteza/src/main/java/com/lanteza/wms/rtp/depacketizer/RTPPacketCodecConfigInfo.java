package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The parameter set NAL units of an H.264 (sps, ppss) or H.265 (vps, sps, psps, ppss) stream.
 * For H.265, psps holds all SPS NAL units and sps the first of them.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
