/*
 * Base for audio depacketizers. sendPacket writes a finished packet after mapping its RTP timecode
 * through rtcpHandler, with the track timescale as the clock rate.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) 
	{
		super.init(rtpContext, depacketizerItem);
	}

    protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean resetContext)
    {
    	// Conversion or write errors are logged and swallowed, so the caller continues with the
    	// next packet.
    	try
    	{    		
        	int sampleFreq = rtpTrack.getTimescale();
            long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), sampleFreq);

            if(debugLog)
            	packet.setDebugLog(true);
        	
            packet.write(rtpTrack, timecode, resetContext);    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.substring("", 80 + 61), e);
    	}    	
    }
}
