/*
 * Lets IShoutCastMetaDataNotify listeners be added and removed; removal returns a boolean.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
