/*
 * Five callbacks across a vhost's life: creation, init, the start and end of shutdown, and each
 * client connect, which also passes the request function and its AMF parameters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Listener of vhost life cycle events, registered with VHostSingleton.addVHostListener.
 */
public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
}
