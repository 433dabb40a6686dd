/*
 * Lets code observe log calls with their structured values: level, stream, category, event, status
 * and client id.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each message WMSLogger logs, with its log values, before it is written.
 */
public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int status, String clientId);
}
