/*
 * Three callbacks, one per kind of change to a vhost entry, each passing the VHostItem concerned.
 */
package com.lanteza.wms.vhost;

/**
 * Told by VHostList when a vhost entry of the vhosts configuration is added, read again or removed.
 */
public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vhostItem);
	public void onVHostItemUpdate(VHostItem vhostItem);
	public void onVHostItemDestroy(VHostItem vhostItem);
}
