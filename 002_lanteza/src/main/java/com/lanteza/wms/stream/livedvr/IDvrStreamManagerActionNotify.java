/*
 * Three callbacks, one per stage of a manager's life (create, init, destroy), each given only the
 * IDvrStreamManager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Notified when an application instance creates, initializes and destroys a DVR stream manager.
 */
public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
