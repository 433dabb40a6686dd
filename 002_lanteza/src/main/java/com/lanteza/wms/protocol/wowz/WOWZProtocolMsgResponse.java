/*
 * A mutable result holder with public fields. A new instance means go on (action 0) and has no
 * description.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a message of the protocol of this package was handled: action 0 goes on,
 * action 2 closes the connection (description says why).
 */
public class WOWZProtocolMsgResponse
{
	public int action = 0;
	public String description = null;
}
