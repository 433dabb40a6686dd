/*
 * Base of the AMF value classes, and the reader that dispatches on a type marker to build them.
 * deserializeInnerObject reads AMF0 markers, or AMF3 markers when the context says so. The shared
 * context holds the AMF3 string and object tables and the current encoding, so values must be read
 * in stream order through one context. Types that AMF0 lacks are mapped onto the closest AMF0 type
 * code.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One AMF value. The type codes are the AMF0 type markers; values read from AMF3 are mapped
 * onto them (integers and doubles are numbers, arrays are arrays or mixed arrays, and so on).
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_MIXED_ARRAY = 0x08;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	public static final int DATA_TYPE_XML = 0x0F;
	public static final int DATA_TYPE_BYTEARRAY = 0x2C;

	/**
	 * Undefined until a subclass sets it.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True where a value is better sent as AMF3 to a receiver that reads AMF3: the complex
	 * values, and byte arrays, which AMF0 can't carry at all.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		return (data instanceof AMFDataObj) || (data instanceof AMFDataArray) || (data instanceof AMFDataByteArray);
	}

	/**
	 * Reads one value (type marker and body) in the context's current encoding. An AMF0
	 * "switch to AMF3" marker (0x11) switches the context to AMF3 for that value.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		// An exhausted buffer gives null instead of an exception.
		if (!bytes.hasRemaining())
			return null;

		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(bytes, context);

		int marker = bytes.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
				return new AMFDataItem(bytes.getDouble());
			case 0x01:
				return new AMFDataItem(bytes.get() != 0);
			case 0x02:
				// Short strings carry an unsigned 16-bit length; markers 0x0C and 0x0F below use a
				// 32-bit length.
				return new AMFDataItem(readUTF8(bytes, bytes.getShort() & 0xFFFF));
			case 0x03:
				return new AMFDataObj(bytes, context);
			case 0x05:
				return new AMFDataItem();
			case 0x06:
			case 0x0D:
				return AMFDataItem.createUndefined();
			case 0x07:
				// Marker 0x07 is a 16-bit index into the context's object table.
				return context.getObject(bytes.getShort() & 0xFFFF);
			case 0x08:
				return new AMFDataMixedArray(bytes, context);
			case 0x0A:
				return new AMFDataArray(bytes, context);
			case 0x0B:
			{
				double time = bytes.getDouble();
				bytes.getShort(); // time zone, unused
				// The double is milliseconds since 1970; the time zone field is read only to move
				// past it.
				return new AMFDataItem(new Date((long) time));
			}
			case 0x0C:
				return new AMFDataItem(readUTF8(bytes, bytes.getInt()));
			case 0x0F:
				return AMFDataItem.createXML(readUTF8(bytes, bytes.getInt()));
			case 0x10:
			{
				// A typed object: the class name is read to move past it, then the body is read
				// like an anonymous object.
				readUTF8(bytes, bytes.getShort() & 0xFFFF); // class name, not kept
				return new AMFDataObj(bytes, context);
			}
			case 0x11:
			{
				// The switch covers one value only; the encoding is set back to 0 so the next
				// marker is read as AMF0 again.
				context.setObjectEncoding(3);
				AMFData ret = deserializeInnerObjectAMF3(bytes, context);
				context.setObjectEncoding(0);
				return ret;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF0 type: " + marker);
		}
		return null;
	}

	private static AMFData deserializeInnerObjectAMF3(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		int marker = bytes.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
				return AMFDataItem.createUndefined();
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
			{
				int value = AMF3Utils.deserializeInt(bytes);
				// The U29 is signed in 29 bits: 0x1FFFFFFF becomes -1, while 0x0FFFFFFF stays
				// 268435455.
				if ((value & 0x10000000) != 0)
					value -= 0x20000000;
				return new AMFDataItem(value);
			}
			case 0x05:
				return new AMFDataItem(bytes.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(bytes, context));
			default:
				break;
		}

		// the rest are objects: inline (low bit set) or a reference into the object table
		int header = AMF3Utils.deserializeInt(bytes);
		if ((header & 0x01) == 0)
			return context.getObject(header >> 1);

		switch (marker)
		{
			case 0x07:
			case 0x0B:
			{
				AMFData ret = AMFDataItem.createXML(readUTF8(bytes, header >> 1));
				// Added to the object table so later references by index resolve to this value.
				context.addObject(ret);
				return ret;
			}
			case 0x08:
			{
				AMFData ret = new AMFDataItem(new Date((long) bytes.getDouble()));
				context.addObject(ret);
				return ret;
			}
			case 0x09:
			{
				// an empty associative part (a single 0x01) makes a plain array
				context.setIntData(header);
				if (bytes.hasRemaining() && (bytes.get(bytes.position()) & 0xFF) == 0x01)
					return new AMFDataArray(bytes, context);
				return new AMFDataMixedArray(bytes, context);
			}
			case 0x0A:
				context.setIntData(header);
				return new AMFDataObj(bytes, context);
			case 0x0C:
			{
				// The length is header >> 1, so header 0x0B gives 5 bytes.
				byte[] data = new byte[header >> 1];
				bytes.get(data);
				AMFData ret = new AMFDataByteArray(data);
				context.addObject(ret);
				return ret;
			}
			default:
				// An unknown marker gives null, with the buffer just past the marker and header.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF3 type: " + marker);
		}
		return null;
	}

	protected static String readUTF8(ByteBuffer bytes, int len)
	{
		// Throws BufferUnderflowException if fewer than len bytes remain.
		byte[] buf = new byte[len];
		bytes.get(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}
}
