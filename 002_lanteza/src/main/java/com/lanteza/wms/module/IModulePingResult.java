/*
 * Receives the client, the ping time and id, and whether the ping succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Receives the answer to a ping sent to a client (success false: timed out).
 */
public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean success);
}
