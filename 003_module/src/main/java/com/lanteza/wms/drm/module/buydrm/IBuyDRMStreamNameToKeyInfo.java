/*
 * A pluggable lookup: call init once with the application instance, then streamNameToKeyInfo per
 * stream, given the key field name and the HTTP session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Maps a stream name to the BuyDRM key information to request, in place of the stream name map file.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String keyField, IHTTPStreamerSession httpSession);
}
