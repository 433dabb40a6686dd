/*
 * Lets packetizers and listeners read a chunk's span and encryption without knowing the item's
 * class.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of an on-demand HLS index: its time span and encryption.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
	public CupertinoEncInfo getEncInfo();
}
