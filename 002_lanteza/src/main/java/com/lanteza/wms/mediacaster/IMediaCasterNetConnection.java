/*
 * Exposes the INetConnection behind an implementing object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.INetConnection;

public interface IMediaCasterNetConnection
{
	public INetConnection getNetConnection();
}
