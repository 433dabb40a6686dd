/*
 * Turns reassembled RTP video packets into timed media writes. sendPacket tries to derive H.264 or
 * H.265 codec config from the packet and store it on the track. It then waits for RTCP time sync
 * and for a known codec config before converting the timecode and writing. For the first packet
 * written, a codec config record from getCodecConfig is written first, at the same converted time.
 * isFirstPacket is the only state kept across calls.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

abstract public class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared once the first packet passes both gates, so the codec config record is written at
	 * most once per instance.
	 */
	protected boolean isFirstPacket = true;

	public void init(RTPContext rtpContext,RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}

	/**
	 * The default reports no known config, so sendPacket relies on config it can build from the
	 * packet itself; for codec 8 packets that means they never pass the gate.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	/**
	 * Returning null means the first-packet block writes no config record.
	 */
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	/**
	 * If time sync is not ready, or a codec 7, 12 or 8 packet arrives before config is known, the
	 * packet is dropped rather than queued.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean isSure)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			boolean isCodecConfig = isCodecConfig(rtpTrack);
			
	        // Evaluated before config extraction, so a packet that supplies its own config is
	        // still dropped if sync is not yet ready.
	        boolean rtcpReady = rtcpHandler.isTimeSyncReady(rtpTrack,rtpPacket.getTimecode());
			
			// codec 7 carries H.264 codec config, codec 12 H.265
	        if (rtpPacket.getCodec() == 7)
	        {
		        if (!isCodecConfig)
		        {
		        	// A non-null result means the packet carried enough parameter sets. Setting
		        	// the local flag lets this same packet pass the config gate below.
		        	RTPPacketCodecConfigInfo codecConfigInfo = rtpPacket.getH264CodecConfigInfo(rtpTrack);
					if (codecConfigInfo != null)
					{
						byte[] codecBytes = rtpTrack.getProfileLevelIdBytes();
						rtpTrack.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, codecBytes));
						isCodecConfig = true;
					}
		        } 
	        }
	        else if (rtpPacket.getCodec() == 12)
	        {
	        	if (!isCodecConfig)
	        	{
	        		RTPPacketCodecConfigInfo codecConfigInfo = rtpPacket.getH265CodecConfigInfo(rtpTrack);
	        		if (codecConfigInfo != null)
	        		{
	        			byte[] codecBytes = rtpTrack.getProfileLevelIdBytes();
	        			rtpTrack.setCodecConfig(H265Utils.codecConfigInfoToHVCC(codecConfigInfo));
	        			isCodecConfig = true;
	        		}				        			
	        	}
	        }

	        if (!rtcpReady)
	        {
	        	if (!rtcpReady)
	        		checkRTCPMissingWarning();
	        }
	        
			if (rtcpReady)
			{
				
				if (rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12 || rtpPacket.getCodec() == 8)
				{
					if (!isCodecConfig)
					{
						return;
					}					
				}
									
				// Maps the packet's RTP timecode into the track timescale through the RTCP sync.
				// The config record and the packet share this time.
				long rtt = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);
				
				if (isFirstPacket)
				{
					if (rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12)
					{
						byte[] codecConfigBytes = getCodecConfig(rtpTrack);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.substring("", 744 / 153) + (codecConfigBytes == null ? JSON.substring("", 37 + 101) : DebugUtils.formatBytes(codecConfigBytes)));
						if (codecConfigBytes != null)
							RTPUtils.writeCodecConfig(rtpTrack, rtt, codecConfigBytes);					
					}
					else if (rtpPacket.getCodec() == 8)
					{
						byte[] codecConfigBytes = getCodecConfig(rtpTrack);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.substring("", -44 - -36) + (codecConfigBytes == null ? JSON.substring("", -62 - -2) : DebugUtils.formatBytes(codecConfigBytes)));
						if (codecConfigBytes != null)
							RTPUtils.writeCodecConfig(rtpTrack, rtt, codecConfigBytes, rtpPacket.getCodec());					
					}
					
					// Cleared even when no config bytes were found, so the config write is not
					// retried on later packets.
					isFirstPacket = false;
				}	
				if (debugLog)
					rtpPacket.setDebugLog(debugLog);
				rtpPacket.write(rtpTrack, rtt, isSure);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the packet is lost; the exception does not reach the
			// caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.substring("", 33 * 39), e);
		}
	}
}
