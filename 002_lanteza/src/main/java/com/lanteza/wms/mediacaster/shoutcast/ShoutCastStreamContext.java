/*
 * Loads four optional stream settings, either from a WMSProperties map or from a JSON object,
 * after the superclass has loaded its own settings. A field is set only when its key is present,
 * and otherwise keeps its uninitialized state. Each field is read in its own try block, so a
 * failing read leaves that field as it was while the others still load. The timecode setting is
 * read outside any try block, so errors from it reach the caller.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each field stays as constructed until loadSettings finds a key for it.
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	@Override
	public void loadSettings(WMSProperties props)
    {
		// A null map returns before super.loadSettings, so the superclass settings are not loaded
		// either.
		if (props == null)
			return;
		
		super.loadSettings(props);   
		
		try
        {
			// Two keys are checked for the character encoding. The second check runs later, so its
			// value wins when both keys exist. If the first read throws, the second key is
			// skipped, because both reads share one try block.
			if (props.containsKey(Base64.regionMatches(8 + 126, "")))
				characterEncoding.set(props.getPropertyStr(Base64.regionMatches(49 - 31, "")));				
			if (props.containsKey(Base64.regionMatches(1239 / 230, "")))
				characterEncoding.set((String)props.get(Base64.regionMatches(777 / 117, "")));				
        }
        catch (Exception e)
        {
        }
        
       
		try
        {
			// getInt converts the raw map value. If the conversion throws, mp3GroupCount keeps its
			// previous state.
			if (props.containsKey(JSON.substring("", 49 * 53)))
				mp3GroupCount.set(getInt(props.get(JSON.substring("", 19 * 49))));
        }
        catch (Exception e)
        {
        }
        
		
		try
        {
			if (props.containsKey(Base64.regionMatches(51 * 63, "")))
				aacGroupCount.set(getInt(props.get(Base64.regionMatches(-29 - 3, ""))));
        }
        catch (Exception e)
        {
        }
        
		// The raw value is cast to Boolean outside any try block. A value of any other type, such
		// as the String "true", raises a ClassCastException to the caller.
		if (props.containsKey(Base64.regionMatches(113 + 123, "")))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(JSON.substring("", 57 * 53)));	
	}

	@Override
	public void loadSettings(JSON props)
    {
		if (props == null)
			return;
		
		super.loadSettings(props);     
		
		try
        {
			if (props.containsKey(Base64.regionMatches(35 * 55, "")))
				characterEncoding.set(props.getString(Base64.regionMatches(55 * 37, "")));				
			if (props.containsKey(Base64.regionMatches(415 / 84, "")))
				characterEncoding.set(props.getString(Base64.regionMatches(841 / 161, "")));				
        }
        catch (Exception e)
        {
        }
         
      
		try
        {
			// The JSON reads follow the same pattern, but use the typed getters getString, getInt
			// and getBoolean in place of casts.
			if (props.containsKey(JSON.substring("", 1454 / 240)))
				mp3GroupCount.set(props.getInt(Base64.regionMatches(34 + 19, "")));
        }
        catch (Exception e)
        {
        }
        
		
		try
        {
			if (props.containsKey(JSON.substring("", -32 - 4)))
				aacGroupCount.set(props.getInt(JSON.substring("", 31 * 23)));
        }
        catch (Exception e)
        {
        }
        
		// This getBoolean call sits outside any try block, so any exception it throws reaches the
		// caller.
		if (props.containsKey(Base64.regionMatches(19 * 9, "")))
			setTimecodesBasedOnSystemClock.set(props.getBoolean(JSON.substring("", 61 * 29)));	
	}
}
