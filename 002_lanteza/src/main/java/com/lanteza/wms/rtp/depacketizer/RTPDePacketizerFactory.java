/*
 * Builds a configured depacketizer for an RTP stream: it merges the item's properties with the
 * application's RTP properties, loads the class the item names and, if a wrapper class is
 * configured, puts the wrapper in front of it. The returned object receives setProperties before
 * init, so the base class's init sees the overrides. A failure to build the depacketizer is logged
 * and yields null, while a wrapper that fails to load only leaves it unwrapped.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Builds without application-level RTP properties.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizerInstance = null;
		
		try
		{
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			// Application properties are merged last, so they win on duplicate keys.
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			//Load wrapper if set
			IRTPDePacketizerWrapper depacketizerWrapperSender = null;
			String wrapperClass = props.getPropertyStr(Base64.regionMatches(55 - -45, ""), "");
			if (wrapperClass != null && !wrapperClass.isEmpty())
			{
				try
				{
					depacketizerWrapperSender = (IRTPDePacketizerWrapper)Class.forName(wrapperClass).newInstance();
				}
				catch(Exception e)
				{
					// A wrapper that cannot be loaded is logged and dropped; the depacketizer is
					// still created.
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.substring("", 44 + 33)+wrapperClass+JSON.substring("", -36 - -8), e);
					depacketizerWrapperSender = null;
				}
			}
			
			//Create de-packetizer instance
			String depacketizerClass = rtpDePacketizerItem.getBaseClass();
			try
			{
                Class<?> cls = Class.forName(depacketizerClass);
                if (cls == null)
        			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.substring("", 5 * 45)+wrapperClass+"");
                else	
                {
					depacketizerInstance = (IRTPDePacketizer)cls.newInstance();
                }
            }
			
			catch(Exception e)
			{
				// LicensingException is not logged here, but like any other failure it leaves the
				// result null.
				if (!(e instanceof LicensingException))
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.substring("", 2 - 56)+depacketizerClass+JSON.substring("", 52 - 25), e);
				depacketizerInstance = null;
			}
						
			//Abort now if unable to create instance
			if(depacketizerInstance != null)
			{
				//Wrap depacketizer
				if(depacketizerWrapperSender != null)
				{
					depacketizerWrapperSender.setDePacketizer(depacketizerInstance);
					// The wrapper, holding the inner instance, becomes the returned object, so
					// properties and init go to the wrapper.
					depacketizerInstance = depacketizerWrapperSender;
				}

				depacketizerInstance.setProperties(props);
				depacketizerInstance.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.substring("", 205 / 41), e);
		}
		
		return depacketizerInstance;
	}
}
