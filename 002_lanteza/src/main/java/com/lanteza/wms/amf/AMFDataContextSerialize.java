/*
 * Records what one AMF write has already put out, so repeated objects and strings can be written
 * as AMF3 references. Objects are matched by identity, so two equal but distinct objects are each
 * written inline, while strings are matched by equality. The target encoding is kept apart from
 * the encoding being written and is never changed by setObjectEncoding.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialisation: the encoding wanted by the receiver (target), the encoding
 * being written now (0: AMF0, 3: AMF3) and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int targetEncoding = 0;
	private int objectEncoding = 0;
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.targetEncoding = objectEncoding;
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * Each switch into AMF3 starts a new AMF3 value with empty reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != this.objectEncoding && objectEncoding > 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Returns the AMF3 reference index of an object already written, or -1 after adding it
	 * to the table (the caller then writes it inline).
	 */
	public int getObjectReference(Object obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// Indexes count from 0 in the order objects are first seen: the first gets 0, the second
		// 1.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (without type marker), as a reference where it was written before.
	 */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty and null strings never enter the table; they are always written as a zero length
		// string.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer ref = strings.get(value);
		if (ref != null)
		{
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		strings.put(value, Integer.valueOf(strings.size()));

		byte[] buf = value.getBytes(StandardCharsets.UTF_8);
		// First use of ab: header (2 << 1) | 1 = 5, then its two bytes; a later use, as index 0,
		// writes only header 0.
		AMF3Utils.serializeInt(out, (buf.length << 1) | 0x01);
		out.write(buf);
	}
}
