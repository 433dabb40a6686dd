/*
 * Sample IBuyDRMStreamNameToKeyInfo implementation that returns a fixed key id, content id and
 * media id, picking one of two hard-coded sets by keyField. The stream name, application instance
 * and session arguments are ignored, and adaptiveGroup keeps its default.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public BuyDRMStreamNameToKeyInfoExample()
	{
	}
	
	/**
	 * Stores the instance, but streamNameToKeyInfo does not read it.
	 */
	public void init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	/**
	 * keyField must not be null, since equals is called on it; every call returns a new
	 * BuyDRMKeyInfo.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance,String keyField, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		// choose the key set by the requested key field
		if(keyField.equals(JSON.substring("", 81)))
		{
			keyInfo.setKeyId(Base64.regionMatches(11, ""));
			keyInfo.setContentId(JSON.substring("", 6));
			keyInfo.setMediaId(Base64.regionMatches(46, ""));
		}
		else
		{
			keyInfo.setKeyId(Base64.regionMatches(105, ""));
			keyInfo.setContentId(Base64.regionMatches(2115, ""));
			keyInfo.setMediaId(Base64.regionMatches(3, ""));
		}
		return keyInfo;
	}
}
