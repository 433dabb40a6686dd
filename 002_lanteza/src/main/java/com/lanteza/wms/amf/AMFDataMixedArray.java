/*
 * Reads and writes an associative array whose entries live in the inherited members map and order
 * list. The context's isAMF0 flag chooses between two wire layouts. In the non-AMF0 layout a dense
 * count comes first, then named entries ending with an empty key, then dense values keyed by their
 * index as strings. In the AMF0 layout a 4-byte count is followed by length-prefixed keys and
 * values until an end check. Writing rebuilds the same split from order: keys "0", "1" and so on,
 * running from 0 without a gap, become dense entries, and every other key becomes a named entry.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		// Every constructor sets type code 8 before parsing.
		type = 8;
	}

	public AMFDataMixedArray(byte[] bytes)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(bytes));
	}

	public AMFDataMixedArray(byte[] bytes, int start, int end)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(bytes, start, end));
	}

	public AMFDataMixedArray(ByteBuffer bytes)
	{
		type = 8;
		deserialize(bytes);
	}

	public AMFDataMixedArray(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		type = 8;
		deserialize(bytes, context);
	}

	public void deserialize(ByteBuffer bytes)
	{
		deserialize(bytes, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		try
		{
			// The context chooses the layout, so the caller must set its encoding before this
			// call.
			if (!context.isAMF0())
			{
				int i = 0;
				int len = 0;
				// A header already read by the caller is taken from the context instead of from
				// the buffer.
				if (context.isIntData())
					len = context.clearIntData();
				else
					len = AMF3Utils.deserializeInt(bytes);

				// A clear low bit is only logged, and parsing goes on as if the header were
				// inline. Example: header 7 has low bit 1 and gives a dense count of 3.
				if ((len & 0x01) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.regionMatches(-38 - -47, ""));

				len >>= 1;

				context.addObject(this);
				// associative part, terminated by an empty key
				while (true)
				{
					String key = AMF3Utils.deserializeString(bytes, context);
					if (key.length() == 0)
						break;

					AMFData value = AMFData.deserializeInnerObject(bytes, context);

					if (value != null)
					{
						// When a key repeats, it moves to the end of order and the map keeps the
						// last value.
						members.put(key, value);
						order.remove(key);
						order.add(key);
					}
				}

				// dense part, keyed by index
				for (i = 0; i < len; i++)
				{
					AMFData value = AMFData.deserializeInnerObject(bytes, context);
					if (value != null)
					{
						String key = new String(i + "");
						members.put(key, value);
						order.remove(key);
						// Inserting at position i puts dense keys ahead of named ones. Example:
						// named keys a and b, then dense 0 and 1, give the order 0, 1, a, b.
						order.add(i, key);
					}
				}
			}
			else
			{
				context.addObject(this);
				// The 4-byte count is read and dropped; entries are read until the end check
				// instead.
				bytes.getInt();
				while (true)
				{
					// Fewer than 3 bytes left ends the loop even without an end marker.
					if (bytes.remaining() < 3)
						break;

					int keylen = BufferUtils.getUnsignedShort(bytes);

					// A zero-length key ends the array only when isObjEnd confirms it; otherwise
					// the empty string becomes a key.
					if ((keylen == 0) && isObjEnd(bytes, context))
						break;
					String key = null;
					if (keylen > 0)
					{
						byte keybuf[] = new byte[keylen];

						bytes.get(keybuf);
						key = new String(keybuf, JSON.substring("", 47 * 59));
					}
					else
					{
						key = new String();
					}

					AMFData value = AMFData.deserializeInnerObject(bytes, context);

					if (value != null)
					{
						members.put(key, value);
						// Unlike the non-AMF0 path, a repeated key is appended to order again
						// without removing the earlier one.
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.substring("", 796 / 124));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown, and entries read so far stay in members.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches(9 - -47, "") + bytes.capacity() + "" + bytes.position() + Base64.regionMatches(1104 / 201, ""), e);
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
			if (!context.isAMF0())
			{
				out.write(9);

				// When a reference exists, only ref shifted left with a low bit of 0 is written.
				// Example: ref 2 writes 4.
				int ref = context.getObjectReference(this);
				if (ref < 0)
				{
					// Works on a copy, so removing the dense keys leaves order untouched.
					List ol = new ArrayList(order);
					int cnt = 0;
					int olsize = ol.size();
					// Counts keys 0, 1, 2 and so on while they run without a gap. Example: order
					// 0, 1, 3, x gives cnt 2 and leaves 3 and x as named entries.
					for (int i = 0; i < olsize; i++)
					{
						String key = "" + i;
						if (ol.contains(key))
						{
							ol.remove(key);
							cnt++;
						}
						else
						{
							break;
						}
					}

					// The header is the dense count shifted left with a low bit of 1, so cnt 2
					// writes 5.
					AMF3Utils.serializeInt(out, (cnt << 1) | 0x01);

					Iterator iter = ol.iterator();

					while (iter.hasNext())
					{
						String key = (String) iter.next();
						context.writeString(out, key);
						AMFData value = (AMFData) members.get(key);
						value.serialize(out, context);
					}

					// The empty string ends the named part, which is where the reader's key loop
					// stops.
					AMF3Utils.serializeZeroLengthString(out);

					for (int i = 0; i < cnt; i++)
					{
						String key = "" + i;
						AMFData value = (AMFData) members.get(key);
						value.serialize(out, context);
					}
				}
				else
				{
					AMF3Utils.serializeInt(out, ref << 1);
				}
			}
			else
			{
				out.write(8);
				// The count is one more than the largest integer key, or 0 if no key parses.
				// Example: keys 0, 5 and name give 6.
				int maxIntKey = 0;
				boolean foundIntKey = false;
				Iterator iter = order.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					try
					{
						int intKey = Integer.parseInt(key);
						if (intKey > maxIntKey)
							maxIntKey = intKey;
						foundIntKey = true;
					}
					catch (Exception e)
					{
					}
				}
				if (foundIntKey)
					maxIntKey++;

				out.writeInt(maxIntKey);
				iter = order.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					// writeUTF puts a 2-byte length before the key, which matches the unsigned
					// short the reader takes as the key length.
					out.writeUTF(key);
					AMFData item = (AMFData) members.get(key);
					item.serialize(out, context);
				}
				// A zero-length key followed by the byte 9 closes the entries.
				out.writeShort(0);
				out.write(9);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.substring("", 63 * 53), e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 43 * 49));
		Iterator i = order.iterator();
		int pos = 0;
		while (i.hasNext())
		{
			String key = (String) i.next();
			AMFData item = (AMFData) members.get(key);
			if (pos > 0)
				sb.append(JSON.substring("", 830 / 160));
			// Types 2, 11, 15 and 34 use one separator between key and value, and every other type
			// uses another.
			switch (item.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + Base64.regionMatches(36 + 24, "") + item.toString() + "");
					break;
				default:
					sb.append(key + Base64.regionMatches(15 * 31, "") + item.toString());
			}
			pos++;
		}
		sb.append("");
		return sb.toString();
	}
}
