/*
 * Holds an ordered sequence of AMFData values and converts it to and from a flat byte stream in
 * which items sit back to back, with no count or terminator. Reading parses items until the buffer
 * is used up, and writing emits each item in turn; in both cases the same context object is passed
 * to every item. Both paths reset the context's object encoding to 0 after each item, so an
 * encoding switch covers one item only. The typed add, set and get helpers wrap values in
 * AMFDataItem or unwrap them, and the getters return null, 0 or false for an index past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list meant to hold only AMFData elements. getValue returns this same list, so changes
	 * made through the returned value change this object.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		// Every constructor sets type code 10 before any parsing, so the object reports that type
		// even if deserialization fails.
		type = 10;
	}

	public AMFDataList(byte[] bytes)
	{
		type = 10;
		// Parsed items are appended to the list, and deserialize never clears it, so calling it
		// again on the same object adds more items.
		deserialize(ByteBuffer.wrap(bytes));
	}

	public AMFDataList(byte[] bytes, int start, int end)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(bytes, start, end));
	}

	public AMFDataList(ByteBuffer bytes)
	{
		type = 10;
		deserialize(bytes);
	}

	public AMFDataList(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(bytes, context);
	}

	public AMFData remove(int index)
	{
		// An index at or past the end returns null instead of throwing, but a negative index still
		// reaches List.remove and throws IndexOutOfBoundsException.
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String value)
	{
		// Each String, number, Date and boolean overload wraps its value in a new AMFDataItem. The
		// indexed forms insert and shift later items, and they throw for an index outside 0..size.
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData item)
	{
		// The set overloads replace an element in place and, unlike get, throw for an index
		// outside 0..size-1.
		items.set(index, item);
	}

	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public int getType(int index)
	{
		try
		{
			// Returns -1 for an index past the end, for a null element, or when an exception is
			// caught, such as for a negative index. Only the exception case is logged.
			if (index >= items.size())
				return -1;
			AMFData item = (AMFData) items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(305 / 44, ""), e);
		}

		return -1;
	}

	public AMFData get(int index)
	{
		try
		{
			// A negative index throws inside the try and ends up logged, with null returned.
			if (index >= items.size())
				return null;
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(-40 - 61, ""), e);
		}

		return null;
	}

	public String getString(int index)
	{
		// Each typed getter casts to AMFDataItem, so an element of another AMFData type, such as a
		// nested AMFDataList, throws ClassCastException instead of returning the default.
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.toString() : null);
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.intValue() : 0);
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.longValue() : 0);
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.doubleValue() : 0);
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.floatValue() : 0);
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.shortValue() : 0);
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.byteValue() : 0);
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null ? item.booleanValue() : false);
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		// Only an item whose type is 11 has its value cast to Date. An item of any other type, or
		// a missing index, gives null.
		return (Date) (item != null ? item.getType() == 11 ? item.getValue() : null : null);
	}

	public AMFDataObj getObject(int index)
	{
		// The cast is unchecked, so an element that is not an AMFDataObj throws
		// ClassCastException; a missing index gives null.
		return (AMFDataObj) get(index);
	}

	public void deserialize(ByteBuffer bytes)
	{
		deserialize(bytes, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		try
		{
			// Reads up to the buffer's limit, so the buffer must hold nothing but list items; any
			// trailing bytes are parsed as more items.
			while (bytes.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(bytes, context);
				// A null item is logged and skipped, so size can end up smaller than the number of
				// encoded items.
				if (item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.substring("", 42 + 58));
				// Resets after every item, so an encoding switch met while reading one item does
				// not carry into the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception stops parsing. Items read before it stay in the list, and the error is
			// logged, not rethrown.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.regionMatches(33 * 11, "") + bytes.position() + "" + bytes.limit() + JSON.substring("", 396 / 95), e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.substring("", -40 - 15) + DebugUtils.formatBytes(bytes.array()) + Base64.regionMatches(15 + 12, ""));
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream out, int targetEncoding)
	{
		serialize(out, AMFData.createContextSerialize(targetEncoding), null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] prefixBytes)
	{
		try
		{
			// Prefix bytes are written before any item, with no length or marker added.
			if (prefixBytes != null)
				out.write(prefixBytes);
			int targetEncoding = context.getTargetEncoding();
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				AMFData item = (AMFData) iter.next();
				// The marker is written only when the current encoding is below the target and
				// triggerAMF3Switch accepts the item. Example: with target 3, encoding reset to 0
				// and an item that triggers, byte 17 is written and the item is then serialized
				// with encoding 3.
				if ((context.getObjectEncoding() < targetEncoding) && triggerAMF3Switch(item))
				{
					// marker that switches the following item to AMF3
					out.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				item.serialize(out, context);
				// Resetting here makes the next item be judged again for the switch.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// A write error is logged and ends the loop; bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(673 / 138, ""), e);
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int targetEncoding)
	{
		return serialize(AMFData.createContextSerialize(targetEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		return (serialize(context, null));
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] prefixBytes)
	{
		// Collects the output in memory. After a logged write error, the returned array holds only
		// what was written before the error.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), context, prefixBytes);
		return out.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 959 / 249));
		Iterator iter = items.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			AMFData itm = (AMFData) iter.next();
			// Each line is built from the index, one of two separators chosen by whether the
			// item's type is 3, the item's own toString and a newline.
			if (itm.getType() == 3)
				sb.append("" + i + JSON.substring("", 53 + 7) + itm.toString() + "\n");
			else
				sb.append("" + i + JSON.substring("", 876 / 176) + itm.toString() + "\n");
			i++;
		}
		return sb.toString();
	}
}
