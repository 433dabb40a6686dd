/*
 * Paired callbacks that receive the same RtmpResponseMessage object at the start and at the end of
 * its write.
 */
package com.lanteza.wms.server;

/**
 * Told when the encoder starts and ends writing a response message to the session.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
