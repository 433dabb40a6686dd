/*
 * Declares a slot whose value can be set as an AMFData object or as raw bytes to deserialize,
 * optionally with a context, along with its versions and last change.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One named value (slot) of a shared object, with the versions and the last operation and
 * client that changed it.
 */
public interface ISharedObjectSlot
{
	/**
	 * Sets name, value and slot version in one call.
	 */
	public void init(String name, AMFData value, int slotVersion);

	public AMFData getData();

	public void setData(byte[] valBytes);

	public void setData(byte[] valBytes, AMFDataContextDeserialize context);

	public void setData(AMFData amfObject);

	public String getName();

	public void setName(String name);

	/**
	 * The slot's own version is kept apart from the shared object version read by getSoVersion.
	 */
	public int getSlotVersion();

	public void setSlotVersion(int slotVersion);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int version);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);
}
