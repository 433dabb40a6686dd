/*
 * The RTP media caster drives this provider. It sets the provider up with the caster, then asks
 * for the session description of a URI and hands over a handler for disconnects. It then reports
 * when each RTPSession starts and stops, and polls the provider through doIdle.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Gets the session description (SDP) of an RTP media caster's source (file, URL, RTSP) and looks after
 * the source while the session runs.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	/**
	 * The returned data's isValid reports whether a non-empty description was obtained.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String uri, int logMask, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);

	public boolean doIdle(MediaCaster mediaCaster);
}
