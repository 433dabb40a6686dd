/*
 * Callback contract for the outcome of a command sent over a net connection; NetConnection links
 * each one to its call by transaction id.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result (_result or _error) of a command sent over a net connection, and the
 * end of its handshake (then with null function and parameters).
 */
public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
