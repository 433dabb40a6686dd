/*
 * Callback that receives each item found while walking a store.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem item);
}
