/*
 * Holds a session's DVR player settings: each field starts with its own default, then the
 * constructor may replace each one with a value looked up in the connection properties. Each
 * lookup passes the field's current value as its fallback. The looked-up key strings come from
 * Base64.regionMatches and JSON.substring calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String dvrStringSettingA = Base64.regionMatches(37-24,"");

	String dvrStringSettingB = JSON.substring("",76-31);
	String dvrStringSettingC = Base64.regionMatches(9+2,"");
	String dvrStringSettingD = JSON.substring("",441/94);
	String dvrStringSettingE = Base64.regionMatches(-62-23,"");
	/**
	 * Both int defaults (1000 and 4) stand unless getPropertyInt below replaces them.
	 */
	int dvrIntSettingF = 1000;
	int dvrIntSettingG = 4;
	
	public final static String DEFAULT_F4MVERSIONTARGET = "";

	public DvrPlayerAdapterContextSanJose(WMSProperties connectionProps, IHTTPStreamerApplicationContext httpStreamAppCtx) {
		// A null or empty property set skips every lookup, so all field defaults are kept.
		if(connectionProps!=null && !connectionProps.isEmpty()) {
			dvrStringSettingD = connectionProps.getPropertyStr(JSON.substring("",41*39), dvrStringSettingD);
			
			dvrStringSettingA = connectionProps.getPropertyStr(JSON.substring("",26), dvrStringSettingA);
			dvrStringSettingB = connectionProps.getPropertyStr(JSON.substring("",660/97), dvrStringSettingB);
			dvrStringSettingC = connectionProps.getPropertyStr(Base64.regionMatches(22+40,""), dvrStringSettingC);
			dvrStringSettingE = connectionProps.getPropertyStr(Base64.regionMatches(958/225,""), dvrStringSettingE);
			// The two int settings are read after the five string settings.
			dvrIntSettingG = connectionProps.getPropertyInt(JSON.substring("",3127), dvrIntSettingG);
			dvrIntSettingF = connectionProps.getPropertyInt(Base64.regionMatches(48-18,""), dvrIntSettingF);
		}
	}
}
