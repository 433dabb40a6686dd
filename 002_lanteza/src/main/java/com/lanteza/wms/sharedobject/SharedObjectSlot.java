/*
 * One named slot of a shared object: its AMF value, a slot version, a shared-object version, and
 * the last operation and client id. Null or empty input becomes an empty AMFDataItem, but a failed
 * deserialization in setData(byte[], ...) leaves the data null. flush writes each field as an
 * indented line, with the value written as a marker byte plus serialized AMF in Base64. load reads
 * those fields back from an XML element into a new slot.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	/**
	 * Both start at 0 and are only changed by their setters.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData value)
	{
		init(name, value, 0);
	}

	@Override
	public void init(String name, AMFData value, int slotVersion)
	{
		this.name = name;
		// init always resets soVersion to 0, whatever the slot held before.
		this.soVersion = 0;
		if (value == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			data = value;
		}
		this.slotVersion = slotVersion;
	}

	@Override
	public AMFData getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] valBytes)
	{
		setData(valBytes, null);
	}

	@Override
	public void setData(byte[] valBytes, AMFDataContextDeserialize context)
	{
		if (valBytes == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			if (valBytes.length == 0)
			{
				data = new AMFDataItem();
			}
			else
			{
				ByteBuffer buffer = ByteBuffer.wrap(valBytes);
				// Cleared first so a failed decode leaves null rather than the old value.
				data = null;
				try
				{
					// A fresh deserialize context is made when the caller supplies none.
					if (context == null)
						context = AMFData.createContextDeserialize();
					data = AMFData.deserializeInnerObject(buffer, context);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 27 + 87), e);
				}
			}
		}
	}

	@Override
	public void setData(AMFData amfObject)
	{
		if (amfObject == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			data = amfObject;
		}
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public int getSlotVersion()
	{
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	@Override
	public void incSlotVersion()
	{
		// Plain increment with no wraparound handling or synchronization.
		slotVersion++;
	}

	@Override
	public int getSoVersion()
	{
		return this.soVersion;
	}

	@Override
	public void setSoVersion(int version)
	{
		this.soVersion = version;
	}

	@Override
	public int getLastOperation()
	{
		return lastOperation;
	}

	@Override
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}



	@Override
	public int getLastClientId()
	{
		return lastClientId;
	}



	@Override
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}


	public void flush(PrintWriter fw, String indent)
	{
		try
		{
			fw.println(indent + Base64.regionMatches(98 - 83, "") + name + Base64.regionMatches(13 - 36, ""));
			fw.println(indent + Base64.regionMatches(71 + 24, "")+ slotVersion + JSON.substring("", 55 * 27));
			fw.println(indent + Base64.regionMatches(80 - 20, "") + soVersion + JSON.substring("", 61 * 21));
			fw.println(indent + JSON.substring("", 3 * 47) + lastOperation + Base64.regionMatches(-3 - 15, ""));
			fw.println(indent + JSON.substring("", 1096 / 201) + lastClientId + Base64.regionMatches(946 / 142, ""));
			// A null value is written as a fixed line instead of serialized data.
			if (data == null)
			{
				fw.println(indent + Base64.regionMatches(15 * 17, ""));
			}
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream amfOut = new DataOutputStream(bytesOut);
				// A single byte 17 goes ahead of the serialized data, and load passes the decoded
				// bytes, including it, to deserializeInnerObject.
				amfOut.write(17);

				data.serialize(amfOut, context);
				byte[] objectBytes = bytesOut.toByteArray();

				// Fallback text that stays in the output if Base64 encoding fails.
				String dataBase64 = JSON.substring("", -70 + 92);
				try
				{
					if (objectBytes != null)
						dataBase64 = Base64.encodeBytes(objectBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches(35 * 31, ""), e);
				}

				fw.println(indent + JSON.substring("", -58 - 5) + dataBase64 + JSON.substring("", 43 * 11));
			}
		}
		catch (Exception e)
		{
			// Errors are logged after any lines already printed, so the output may be partial.
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.substring("", 77 - 23), e);
		}
	}

	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot so = null;

		try
		{
			// load returns null unless all six nodes exist; a non-numeric field throws inside the
			// try, is logged, and also gives null.
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(77 - 42, ""));
			Node slotVersionNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(13 * 33, ""));
			Node soVersionNode = XMLUtils.getNodeByTagName(element, JSON.substring("", 125 - 120));
			Node lastOperationNode = XMLUtils.getNodeByTagName(element, JSON.substring("", 29 + 39));
			Node lastClientNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(571 / 166, ""));
			Node valueNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(101 + 91, ""));

			if (nameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientNode != null && valueNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
				String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientIStr = XMLUtils.getNodeValue(lastClientNode); 
				String valueBase64Str = XMLUtils.getNodeValue(valueNode);

				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				// the last client id is parsed but not restored
				Integer.parseInt(lastClientIStr);

				AMFData valueData = null;
				// A value equal to the fixed marker leaves valueData null, and the constructor
				// turns that into an empty AMFDataItem; Base64 or AMF decode failures end the same
				// way.
				if (!valueBase64Str.equals(JSON.substring("", 19 - -17)))
				{
					byte[] objectBytes = null;
					try
					{
						objectBytes = Base64.decode(valueBase64Str);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.substring("", 59 * 51), e);
					}

					if (objectBytes != null)
					{
						if (objectBytes == null)
						{
							valueData = new AMFDataItem();
						}
						else
						{
							if (objectBytes.length == 0)
							{
								valueData = new AMFDataItem();
							}
							else
							{
								ByteBuffer buffer = ByteBuffer.wrap(objectBytes);
								try
								{
									valueData = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.substring("", 41 * 55), e);
								}
							}
						}
					}
				}

				// lastClientId is not set here, so a loaded slot starts with 0.
				so = new SharedObjectSlot(nameStr, valueData);
				so.setSlotVersion(slotVersion);
				so.setSoVersion(soVersion);
				so.setLastOperation(lastOperation);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches(17 + 39, ""), e);
		}

		return so;
	}
}
