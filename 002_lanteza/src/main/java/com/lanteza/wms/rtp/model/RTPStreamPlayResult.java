/*
 * Mutable result holder that the code starting playback fills in. A range value of -1 is the unset
 * default for either end, and the RTP-Info text stays null until it is set.
 */
package com.lanteza.wms.rtp.model;

/**
 * The outcome of starting to play an RTP stream: the range actually played (seconds, -1 where
 * open) and the RTP-Info header value of the RTSP PLAY response.
 */
public class RTPStreamPlayResult
{
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
