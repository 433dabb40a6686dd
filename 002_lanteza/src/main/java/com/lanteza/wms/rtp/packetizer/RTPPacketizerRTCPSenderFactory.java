/*
 * Creates and initializes the RTCP sender for a packetizer. It instantiates the class named in the
 * application's RTP properties by reflection, or uses RTPPacketizerRTCPSender when no name is set.
 * It returns null when creation fails.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtpPacketizerRTCPSender = null;

    	// read the rtp parameters
		try
		{
        	String className = appInstance.getRTPProperties().getPropertyStr(JSON.substring("", 16 + 68), null);
        	
        	if(className != null)
        	{
        		try
        		{
    		        // Reflection failures are swallowed; the result stays null and a warning with
    		        // the class name is logged.
    		        Class<?> aClass = Class.forName(className);
    		        if(aClass != null)
    		        	rtpPacketizerRTCPSender = (IRTPPacketizerRTCPSender)aClass.newInstance();
        		}
        		catch (Exception e)
        		{
				}
        	}
        	else
        	{
    			rtpPacketizerRTCPSender = new RTPPacketizerRTCPSender();
    		}
        	
        	if(rtpPacketizerRTCPSender != null)
        	{
        		// If init throws, the sender is still returned, uninitialized.
        		rtpPacketizerRTCPSender.init(appInstance, rtpSession, packetizer);
	    	}
        	else
        	{
    			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.regionMatches(35 + 57, "")+className);
    		}
		}
		catch(Exception e)
		{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.regionMatches(11 + 23, ""), e);
		}

		return rtpPacketizerRTCPSender;
	}

}
