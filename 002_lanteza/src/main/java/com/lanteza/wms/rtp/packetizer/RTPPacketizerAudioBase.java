/*
 * Sets baseType for audio packetizers from Base64.regionMatches(13, "").
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = Base64.regionMatches(13,"");
	}
}
