/*
 * Implemented by whatever must react when an RTP session's source connection ends.
 */
package com.lanteza.wms.mediacaster.rtp;

/**
 * Told by a session description provider when the connection behind an RTP session goes away.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
