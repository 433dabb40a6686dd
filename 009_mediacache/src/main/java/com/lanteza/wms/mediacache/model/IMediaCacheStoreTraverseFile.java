/*
 * Callback that receives each file found while walking a store.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
