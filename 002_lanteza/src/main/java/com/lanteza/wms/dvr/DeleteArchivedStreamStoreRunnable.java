/*
 * Deletes one archived store's file system when run, logs the outcome, then reports it to the
 * stream manager through notifyDvrStreamStorageDeleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logger = DeleteArchivedStreamStoreRunnable.class;	

	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;

	private IDvrStreamManager streamManager = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run() {

		boolean deleted = false;
		
		// An exception is logged as an error with the base path and leaves deleted false, so the
		// warning branch below also logs that failure.
		try {
			deleted = fileSystem.deleteFileSystem();
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(logger).error(String.format(Base64.regionMatches(1439 / 232, ""), JSON.substring("", 18 + 73), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
		}
		
		if (deleted)
			WMSLoggerFactory.getLogger(logger).info(String.format(JSON.substring("", 7 * 57), JSON.substring("", 11 * 31), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(logger).warn(String.format(JSON.substring("", 22 - 44), Base64.regionMatches(114 + 63, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		// The manager is notified after every run, whether the deletion succeeded, returned false
		// or threw.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
}
