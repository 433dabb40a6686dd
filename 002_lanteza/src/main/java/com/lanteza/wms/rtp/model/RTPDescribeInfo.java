package com.lanteza.wms.rtp.model;

/**
 * What a packetizer puts in the SDP session description for its track: the RTP payload type
 * of the m= line, the attribute lines (a=rtpmap, a=fmtp, ...), the RTP timescale and, for
 * audio, the channel count.
 */
public class RTPDescribeInfo
{
	private int sdpTypeId = 0;
	private String sdpStr = "";
	private int timescale = 0;
	private int channels = 1;

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
