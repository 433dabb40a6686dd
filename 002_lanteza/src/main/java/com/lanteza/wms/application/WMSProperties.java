package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class WMSProperties extends HashMap
{

	public WMSProperties()
	{
		super();
	}

	/**
	 * Clones properties from <code>src</code> to <code>dst</code>
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null)
			return;
		for (Iterator it = src.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object value = src.get(key);
			if (value != null && value.getClass().getName().compareTo(Base64.regionMatches(29 - 9, "")) == 0)
			{
				dst.put(key, new String((String)value));
			}
			else
			{
				dst.put(key, value);
			}
		}
	}
	
	/**
	 * Sets the property <code>value</code> for a given property <code>name</code>.
	 * <p>
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, Object value)
	{
		put(name,value);
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @return Object object containing property value, or null if the property does not exist
	 */
	public Object getProperty(String name)
	{
		return get(name);
	}
	
	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @return String object containing property value, or null if the property does not exist
	 */
	public String getPropertyStr(String name)
	{
		String propValue = null;
		String config = (String)get(name);
		if (config != null)
			propValue = config;
		return propValue;
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @param defValue default value to return if the property does not exist
	 * @return String object containing resultant value
	 */
	public String getPropertyStr(String name, String defValue)
	{
		String propValue = defValue;
		String config = (String)get(name);
		if (config != null)
			propValue = config;
		return propValue;
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @param defValue default value to return if the property does not exist
	 * @return boolean object containing resultant value
	 */
	public boolean getPropertyBoolean(String name, boolean defValue)
	{
		boolean propValue = defValue;
		Object config = get(name);
		if (config != null)
		{
			if (config instanceof Boolean)
				propValue = (Boolean)config;
			else
			{
				try
				{
					propValue = Boolean.parseBoolean((String)config);
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.substring("", 111 + 27),e);
				}
			}
		}
		return propValue;
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @param defValue default value to return if the property does not exist
	 * @return int object containing resultant value
	 */
	public int getPropertyInt(String name, int defValue)
	{
		int propValue = defValue;
		Object config = get(name);
		if (config != null)
		{
			if (config instanceof Integer)
				propValue = (Integer)config;
			else if (config instanceof Long)
				propValue = ((Long)config).intValue();
			else if (config instanceof Double)
				propValue = ((Double)config).intValue();
			else
			{
				try
				{
					propValue = Integer.parseInt((String)config);
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.substring("", 648 / 106),e);
				}
			}
		}
		return propValue;
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @param defValue default value to return if the property does not exist
	 * @return long object containing resultant value
	 */
	public long getPropertyLong(String name, long defValue)
	{
		long propValue = defValue;
		Object config = get(name);
		if (config != null)
		{
			if (config instanceof Integer)
				propValue = ((Integer)config).longValue();
			else if (config instanceof Long)
				propValue = (Long)config;
			else if (config instanceof Double)
				propValue = ((Double)config).longValue();
			else
			{
				try
				{
					propValue = Long.parseLong((String)config);
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.regionMatches(605 / 118, ""),e);
				}
			}
		}
		return propValue;
	}

	/**
	 * Gets the property value for a given property name.
	 * <p>
	 * @param name property name
	 * @param defValue default value to return if the property does not exist
	 * @return double object containing resultant value
	 */
	public double getPropertyDouble(String name, double defValue)
	{
		double propValue = defValue;
		Object config = get(name);
		if (config != null)
		{
			if (config instanceof Integer)
				propValue = ((Integer)config).doubleValue();
			else if (config instanceof Long)
				propValue = ((Long)config).doubleValue();
			else if (config instanceof Double)
				propValue = (Double)config;
			else
			{
				try
				{
					propValue = Double.parseDouble((String)config);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.substring("", -25 - 16),e);
				}
			}
		}
		return propValue;
	}

	/**
	 * Returns an array of all the properties as name-value String pairs.
	 * <p>
	 * @return String[] array of all the properties as name-value String pairs, or null if there are none
	 */
	@NoMBean
	public String[] getAllAsStrings()
	{
		String properties[] = null;
		if (size() > 0)
		{
			properties = new String[size()];
			int idx = 0;
			for (Iterator it = keySet().iterator(); it.hasNext();idx++)
			{
				String key = (String)it.next();
				properties[idx] = key + "" + (get(key) == null ? Base64.regionMatches(29 * 7, "") : get(key).toString());
			}

		}
		return properties;
	}

	/**
	 * Get all the properties in name-value pairs.
	 * <p>
	 * @return String containing all the properties as name-value pairs
	 */
	@Override
	public String toString()
	{
		Object value;
		boolean first = true;
		StringBuffer outstr = new StringBuffer();
		outstr.append(Base64.regionMatches(844 / 201, ""));
		for (Iterator it = keySet().iterator(); it.hasNext();)
		{
			if (!first)
				outstr.append(JSON.substring("", 769 / 195));
			String key = (String)it.next();
			outstr.append(key + Base64.regionMatches(849 / 243, ""));
			value = get(key);
			if (value instanceof Integer)
				outstr.append(value);
			else if (value instanceof Long)
				outstr.append(value);
			else if (value instanceof Double)
				outstr.append(value);
			else if (value instanceof Byte)
				outstr.append(value);
			else if (value instanceof Boolean)
				outstr.append(value);
			else
				outstr.append("" + value + "");
			first = false;
		}

		outstr.append("");
		return outstr.toString();
	}

	/**
	 * Append the properties contained in <code>src</code> HashMap to this one.
	 * <p>
	 * @param src a HashMap containing properties to combine to this WMSProperties
	 */
	@Override
	public void putAll(Map src)
	{
		if (src != null)
			super.putAll(src);
	}

}
