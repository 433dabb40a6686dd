/*
 * Declares the operations on one shared object: client membership, slot changes through
 * setProperty and deleteSlot, error replies for set or delete requests, and flush.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * A shared object: named slots shared by the clients connected to it, optionally persistent.
 */
public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	/**
	 * Returns wrappers rather than bare clients, so each entry carries the version that client
	 * last got.
	 */
	public List<SharedObjectClient> getClients();

	public void disconnect(IClient client);

	public void setProperty(String slotName, AMFData data);

	public void deleteSlot(IClient client, String slotName);

	public void writeSetValueError(IClient client, String soName, boolean persistent, String key, String msg);

	public void writeDeleteError(IClient client, String soName, boolean persistent, String key, String msg);

	public void flush();
}
