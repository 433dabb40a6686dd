/*
 * Adds the PlayReady key details to the plain key and IV bytes.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
