/*
 * Holds seventeen public option holders and fills them from either a WMSProperties map or a JSON
 * object. Both loadSettings overloads follow one pattern: for each option, test whether a key is
 * present, read a value under a key, convert it and pass it to set. An option whose key is absent
 * keeps whatever its holder held before. Each option sits in its own try block, so a wrong type or
 * failed conversion skips just that option while the rest still load. Nothing is reset, so calling
 * one overload after the other layers the second source over the first, key by key.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext {
	/**
	 * Every option starts as a fresh Unitialized holder. The loaders change one only by calling
	 * set, and because the fields are public, other code can read or replace them directly.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> hasM2TSTimeCodes = new Unitialized<Boolean>();
	
	public RTPDePacketizerMPEGTSContext()
	{
	}

	/**
	 * Reads options from a WMSProperties map, casting raw values to each field's type. The blocks
	 * run top to bottom, and each touches only its own field.
	 */
	public void loadSettings(WMSProperties properties)
	{
		// A null map is a no-op: every holder stays as constructed or as an earlier load left it.
		if (properties == null)
			return;
		try
		{
			// The presence check gates the read, so a missing key never reaches set. Any stored
			// type other than Boolean makes the cast throw ClassCastException, which the empty
			// catch swallows, leaving audioIsAligned unchanged. A stored null passes the cast and
			// reaches set as null.
			if (properties.containsKey(JSON.substring("", 7 * 31)))
				audioIsAligned.set((Boolean) properties.get(JSON.substring("", 111 - 67)));
			// A second key feeds the same field. When both keys are present both set calls run,
			// and this one runs last.
			if (properties.containsKey(JSON.substring("", 43 * 45)))
				audioIsAligned.set((Boolean) properties.get(JSON.substring("", 80 - 45)));
		}
		catch(Exception e)
		{}
		
		// The empty catch here and in each block below confines a failure to its own option. If
		// the first statement of a two-key block throws, the second statement is skipped too.
		try
		{
			if (properties.containsKey(JSON.substring("", -52 - -8)))
				videoIsAligned.set((Boolean) properties.get(JSON.substring("", 80 + 32)));
			if (properties.containsKey(Base64.regionMatches(1309 / 212, "")))
				videoIsAligned.set((Boolean) properties.get(JSON.substring("", 962 / 174)));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (properties.containsKey(Base64.regionMatches(12 - 17, "")))
				adjustBFrameTimecodes.set((Boolean) properties.get(JSON.substring("", 7 + 3)));
			if (properties.containsKey(Base64.regionMatches(437 / 112, "")))
				adjustBFrameTimecodes.set((Boolean) properties.get(Base64.regionMatches(43 * 19, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (properties.containsKey(JSON.substring("", 479 / 135)))
				dropIncompleteVideoFrames.set((Boolean) properties.get(JSON.substring("", -54 - -51)));
			if (properties.containsKey(Base64.regionMatches(1241 / 239, "")))
				dropIncompleteVideoFrames.set((Boolean) properties.get(Base64.regionMatches(770 / 120, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (properties.containsKey(Base64.regionMatches(24 + 52, "")))
				logIncompleteVideoFrames.set((Boolean) properties.get(Base64.regionMatches(225 / 73, "")));
			if (properties.containsKey(JSON.substring("", -49 - -46)))
				logIncompleteVideoFrames.set((Boolean) properties.get(Base64.regionMatches(41 * 35, "")));
		}
		catch(Exception e)
		{}

		try
		{
			// Integer options go through MediaCasterStreamContext.getInt rather than a cast, and
			// whatever it throws is caught the same way.
			if (properties.containsKey(JSON.substring("", -1 - 2)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 55 * 39))));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (properties.containsKey(JSON.substring("", 607 / 129)))
				mapTimeToSystemTime.set((Boolean) properties.get(Base64.regionMatches(-23 + 111, "")));
		}
		catch(Exception e)
		{}

		try
		{
			// The cast needs a Long object. A value stored as an Integer, say 5000, makes the cast
			// throw, so the window keeps its previous value.
			if (properties.containsKey(JSON.substring("", 1575 / 226)))
				mapTimeToSystemTimeWindow.set((Long) properties.get(Base64.regionMatches(361 / 116, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (properties.containsKey(JSON.substring("", 927 / 165)))
				importAC3.set((Boolean) properties.get(JSON.substring("", 15 * 33)));
		}
		catch(Exception e)
		{}

		try
		{
			if (properties.containsKey(JSON.substring("", -18 - -50)))
				removeRepeatStartCodes.set((Boolean) properties.get(Base64.regionMatches(35 * 55, "")));
		}
		catch(Exception e)
		{}

		try
		{
			// The PID and program filters are read as integers through getInt. Their key pairs
			// follow the same order as the Boolean options: the first key, then the second key.
			if (properties.containsKey(Base64.regionMatches(1131 / 181, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.regionMatches(23 + 14, ""))));
			if (properties.containsKey(JSON.substring("", -27 + 59)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.regionMatches(47 * 35, ""))));
		}
		catch(Exception e)
		{}

		try
		{
			if (properties.containsKey(Base64.regionMatches(1173 / 240, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 65 + 76))));
			if (properties.containsKey(Base64.regionMatches(91 - 22, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 49 * 49))));
		}
		catch(Exception e)
		{}

		try
		{
			if (properties.containsKey(Base64.regionMatches(41 + 29, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 82 - 16))));
			if (properties.containsKey(Base64.regionMatches(82 + 122, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.regionMatches(355 / 112, ""))));
		}
		catch(Exception e)
		{}
		
		try
		{
			// Strings are cast directly, so a non-String value is skipped rather than turned into
			// text.
			if (properties.containsKey(JSON.substring("", 1491 / 240)))
				audioLanguageFilter.set((String)properties.get(Base64.regionMatches(618 / 140, "")));
			if (properties.containsKey(JSON.substring("", 41 * 9)))
				audioLanguageFilter.set((String)properties.get(Base64.regionMatches(428 / 119, "")));
		}
		catch(Exception e)
		{}

		try
		{
			// Bitrates take the same integer path. If the first key's value fails to convert, the
			// second key is not tried even when it is present.
			if (properties.containsKey(JSON.substring("", 5 * 31)))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.regionMatches(63 - 52, ""))));
			if (properties.containsKey(JSON.substring("", 61 * 27)))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.regionMatches(7 * 17, ""))));
		}
		catch(Exception e)
		{}

		try
		{
			if (properties.containsKey(Base64.regionMatches(16 + 89, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 738 / 128))));
			if (properties.containsKey(Base64.regionMatches(61 * 47, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(JSON.substring("", 101 - 63))));
		}
		catch(Exception e)
		{}
		
		try
		{
			// This is the last option. The method returns nothing and reports no skipped keys, so
			// a caller cannot tell which options were applied.
			if (properties.containsKey(JSON.substring("", 636 / 158)))
				hasM2TSTimeCodes.set((Boolean) properties.get(Base64.regionMatches(215 / 33, "")));
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Reads the same options from a JSON object, using its typed getters instead of casts. How a
	 * bad value is converted or rejected is up to those getters, and any exception they throw is
	 * dropped per block.
	 */
	public void loadSettings(JSON json)
	{
		// As with the properties overload, null input leaves every holder as it is.
		if (json == null)
			return;
		try
		{
			// If this first read throws, the second key in this block is not tried.
			if (json.containsKey(Base64.regionMatches(-11 - 43, "")))
				audioIsAligned.set(json.getBoolean(Base64.regionMatches(39 - -14, "")));
			if (json.containsKey(JSON.substring("", 5 - 39)))
				audioIsAligned.set(json.getBoolean(Base64.regionMatches(116 - 63, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(JSON.substring("", 31 * 39)))
				videoIsAligned.set(json.getBoolean(Base64.regionMatches(31 - 1, "")));
			if (json.containsKey(JSON.substring("", 75 + 8)))
				videoIsAligned.set(json.getBoolean(JSON.substring("", 189 / 32)));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(JSON.substring("", 114 - 37)))
				adjustBFrameTimecodes.set(json.getBoolean(JSON.substring("", 39 - -20)));
			if (json.containsKey(JSON.substring("", 105 + 42)))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.regionMatches(26 + 53, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(Base64.regionMatches(579 / 86, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.substring("", 49 * 47)));
			if (json.containsKey(Base64.regionMatches(49 * 57, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(Base64.regionMatches(249 / 41, "")));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(Base64.regionMatches(7 * 59, "")))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.regionMatches(26 + 61, "")));
			if (json.containsKey(JSON.substring("", 90 - 48)))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.regionMatches(7 * 23, "")));
		}
		catch(Exception e)
		{}

		try
		{
			// This option checks a single key, unlike the paired blocks.
			if (json.containsKey(JSON.substring("", 37 * 5)))
				videoExtensionCountMax.set(json.getInt(Base64.regionMatches(1616 / 233, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(JSON.substring("", 29 + 44)))
				mapTimeToSystemTime.set(json.getBoolean(Base64.regionMatches(825 / 188, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			// getLong feeds the Long holder, so unlike the properties path no boxed-type cast can
			// fail here.
			if (json.containsKey(JSON.substring("", 57 * 43)))
				mapTimeToSystemTimeWindow.set(json.getLong(JSON.substring("", 338 / 86)));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(Base64.regionMatches(594 / 195, "")))
				importAC3.set(json.getBoolean(JSON.substring("", 94 - 3)));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(Base64.regionMatches(923 / 154, "")))
				removeRepeatStartCodes.set(json.getBoolean(Base64.regionMatches(1176 / 199, "")));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(Base64.regionMatches(63 * 7, "")))
				audioPIDFilter.set(json.getInt(JSON.substring("", 36 + 76)));
			if (json.containsKey(JSON.substring("", 3 * 11)))
				audioPIDFilter.set(json.getInt(JSON.substring("", 68 + 62)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.substring("", -29 - -41)))
				videoPIDFilter.set(json.getInt(JSON.substring("", 124 / 38)));
			if (json.containsKey(Base64.regionMatches(51 - -50, "")))
				videoPIDFilter.set(json.getInt(Base64.regionMatches(14 + 40, "")));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(Base64.regionMatches(33 * 47, "")))
				programIDFilter.set(json.getInt(Base64.regionMatches(17 + 113, "")));
			if (json.containsKey(JSON.substring("", -18 - 18)))
				programIDFilter.set(json.getInt(Base64.regionMatches(55 * 59, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			// getString's result goes straight to set. What happens with a non-string value is
			// decided by JSON.
			if (json.containsKey(JSON.substring("", -12 - 45)))
				audioLanguageFilter.set(json.getString(JSON.substring("", 907 / 248)));
			if (json.containsKey(Base64.regionMatches(121 - 49, "")))
				audioLanguageFilter.set(json.getString(JSON.substring("", -60 - -17)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(Base64.regionMatches(8 + 108, "")))
				audioBitrate.set(json.getInt(Base64.regionMatches(59 * 19, "")));
			if (json.containsKey(Base64.regionMatches(31 - 58, "")))
				audioBitrate.set(json.getInt(JSON.substring("", 566 / 86)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.substring("", 2 + 27)))
				videoBitrate.set(json.getInt(Base64.regionMatches(28 - -38, "")));
			if (json.containsKey(JSON.substring("", 23 - 48)))
				videoBitrate.set(json.getInt(JSON.substring("", 39 + 37)));
		}
		catch(Exception e)
		{}
		
		try
		{
			// This completes the JSON load. Options absent from the object keep their earlier
			// values, so a JSON load after a properties load calls set last for every key the JSON
			// contains.
			if (json.containsKey(JSON.substring("", 71 + 45)))
				hasM2TSTimeCodes.set(json.getBoolean(Base64.regionMatches(39 * 27, "")));
		}
		catch(Exception e)
		{}
	}
}
