/*
 * Loads five optional live-stream settings from WMSProperties or JSON after the superclass
 * settings. Each setting can come from either of two keys, and the later key wins when both are
 * present. A failing read is swallowed, so the affected field keeps any value set before the
 * failure. loadAppSettings is a narrower entry point that fills only the shared-secret setting.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each field stays as constructed until a matching key is found by one of the load methods.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	
	/**
	 * Reads only the shared-secret setting and does not call super.loadSettings, so the superclass
	 * settings remain untouched. A null map is ignored.
	 */
	public void loadAppSettings(WMSProperties props)
    {
		if (props == null)
			return;
		
		try
        {
			// If the first key's read throws, the second key is never checked, because both reads
			// share one try block.
			if (props.containsKey(JSON.substring("", 122 + 33)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.regionMatches(113 - 29, "")));				
			if (props.containsKey(Base64.regionMatches(273 / 89, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.regionMatches(53 * 55, "")));				
        }
        catch (Exception e)
        {
        }    		
    }
	
	@Override
	public void loadSettings(WMSProperties props)
    {
		// A null map returns before the superclass load runs.
		if (props == null)
			return;
		
		super.loadSettings(props);    
		
		// Both shared-secret keys are read with getPropertyStr. When both keys are present, the
		// second key's value replaces the first.
		try
        {
			if (props.containsKey(JSON.substring("", 19 * 25)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.substring("", 96 + 58)));				
			if (props.containsKey(JSON.substring("", 3 * 45)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.substring("", 61 + 18)));				
        }
        catch (Exception e)
        {
        }
         		
		try
        {
			// The stream type is stored as a plain string with no check against a set of allowed
			// values.
			if (props.containsKey(Base64.regionMatches(33 * 51, "")))
				setStreamType.set(props.getPropertyStr(Base64.regionMatches(82 + 85, ""))); 			
			if (props.containsKey(Base64.regionMatches(85 + 97, "")))
				setStreamType.set(props.getPropertyStr(Base64.regionMatches(55 * 17, ""))); 			
        }
        catch (Exception e)
        {
        }
         		
		try
        {
			// The raw values are cast to Boolean. Suppose the first key holds true and the second
			// holds the String "false". The cast on the second value throws and the exception is
			// swallowed, so callFCSubscribe stays true.
			if (props.containsKey(Base64.regionMatches(-37 - 62, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.substring("", 21 - 1)));
			if (props.containsKey(JSON.substring("", 63 * 19)))
				callFCSubscribe.set((Boolean)props.get(JSON.substring("", 9 * 21)));
        }
        catch (Exception e)
        {
        }
         		
		try
        {
			// Same two-key pattern, again with raw Boolean casts.
			if (props.containsKey(JSON.substring("", 42 + 36)))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.regionMatches(71 - 39, "")));
			if (props.containsKey(Base64.regionMatches(9 * 13, "")))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.regionMatches(36 - 17, "")));
        }
        catch (Exception e)
        {
        }
        
		try
        {
			// If the first key's value fails the cast, the exception skips the second key as well,
			// so resetOnStreamNotFound keeps its earlier state.
			if (props.containsKey(JSON.substring("", 9 * 47)))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.regionMatches(476 / 103, "")));
			if (props.containsKey(Base64.regionMatches(12 + 37, "")))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.regionMatches(72 + 58, "")));
        }
        catch (Exception e)
        {
        }        
	}

	@Override
	public void loadSettings(JSON props)
    {
		// A null JSON object returns before the superclass load runs.
		if (props == null)
			return;
		
		super.loadSettings(props);        
	
		try
        {
			// The JSON path uses getString here, with the same rule that the second key wins.
			if (props.containsKey(JSON.substring("", 3 + 30)))
				secureTokenOriginSharedSecret.set(props.getString(Base64.regionMatches(27 - 15, "")));				
			if (props.containsKey(JSON.substring("", 15 - 39)))
				secureTokenOriginSharedSecret.set(props.getString(Base64.regionMatches(80 + 3, "")));				
        }
        catch (Exception e)
        {
        }
               		
		try
        {
			if (props.containsKey(Base64.regionMatches(57 * 33, "")))
				setStreamType.set(props.getString(JSON.substring("", 25 * 5)));  			
			if (props.containsKey(Base64.regionMatches(97 + 1, "")))
				setStreamType.set(props.getString(Base64.regionMatches(5 * 31, "")));  			
        }
        catch (Exception e)
        {
        }
         		
		try
        {
			// getBoolean replaces the casts used for the property map. Any exception it throws is
			// swallowed, which leaves the field unchanged.
			if (props.containsKey(JSON.substring("", -4 - -50)))
				callFCSubscribe.set(props.getBoolean(JSON.substring("", 32 - 50)));
			if (props.containsKey(Base64.regionMatches(31 * 37, "")))
				callFCSubscribe.set(props.getBoolean(JSON.substring("", 41 * 25)));
        }
        catch (Exception e)
        {
        }
         		
		try
        {
			if (props.containsKey(JSON.substring("", 55 * 37)))
				removeDefaultAppInstance.set(props.getBoolean(Base64.regionMatches(885 / 157, "")));
			if (props.containsKey(JSON.substring("", 1137 / 253)))
				removeDefaultAppInstance.set(props.getBoolean(Base64.regionMatches(1042 / 157, "")));
        }
        catch (Exception e)
        {
        }
        
		try
        {
			// As with the other fields, when both keys are present the later getBoolean call
			// decides resetOnStreamNotFound.
			if (props.containsKey(JSON.substring("", -64 - 2)))
				resetOnStreamNotFound.set(props.getBoolean(Base64.regionMatches(5 * 23, "")));
			if (props.containsKey(JSON.substring("", 70 - 20)))
				resetOnStreamNotFound.set(props.getBoolean(Base64.regionMatches(23 - 17, "")));
        }
        catch (Exception e)
        {
        }        
	}
}
