/*
 * Implemented by DvrPurgeControllerBase: init binds a store, then setCurrentDvrTime drives purging
 * and the getters report its state.
 */
package com.lanteza.wms.dvr;

/**
 * Removes the entries of a stream store that fall out of its DVR window.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
