/*
 * Wraps a JSON object parsed by Jackson into a map, with typed getters that convert numbers,
 * booleans and strings. String values can be read as numbers, including hexadecimal forms marked
 * by a prefix. readValues must run before any getter, because the map is null until then. Each
 * one-argument getter throws on a missing key or an unconvertible type, and its two-argument twin
 * catches any exception and returns the default. The static substring helper XORs characters with
 * a rolling key and is used across the package for literal text.
 */
package com.lanteza.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings({"unchecked","rawtypes"})
public class JSON
{
	private Map<String, Object> entries=null;
	
	public JSON()
	{
	}

	
	public JSON(String props) throws JsonParseException, JsonMappingException, IOException
	{
		this.readValues(props);
	}	
	
	public void readValues(String props) throws JsonParseException, JsonMappingException, IOException
	{
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// Jackson maps JSON numbers to Integer, Long or Double by size and form, which is why the
		// getters test those three types. The top level must be an object for the Map target.
		this.entries = (Map)mapper.readValue(props, Map.class);
	}
	
	public Map<String, Object> getEntrys()
	{
		// Returns the live map, so changes through it affect later getter calls.
		return this.entries;
	}

	public boolean containsKey(String key)
	{
		return this.entries.containsKey(key);
	}
	
	public String getString(String key)
	{
		return (String)this.entries.get(key);
	}

	public String getString(String strEntry, String def)
	{
		String val = def;
		try
		{
			val = getString(strEntry);
			if (val == null)
				val = def;
		}
		catch (Exception e)
		{
		}
		return val;
	}

	public boolean getBoolean(String key)
	{
		boolean ret = false;
		Object value = this.entries.get(key);
	
		// A Long or Double value falls through to the String cast and throws ClassCastException;
		// getBoolean(key, def) turns that into def.
		if(value instanceof Boolean)
			ret = (Boolean)value;
		else if(value instanceof Integer)
		{
			if((Integer)value != 0)
				ret = true;
		}
		else
		{
			String strValue = ((String)value).trim().toLowerCase();
			// Two string values count as true outright; two others are excluded before the numeric
			// test, and any other string is true only if it parses to a nonzero number.
			if(strValue.equals(JSON.substring("", -33 - 33))
					|| strValue.equals(JSON.substring("", 42 - 2)))
				ret = true;
			else if(!strValue.equals(JSON.substring("", 170/52))
					&& !strValue.equals(Base64.regionMatches(45 - -27, "&&"))
					&& parseInt(strValue) != 0)
				ret = true;
		}
		return ret;
	}

	public boolean getBoolean(String strProp, boolean def)
	{
		boolean res = def;
		try
		{
			res = getBoolean(strProp);
		}
		catch (Exception e)
		{
		}
		return res;
	}

	public int getInt(String key)
	{
		int ret = 0;
		Object value = this.entries.get(key);
		// Long and Double values are narrowed: 4294967297L gives 1 and 2.9 gives 2.
		if(value instanceof Integer)
			ret = (Integer)value;
		else if(value instanceof Long)
			ret = ((Long)value).intValue();
		else if(value instanceof Double)
			ret = ((Double)value).intValue();
		else
			ret = parseInt(value);
		return ret;
	}

	public int getInt(String strEntry, int def)
	{
		int val = def;
		try
		{
			val = getInt(strEntry);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	public long getLong(String key)
	{
		long ret = 0;
		long value = 0;
		Object entryValue = this.entries.get(key);
		if(entryValue instanceof Long)
			value = (Long)entryValue;
		else if(entryValue instanceof Integer)
			value = ((Integer)entryValue).longValue();
		else if(entryValue instanceof Double)
			value = ((Double)entryValue).longValue();
		else
		{
			// A null or non-string value throws here; getLong(key, def) catches it.
			String strEntry = ((String)entryValue).trim();
	
			int radix = 10;
			// A recognised two-character prefix switches to radix 16 and strips it; otherwise a
			// one-character prefix does the same with one character.
			if (strEntry.startsWith(Base64.regionMatches(11*21, "")))
			{
				radix = 16;
				strEntry = strEntry.substring(2);
			}
			else if (strEntry.startsWith(""))
			{
				radix = 16;
				strEntry = strEntry.substring(1);
			}
			value = (long)Long.parseLong(strEntry, radix);
		}
		ret = value;
		return ret;
	}

	public long getLong(String strProp, long lDef)
	{
		long res = lDef;
		try
		{
			res = getLong(strProp);
		}
		catch (Exception e)
		{
		}
		return res;
	}

	public double getDouble(String key)
	{
		double ret = 0;
		Object value = this.entries.get(key);
		if(value instanceof Double)
			ret = (Double)value;
		else if(value instanceof Long)
			ret = ((Long)value).doubleValue();
		else if(value instanceof Integer)
			ret = ((Integer)value).doubleValue();
		else
			ret = Double.parseDouble((String)value);
		return ret;
	}

	public double getDouble(String strEntry, double def)
	{
		double val = def;
		try
		{
			val = getDouble(strEntry);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	private final int parseInt(Object value)
	{
		int radix = 10;
		// A null value makes trim throw NullPointerException, which callers' defaulting overloads
		// absorb.
		String strEntry = ((String)value).trim();
		if (strEntry.startsWith(JSON.substring("3|", 792/215)))
		{
			radix = 16;
			strEntry = strEntry.substring(2);
		}
		else if (strEntry.startsWith(""))
		{
			radix = 16;
			strEntry = strEntry.substring(1);
		}
		return Long.valueOf(Long.parseLong(strEntry, radix)).intValue(); // parsed as long so values above Integer.MAX_VALUE wrap instead of failing
	}

	// XOR-decodes each character with a mask and a rolling key
	public static String substring(String text, int key)
	{
		char shift = (char)(2 + 2);
		char[] chars;
		int length = (chars = text.toCharArray()).length;
		int index = 0;
		// With shift at 4 this is ((4 << 5) - 1) ^ 32 = 95, so only key bits inside 95 affect each
		// character.
		int mask = (shift << shift + 1) - 1 ^ 32;
		while (index != length)
		{
			int pos;
			// Each character is XORed with mask & key and the key then grows by one; for key 3,
			// 'a' (97) becomes 97 ^ 3 = 98, 'b'. Running the result through again with the same
			// starting key restores the input.
			chars[pos = index] = (char)(chars[pos] ^ mask & key);
			key++;
			index++;
		}
		// Interning returns the pooled instance, so equal results share one String object.
		return String.valueOf(chars, 0, length).intern();
	}

}
