package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack rtpTrack);
}
