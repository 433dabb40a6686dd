/*
 * Extends the listener with connect start, success and failure, and with stream start and stop,
 * for the caster named in each call.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);

	public void onConnectSuccess(IMediaCaster mediaCaster);

	public void onConnectFailure(IMediaCaster mediaCaster);

	public void onStreamStart(IMediaCaster mediaCaster);

	public void onStreamStop(IMediaCaster mediaCaster);
}
