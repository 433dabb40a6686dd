/*
 * Callbacks that receive both the SharedObject and the slot that was set or deleted.
 */
package com.lanteza.wms.sharedobject;

/**
 * Listener for the slots of a shared object being set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject so, ISharedObjectSlot slot);

	public void onSlotDelete(SharedObject so, ISharedObjectSlot slot);
}
