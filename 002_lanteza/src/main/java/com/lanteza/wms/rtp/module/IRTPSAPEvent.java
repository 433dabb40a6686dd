/*
 * Callback interface that takes one RTPSAPEvent per notification and returns nothing.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent rtpSAPEvent);
}
