/*
 * Declares store life cycle callbacks for create, init and destroy, plus one when a manager loads
 * storage and one when storage is deleted, which gets the file system and a removeAllFiles flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Notified of the life cycle of the stream stores of a DVR stream manager.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrFileSystem, boolean removeAllFiles);
}
