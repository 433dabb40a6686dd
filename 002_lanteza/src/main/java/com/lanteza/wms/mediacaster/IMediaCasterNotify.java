/*
 * Listener for a media caster's creation and destruction, its players being registered and
 * unregistered, and its source stream being set. Each call names the caster concerned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);

	public void onMediaCasterDestroy(IMediaCaster mediaCaster);

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
