/*
 * Holds named AMF values and reads or writes them as an AMF0 or AMF3 object, whichever the context
 * is set to. The map serves lookup by key and the order list serves key order and access by index;
 * every key is in both once, and put on an existing key keeps its place. Reading registers the
 * object in the context before its members so back references match the writer's numbering. The
 * writers produce what the readers expect: AMF0 ends with an empty key and the end marker, AMF3
 * with an empty key after anonymous dynamic traits.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members, kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(bytes, context);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		// A copy, so callers may change it without touching the key order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return (index >= 0 && index < order.size()) ? order.get(index) : null;
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return (key != null) ? members.get(key) : null;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData value = members.get(key);
		return (value instanceof AMFDataObj) ? (AMFDataObj) value : null;
	}

	public String getString(String key)
	{
		AMFData value = members.get(key);
		if (value == null || value.getType() == DATA_TYPE_NULL || value.getType() == DATA_TYPE_UNDEFINED)
			return null;
		// Numbers come back as their Double text, so 5 reads as 5.0.
		return value.toString();
	}

	public int getInt(String key)
	{
		AMFData value = members.get(key);
		// Objects, arrays and missing keys all give 0.
		return (value instanceof AMFDataItem) ? ((AMFDataItem) value).intValue() : 0;
	}

	public void put(String key, AMFData value)
	{
		if (!members.containsKey(key))
			order.add(key);
		// Null is stored as a null item, so serialize can call every member without a null check.
		members.put(key, (value == null) ? new AMFDataItem() : value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public Object getValue()
	{
		return members;
	}

	/**
	 * After a zero length key: true (and the marker read) where the AMF0 object end marker follows.
	 */
	protected boolean isObjEnd(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		// Peeks without moving the position, so a zero length key not followed by the end marker
		// is read on as an empty key.
		if (bytes.hasRemaining() && bytes.get(bytes.position()) == 0x09)
		{
			bytes.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer bytes)
	{
		deserialize(bytes, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
				deserializeAMF0(bytes, context);
			else
				deserializeAMF3(bytes, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: position: " + bytes.position() + " limit: " + bytes.limit(), e);
		}
	}

	private void deserializeAMF0(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		context.addObject(this);
		// Needs a two byte key length plus at least one more byte; fewer bytes end the loop
		// without error.
		while (bytes.remaining() >= 3)
		{
			int keylen = bytes.getShort() & 0xFFFF;
			if (keylen == 0 && isObjEnd(bytes, context))
				break;
			String key = readUTF8(bytes, keylen);
			AMFData value = AMFData.deserializeInnerObject(bytes, context);
			// A value that can't be read ends the object, keeping the members read so far.
			if (value == null)
			{
				WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: no value for key: " + key);
				break;
			}
			put(key, value);
		}
	}

	private void deserializeAMF3(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		// Header bits, lowest first: bit 1 set means traits follow inline, then bit 2 is
		// externalizable, bit 3 dynamic, and the rest counts sealed names; 0x0B, as written below,
		// is inline dynamic traits with no sealed names. With bit 1 clear, header >> 2 indexes the
		// traits table.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bytes);

		AMFDataContextDeserialize.Traits traits = null;
		if ((header & 0x02) == 0)
		{
			traits = context.getTraits(header >> 2);
		}
		else
		{
			traits = new AMFDataContextDeserialize.Traits();
			traits.externalizable = (header & 0x04) != 0;
			traits.dynamic = (header & 0x08) != 0;
			traits.className = AMF3Utils.deserializeString(bytes, context);
			int count = header >> 4;
			for (int i = 0; i < count; i++)
				traits.names.add(AMF3Utils.deserializeString(bytes, context));
			context.addTraits(traits);
		}

		// Added even when the traits are unknown, so later reference indexes stay in step.
		context.addObject(this);
		if (traits == null)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: unknown AMF3 traits reference");
			return;
		}
		if (traits.externalizable)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable AMF3 class not supported: " + traits.className);
			// The body can't be parsed here, so the position moves to the limit and the rest of
			// the buffer counts as consumed.
			bytes.position(bytes.limit());
			return;
		}

		// Sealed members carry no keys in the bytes; they come in the order of the traits names.
		for (String key : traits.names)
			put(key, AMFData.deserializeInnerObject(bytes, context));

		if (traits.dynamic)
		{
			while (bytes.hasRemaining())
			{
				String key = AMF3Utils.deserializeString(bytes, context);
				if (key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(bytes, context));
			}
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int targetEncoding)
	{
		serialize(out, AMFData.createContextSerialize(targetEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(0x03);
				for (String key : order)
				{
					byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
					out.writeShort(keyBytes.length);
					out.write(keyBytes);
					members.get(key).serialize(out, context);
				}
				// An empty key and the end marker close the object; isObjEnd looks for this pair
				// when reading.
				out.writeShort(0);
				out.write(0x09);
			}
			else
			{
				out.write(0x0A);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// inline anonymous dynamic object without sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				AMF3Utils.serializeZeroLengthString(out);
				for (String key : order)
				{
					// An empty key would read back as the end of the dynamic members, so it is
					// left out.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: ", e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		Iterator<String> iter = order.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			AMFData item = members.get(key);
			sb.append(key + ": ");
			if (item != null && (item.getType() == DATA_TYPE_STRING || item.getType() == DATA_TYPE_XML))
				sb.append("\"" + item.toString() + "\"");
			else
				sb.append(String.valueOf(item));
			if (iter.hasNext())
				sb.append(", ");
		}
		sb.append("}");
		return sb.toString();
	}
}
