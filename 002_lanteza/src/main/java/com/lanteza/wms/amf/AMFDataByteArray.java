/*
 * Holds raw bytes as an AMF3 byte array value and writes them; nothing here reads one, and a null
 * array is kept as an empty one.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * An AMF3 ByteArray. AMF0 has no such type: written in an AMF0 context it is preceded by
 * the switch to AMF3 marker (0x11), as AMF0 allows for any value.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_BYTEARRAY;
		this.data = (data == null) ? new byte[0] : data;
	}

	public Object getValue()
	{
		return data;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			AMFDataContextSerialize amf3Context = context;
			if (context.isAMF0())
			{
				out.write(0x11);
				// References are then looked up in the AMF3 context from
				// AMFData.createContextSerialize, not in the AMF0 context passed in.
				amf3Context = AMFData.createContextSerialize(3);
			}
			out.write(0x0C);
			int ref = amf3Context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
			}
			else
			{
				// Inline form: the length shifted left with the low bit set, so 4 bytes give 9,
				// then the bytes.
				AMF3Utils.serializeInt(out, (data.length << 1) | 0x01);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: ", e);
		}
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}
