/*
 * Holds a list of AMF values by index and reads or writes it as AMF0 or AMF3, whichever the
 * context is set to. Reading registers the array in the context's object table before its items,
 * so items that refer back to it find the index the writer gave it; writing numbers it the same
 * way through getObjectReference. A null item is stored as a null AMFDataItem, so serialize never
 * meets a null.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF array of values by index (AMF0 strict array, AMF3 array without named members).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(bytes, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add((item == null) ? new AMFDataItem() : item);
	}

	public AMFData get(int index)
	{
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return (index >= 0 && index < items.size()) ? items.remove(index) : null;
	}

	public Object getValue()
	{
		return items;
	}

	public void deserialize(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		try
		{
			int len = 0;
			if (context.isAMF0())
			{
				context.addObject(this);
				len = bytes.getInt();
			}
			else
			{
				// The header may already have been read by AMFData.deserializeInnerObject and
				// handed on through the context; the low bit is shifted out, so a header of 7
				// gives 3 items.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bytes);
				len = header >> 1;
				context.addObject(this);
				// named members are not kept by a plain array: read and drop them
				while (bytes.hasRemaining())
				{
					String key = AMF3Utils.deserializeString(bytes, context);
					if (key.length() == 0)
						break;
					AMFData.deserializeInnerObject(bytes, context);
				}
			}
			// Stops at the end of the buffer, leaving the array shorter than the announced count.
			for (int i = 0; i < len && bytes.hasRemaining(); i++)
				add(AMFData.deserializeInnerObject(bytes, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: ", e);
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(0x0A);
				out.writeInt(items.size());
			}
			else
			{
				out.write(0x09);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Inline form: the count shifted left with the low bit set, so 3 items give 7; the
				// empty string after it ends the list of named members.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: ", e);
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
