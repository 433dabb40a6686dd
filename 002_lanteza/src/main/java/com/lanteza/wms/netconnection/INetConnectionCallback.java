/*
 * Handler contract for a named command from the other side; NetConnection.handleCallback looks it
 * up by the message's first string.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * A method the other side may call on a net connection (registered by name).
 */
public interface INetConnectionCallback
{
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
