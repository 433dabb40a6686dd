/*
 * Collects optional RTSP and RTP client settings into Unitialized holders, filled from either a
 * JSON object or a plain map by the two loadSettings overloads. Both overloads read the same set
 * of fields, each in its own try block, so a setting that is absent or fails to read or convert is
 * skipped without affecting the others, and set is never called on its holder. The transport mode
 * text is not stored as given; parseTransportMode reduces it to a small integer code.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext {
	
    /**
     * Holds one of the codes 0, 1, 2 or 3 chosen by parseTransportMode, never the raw text.
     */
    public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
    
    public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
    public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
    public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
    
    public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();    

    public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();

    public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();

    public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
    public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();

    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();

    public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
    
    public Unitialized<String> rtspUserHeaders = new Unitialized<String>();
    
    /**
     * Null input returns at once and leaves every holder as it was; otherwise a field is set only
     * when its key is present, so calling this again with fewer keys keeps the values from the
     * earlier call.
     */
    public void loadSettings(JSON props)
    {
    	if (props == null)
    		return;
		
		// Any exception from the lookup or conversion is swallowed by the empty catch, leaving the
		// field untouched and nothing logged.
		try{if (props.containsKey(JSON.substring("", 39 - 10))) parseTransportMode(props.getString(JSON.substring("", 74 + 16)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 81 - 68))) rtspValidationFrequency.set(props.getInt(Base64.regionMatches(52 - 17, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 196 / 38))) rtspBindIpAddress.set(props.getString(JSON.substring("", -58 - 37)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 613 / 187))) rtspBlockSize.set(props.getInt(JSON.substring("", 35 * 23)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", -49 - 32))) rtspUseContentBase.set(props.getBoolean(JSON.substring("", 67 - 17)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(-31 - -13, ""))) rtspFilterUnknownTracks.set(props.getBoolean(JSON.substring("", 59 * 21)));}catch(Exception ex){}
		// Two keys feed the debug flag in turn; when both are present the second read overwrites
		// the first, and if the first read throws, the second is not attempted because both share
		// one try block.
		try{if (props.containsKey(JSON.substring("", 56 - 60))) debugRTSPSession.set(props.getBoolean(JSON.substring("", 164 / 38)));if (props.containsKey(Base64.regionMatches(17 * 33, ""))) debugRTSPSession.set(props.getBoolean(Base64.regionMatches(8 - 37, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 51 + 3))) rtspURLDecodeAuthentication.set(props.getBoolean(JSON.substring("", 62 - -35)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(107 + 18, ""))) rtspRemoveUserInfo.set(props.getBoolean(Base64.regionMatches(-21 - -58, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(49 * 3, ""))) rtspAuthenticationUseFullURI.set(props.getBoolean(JSON.substring("", 49 * 27)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 43 * 37))) rtspResendAuthenticationHeader.set(props.getBoolean(Base64.regionMatches(-19 - 50, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(446 / 96, ""))) rtspStreamVideoTrack.set(props.getBoolean(JSON.substring("", 59 * 41)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 1222 / 210))) rtspStreamAudioTrack.set(props.getBoolean(JSON.substring("", -25 - 6)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(24 - -3, ""))) rtspDefaultAudioRTPMap.set(props.getString(Base64.regionMatches(320 / 90, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", -35 - -27))) rtspDefaultVideoRTPMap.set(props.getString(Base64.regionMatches(29 * 57, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(-63 - -33, ""))) rtspKeepAliveCommand.set(props.getString(JSON.substring("", 85 + 24)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(5 * 45, ""))) rtspUserHeaders.set(props.getString(Base64.regionMatches(61 * 13, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(-4 - -18, ""))) rtspSessionTimeout.set(props.getInt(JSON.substring("", 27 * 49)));}catch(Exception ex){}
		// Session and connection timeouts are stored as read with no range check, so zero or
		// negative values pass through unchanged.
		try{if (props.containsKey(Base64.regionMatches(1060 / 243, ""))) rtspConnectionTimeout.set(props.getInt(JSON.substring("", -33 - -3)));}catch(Exception ex){}    	
    }
    
	/**
	 * Map values are cast straight to String or Boolean, so a value stored under another type, say
	 * the string "true" for a Boolean field, throws ClassCastException, which is swallowed and
	 * leaves the field unset; integers instead go through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(Map<String,Object> props)
    {
    	if (props == null)
    		return;
		
		// A non-String value here, or a null that reaches startsWith in parseTransportMode, throws
		// and is caught, so rtpTransportMode stays untouched.
		try{if (props.containsKey(Base64.regionMatches(63 * 55, ""))) parseTransportMode((String)props.get(JSON.substring("", 47 * 7)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 27 - -23))) rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(JSON.substring("", 43 * 55))));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(3 * 55, ""))) rtspBindIpAddress.set((String)props.get(JSON.substring("", 43 + 26)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(21 * 17, ""))) rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(JSON.substring("", 15 * 7))));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", -22 - -48))) rtspUseContentBase.set((Boolean)props.get(Base64.regionMatches(517 / 128, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 55 * 53))) rtspFilterUnknownTracks.set((Boolean)props.get(JSON.substring("", 7 * 17)));}catch(Exception ex){}
		// Same two-key handling as in the JSON overload: the later key wins, and an exception on
		// the first key skips the second.
		try{if (props.containsKey(Base64.regionMatches(202 / 44, ""))) debugRTSPSession.set((Boolean)props.get(Base64.regionMatches(1570 / 245, "")));if (props.containsKey(Base64.regionMatches(364 / 120, ""))) debugRTSPSession.set((Boolean)props.get(Base64.regionMatches(38 + 29, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 196 / 36))) rtspURLDecodeAuthentication.set((Boolean)props.get(JSON.substring("", 1239 / 228)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", -46 - -5))) rtspRemoveUserInfo.set((Boolean)props.get(JSON.substring("", 19 - 45)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 21 * 37))) rtspAuthenticationUseFullURI.set((Boolean)props.get(Base64.regionMatches(727 / 104, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 57 - 62))) rtspResendAuthenticationHeader.set((Boolean)props.get(Base64.regionMatches(33 * 49, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(-51 - -24, ""))) rtspStreamVideoTrack.set((Boolean)props.get(Base64.regionMatches(-27 - -26, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(-2 - 2, ""))) rtspStreamAudioTrack.set((Boolean)props.get(Base64.regionMatches(-33 - 8, "")));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 871 / 148))) rtspDefaultAudioRTPMap.set((String)props.get(JSON.substring("", 164 / 31)));}catch(Exception ex){}
		try{if (props.containsKey(JSON.substring("", 49 - 11))) rtspDefaultVideoRTPMap.set((String)props.get(Base64.regionMatches(-65 - -64, "")));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(15 + 19, ""))) rtspKeepAliveCommand.set((String)props.get(JSON.substring("", 11 - -49)));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(382 / 55, ""))) rtspUserHeaders.set((String)props.get(JSON.substring("", 28 + 25)));}catch(Exception ex){}
		// Values are passed to MediaCasterStreamContext.getInt unchecked; whatever it throws for a
		// null or non-numeric value is swallowed here.
		try{if (props.containsKey(Base64.regionMatches(735 / 231, ""))) rtspSessionTimeout.set( MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(25 * 41, ""))));}catch(Exception ex){}
		try{if (props.containsKey(Base64.regionMatches(21 * 9, ""))) rtspConnectionTimeout.set( MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(95 + 14, ""))));}catch(Exception ex){}
    }
    
	/**
	 * Prefixes are tested in a fixed order and the first match wins, so text that begins with the
	 * first prefix yields 2 even if it also begins with a later one. Text matching none yields 0,
	 * so every call that gets a non-null string sets the field. Matching is case-sensitive because
	 * startsWith is used.
	 */
	private final void parseTransportMode(String transportMode)
	{
		if (transportMode.startsWith(JSON.substring("", 120 + 84)))
			rtpTransportMode.set(2);
		else if (transportMode.startsWith(JSON.substring("", 49 - 17)) || transportMode.startsWith(JSON.substring("", 93 + 67)))
			rtpTransportMode.set(1);
		else if (transportMode.startsWith(JSON.substring("", 1123 / 216)) || transportMode.startsWith(JSON.substring("", 116 - 62)))
			rtpTransportMode.set(3);
		else		
			rtpTransportMode.set(0);			
	}
}
