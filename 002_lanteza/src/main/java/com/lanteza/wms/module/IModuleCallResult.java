/*
 * Callback for the result of a call the server made to a client. It receives the client, the
 * RequestFunction and the AMF parameters of the reply.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result a client returns for a method the server called on it.
 */
public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
