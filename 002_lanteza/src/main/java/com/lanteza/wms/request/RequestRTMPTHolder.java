/*
 * A bare holder for a request's sequence number, its type and its bytes; all fields are public.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived ahead of its turn, held until the requests before it are in.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
