/*
 * Holds the enum naming the time scales a playlist request can use.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
