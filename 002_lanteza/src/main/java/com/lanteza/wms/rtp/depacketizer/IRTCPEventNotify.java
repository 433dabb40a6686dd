package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items);
}
