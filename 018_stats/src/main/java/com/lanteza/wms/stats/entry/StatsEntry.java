/*
 * Holds one time-stamped sample whose values are a plain int array, serialized to JSON as dateTime
 * and data.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.JodaTimeSerializer;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

/**
 * One sample of statistics: its time and its fields (the subclasses name the fields).
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntry
{
	/**
	 * Auto-detection is off for the class, so only fields marked JsonProperty are serialized;
	 * getters such as getFieldCount add nothing to the JSON.
	 */
	@JsonProperty("dateTime")
	@JsonSerialize(using = JodaTimeSerializer.class)
	protected DateTime dateTime = null;

	/**
	 * Starts as an empty array so getFieldCount and toString work before any data is set; both
	 * need the array to be non-null.
	 */
	@JsonProperty("data")
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int[] getFieldData()
	{
		return data;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show in this entry.
	 */
	public void setFieldData(int[] data)
	{
		this.data = data;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	@Override
	public String toString()
	{
		// For data {3,5} this builds "dateTime:" plus the time, then " data:3,5"; the first value
		// gets no leading comma.
		StringBuilder ret = new StringBuilder("dateTime:" + dateTime + " data:");
		for (int i = 0; i < data.length; i++)
			ret.append(i == 0 ? "" : ",").append(data[i]);
		return ret.toString();
	}
}
