/*
 * Carries the state shared by every reader of one AMF message: the encoding in force, the tables
 * through which later values refer back to earlier objects, strings and traits by index, and a
 * one-shot header integer. Reference indexes follow the order of the add calls, so a reader must
 * add each object before reading what it contains, matching the writer's numbering.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialisation: the encoding being read (0: AMF0, 3: AMF3), the reference
 * tables of both encodings and the AMF3 header integer already read by
 * AMFData.deserializeInnerObject for the object it hands on.
 */
public class AMFDataContextDeserialize
{
	/**
	 * AMF3 traits: the class name, the sealed member names and whether more (dynamic)
	 * members follow.
	 */
	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> names = new ArrayList<String>();
	}

	private int objectEncoding = 0;
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intDataValue = 0;

	/**
	 * Each switch into AMF3 starts a new AMF3 value with empty reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		// Only a change to a nonzero encoding clears the AMF3 tables; the AMF0 object table is
		// never cleared here, and going back to AMF0 keeps the AMF3 tables until the next switch.
		if (objectEncoding != this.objectEncoding && objectEncoding > 0)
		{
			amf3Objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			amf0Objects.add(obj);
		else
			amf3Objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		return (index >= 0 && index < objects.size()) ? objects.get(index) : null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// An unknown index gives the empty string, not null.
		return (index >= 0 && index < strings.size()) ? strings.get(index) : "";
	}

	public void addTraits(Traits value)
	{
		traits.add(value);
	}

	public Traits getTraits(int index)
	{
		return (index >= 0 && index < traits.size()) ? traits.get(index) : null;
	}

	public void setIntData(int value)
	{
		intData = true;
		intDataValue = value;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}
