/*
 * onConnect receives the client along with the connect request's RequestFunction and AMF
 * parameters. The accept, reject and disconnect callbacks receive only the client.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * A module told of client connections: the connect, its accept or reject, the disconnect.
 */
public interface IModuleOnConnect
{
	public void onConnect(IClient client, RequestFunction function, AMFDataList params);

	public void onConnectAccept(IClient client);

	public void onConnectReject(IClient client);

	public void onDisconnect(IClient client);
}
