/*
 * Its one method gets the stream, the RequestFunction and the message's parameters as an
 * AMFDataList.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of a data message (a function call) sent on a stream, registered by its method name
 * or as a listener on the stream.
 */
public interface IMediaStreamCallback
{
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
