/*
 * Wraps one scalar AMF value with its type and writes it in AMF0 or AMF3 form, switching on the
 * type field rather than on the Java class of the value. The number, boolean and string views
 * convert between kinds, so a value can be read as another type than it was stored. Null strings
 * and dates become a null item, and integers of every width are stored as Double.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number (Double), boolean, string, date, XML text, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
		{
			type = DATA_TYPE_NULL;
		}
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double) value);
	}

	public AMFDataItem(long value)
	{
		// A long is kept as the nearest double, so values beyond 2^53 may lose their lowest
		// digits.
		this((double) value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
		{
			type = DATA_TYPE_NULL;
		}
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	/**
	 * An item read from its AMF0 bytes (type marker and body).
	 */
	public AMFDataItem(byte[] bytes)
	{
		type = DATA_TYPE_NULL;
		// Anything read other than a simple value, such as an object, leaves this item of null
		// type with no value.
		AMFData data = AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), AMFData.createContextDeserialize());
		if (data instanceof AMFDataItem)
		{
			type = data.getType();
			value = data.getValue();
		}
		else
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem: bytes don't hold a simple value");
		}
	}

	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	static AMFDataItem createXML(String xml)
	{
		// The type is set after construction, so the text is held as a string but written with the
		// XML markers.
		AMFDataItem item = new AMFDataItem(xml);
		item.type = DATA_TYPE_XML;
		return item;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		// A date counts as its milliseconds since the epoch; a string that is not a number, and a
		// null value, count as 0.
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public long longValue()
	{
		if (value instanceof String)
		{
			try
			{
				// Parsing as long first keeps every digit of large integer strings; 2.9 falls
				// through to the double path and truncates to 2.
				return Long.parseLong(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				// not an integer: read it as a double below
			}
		}
		return (long) doubleValue();
	}

	public int intValue()
	{
		return (int) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String) value).trim());
		return false;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: ", e);
		}
	}

	private void serializeAMF0(DataOutputStream out) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(0x00);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(0x01);
				out.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] buf = ((String) value).getBytes(StandardCharsets.UTF_8);
				// The limit counts UTF-8 bytes, not characters: 40000 two-byte characters make
				// 80000 bytes and take the form with a 32 bit length.
				if (buf.length > 0xFFFF)
				{
					out.write(0x0C);
					out.writeInt(buf.length);
				}
				else
				{
					out.write(0x02);
					out.writeShort(buf.length);
				}
				out.write(buf);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(0x0B);
				out.writeDouble(((Date) value).getTime());
				out.writeShort(0);
				break;
			case DATA_TYPE_XML:
			{
				byte[] buf = ((String) value).getBytes(StandardCharsets.UTF_8);
				out.write(0x0F);
				out.writeInt(buf.length);
				out.write(buf);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(0x06);
				break;
			// Null items and any type not listed above are written with this marker.
			default:
				out.write(0x05);
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				// Whole numbers from -0x10000000 to 0x0FFFFFFF go out as AMF3 integers, everything
				// else as a double: 5.0 takes the integer form, 2.5 and NaN fail the rint test,
				// and -0.0 is caught by 1 / d being negative so its sign survives.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					out.write(0x04);
					AMF3Utils.serializeInt(out, (int) d);
				}
				else
				{
					out.write(0x05);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? 0x03 : 0x02);
				break;
			case DATA_TYPE_STRING:
				out.write(0x06);
				context.writeString(out, (String) value);
				break;
			case DATA_TYPE_DATE:
			{
				out.write(0x08);
				// Dates and XML are numbered by the identity of this item, so the same item
				// written twice becomes a reference, while two items with equal values are each
				// written inline.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
				}
				else
				{
					AMF3Utils.serializeInt(out, 0x01);
					out.writeDouble(((Date) value).getTime());
				}
				break;
			}
			case DATA_TYPE_XML:
			{
				out.write(0x07);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
				}
				else
				{
					byte[] buf = ((String) value).getBytes(StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(out, (buf.length << 1) | 0x01);
					out.write(buf);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(0x00);
				break;
			default:
				out.write(0x01);
		}
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
