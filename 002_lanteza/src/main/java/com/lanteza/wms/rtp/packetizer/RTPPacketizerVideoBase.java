/*
 * Abstract video packetizer base; its constructor only sets the inherited baseType field after the
 * parent constructor runs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = JSON.substring("", 39 * 63);
	}
}
