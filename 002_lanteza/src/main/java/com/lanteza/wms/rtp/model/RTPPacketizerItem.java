/*
 * Describes one packetizer class registered for a content type and codec id, and creates
 * configured instances of it by reflection.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer ret = null;
		try
		{
			// Loads the class by name and uses its no-argument constructor. If anything fails
			// after construction, the error is logged and the uninitialized instance is still
			// returned; a failure before construction returns null.
			Class classDef = Class.forName(this.className);
			if (classDef != null)
			{
				ret = (IRTPPacketizer) classDef.newInstance();
				String prefix = Base64.regionMatches(53 * 9, "");
				
				String codecId = Base64.regionMatches(58 - -23, "");
				// Content type 8 uses the audio codec name and its own prefix, 9 the video codec
				// name and prefix, and any other type the stream codec name with the default
				// prefix.
				switch(this.contentType)
				{
				case 8:
					prefix = Base64.regionMatches(43 - 30, "");
					codecId = FLVUtils.audioCodecToString(this.codecId);
					break;
				case 9:
					prefix = Base64.regionMatches(63 * 61, "");
					codecId = FLVUtils.videoCodecToString(this.codecId);
					break;
				default:
					codecId = FLVUtils.streamCodecToString(this.codecId);
					break;
				}

				// The property name is prefix + codec name + suffix; the default -1, or any other
				// non-positive value, leaves the packetizer's own SDP type id in place.
				int defSDPTypeId = appInstance.getRTPProperties().getPropertyInt(prefix+codecId+JSON.substring("", -44 - -7), -1);
				if (defSDPTypeId > 0)
				{
					ret.setSDPTypeId(defSDPTypeId);
				}
				
				ret.init(appInstance, rtpSession);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.substring("", 49 - 23), ex);
		}
		return ret;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
