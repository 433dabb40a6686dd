/*
 * A plain holder whose four values are given together to the constructor. The fields are public
 * and may be changed afterwards. numBytes is kept separately from the buffer itself.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Bytes received from a client and queued for its ClientWorker.
 */
public class RequestData
{
	public ByteBuffer inBuffer = null;
	public int numBytes = 0;
	public int lastRequestType = 0;
	public List respAMFObjs = null;

	public RequestData(ByteBuffer inBuffer, int numBytes, int lastRequestType, List respAMFObjs)
	{
		this.inBuffer = inBuffer;
		this.numBytes = numBytes;
		this.lastRequestType = lastRequestType;
		this.respAMFObjs = respAMFObjs;
	}
}
